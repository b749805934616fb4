/*
 * An IntentService that runs playlist requests one at a time on its worker thread. A load request
 * reads a playlist file through Playlist.PlaylistLoader. An expand request builds a fuller
 * playlist from the current one plus four resource string arrays, using Playlist.PlaylistExpander,
 * and can then save it. A save request writes the current playlist to a file. Results go out as
 * local broadcasts. The static currentPlaylist carries the playlist between requests. Each step's
 * status is also written to SharedPreferences, so other components can query it through the static
 * readers. Cancel intents are acted on in onStartCommand, on the main thread, so they reach a
 * loader or expander that is already running.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static net.calsazo.khaledrachid3mp3.PlaylistStatus.*;

public class Podcast_1589501713_2b54970d6a_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the last persisted status; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME= "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager";
	private static final String PREFS_STATUS= "STATUS";
    private static final String ACTION_PREFIX= "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.";
	/**
	 * Package-visible so callers can build request extras and read the extras of broadcasts with
	 * the same keys.
	 */
	static final String EXTRA_PREFIX= "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.";
	private static final String ACTION_LOAD= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX= ACTION_PREFIX + "broadcast.";
 /**
  * These actions are sent through LocalBroadcastManager, so only receivers registered in this
  * process get them.
  */
 static final String BROADCAST_PLAYLIST_LOADED= BROADCAST_PREFIX + "PLAYLIST_LOADED";
 static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX + "PLAYLIST_SAVED";
 static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
 static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
 static final String BROADCAST_ERROR= BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives any one service instance. Load, expand and setCurrentPlaylist set it;
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this. Nothing in this class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value setStatus last persisted; error and not-loaded broadcasts report it as the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    public Podcast_1589501713_2b54970d6a_PlaylistManager() {
        super("Podcast_1589501713_2b54970d6a_PlaylistManager");
    }

    /**
     * Builds the intent to pass to startService. The max age of 0 turns off the stale check;
     * without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent= new Intent(ACTION_LOAD,null,context,
                                        Podcast_1589501713_2b54970d6a_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX+"FILENAME",filename);
        //0 means the loaded playlist never counts as stale
        intent.putExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS",0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast in onHandleIntent and the helpers goes through it.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread once the service stops. A loader that is mid-save is left running so
     * the file write can complete.
     */
    @Override
    public void onDestroy() {
        //don't cancel the loader while SAVING
        if (status != SAVING) {
            //cancel the loader if it is still active
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        //cancel the expander if it is still active
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action= intent.getAction();
            if (ACTION_LOAD.equals(action)) {

            	setStatus(LOADING);
            	final String filename= intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
                // Defaults to one day when the extra is absent. Intents from createLoadIntent
                // always carry 0.
                long maxAge= intent.getLongExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
				final Playlist loadedPlaylist= loadPlaylist(filename,maxAge);
				// Checked after loading returns, because a cancel can arrive on the main thread
				// while loadPlaylist runs. Any of the three signals routes the result to
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
                   (expander != null && expander.isCancelled())) {
            		setStatus(CANCELLED_LOADING);
            		broadcastError(filename,null);
            	} else if (loadedPlaylist != null) {
            		if (loadedPlaylist != null) {
                        final Intent broadcast= new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new playlist.
                        currentPlaylist= loadedPlaylist;
		                broadcast.putExtra(EXTRA_PREFIX+"FILENAME",filename);
                        broadcast.putExtra(EXTRA_PREFIX+"PLAYLIST_ID",
                                           loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
            	} else {
                    // The STATUS extra tells receivers why nothing loaded. For example, a file
                    // older than the max age leaves STALE; a missing file leaves NOT_FOUND.
                    final Intent broadcast= new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PREFIX+"STATUS",status.name());
                    broadcast.putExtra(EXTRA_PREFIX+"FILENAME",filename);
                    broadcastManager.sendBroadcast(broadcast);
            	}
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands currentPlaylist using four string arrays whose resource IDs arrive as
                // extras, read as parallel arrays by the expander.
                setStatus(EXPANDING);
            	Playlist playlistToExpand= currentPlaylist;
                if (playlistToExpand != null) {
                	final int resFileId=intent.getIntExtra(EXTRA_PREFIX+"FILES_RES_ID",0);
                	final int resTitleId=intent.getIntExtra(EXTRA_PREFIX+"TITLES_RES_ID",0);
                	final int resDescriptionId=intent.getIntExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",0);
                	final int resTrackTypeId=intent.getIntExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID",0);
                	final String filename=intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean doSave= !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",false);
                    String playlistId= playlistToExpand ==  null ? null : playlistToExpand.id;
                    Playlist expandedPlaylist;
                    if (cancelled) {
		            	setStatus(CANCELLED_EXPANDING);
		            	broadcastError(null,playlistToExpand == null ? null : playlistToExpand.id);
                        expandedPlaylist= null;
		            } else if (playlistToExpand != null) {
                        Resources res= getResources();
		            	if (res != null) {
                            // The expander gets only id and name here, so description, image URL,
                            // author and link are copied over below to survive expansion.
                            expander= new Playlist.PlaylistExpander(playlistToExpand.id,
	                                                       playlistToExpand.name);
                            if (expander != null) {
		            			final String[] files= res.getStringArray(resFileId);
		            			final String[] titles= res.getStringArray(resTitleId);
		            			final String[] descriptions= res.getStringArray(resDescriptionId);
		            			final String[] trackTypes= res.getStringArray(resTrackTypeId);
                                expander.description= playlistToExpand.description;
                                expander.imageUrl= playlistToExpand.imageUrl;
                                expander.author= playlistToExpand.author;
                                expander.link= playlistToExpand.link;
				                expandedPlaylist= expander.expand(files,titles,descriptions,
                        		                             trackTypes
                                                            ).build();
		            		} else{
		            			expandedPlaylist= null;
		            		}
		            	} else{
		            		expandedPlaylist= null;
		            	}
		            } else {
		            	expandedPlaylist= null;
		            }
                    // Checked after expansion, because onStartCommand may cancel the expander
                    // while expand() runs.
                    if (expander != null && expander.isCancelled()) {
		            	setStatus(CANCELLED_EXPANDING);
		            	broadcastError(null,playlistId);
		            } else if (expandedPlaylist != null) {
				        setStatus(EXPANDED);
                        // AudioService is told about the expanded playlist before receivers of the
                        // broadcast are.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast= new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist= expandedPlaylist;
                            broadcast.putExtra(EXTRA_PREFIX+"PLAYLIST_ID",
                                               expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the expanded broadcast. Its result is announced
                        // separately, as PLAYLIST_SAVED or ERROR.
                        if (doSave) {
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else {
		            	setStatus(ERROR_EXPANDING);
		            	broadcastError(null,playlistId);
                    }
            	} else {
	            	// Reached when there is no current playlist to expand; the error broadcast
	            	// carries no filename or id.
	            	setStatus(ERROR_EXPANDING);
	            	broadcastError(null,null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
               	setStatus(SAVING);
               	// savePlaylist itself handles a null current playlist or filename by reporting
               	// ERROR_SAVING.
               	savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_PREFIX+"FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
            	//should be handled by onStartCommand
            }
        }
    }

    /**
     * IntentService queues intents for the worker thread, so a cancel handled only in
     * onHandleIntent would wait behind the running job. Here it marks the service cancelled,
     * cancels the active loader and expander, and calls stopSelf, which leads to onDestroy. The
     * intent is still queued through super and reaches onHandleIntent, where it is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled= true;
            //cancel the loader & expander if there are any
            if (loader != null) {
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Usable from any context without the service instance; returns UNKNOWN when no status has
	 * been saved. A stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus result= PlaylistStatus.UNKNOWN;
	    final SharedPreferences prefs= context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREFS_STATUS)) {
	        result= PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}

    /**
     * commit writes synchronously, so the new status is in place for readStatus callers as soon as
     * this returns.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
	    SharedPreferences.Editor prefsEditor;
	    SharedPreferences prefs= getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
	    if (prefs != null && (prefsEditor= prefs.edit()) != null) {
            prefsEditor.putString(key,status.name());
			prefsEditor.commit();
	    }
    }

    /**
     * Lets other code set the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist= playlist;
    }

    /**
     * Carries the current status so receivers can tell which step failed. Filename and id are
     * added only when not null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcast= new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX+"STATUS",status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX+"FILENAME",filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PREFIX+"PLAYLIST_ID",id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcast= new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX+"FILENAME",filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The new loader replaces the loader field, so a cancel or onDestroy sees it. Only a
     * successful save returns early. A null playlist, a null or empty filename, or an IOException
     * all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(SAVING);
            loader= new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	            try {
	                loader.save(this,filename);
	                setStatus(SAVED);
	                broadcastSaved(filename);
	                return;
	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
            }
    	}
    	setStatus(ERROR_SAVING);
        broadcastError(filename,null);
    }

	/**
	 * Returns the playlist only when the file opens and is fresh; otherwise it returns null with
	 * the reason left in status. The age is measured from a time taken before open. With
	 * maxAgeMillis of 86,400,000 (one day), a file stamped two days ago gives age 172,800,000,
	 * which is over the limit, so the status is STALE and nothing is read. A negative age, from a
	 * timestamp in the future, is also STALE. A max age of 0 skips the check.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        loader= new Playlist.PlaylistLoader();
	    if (loader != null) {
            try {
                final long now= System.currentTimeMillis();
                loader.open(this,filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age= now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        final Playlist result= loader.read(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is its subclass, which
                // keeps NOT_FOUND apart from other read errors.
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
			}
        }
        return null;
    }

	/**
	 * Updates the field, which broadcasts report, and the preference, which the static readers
	 * report, always together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status= status;
		saveStatus(PREFS_STATUS,status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This check and the two below read the persisted status, not an instance field, so callers
	 * need only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}
}
