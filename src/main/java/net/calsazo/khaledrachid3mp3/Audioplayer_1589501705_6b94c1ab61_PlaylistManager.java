/*
 * Handles load, expand and save requests for the playlist and reports each outcome as a local
 * broadcast carrying the file name, the playlist id or the status name. A load reads a save file
 * into the static current playlist. An expand builds a larger playlist from four string-array
 * resources, starting from that current playlist, and may then save it. A save writes the current
 * playlist to a file. A cancel request is acted on in onStartCommand on the main thread, where it
 * sets flags that the worker checks between steps. Expand and save work on a playlist already set
 * by a load or by setCurrentPlaylist.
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

/**
 * Runs one request at a time on a worker thread. Every status change is also written to shared
 * preferences, so the static helpers can report progress without a running instance.
 */
public class Audioplayer_1589501705_6b94c1ab61_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501705_6b94c1ab61.PlaylistManager.";
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1); //Remove trailing period for shared preference file name
	
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String FILENAME_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent puts 0, so its loads
	 * skip the age check.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; //default to 24 hours
	public static final String PLAYLIST_ID_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.PLAYLIST_ID";
	
	
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String FILES_RES_ID_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts; receivers can turn it back
	 * with PlaylistStatus.valueOf.
	 */
	public static final String STATUS_EXTRA = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

	/**
	 * Holds the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so getCurrentPlaylist works without an instance; written by a successful load or
	 * expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are kept in fields so that a cancel arriving on the main thread can
	 * reach the task now running on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so it stays set for every later request
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1589501705_6b94c1ab61_PlaylistManager() {
		super("Audioplayer_1589501705_6b94c1ab61_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent aimed at this service class, with the load action and the file
	 * name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589501705_6b94c1ab61_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); //0 disables the age check
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist read from filename, or null when the file is missing, unreadable or
	 * stale, or when the loader was cancelled or failed while opening. The last two cases set no
	 * status here, so the status stays LOADING. The current time is taken before open, so the time
	 * spent opening does not count toward the file's age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long ageOfSaveFile = (now-loader.timestamp);
					// A file is stale when maxAgeMillis is positive and its timestamp is in the
					// future or older than the limit. For example, with the 24-hour default, a
					// file written 25 hours ago has an age of 90,000,000 ms, which is over
					// 86,400,000, so it is discarded.
					if((maxAgeMillis > 0) && ((ageOfSaveFile < 0) || (ageOfSaveFile > maxAgeMillis))) {
						//Discarding stale save file
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service learns of the new playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Reported as NOT_FOUND rather than as an error, so a run with no save file ends
				// in a not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	/**
	 * Reads the status last stored by setStatus, so other components can query it without an
	 * instance of this service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name as the reason, so setStatus must be called first. The filename
	 * and playlist id are added only when non-null, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the worker moves on and static
	 * readers see it at once.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save, and an IOException from save is
	 * logged. Both cases set ERROR_SAVING and send an error broadcast with the filename. The
	 * loader field is replaced by one wrapping this playlist, and onDestroy leaves it untouched
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the stored status in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may end with a save.
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Abort any loading or expanding without changing the status
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		// A null intent, or one without an action, is ignored.
		if((intent != null) && ((action = intent.getAction()) != null)) {
			if(ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoading reports true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra falls back to 24 hours; 0 or a negative value turns off the age
				// check.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				Intent broadcastIntent;
				
				if((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel seen by this instance, by the loader or by an expander left from an
					// earlier request counts as a cancelled load, even if a playlist was read.
					if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by a load that succeeds
								// and is not cancelled.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as a loading error instead of a
					// not-loaded broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand starts from the static current playlist; without one it ends with
				// ERROR_EXPANDING and an error broadcast that has neither filename nor id.
				Playlist oldPlaylist = currentPlaylist;
				
				if(oldPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = oldPlaylist.id;
					// Each id defaults to 0 when absent and is passed straight to getStringArray,
					// so the caller must supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes the empty-string test, so it can still request a
					// save; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// A cancel that arrived before this request started ends it here, before
					// anything is built.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The position, shuffle mode, repeat mode and session lists are
								// carried over into the expanded playlist.
								expander.position = oldPlaylist.getCurrentIndex();
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.sessionLists = oldPlaylist.sessionLists;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander's cancel flag is checked before the result, so a playlist built
					// after a cancel is discarded.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread and sets SAVING, then SAVED or
						// ERROR_SAVING, after EXPANDED.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again when its inputs are valid, then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the cancel arrives, not in queue order, so it
		// can stop work the worker is doing now.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			//Cancel any loading or saving
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
			// expander.
			stopSelf();
		}
		// The cancel intent still reaches the worker queue, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
