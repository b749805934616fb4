/*
 * Shows a podcast's track list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService and AudioCacheService. The list is built in one of two ways:
 * straight from resource arrays, or by asking the Podcast_1589501713_2b54970d6a_PlaylistManager
 * service to load or expand a saved JSON playlist. That service answers by local broadcast, and
 * PlaylistManagerReceiver then swaps in the new list, pushes it to the audio service and refreshes
 * the adapter. onStart binds both services and registers four local receivers; onStop saves state
 * and undoes all of this. CacheSyncTask checks cache records against files on disk and the live
 * player state. Row clicks, context-menu entries and options-menu entries become service intents,
 * dialogs, or a permission chain that ends in setting a ringtone.
 */
package net.calsazo.khaledrachid3mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons, and as the item-click and context-menu
 * listener that PodcastAdapter receives in refreshAdapter.
 */
public class Podcast_1589501713_2b54970d6a
   extends AndromoActivity
   implements
      View.OnClickListener,
      TrackListAdapter.OnItemClickListener,
      TrackListAdapter.OnItemContextMenuListener
{
   /**
    * A single static helper shared by every instance; isParentReachable asks it whether "material"
    * is enabled for this activity.
    */
   private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

   /**
    * Gates the Download and Download-and-play entries in the row context menu. Because it is
    * static, every instance of the activity sees the same value.
    */
   private static boolean downloadMenuEnabled;

   /**
    * Wraps createPlayIntent in a service PendingIntent, which the cache service is handed for
    * download-and-play. With flags 0, an existing PendingIntent that matches on request code and
    * intent is returned instead of a new one, and extras do not count toward that match. Callers
    * therefore pass a fresh code from RequestCodes.next(), so each download keeps its own track
    * index and title.
    */
   static PendingIntent createPlayPendingIntent(Context context,
         Playlist playlist,
         int trackIndex,
         String title,
         int requestCode)
   {
      return PendingIntent.getService(context,
            requestCode,
            createPlayIntent(context,
                  playlist,
                  trackIndex,
                  title),
            0);
   }

   /**
    * Builds the PLAY intent for AudioService. It carries the track index and the player type 2,
    * plus the playlist id when a playlist is given and the manager's action prefix so the service
    * can name that manager's actions. A title is added only when it is non-null and non-empty.
    */
   private static Intent createPlayIntent(Context context,
         Playlist playlist,
         int trackIndex,
         String title)
   {
      Intent intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.PLAY",
            null,
            context,
            AudioService.class);
      intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 2);
      if (playlist != null)
      {
         intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1589501713_2b54970d6a_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty())
      {
         intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TITLE", title);
      }
      // Packs a pending LOAD request for the saved JSON playlist file into the play intent, so
      // whoever receives the play intent can ask the playlist manager to reload the list by
      // sending it. Each such wrapper gets its own RequestCodes.next() code.
      Intent loadIntent = Podcast_1589501713_2b54970d6a_PlaylistManager.createLoadIntent(
            context,
            "Podcast_1589501713_2b54970d6a_playlist.json");
      intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context,
                  RequestCodes.next(),
                  loadIntent,
                  0));
      return intent;
   }


   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. It
    * ignores both, so this screen shows nothing when a ringtone request succeeds or fails.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context,
            Intent intent)
      {
         // Nothing to do.
      }
      
   }


   /**
    * Acts on AudioService broadcasts only while isPlaylistInService() holds, meaning the service's
    * playlist is the same list as this activity's. Broadcasts about any other list are dropped
    * before the action is checked.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context,
            Intent intent)
      {
         String action = intent.getAction();
         if (isPlaylistInService())
         {
            if ("net.calsazo.khaledrachid3mp3.broadcast.STATE_CHANGED".equals(action))
            {
               // A state change can alter the status icon of any row, so the whole adapter is
               // redrawn rather than a single row.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("net.calsazo.khaledrachid3mp3.broadcast.POSITION_CHANGED".equals(action))
            {
               // Position updates are dropped while seekBar is null; onStop clears it.
               if (seekBar != null)
               {
                  // A missing extra counts as position 0. The same millisecond value sets the seek
                  // bar and, through TimeFormat.formatMillis, the elapsed-time label.
                  int position = intent.getIntExtra(
                        "net.calsazo.khaledrachid3mp3.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setTimeText(TimeFormat.formatMillis(position));
               }
            }
            else if ("net.calsazo.khaledrachid3mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               // Nothing to do.
            }
            else if ("net.calsazo.khaledrachid3mp3.broadcast.TRACK_CHANGED".equals(action))
            {
               // Nothing to do.
            }
            else if ("net.calsazo.khaledrachid3mp3.broadcast.ERROR".equals(action))
            {
               // The error text replaces the track title through showStatus, which also stores it
               // in statusText so onSaveInstanceState can carry it across recreation.
               String errorMessage = intent.getStringExtra(
                     "net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE");
               if (errorMessage != null)
               {
                  showStatus(errorMessage);
               }
            }
         }
      }
      
   }


   /**
    * Unlike the audio receiver, this one handles cache broadcasts whatever list the audio service
    * holds, because cache records are keyed by URI and shown in this list's rows.
    */
   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context,
            Intent intent)
      {
         String action = intent.getAction();
         if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            // recyclerView is set in onCreate before onStart registers this receiver, so only the
            // adapter needs a null check here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String uriString =
                  intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
            if (uriString != null && uriString.length() > 0 &&
                  playlist != null)
            {
               playlist.indexOf(uriString);
            }
         }
         else if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DELETED".equals(action))
         {
            // The deletion toast appears only when the deleted URI is a row of this playlist;
            // deletions for other lists stay silent.
            String uriString =
                  intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
            if (uriString != null && uriString.length() > 0 &&
                  playlist != null && playlist.indexOf(uriString) != -1)
            {
               Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                     R.string.downloaded_file_deleted,
                     Toast.LENGTH_LONG).show();
            }
         }
         else if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.LOADED".equals(action))
         {
            // After a cache file loads, only the shared "audio_cache.dat" or this podcast's own
            // cache file starts a re-sync and a redraw; other file names are ignored. A missing
            // FILENAME extra is ignored too.
            String filename =
                  intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
            if (filename != null)
            {
               if (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast_1589501713_2b54970d6a_cache.dat"))
               {
                  // startCacheSync replaces the cacheSyncTask field with a new task, so onStop
                  // cancels this latest one.
                  startCacheSync();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         else if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.CANCELLED".equals(action))
         {
            // Nothing to do.
         }
         else if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR".equals(action))
         {
            // Toasts only a non-empty message; a missing or empty ERROR_MESSAGE shows nothing.
            String errorMessage = intent.getStringExtra(
                  "net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
               Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                     errorMessage,
                     Toast.LENGTH_LONG).show();
            }
         }
      }
      
   }


   /**
    * Each branch decides two things: whether the refresh spinner should stop, and whether the
    * audio service should adopt the new list. Only PLAYLIST_EXPANDED and an ERROR carrying
    * ERROR_EXPANDING set hideProgress; that flag is acted on once, at the end.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context,
            Intent intent)
      {
         boolean hideProgress = false;
         boolean pushToService = false;
         String action = intent.getAction();

         if ("net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This check runs before the playlist field is replaced, so it compares the service's
            // list with the old list. The service is made to follow only when it held nothing or
            // already held this activity's list; a service playing another podcast keeps it.
            if (audioService != null &&
                  (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(
                              playlist)))
            {
               pushToService = true;
            }
            // Repeat is reset to OFF on every load. Shuffle is kept from getShuffleMode, which
            // still reads the old playlist at this point; when that is null it falls back to the
            // service or to SEQUENTIAL.
            Playlist.RepeatMode repeatMode =
                  Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode =
                  getShuffleMode();
            Playlist newList =
                  Podcast_1589501713_2b54970d6a_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
            {
               // The manager's current list becomes this activity's list. The order that follows
               // matters: the service's copy is reconciled first, then the rows redraw, then the
               // list is saved back under the same JSON file name.
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode =
                     shuffleMode;
               updateServicePlaylist(playlist);
               refreshAdapter();
               savePlaylist();
               if (pushToService)
               {
                  // updateServicePlaylist can return early without pushing, when the service's
                  // list neither matches the old list nor is the same as the new one. This block
                  // pushes again whenever pushToService was decided above. playerType is set to 2,
                  // the same value the play intents in this class send as PLAYER_TYPE.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               // Makes the framework call onPrepareOptionsMenu again, so Go to current track is
               // re-evaluated against the new list.
               supportInvalidateOptionsMenu();
            }
         }
         else if ("net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When no saved list is available, a fresh expansion is started. expandPlaylist also
            // shows the refresh spinner, which a later PLAYLIST_EXPANDED or ERROR_EXPANDING stops.
            expandPlaylist();
         }
         else if ("net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same adoption as for PLAYLIST_LOADED, with one difference: there is no savePlaylist
            // call here. expandPlaylist already sends SAVE_AFTER_EXPANDING = true, so the save is
            // left to the manager.
            if (audioService != null &&
                  (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(
                              playlist)))
            {
               pushToService = true;
            }
            Playlist.RepeatMode repeatMode =
                  Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode =
                  getShuffleMode();
            Playlist newList =
                  Podcast_1589501713_2b54970d6a_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
            {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode =
                     shuffleMode;
               updateServicePlaylist(playlist);
               refreshAdapter();
               if (pushToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            hideProgress = true;
         }
         else if ("net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do.
         }
         else if ("net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must be the name of a PlaylistStatus constant, because Enum.valueOf
            // throws IllegalArgumentException for any other string. Only ERROR_EXPANDING stops the
            // spinner; a load or save error leaves it as it is.
            String status = intent.getStringExtra(
                  "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               switch (PlaylistStatus.valueOf(status))
               {
                  case ERROR_EXPANDING:
                     hideProgress = true;
                     break;
                  
                  default:
                     break;
               }
            }
         }

         // Collapses the refresh action view and clears refreshInProgress, so onCreateOptionsMenu
         // won't show the spinner again.
         if (hideProgress)
         {
            hideRefreshProgress();
         }
      }

   }


   /**
    * Reconciles cache records for every row with what is actually on disk and with the player's
    * state. It runs off the UI thread, and its Boolean result tells onPostExecute whether anything
    * changed and the rows must redraw.
    */
   final class CacheSyncTask
      extends AsyncTask<Void, Void, Boolean>
   {

      @Override
      protected Boolean doInBackground(Void... params)
      {
         boolean changed = false;
         // The services are read once: onStop and onDestroy clear the fields while a task may
         // still be running.
         AudioCacheService cacheService = Podcast_1589501713_2b54970d6a.this.cacheService;
         AudioService audioService = Podcast_1589501713_2b54970d6a.this.audioService;
         // Without both a playlist and a bound cache service nothing is checked, and the task
         // returns false.
         if (playlist != null && cacheService != null)
         {
            // Both readiness flags are read once per run, so a storage or network change part-way
            // through the loop is seen only on the next sync.
            boolean storageReady =
                  NetworkUtil.canUseCache();
            boolean downloadReady =
                  NetworkUtil.canDownload();
            // With a bound audio service, playback statuses are checked as well as files. The else
            // branch below does only the file checks.
            if (audioService != null)
            {
               // When the service holds another list, playingItem is AudioItem.empty(). That does
               // not matter, because every later use of playingCurrentTrack is paired with
               // playingCurrentList: whatever isSameAs returns against the empty item, no row is
               // treated as the current track.
               boolean playingCurrentList =
                     playlist.isSame(audioService.getPlaylist());
               AudioItem playingItem = (playingCurrentList
                     ? audioService.getCurrentItem()
                     : AudioItem.empty());
               String audioUri;
               CacheItem item;
               AudioItem audioItem;
               boolean playingCurrentTrack;
               int size = playlist.size();
               // size is read once, and the loop also stops as soon as cancel() is called, for
               // example from onStop.
               for (int index = 0; index < size && !isCancelled(); ++index)
               {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioUri = audioItem.uri;
                     playingCurrentTrack = audioItem.isSameAs(playingItem);
                     if (cacheService.containsItem(audioUri))
                     {
                        item = cacheService.getItem(audioUri);
                        // A record flagged as downloaded keeps that flag only while storage is
                        // usable and its file exists. If, say, the file was removed outside the
                        // app, the flag is cleared and the row redraws.
                        if (item.downloaded)
                        {
                           // A downloaded record needs its file on disk.
                           if (storageReady == false ||
                                 !hasCachedFile(cacheService, item.fileName))
                           {
                              cacheService.setFlagged(audioUri, false);
                              changed = true;
                           }
                        }
                        else
                        {
                           // Items that were listed as DOWNLOADED must have
                           // their cached file actually exist.
                           if (item.status ==
                                 CacheItem.Status.DOWNLOADED)
                           {
                              if (storageReady == false ||
                                    !hasCachedFile(cacheService, item.fileName))
                              {
                                 cacheService.setStatus(audioUri,
                                       CacheItem.Status.NONE);
                              }
                              else
                              {
                                 cacheService.setFlagged(audioUri, true);
                              }
                              changed = true;
                           }
                        }
                        CacheItem.Status status = item.status;
                        // A queued record starts downloading only when NetworkUtil.canDownload()
                        // allowed it, and only for remote items that are not live streams. Local
                        // files and live streams stay queued.
                        if (downloadReady &&
                              status ==
                              CacheItem.Status.QUEUED)
                        {
                           if (audioItem.isRemote() &&
                                 !audioItem.type.isLiveStream())
                           {
                              cacheService.download(
                                    audioItem.uri,
                                    false);
                           }
                        }
                        else if ((status ==
                              CacheItem.Status.PLAYING ||
                              status ==
                                    CacheItem.Status.STREAMING) &&
                              (!playingCurrentList || !playingCurrentTrack))
                        {
                           cacheService.setStatus(audioUri,
                                 CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's status is rewritten from the live service state:
                     // STREAMING or PLAYING while audio runs, PAUSED when paused. In any other
                     // state the status is left as it is.
                     if (playingCurrentList && playingCurrentTrack)
                     {
                        // Make sure currently playing status is right.
                        if (audioService.isPlaying())
                        {
                           cacheService.setStatus(audioUri, audioService.isStreaming() ? CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING);
                           changed = true;
                        }
                        else if (audioService.isPaused())
                        {
                           cacheService.setStatus(audioUri,
                                 CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // With no audio service bound, the same file checks run as above, but no playback
               // status is touched.
               String audioUri;
               CacheItem item;
               AudioItem audioItem;
               int size = playlist.size();
               for (int index = 0; index < size && !isCancelled(); ++index)
               {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioUri = audioItem.uri;
                     if (cacheService.containsItem(audioUri))
                     {
                        item = cacheService.getItem(audioUri);
                        if (item.downloaded)
                        {
                           // A downloaded record needs its file on disk.
                           if (storageReady == false ||
                                 !hasCachedFile(cacheService, item.fileName))
                           {
                              cacheService.setFlagged(audioUri, false);
                              changed = true;
                           }
                        }
                        else
                        {
                           // Items that were listed as DOWNLOADED must have
                           // their cached file actually exist, or we
                           // can cancel the cached record.
                           if (item.status ==
                                 CacheItem.Status.DOWNLOADED)
                           {
                              if (storageReady == false ||
                                    !hasCachedFile(cacheService, item.fileName))
                              {
                                 cacheService.setStatus(audioUri,
                                       CacheItem.Status.NONE);
                              }
                              else
                              {
                                 cacheService.setFlagged(audioUri, true);
                              }
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return changed;
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
         // A cancelled task skips the redraw. So does a run that changed nothing, or one that
         // finishes after recyclerView is gone.
         if (isCancelled() == false)
         {
            if (result && recyclerView != null)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled()
      {
      }

   }


   /**
    * The inflated body of track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState
    * reads its scroll offset; it is null until that dialog is first created.
    */
   private View trackInfoView;
   private Playlist playlist;
   /**
    * -1 until onCreate resolves it with ResourceUtils.getAppNameId; the share fallback uses it to
    * look up the app name.
    */
   int appNameId = -1;
   /**
    * Vertical scroll of the track-info description. It is saved in the bundle and re-applied after
    * layout in onPrepareDialog; showTrackInfo resets it to 0 for new info.
    */
   int trackInfoScrollY;
   /**
    * trackTitle through trackDescription hold the text shown in dialog 2. applyTrackInfo fills
    * them, onSaveInstanceState and onCreate carry them across recreation, and any null or empty
    * one hides its section.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The item whose details are being fetched. While non-null, dialog 3 is meant to be running a
    * fetch for it. It is saved as "GettingTrackInfo", so a recreated activity restarts the fetch
    * and loads the playlist with a max age of 0.
    */
   AudioItem pendingItem;
   /**
    * The fetch task currently running. It is cancelled when progress dialog 3 is cancelled and in
    * onDestroy, and cleared once showTrackInfo takes a result.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A live-stream URI that isNewHtml treats as already seen; such a stream is shown with empty
    * metadata instead of being fetched. It is volatile, so a UI-thread read sees the latest write
    * from any thread.
    */
   volatile String lastBadHtml;
   /**
    * True while dialog 2 shows fetched info. Its OK and cancel handlers clear it, and
    * onPrepareDialog fills the view only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheControl playbackStatus;
   /**
    * Progress bar for the playing track. Both the position broadcast and progressUpdater skip
    * their work while it is null, and onStop clears it.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView titleView;
   /**
    * Keeps the last toolbar swatch colour that is not white.
    */
   private int toolbarColor;
   /**
    * Last status text passed to showStatus, saved under "StatusText" and shown again in onCreate.
    */
   private String statusText;
   /**
    * Whether the refresh action stays in the options menu. It is true for expandable playlists,
    * false for lists built from resources.
    */
   private boolean needsRefresh;
   /**
    * All four receivers are registered on this LocalBroadcastManager, so they receive only
    * broadcasts sent inside this app's process.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Opens the episode screen for a tapped row; negative indexes are ignored. The intent carries
    * only the index, so the playlist itself is handed over beforehand through the manager's static
    * setCurrentPlaylist. CLEAR_TOP brings an existing episode screen to the front instead of
    * stacking another one. The start is passed to AdManager.launch wrapped in a
    * DelayedStartAction.
    */
   @Override
   public void onItemClick(int itemIndex)
   {
      if (itemIndex >= 0)
      {
         Intent intent = new Intent(this,
                  Podcast_1589501713_2b54970d6a_Episode.class);
         intent.addFlags(
               Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX",
               itemIndex);
         Podcast_1589501713_2b54970d6a_PlaylistManager.setCurrentPlaylist(
               playlist);
         AdManager.launch(this,
               new DelayedStartAction(this, intent));
      }
   }

   /**
    * Builds a row's context menu. Each entry's item id is the row index and its group id is the
    * action, which onContextItemSelected switches on: 11 download and play, 12 download, 13
    * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. With no
    * playlist or an invalid index, the menu stays empty.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu,
         int itemIndex)
   {
      if (playlist != null)
      {
         if (playlist.isValidIndex(itemIndex))
         {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
               menu.setHeaderTitle(item.title);
            }
            else
            {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every playback and cache entry needs the bound cache service; without it, only Share
            // can be added.
            if (cacheService != null)
            {
               // Splits rows in two. Remote items that are not local files and are not yet cached
               // get network actions such as download, cancel and stream. Everything else gets the
               // local play, pause, stop and delete set below.
               if (item != null && item.isRemote() && !item.isLocalFile() &&
                     !cacheService.isCached(item.uri))
               {
                  if (downloadMenuEnabled)
                  {
                     // Download is offered only when the file is not already queued, loading or playing.
                     CacheItem.Status downloadStatus;
                     // Download is offered unless the file is already QUEUED, DOWNLOADING,
                     // DOWNLOADED or PLAYING. A STOPPED or NONE row gets it; a row mid-download
                     // does not.
                     boolean downloadAvailable =
                        cacheService != null &&
                              (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED &&
                              downloadStatus != CacheItem.Status.DOWNLOADING &&
                              downloadStatus != CacheItem.Status.DOWNLOADED &&
                              downloadStatus != CacheItem.Status.PLAYING;
                     if (downloadAvailable)
                     {
                        // Download-and-play is hidden while the row is streaming, but plain
                        // Download is still offered.
                        if (cacheService.getStatus(item.
                              uri) !=
                              CacheItem.Status.STREAMING)
                        {
                           menu.add(
                                 11,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(
                              12,
                              itemIndex,
                              0,
                              R.string.audio_context_menu_download);
                     }
                  }
                  // Cancel appears only while the cache service reports this URI as DOWNLOADING.
                  boolean cancelAvailable =
                        cacheService != null &&
                              cacheService.getStatus(item.
                              uri) ==
                              CacheItem.Status.DOWNLOADING;
                  if (cancelAvailable)
                  {
                     menu.add(13,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_cancel_download);
                  }
                  CacheItem.Status streamStatus;
                  // Stream is offered unless the row is STREAMING, DOWNLOADING, DOWNLOADED or
                  // PLAYING. A QUEUED or PAUSED row therefore still gets Stream.
                  boolean streamAvailable =
                        cacheService != null &&
                              (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING &&
                              streamStatus != CacheItem.Status.DOWNLOADING &&
                              streamStatus != CacheItem.Status.DOWNLOADED &&
                              streamStatus != CacheItem.Status.PLAYING;
                  if (streamAvailable)
                  {
                     menu.add(
                           14,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_stream);
                  }
                  boolean isCurrent = (audioService != null &&
                        playlist.isSame(
                        audioService.getPlaylist()));
                  // isCurrentTrack: this row is the current track of the list the service holds. It
                  // does not mean audio is running; the service checks below decide that.
                  boolean isCurrentTrack = isCurrent && playlist.isCurrent(itemIndex);
                  // In this branch Pause needs the service to be actively playing; a current track
                  // that is only preparing gets no Pause.
                  if (isCurrentTrack)
                  {
                     if (audioService.isPlaying())
                     {
                        menu.add(
                              16,
                              itemIndex,
                              0,
                              R.string.audio_context_menu_pause);
                     }
                  }
                  // Stop appears for the current track while it plays or is paused, and Rewind
                  // only once the position is past 0. Rows that are not current get Rewind when
                  // the cache holds saved progress above 0.
                  if (isCurrentTrack && (audioService.isPlaying() ||
                        audioService.isPaused()))
                  {
                     menu.add(
                           17,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_stop);
                     if (audioService != null &&
                           audioService.getCurrentPosition() > 0)
                     {
                        menu.add(18,
                              itemIndex,
                              0,
                              R.string.audio_context_menu_rewind);
                     }
                  }
                  else if (cacheService.getProgress(item.uri) > 0)
                  {
                     menu.add(
                           18,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_rewind);
                  }
               }
               else
               {
                  // The local branch reads the list's own playerState instead of asking the
                  // service whether it is playing, so these entries follow the state last copied
                  // into the playlist.
                  boolean isCurrent = (audioService != null &&
                        playlist.isSame(
                        audioService.getPlaylist()));
                  boolean isCurrentTrack = isCurrent && playlist.isCurrent(itemIndex);
                  AudioService.State playerState =
                        playlist.playerState;
                  // Play is shown unless this row is the current track and Playing. For a paused
                  // current track, the menu therefore shows Play and Stop, plus Rewind if its
                  // position is past 0, but not Pause.
                  if (isCurrentTrack == false || playerState !=
                        AudioService.State.Playing)
                  {
                     menu.add(15,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_play);
                  }
                  if (isCurrentTrack)
                  {
                     // Pause is also offered while Preparing, so a track that is still buffering
                     // can be paused.
                     if (playerState ==
                           AudioService.State.Playing ||
                           playerState ==
                                 AudioService.State.Preparing)
                     {
                        menu.add(16,
                              itemIndex,
                              0,
                              R.string.audio_context_menu_pause);
                     }
                     if (playerState !=
                           AudioService.State.Stopped)
                     {
                        menu.add(
                              17,
                              itemIndex,
                              0,
                              R.string.audio_context_menu_stop);
                     }
                     if (audioService != null &&
                           audioService.getCurrentPosition() > 0)
                     {
                        menu.add(18,
                              itemIndex,
                              0,
                              R.string.audio_context_menu_rewind);
                     }
                  }
                  else if (cacheService.getProgress(item.uri) > 0)
                  {
                     menu.add(
                           18,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_rewind);
                  }
                  // Delete is offered only for rows whose file is in the cache.
                  if (item != null && cacheService.isCached(item.uri))
                  {
                     menu.add(19,
                           itemIndex,
                           0,
                           R.string.audio_context_menu_delete);
                  }
               }
            }

            // Share is added last, on its own flag, whether or not the cache service is bound.
            if (canShare)
            {
               menu.add(
                     4,
                     itemIndex,
                     0,
                     R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Analytics title for this screen, taken from the activity-title string resource.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast_1589501713_2b54970d6a_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Up navigation is offered only when the shared theme helper reports "material" as enabled for
    * this activity.
    */
   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.isEnabled(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
    * that permission is now granted and a request is pending, the chain continues to the
    * storage-permission step; when it is still denied, the pending request is dropped. The result
    * is passed to super in either case.
    */
   @Override
   public void onActivityResult(int requestCode,
         int resultCode,
         Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingIndex != -1)
            {
               requestStoragePermission(pendingRequestCode, pendingIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the player buttons. Play, pause and stop go to the service only when it is bound.
    * Previous and next go to the service when it holds this list; otherwise they move this list's
    * own current index and redraw. With no playlist at all, a toast is shown.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               // The service adopts this list before the PLAY intent is sent, so TRACK_INDEX is
               // read against it. The index is the list's current one, or 0 when there is no
               // playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               int trackIndex = 0;
               if (playlist != null)
               {
                  trackIndex = playlist.getCurrentIndex();
               }
               Intent intent = new Intent(
                     audioService.getPlayAction(),
                     null,
                     Podcast_1589501713_2b54970d6a.this,
                     audioService.getClass());
               intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX",
                     trackIndex);
               intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 2);
               startService(intent);
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                     null,
                     Podcast_1589501713_2b54970d6a.this,
                     audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                     null,
                     Podcast_1589501713_2b54970d6a.this,
                     audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            if (isPlaylistInService())
            {
               Intent intent = new Intent(audioService.getPreviousAction(),
                     null,
                     Podcast_1589501713_2b54970d6a.this,
                     audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // The service is playing another list or none, so only the highlighted row moves;
               // nothing starts playing.
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlaylistInService())
            {
               Intent intent = new Intent(audioService.getNextAction(),
                     null,
                     Podcast_1589501713_2b54970d6a.this,
                     audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE. Any other current mode counts as not
            // sequential and becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, OFF, stepping from the playlist's current
            // mode, which setRepeatMode writes.
            Playlist.RepeatMode repeatMode =
                  playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is the row index that onCreateItemContextMenu stored, and the group id selects
    * the action. A group below that is handled returns true even when it did nothing, for example
    * when canShare is false, so the event is not passed on. An id of -1 or an unknown group goes
    * to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      if (trackIndex != -1)
      {
         switch (item.getGroupId())
         {
            // Remembers the row and shows progress dialog 3. Its onPrepareDialog starts the actual
            // fetch for pendingItem.
            case 6:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            // Groups 1, 2 and 3 set a ringtone, notification sound or alarm sound. Write-settings
            // access is checked first; if it is missing, the settings screen is opened and
            // onActivityResult continues from there. With access, the storage-permission step
            // runs, and it ends in setRingtone.
            case 1:
               if (canSetRingtone)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(1, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, trackIndex);
                  }
               }
               break;
            case 2:
               if (canSetNotificationSound)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(2, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, trackIndex);
                  }
               }
               break;
            case 3:
               if (canSetAlarmSound)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(3, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, trackIndex);
                  }
               }
               break;
            // Shares a text description of the row through ACTION_SEND. If the row or the playlist
            // is missing, a toast is shown and no share sheet opens.
            case 4:
               if (canShare)
               {
                  Intent intent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null)
                     {
                        String content = describeItem(audioItem);
                        if (content.length() == 0)
                        {
                           // Set up a string to share what app is used to listen.
                           content = getString(R.string.listening_to,
                                 ResourceUtils.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, content);
                     }
                     else
                     {
                        Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                  }
                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
            // Download-and-play applies only to remote items that are not live streams. The
            // PendingIntent built here lets the cache service start playback of this row when the
            // download ends. A bound service is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY = true carries the same PendingIntent.
            case 11:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.type.isLiveStream())
                  {
                     int requestCode =
                           RequestCodes.next();
                     PendingIntent playPendingIntent =
                           createPlayPendingIntent(this,
                                 playlist,
                                 trackIndex,
                                 audioItem.title,
                                 requestCode);
                     if (playPendingIntent != null)
                     {
                        if (cacheService != null)
                        {
                           cacheService.startDownload(audioItem.uri,
                                 false,
                                 true,
                                 playPendingIntent);
                        }
                        else
                        {
                           Intent cacheIntent =
                                 new Intent(
                                       "net.calsazo.khaledrachid3mp3.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                           cacheIntent.putExtra(
                                 "net.calsazo.khaledrachid3mp3.extra.FROM_URI",
                                 audioItem.uri);
                           cacheIntent.putExtra(
                                 "net.calsazo.khaledrachid3mp3.extra.AUTOPLAY",
                                 true);
                           cacheIntent.putExtra(
                                 "net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT",
                                 playPendingIntent);
                           startService(cacheIntent);
                        }
                     }
                     else
                     {
                        Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Plain download of a remote, non-live item. Direct call when the service is bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY = false.
            case 12:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(audioItem.uri, false);
                     }
                     else
                     {
                        Intent intent = new Intent(
                              "net.calsazo.khaledrachid3mp3.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        intent.putExtra(
                              "net.calsazo.khaledrachid3mp3.extra.FROM_URI",
                              audioItem.uri);
                        intent.putExtra(
                              "net.calsazo.khaledrachid3mp3.extra.AUTOPLAY",
                              false);
                        startService(intent);
                     }
                  }
               }
               break;
            // Cancel needs the bound cache service; there is no intent fallback for it.
            case 13:
               if (playlist != null)
               {
                  if (cacheService != null)
                  {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null)
                     {
                        cacheService.cancelDownload(audioItem.uri);
                     }
                  }
               }
               break;
            // Stream and Play both go through playTrack, which resumes from the cache's saved
            // progress for that URI.
            case 14:
            case 15:
               playTrack(trackIndex);
               break;
            // Pause and Stop act only when the row is the current track of the list the service
            // holds. setForceUpdate(true) is set before the intent is sent.
            case 16:
               if (audioService != null)
               {
                  if (playlist != null)
                  {
                     boolean isCurrentTrack = playlist.isSame(
                                 audioService.getPlaylist()) &&
                           playlist.isCurrent(trackIndex);
                     if (isCurrentTrack)
                     {
                        audioService.playerType = 2;
                        audioService.setForceUpdate(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                              null,
                              Podcast_1589501713_2b54970d6a.this,
                              audioService.getClass());
                        startService(intent);
                     }
                  }
               }
               break;
            case 17:
               if (audioService != null)
               {
                  if (playlist != null)
                  {
                     boolean isCurrentTrack = playlist.isSame(
                                 audioService.getPlaylist()) &&
                           playlist.isCurrent(trackIndex);
                     if (isCurrentTrack)
                     {
                        audioService.playerType = 2;
                        audioService.setForceUpdate(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                              null,
                              Podcast_1589501713_2b54970d6a.this,
                              audioService.getClass());
                        startService(intent);
                     }
                  }
               }
               break;
            // On the current track, rewinding seeks the service to 0 and also resets the saved
            // progress. On any other row it only resets saved progress, which needs the cache
            // service. The rows redraw only when something was actually reset.
            case 18:
               // Rewind audio.
               if (audioService != null)
               {
                  if (playlist != null)
                  {
                     boolean isCurrentTrack = playlist.isSame(
                                 audioService.getPlaylist()) &&
                           playlist.isCurrent(trackIndex);
                     boolean requestRefresh = false;
                     if (isCurrentTrack)
                     {
                        audioService.playerType = 2;
                        audioService.setForceUpdate(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                           cacheService.setProgress(playlist.getUri(
                                 trackIndex), 0);
                        }
                        requestRefresh = true;
                     }
                     else
                     {
                        if (cacheService != null)
                        {
                           cacheService.setProgress(playlist.getUri(
                                 trackIndex), 0);
                           requestRefresh = true;
                        }
                     }
                     if (requestRefresh)
                     {
                        RecyclerView.Adapter adapter =
                              recyclerView.getAdapter();
                        if (adapter != null)
                        {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
               }
               break;
            // Deletes the cached file for the row, directly or through a DELETE intent. The
            // DELETED broadcast then produces the toast in AudioCacheServiceReceiver.
            case 19:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCacheFile(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent(
                              "net.calsazo.khaledrachid3mp3.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        intent.putExtra(
                              "net.calsazo.khaledrachid3mp3.extra.FROM_URI",
                              audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Order matters here. The RecyclerView and its layout manager must exist before any
    * refreshAdapter call, and saved state is restored before deciding how to build the playlist,
    * because a pending track-info fetch changes the load's max age.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1589501713_2b54970d6a_activity_title);

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1)
      {
         appNameId = ResourceUtils.getAppNameId(this);
      }

      boolean gettingTrackInfo = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key "LastBad7Html" must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = (pendingItem != null);
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt(
            "TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // Puts the last error or status text back in the title view of the new layout.
            showStatus(statusText);
         }
         // These three flags carry the refresh spinner, refresh action and expandable state across
         // recreation, for the case below where the manager is busy and nothing is recomputed.
         refreshInProgress =
               savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefresh =
               savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
               savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      if (startIntent != null)
      {
         // -1 means no auto-play. A requested track is consumed once, by whichever comes first:
         // refreshAdapter once the service is bound, or the audio connection callback.
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      }

      autoPlayFirst = false;

      // When the manager is idle, an expandable list is loaded from the saved JSON file. A fixed
      // list is built synchronously from the four resource arrays. When the manager is already
      // busy, its coming broadcast will supply the list instead.
      if (Podcast_1589501713_2b54970d6a_PlaylistManager.isLoadingOrExpanding(this) == false)
      {
         playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Podcast_1589501713_2b54970d6a_track_types,
               R.array.Podcast_1589501713_2b54970d6a_track_files);

         if (playlistExpandable)
         {
            needsRefresh = true;
            // A saved list up to a day old is used. 0 is passed instead when track info is shown
            // or being fetched.
            long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            if (showingTrackInfo || gettingTrackInfo)
            {
               maxAgeMillis = 0L;
            }
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // Every fresh instance starts with a null playlist and no bound service, so
            // getShuffleMode returns SEQUENTIAL here. Repeat is OFF and ordering is MANUAL,
            // matching what expandPlaylist builds.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.path = "Podcast_1589501713_2b54970d6a/podcast_playlist_4";
            Playlist.Builder resourceBuilder = builder.fromResources(this,
                  R.array.Podcast_1589501713_2b54970d6a_track_files,
                  R.array.Podcast_1589501713_2b54970d6a_track_titles,
                  R.array.Podcast_1589501713_2b54970d6a_track_descriptions,
                  R.array.Podcast_1589501713_2b54970d6a_track_types);
            resourceBuilder.ordering =
                  Playlist.Ordering.MANUAL;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.detailActivityClassName =
                  "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a_Episode";
            playlist = resourceBuilder.build();
            refreshAdapter();
         }
      }
      else
      {
         // Expandability is recomputed only on a fresh start; after recreation the saved flags
         // restored above are kept. The spinner is shown only while the manager is expanding, not
         // while it is just loading.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(
                  this,
                  R.array.Podcast_1589501713_2b54970d6a_track_types,
                  R.array.Podcast_1589501713_2b54970d6a_track_files);
            needsRefresh = playlistExpandable;
         }
         if (Podcast_1589501713_2b54970d6a_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
   }

   /**
    * Builds dialogs the framework shows through showDialog. Dialog 2 displays track info and
    * dialog 3 is the indeterminate progress shown while it is fetched; other ids go to super.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                  R.layout.audio_track_info,
                  null);

            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {

                     // OK and cancel both clear showingTrackInfo, so saved state and
                     // onPrepareDialog stop treating the info as displayed.
                     @Override
                     public void onClick(DialogInterface dialogInterface,
                           int which)
                     {
                        showingTrackInfo = false;
                     }
               
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {

                     @Override
                     public void onCancel(DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
               
                  })
                  .create();
            break;

         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(
                  R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch with interruption and forgets the
            // item. removeDialog discards the dialog, so the next showDialog(3) builds a new one
            // and onPrepareDialog starts a new fetch. If no task is held, nothing is reset.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }

            });
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Share is pinned to the toolbar with its icon when showShareAction is set, and removed
    * otherwise. The refresh item is kept only for expandable lists and stored in refreshItem, so a
    * spinner requested before the menu existed (refreshInProgress) can be shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needsRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
         {
            showRefreshProgress();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   /**
    * Loads the banner into the content ad layout once the base class reports the delayed ad load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running fetch so it cannot post results into a destroyed activity. The service
    * reference is dropped; unbinding already happened in onStop.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * An item that falls through the switch unhandled is passed to super at the end.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
         case R.id.refresh:
            // Saves the scroll position before the list is replaced by expansion; refreshAdapter
            // restores it afterwards.
            saveScrollState();
            expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            String content = "";
            // While the service is active, the share text is built from its now-playing text,
            // unless that is empty or the "no track" string, followed by a space and the current
            // item's URI. For example, now-playing text "Episode 5" gives the formatted listening
            // string for "Episode 5", then a space and the URI. Without an active service, the
            // current playlist row is described instead.
            if (audioService != null && audioService.isActive())
            {
               String titleCandidate =
                     audioService.getNowPlayingText();
               if (titleCandidate != null && titleCandidate.length() > 0 &&
                     !titleCandidate.equals(getString(R.string.no_track)))
               {
                  content =
                        getString(R.string.listening_to,
                              titleCandidate);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
               {
                  if (content.length() > 0)
                  {
                     content += " ";
                  }
                  content += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               content = describeItem(playlist.getCurrentItem());
            }
            // Falls back to the formatted listening string with the app's name when nothing could
            // be described.
            if (content.length() == 0)
            {
               // Set up a string to share what app is used to listen.
               content = getString(R.string.listening_to,
                     ResourceUtils.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(shareIntent);
            handled = true;
            break;
         case R.id.goto_current_track:
            handled = true;
            Intent showIntent = null;
            // Opens the episode screen only when the service holds this same list and the list has
            // a current index; otherwise a "no current track" toast is shown. This is the same
            // condition onPrepareOptionsMenu uses for the item's visibility.
            if (playlist != null && audioService != null)
            {
               boolean isCurrent = playlist.isSame(audioService
                     .getPlaylist());
               int trackIndex = playlist.getCurrentIndex();
               if (isCurrent && trackIndex != -1)
               {
                  showIntent = new Intent(this,
                           Podcast_1589501713_2b54970d6a_Episode.class);
                  showIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  showIntent.putExtra("TRACK_INDEX",
                        trackIndex);
                  Podcast_1589501713_2b54970d6a_PlaylistManager.setCurrentPlaylist(
                        playlist);
               }
            }
            if (showIntent != null)
            {
               startActivity(showIntent);
            }
            else
            {
               Toast.makeText(Podcast_1589501713_2b54970d6a.this,
                     R.string.no_current_track,
                     Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                     null,
                     Podcast_1589501713_2b54970d6a.this,
                     audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         // The repeat entries are handled only when a playlist exists; otherwise they fall through
         // to super. The shuffle entries below are always handled, since setShuffleMode tolerates
         // a null playlist.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF,
                     null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     null);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;
         }
         default:
            break;
      }

      if (handled == false)
      {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   /**
    * Stores the scroll position and playback snapshot while the activity leaves the foreground,
    * and clears the configuration-change flag set in onRetainCustomNonConfigurationInstance.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      saveScrollState();
      configChanging = false;
   }

   /**
    * Runs each time a managed dialog is shown. For dialog 2 it fills the info view; for dialog 3
    * it starts the fetch matching pendingItem's kind.
    */
   @Override
   protected void onPrepareDialog(int id,
         Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText =
                  trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // A null or empty title shows the "no title" string, so the title line is never
               // left blank.
               titleText.setText(trackTitle == null || trackTitle.length() <= 0
                     ? getString(R.string.track_has_no_title)
                     : trackTitle);
            }
            View artistHeading = trackInfoView.findViewById(
                  R.id.artist_heading);
            View artistLine =
                  trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                  trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream info, description) follows one
            // rule: non-empty text shows its heading, divider line and text, otherwise all three
            // are GONE. applyTrackInfo empties artist, album and year, so those sections hide for
            // fetched info.
            if (trackArtist != null && trackArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(
                  R.id.album_heading);
            View albumLine =
                  trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                  trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(
                  R.id.year_heading);
            View yearLine =
                  trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                  trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(
                  R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(
                  R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(
                  R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(
                  R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the new text has been laid out;
                     // scrolling before layout would clamp the offset to 0.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         if (pendingItem != null)
         {
            AudioItem item = pendingItem;
            // Live streams are resolved with ResolveUrlTask, unless their URI equals lastBadHtml;
            // in that case the dialog opens at once with empty metadata and no network request.
            if (item.type.isLiveStream())
            {
               if (isNewHtml(item.uri))
               {
                  final AudioItem savedItem = item;
                  // The callback ignores the item passed back and uses the captured savedItem, so
                  // the dialog always describes the row that was chosen.
                  TrackInfoInterface infoReceiver = new TrackInfoInterface()
                  {
                     @Override
                     public void showTrackInfo(AudioItem item,
                           IcecastMetadata metadata)
                     {
                        Podcast_1589501713_2b54970d6a.this
                              .showTrackInfo(savedItem, metadata);
                     }
                  };
                  ResolveUrlTask resolveUrlTask =
                        new ResolveUrlTask(infoReceiver);
                  trackInfoTask = resolveUrlTask;
                  resolveUrlTask.execute(new String[]{item.uri});
               }
               else
               {
                  showTrackInfo(item, IcecastMetadata.empty());
               }
            }
            else
            {
               final AudioItem savedItem = item;
               TrackInfoInterface infoReceiver = new TrackInfoInterface()
               {
                  @Override
                  public void showTrackInfo(AudioItem item,
                        IcecastMetadata metadata)
                  {
                     Podcast_1589501713_2b54970d6a.this
                           .showTrackInfo(savedItem, metadata);
                  }
               };
               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(infoReceiver);
                  trackInfoTask = task;
                  try
                  {
                     String filename = item.uri;
                     String subfolder = playlist.folder;
                     // Assets are opened relative to the playlist folder. With folder "audio" and
                     // URI "a.mp3" the path is "audio/a.mp3"; with a null or empty folder it is
                     // just "a.mp3".
                     String filePath = (subfolder != null &&
                           !"".equals(subfolder)
                           ? subfolder
                                 + "/"
                                 + filename
                           : filename);
                     AssetFileDescriptor fileDescriptor = getAssets().openFd(
                           filePath);
                     task.execute(new AssetFileDescriptor[]{fileDescriptor});
                  }
                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the fetch state is cleared and a posted
                     // runnable closes the progress dialog. The info dialog then opens with null
                     // metadata, which applyTrackInfo turns into title and description only.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {

                           @Override
                           public void run()
                           {
                              removeDialog(3);
                              showTrackInfo(savedItem,
                                    null);
                           }

                        });
                     }
                  }
               }
               else
               {
                  // Any other item has its details fetched by HtmlFetchTask from the item's URI.
                  HtmlFetchTask task = new HtmlFetchTask(infoReceiver);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         }
         else
         {
            // With no pending item (for example after a cancel), the progress dialog is removed on
            // the next main-thread turn rather than during its own prepare call.
            if (handler != null)
            {
               handler.post(new Runnable()
               {

                  @Override
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * Go to current track is shown only when the service holds this same list and the list has a
    * current index. result is still false at the check below, so super's answer is what gets
    * returned.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean result = false;

      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null)
      {
         boolean visible = false;
         if (playlist != null && audioService != null)
         {
            boolean isCurrent = playlist.isSame(audioService
                  .getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            if (isCurrent && trackIndex != -1)
            {
               visible = true;
            }
         }
         item.setVisible(visible);
      }

      if (result == false)
      {
         result = super.onPrepareOptionsMenu(menu);
      }
      return result;
   }

   /**
    * Request codes 1, 2 and 3 are the storage requests of the ringtone chain; a grant applies the
    * matching ringtone type to pendingIndex. The pending pair is cleared afterwards for every
    * code, granted or not, including codes handed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
         String[] permissions,
         int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingIndex = -1;
   }

   /**
    * On return to an expandable list, the manager's saved status decides what happens. EXPANDED
    * re-runs expansion, SAVED reloads the JSON file if it is at most a day old, and any other
    * status leaves the list as it is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.reset();
         PlaylistStatus status =
               Podcast_1589501713_2b54970d6a_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAgeMillis);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }


   /**
    * Marks that the activity is being recreated for a configuration change; onPause clears the
    * mark again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. pendingItem is written only when non-null, so a
    * restored instance reads null and starts no fetch. The scroll offset is refreshed from the
    * live view only while dialog 2 is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      if (pendingItem != null)
      {
         savedInstanceState.putParcelable(
               "GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean(
            "ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView =
               trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY",
                  trackInfoScrollY);
         }
      }
      savedInstanceState.putString(
            "TrackInfoTitle", trackTitle);
      savedInstanceState.putString(
            "TrackInfoAlbum", trackAlbum);
      savedInstanceState.putString(
            "TrackInfoArtist", trackArtist);
      savedInstanceState.putString(
            "TrackInfoYear", trackYear);
      savedInstanceState.putString(
            "TrackInfoShoutcast", trackShoutcast);
      savedInstanceState.putString(
            "TrackInfoDescription", trackDescription);
      savedInstanceState.putBoolean(
            "StartProgressWhenActionReady", refreshInProgress);
      savedInstanceState.putBoolean(
            "NeedRefreshAction", needsRefresh);
      savedInstanceState.putBoolean(
            "PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // The player mode preference is read again on every start, so a change made in
      // PodcastPreferences applies on return.
      playerMode =
            PodcastPreferences.getPlayerMode(this);
      // The two flags keep a start from binding twice while an earlier bind request has not
      // connected yet. onStop resets both, so every start cycle binds once.
      if (audioBound == false && audioBindRequested == false)
      {
         audioBindRequested = true;
         Intent startIntent = new Intent(
               "net.calsazo.khaledrachid3mp3.audio.action.START",
               null,
               Podcast_1589501713_2b54970d6a.this,
               AudioService.class);
         startIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE",
               2);
         // BIND_AUTO_CREATE creates the service if needed. The service reference arrives later in
         // audioConnection.onServiceConnected, so audioService stays null until then.
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (cacheServiceBound == false && cacheBindRequested == false)
      {
         cacheBindRequested = true;
         Intent startIntent = new Intent(
               "net.calsazo.khaledrachid3mp3.AudioCache.action.START",
               null,
               getApplicationContext(),
               AudioCacheService.class);
         // The cache service is both started and bound, so it keeps running after onStop unbinds.
         // BIND_IMPORTANT gives the binding a higher priority.
         startService(startIntent);
         bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE |
               Context.BIND_IMPORTANT);
      }
      else if (cacheServiceBound && cacheService != null)
      {
         // When the cache connection is still held, the shared cache file is selected again and
         // the podcast's own file is passed to requestMergeAndDelete, the same calls
         // onServiceConnected makes.
         cacheService.selectCache("audio_cache.dat");
         cacheService.requestMergeAndDelete("Podcast_1589501713_2b54970d6a_cache.dat");
      }

      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and clears the field, so registrations stay paired with onStop.
      if (cacheReceiver == null)
      {
         IntentFilter cacheIntentFilter = new IntentFilter(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADED");
         cacheIntentFilter.addAction(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.STATUS_CHANGE");
         cacheIntentFilter.addAction(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         cacheIntentFilter.addAction(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DELETED");
         cacheIntentFilter.addAction(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.LOADED");
         cacheIntentFilter.addAction(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.CANCELLED");
         cacheIntentFilter.addAction(
               "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR");
         cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null)
         {
            localBroadcastManager
                  .registerReceiver(cacheReceiver,
                        cacheIntentFilter);
         }
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter audioServiceFilter = new IntentFilter(
               "net.calsazo.khaledrachid3mp3.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction(
               "net.calsazo.khaledrachid3mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction(
               "net.calsazo.khaledrachid3mp3.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction(
               "net.calsazo.khaledrachid3mp3.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("net.calsazo.khaledrachid3mp3.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager
                  .registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter(
               "net.calsazo.khaledrachid3mp3.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction(
               "net.calsazo.khaledrachid3mp3.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager
                  .registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter(
               "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction(
               "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction(
               "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction(
               "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction(
               "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager
                  .registerReceiver(playlistReceiver,
                        playlistFilter);
         }
      }
   }

   /**
    * Teardown order matters. The playlist is saved unless the manager is already saving or
    * expanding. The sync task is cancelled before the services go away. The adapter loses its
    * cache control, and the cache is saved, before cacheService is nulled. Last come the
    * receivers, the cached views and the spinner.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      
      if (playlistExpandable)
      {
         // Save this, so we don't have to re-scan if we go into background.
         if (Podcast_1589501713_2b54970d6a_PlaylistManager.isSavingOrExpanding(this) ==
               false)
         {
            savePlaylist();
         }
      }
      // Cancelling with interruption lets the background loop stop early through isCancelled(),
      // and onPostExecute then skips the redraw.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds when a bind was merely requested, too, so a connection that never arrived is still
      // released.
      if (audioBound || audioBindRequested)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioBindRequested = false;
      }
      PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
         adapter.setCacheControl(null);
      }

      // Called while cacheService is still set, since it is nulled only a few steps later.
      AudioCacheService.saveCacheIfChanged(this, cacheService);

      if (cacheServiceBound || cacheBindRequested)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheBindRequested = false;
         cacheService = null;
      }
      if (cacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      titleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   /**
    * A white swatch is ignored, so toolbarColor keeps the last colour that was not white.
    */
   @Override
   protected void onToolbarSwatchReady(int argbBackground,
         int defaultArgbTextColor)
   {
      if (argbBackground != Color.WHITE)
      {
         this.toolbarColor = argbBackground;
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Creates the adapter on first call, with the current playlist and whatever cache service is
    * bound, possibly null. Later calls swap in the new playlist and attach the cache service once
    * it exists. After that, the saved scroll position is restored and any pending auto-play is
    * consumed.
    */
   void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PodcastAdapter(this,
               this,
               this,
               playlist,
               cacheService));
      }
      else
      {
         PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
            if (cacheService != null)
            {
               adapter.setCacheControl(cacheService);
            }
         }
      }
      restoreScrollPosition();
      if (playlist != null && audioService != null)
      {
         // A requested track plays only if the service is stopped, or paused on a different list.
         // Either way the request is consumed. For example, with auto-play track 2 and the service
         // paused on this same list, nothing plays and the request is dropped.
         if (autoPlayTrack >= 0)
         {
            boolean isCurrent = playlist.isSame(
                  audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && isCurrent == false))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // With no auto-play request, the method returns here without touching the flag; only
            // an autoPlayFirst set to true gets past this point.
            if (autoPlayFirst == false)
            {
               return;
            }
            boolean isCurrent = playlist.isSame(
                  audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && isCurrent == false))
            {
               // Start player automatically with first track.
               playTrack(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   /**
    * Builds share text shaped as "title (album, artist, date) URI", leaving out empty parts, then
    * formats it into the listening string. For example, title "Ep 1" with artist "Host" and a
    * parseable year gives "Ep 1 (Host, <abbreviated date>) <URI>". An item with no title
    * contributes only its URI, and a null item an empty string.
    */
   private String describeItem(AudioItem item)
   {
      String result = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear)
            {
               title += " (";
               if (hasAlbum)
               {
                  title += album;
                  if (hasArtist)
                  {
                     title += ", ";
                     title += artist;
                  }
                  if (hasYear)
                  {
                     // The year string is parsed by DateParser and formatted as an abbreviated
                     // date, so a full publication date shows as a short date rather than as the
                     // raw text.
                     Date itemDate = DateParser.parse(year);
                     title += ", ";
                     title += DateUtils.formatDateTime(
                           this, itemDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasArtist)
               {
                  title += artist;
                  if (hasYear)
                  {
                     Date itemDate = DateParser.parse(year);
                     title += ", ";
                     title += DateUtils.formatDateTime(
                           this, itemDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasYear)
               {
                  Date itemDate = DateParser.parse(year);
                  title += DateUtils.formatDateTime(
                        this, itemDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }
            // The title is non-empty here, so a single space always separates it from the URI.
            result = (title.length() > 0 ? title + " " : title) + item.uri;
         }
         else if (item.uri != null && item.uri.length() > 0)
         {
            result = item.uri;
         }
      }
      return getString(R.string.listening_to,
            result);
   }

   /**
    * Starts the manager's EXPAND action. The intent names the four resource arrays that describe
    * the tracks, the JSON file to save into, and SAVE_AFTER_EXPANDING = true. Builder settings
    * match the fixed list built in onCreate. The spinner is shown at once and stops on
    * PLAYLIST_EXPANDED or ERROR_EXPANDING.
    */
   void expandPlaylist()
   {
      Intent expandIntent = new Intent(
            "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast_1589501713_2b54970d6a_PlaylistManager.class);
      
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.path = "Podcast_1589501713_2b54970d6a/podcast_playlist_4";
      builder.ordering = Playlist.Ordering.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.detailActivityClassName =
            "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a_Episode";

      // The service takes this placeholder playlist while it expands the real one.
      Podcast_1589501713_2b54970d6a_PlaylistManager.setCurrentPlaylist(
            builder.build());

      expandIntent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast_1589501713_2b54970d6a_track_files);
      expandIntent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast_1589501713_2b54970d6a_track_titles);
      expandIntent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1589501713_2b54970d6a_track_descriptions);
      expandIntent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast_1589501713_2b54970d6a_track_types);
      
      expandIntent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILENAME",
            "Podcast_1589501713_2b54970d6a_playlist.json");
      expandIntent.putExtra(
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(expandIntent);
      showRefreshProgress();
   }

   /**
    * Scrolls back to the row index stored under "listIndex" in this activity's private
    * preferences, defaulting to the first row.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int itemPosition = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(itemPosition);
         }
      }
   }

   /**
    * Stores the first fully visible row. When no row is fully visible, the layout manager returns
    * -1, which is stored as 0. When a playlist exists, its player-state name and current index are
    * also written. commit() writes synchronously before returning.
    */
   private void saveScrollState()
   {
      if (layoutManager != null)
      {
         int firstVisiblePosition =
               layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisiblePosition == -1)
         {
            firstVisiblePosition = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt("listIndex",
                     firstVisiblePosition);
               if (playlist != null)
               {
                  prefsEditor.putString("playerState",
                        playlist.playerState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Falls back in order: the playlist's mode, then the service's mode, then SEQUENTIAL when
    * neither exists.
    */
   Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode =
            null;
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist
                  .shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode =
                  Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Clears the fetch state at once and posts the dialog work through the main-thread handler, so
    * the dialogs are changed on the UI thread. Order matters: close progress dialog 3, fill the
    * fields, reset the scroll, mark the info as shown, then show dialog 2.
    */
   private void showTrackInfo(final AudioItem item,
         final IcecastMetadata metadata)
   {
      trackInfoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               applyTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }
   }

   private void applyTrackInfo(AudioItem item,
         IcecastMetadata metadata)
   {
      String info;
      // Stream metadata adds its stream title under the item title, after a blank line, and a
      // five-line block: online or offline status, current listeners out of capacity, peak
      // listeners, maximum listeners and bitrate. Without metadata, only the title is kept and
      // that block is empty, so its section hides.
      if (metadata != null && metadata != IcecastMetadata.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         trackTitle = (metadata.getStreamTitle().length() > 0 ?
            item.title + lineSeparator + lineSeparator +
            metadata.getStreamTitle() : item.title);

         // Any status other than 0 counts as online.
         String statusString = getString((metadata.status != 0 ?
            R.string.metadata_status_online : R.string.metadata_status_offline));
         String listeners = getString(R.string.metadata_current_listeners,
            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.listenerCapacity));
         String peakListeners = getString(R.string.metadata_peak_listeners,
            Integer.valueOf(metadata.peakListeners));
         String maxListeners = getString(R.string.metadata_max_listeners,
            Integer.valueOf(metadata.maxListeners));
         String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

         info = statusString + lineSeparator
               + listeners + lineSeparator
               + peakListeners + lineSeparator
               + maxListeners + lineSeparator
               + bitRate;
      }
      else
      {
         trackTitle = item.title;
         info = "";
      }
      trackShoutcast = info;
      // Artist, album and year are emptied for fetched info, so onPrepareDialog hides their
      // sections whatever an earlier dialog showed.
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * The mode goes to the service and the playlist; a status string shows in the reused Toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String statusString)
   {
      if (audioService != null)
      {
         audioService.setShuffleMode(newMode);
      }
      if (playlist != null)
      {
         playlist.shuffleMode = newMode;
      }
      if (statusString != null && statusString.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         toast.setText(statusString);
         toast.show();
      }
   }

   /**
    * Applies the mode to the service and the playlist, and stores its enum name under
    * "REPEAT_MODE" in a named preferences file. A non-empty status string is shown in the shared
    * toast; reusing one Toast means quick repeated taps replace its text instead of queueing new
    * toasts.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String statusString)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = newMode;
      }
      SharedPreferences prefs = getSharedPreferences("net.calsazo.khaledrachid3mp3.SoundBoardActivity",
         Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("REPEAT_MODE", newMode.name());
            prefsEditor.commit();
         }
      }
      if (statusString != null && statusString.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(statusString);
            toast.show();
         }
      }
   }

   /**
    * A null URI counts as not new. While lastBadHtml is null, any non-null URI counts as new.
    */
   private boolean isNewHtml(String uri)
   {
      return (uri != null && uri.equals(lastBadHtml) == false);
   }

   /**
    * A null service or a null or empty file name returns false without touching the disk;
    * otherwise the answer is whether the cache's path for that name exists.
    */
   private boolean hasCachedFile(AudioCacheService cacheService, String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getCachedFilePath(fileName)).exists();
   }

   /**
    * Stores the text so it survives recreation. The title view is looked up lazily, and that
    * lookup is retried whenever the field has been cleared, as onStop and playTrack do.
    */
   private void showStatus(String status)
   {
      statusText = status;
      if (titleView == null)
      {
         titleView = findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(status);
      }
   }

   private void setTimeText(String value)
   {
      if (currentTimeView == null)
      {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(value);
      }
   }

   /**
    * Each call replaces cacheSyncTask with a new task; onStop cancels only the task held there.
    */
   private void startCacheSync()
   {
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
      {
         cacheSyncTask.execute();
      }
   }

   /**
    * Makes the service's copy agree with a freshly loaded list. If the service's list matches the
    * current one, only the player state is copied. If it is a different list altogether, the
    * method returns and the service is left alone. If it is the same list in an older form, the
    * current index is carried over, then the new list is pushed.
    */
   private void updateServicePlaylist(Playlist newList)
   {
      // Update the playlist in the service.
      if (audioService != null && newList != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            Playlist.initialize();

            if (serviceList.matches(playlist) == false)
            {
               if (serviceList.isSame(newList) == false)
               {
                  return;
               }
               // Make sure it has the correct current track
               // (might have changed).
               int currentIndex = serviceList.getCurrentIndex();
               // The service's own index is trusted only if it still points at the item the
               // service is playing. Otherwise the playing item is looked up in the new list,
               // first as an item, then by URI. For example, if the playing episode moved from row
               // 4 to row 6 after a refresh, the lookup finds 6.
               if (currentIndex == -1 ||
                     AudioItem.same(
                        serviceList.getItem(currentIndex), audioService.getCurrentItem()) == false)
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     currentIndex = newList.indexOf(
                           currentItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = newList.indexOf(
                              currentItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index of -1 or one out of range leaves the new list's current index unchanged.
               if (newList.isValidIndex(currentIndex))
               {
                  newList.setCurrentIndex(currentIndex);
               }
            }
            // Copies the live player state into the list, so rows and the local context menu
            // reflect what the service is doing.
            newList.playerState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.playerType = 2;
      }
   }

   /**
    * Asks the manager to load the saved JSON playlist if it is no older than the given age. The
    * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent intent = new Intent(
            "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast_1589501713_2b54970d6a_PlaylistManager.class);
      intent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILENAME",
            "Podcast_1589501713_2b54970d6a_playlist.json");
      intent.putExtra(
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * The SAVE intent carries only the file name, so the list to write is handed to the manager
    * through its static setCurrentPlaylist first.
    */
   void savePlaylist()
   {
      Intent intent = new Intent(
            "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast_1589501713_2b54970d6a_PlaylistManager.class);
      intent.putExtra("net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILENAME",
            "Podcast_1589501713_2b54970d6a_playlist.json");
      Podcast_1589501713_2b54970d6a_PlaylistManager.setCurrentPlaylist(
            playlist);
      startService(intent);
   }

   /**
    * A missing TelephonyManager counts as having phone service. Otherwise only PHONE_TYPE_NONE
    * counts as no phone.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
      return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Maps a RingtoneManager type to its display string. Any type other than ringtone, notification
    * or alarm throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      int nameId;
      if (type != RingtoneManager.TYPE_ALARM)
      {
         switch (type)
         {
            case RingtoneManager.TYPE_RINGTONE:
               nameId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               nameId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      else
      {
         nameId = R.string.alarm_sound;
      }
      return getString(nameId);
   }

   /**
    * Checks run in order, and each failure shows its own toast: storage mounted, playlist present,
    * valid index, not a live stream, and for the ringtone type a phone radio. Only when all pass
    * is SetRingtoneService started with the item, the playlist folder and the type. Its outcome
    * arrives at SetRingtoneReceiver.
    */
   private void setRingtone(int index,
         int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }
            else
            {
               item = null;
            }
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("net.calsazo.khaledrachid3mp3.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("net.calsazo.khaledrachid3mp3.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
               intent.putExtra("net.calsazo.khaledrachid3mp3.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
   }

   /**
    * Sets the list's current index before anything else. The item is read from the adapter, and
    * nothing is sent unless both it and the audio service exist. The PLAY intent adds SEEK_TO when
    * the cache reports saved progress of 0 or more, so playback resumes where it stopped.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
      {
         item = adapter.getItem(trackIndex);
      }
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setForceUpdate(true);
         Intent intent = new Intent(
               audioService.getPlayAction(),
               null,
               Podcast_1589501713_2b54970d6a.this,
               audioService.getClass());
         intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX", trackIndex);
         if (cacheService != null)
         {
            int position = cacheService.getProgress(item.uri);
            if (position >= 0)
            {
               intent.putExtra("net.calsazo.khaledrachid3mp3.extra.SEEK_TO", position);
            }
         }
         startService(intent);
         // Clearing titleView makes the next showStatus look the view up again.
         titleView = null;
         // If the service is not bound yet, the same play intent is used to bind, and
         // audioBindRequested makes onStop unbind it.
         if (audioBound == false)
         {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   private Toast toast = null;
   private int cachedPosition = -536870913;
   private int lastPosition = -536870913;
   /**
    * Set from the binder in audioConnection. It stays null until that connection arrives, and
    * onDestroy clears it.
    */
   private AudioService audioService;
   /**
    * audioBound becomes true only once the connection arrives; audioBindRequested is set as soon
    * as bindService is called.
    */
   private boolean audioBound = false;
   private boolean audioBindRequested = false;
   /**
    * These capability flags gate the ringtone, notification-sound, alarm-sound and share actions.
    * All start as false.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   private boolean canShare = false;
   private boolean showShareAction = false;
   /**
    * When true, refreshAdapter or the audio connection starts track 0 once both the list and the
    * service exist; onCreate sets it to false.
    */
   private boolean autoPlayFirst;
   /**
    * Remembers a spinner that was requested before the refresh menu item existed, so
    * onCreateOptionsMenu can show it.
    */
   private boolean refreshInProgress;
   private boolean needsRefreshPlaceholderUnused;
   /**
    * Whether the track list comes from the manager's load and expand actions rather than straight
    * from the resource arrays. It also decides whether onStop saves the list and onRestart
    * re-syncs it.
    */
   private boolean playlistExpandable;
   /**
    * The refresh action, or null when the menu is not built or the refresh item was removed.
    */
   private MenuItem refreshItem;
   private boolean blinkVisible = false;
   /**
    * Each run flips the elapsed-time label's visibility. When blinkVisible is false the label is
    * hidden and the flag turns true, so the next run shows it. The flag does not change while the
    * view is null.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {

      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            int visibility;
            if (blinkVisible)
            {
               visibility = View.VISIBLE;
            }
            else
            {
               visibility = View.INVISIBLE;
            }
            currentTimeView.setVisibility(visibility);
            blinkVisible = (blinkVisible == false);
         }
      }
   });
   private boolean configChanging;
   /**
    * Created with the activity on the main thread, so runnables posted here run on the UI thread.
    */
   private final Handler handler = new Handler();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * A ringtone request kept across the permission dialogs and the settings screen; -1 means
    * nothing is pending. The request code is 1, 2 or 3 for ringtone, notification or alarm, and
    * the index is the target row.
    */
   private int pendingRequestCode = -1;
   private int pendingIndex = -1;

   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;
   /**
    * Row to auto-play from the launching intent; -1 when there is none.
    */
   private int autoPlayTrack = -1;

   private PlaylistManagerReceiver playlistReceiver;

   private AudioServiceReceiver audioServiceReceiver;
   
   private SetRingtoneReceiver ringtoneReceiver;
   
   private AudioCacheServiceReceiver cacheReceiver;
   private CacheSyncTask cacheSyncTask;
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerMode playerMode =
         PlayerMode.STREAM;
   
   /**
    * On connect, the two sides agree on one playlist object. If the service already holds a
    * non-empty copy of this same list, the activity adopts the service's copy so both share the
    * same current index and state. If the service holds nothing, or an empty list, it adopts this
    * activity's list. A different non-empty list in the service is left alone. Either way a cache
    * sync then runs and any pending auto-play starts.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name,
            IBinder service)
      {
         audioService =
               (AudioService)((ServiceBinder)service).serviceRef.get();
         audioBound = true;
         // The service may connect before the playlist has loaded. In that case only the options
         // menu is refreshed, and PlaylistManagerReceiver pushes the list later.
         if (playlist != null && audioService != null)
         {
            // Once the service is ready, make sure we have the current
            // playlist (could have gotten it out of order).
            Playlist newList = audioService.getPlaylist();
            if (newList != null && newList.size() != 0)
            {
               if (playlist.isSame(newList))
               {
                  playlist = newList;
                  audioService.playerType = 2;
                  audioService.setForceUpdate(true);
                  PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(newList);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setForceUpdate(true);
            }
            startCacheSync();
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
               playTrack(0);
               autoPlayFirst = false;
            }
         }
         supportInvalidateOptionsMenu();
      }
   
      // Only the bound flag is cleared; the service reference is kept until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         audioBound = false;
      }
   };
   
   private AudioCacheService cacheService;
   /**
    * On connect, the shared cache file is selected and the podcast's own file is passed to
    * requestMergeAndDelete. The service is then told to force an update if it holds this list, the
    * adapter gets the cache control, and a sync runs.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {

      @Override
      public void onServiceConnected(ComponentName name,
            IBinder service)
      {
         cacheService =
            (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;
         cacheService.selectCache("audio_cache.dat");
         cacheService.requestMergeAndDelete("Podcast_1589501713_2b54970d6a_cache.dat");
         if (audioService != null && playlist != null &&
               playlist.isSame(audioService.getPlaylist()))
         {
            audioService.setForceUpdate(true);
         }
         PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheControl(cacheService);
         }
         startCacheSync();
      }

      // Detaches the cache from the adapter. The cacheService field keeps its reference until
      // onStop clears it.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         playbackStatus = null;
         PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheControl(null);
         }
      }

   };
   private boolean cacheServiceBound;
   private boolean cacheBindRequested;
   
   /**
    * Moves the seek bar and time label to the service's position, and re-posts itself every 1000
    * ms only while playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
   
      @Override
      public void run()
      {
         if (audioService != null && seekBar != null)
         {
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setTimeText(TimeFormat.formatMillis(position));
            }
            else
            {
               seekBar.setProgress(position);
               setTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Collapses the refresh action view when it exists and clears the pending flag in either case.
    */
   void hideRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshInProgress = false;
   }

   /**
    * If the menu item exists, its action view expands now; otherwise the request is remembered
    * until onCreateOptionsMenu runs.
    */
   private void showRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshInProgress = false;
      }
      else
      {
         // Shown later, once the menu item exists.
         refreshInProgress = true;
      }
   }

   /**
    * Before Android 6.0 (API 23) there is no runtime write-settings permission, so this returns
    * true.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * True only when both the service and a playlist exist and the service's list is the same list
    * as this one.
    */
   boolean isPlaylistInService()
   {
      boolean result = false;
      if (audioService != null && playlist != null)
      {
         if (playlist.isSame(audioService.getPlaylist()))
         {
            result = true;
         }
      }
      return result;
   }

   /**
    * Remembers the request, then makes sure storage write permission is granted. Without it, an
    * explanation dialog comes first when the system advises one, otherwise the system prompt
    * appears directly; either way the answer arrives in onRequestPermissionsResult. When
    * permission is already held, the ringtone is set at once and the pending pair is cleared.
    */
   private void requestStoragePermission(int requestCode,
         int index)
   {
      pendingRequestCode = requestCode;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showChoiceDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
   
                     @Override
                     public void onClick(DialogInterface dialog,
                           int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // The pending request code field is used here, since the dialog
                              // answer comes after this method has returned.
                              ActivityCompat.requestPermissions(
                                    Podcast_1589501713_2b54970d6a.this,
                                    new String[]
                                    {
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                              break;
               
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingIndex = -1;
                              break;
               
                           default:
                              pendingRequestCode = -1;
                              pendingIndex = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener()
                  {
   
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                     }
                     
                  }
               );
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         switch (requestCode)
         {
            case 1:
               setRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            
            case 2:
               setRingtone(index,
                     RingtoneManager.TYPE_NOTIFICATION);
               break;
            
            case 3:
               setRingtone(index, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         this.pendingRequestCode = -1;
         this.pendingIndex = -1;
      }
   }

   /**
    * Remembers the request and asks first. Yes opens the system write-settings screen for this app
    * with request code 50, whose result returns to onActivityResult. No, or dismissing the dialog,
    * drops the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode,
         int index)
   {
      pendingRequestCode = requestCode;
      pendingIndex = index;
      showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {

               @Override
               public void onClick(DialogInterface dialog,
                     int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.calsazo.khaledrachid3mp3"));
                        startActivityForResult(intent, 50);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;

                     default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {

               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingIndex = -1;
               }

            }
         );
   }

   /**
    * Yes and No share one click listener, which tells them apart by the button argument.
    * Dismissing the dialog by back or outside touch calls only the cancel listener.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.yes, onClickListener)
         .setNegativeButton(android.R.string.no, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

}
