/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services. The playlist comes from the shared playlist holder or from the playback service,
 * and the track index comes from saved state or the launching intent. loadTrack then fills the
 * views from that playlist item. Play, pause, stop, rewind, download, cancel and delete requests
 * go to the bound AudioService and AudioCacheService as direct calls, or, when a service is not
 * bound, as intents passed to startService. The services answer through three local broadcast
 * receivers that are registered in onStart and removed in onStop together with both bindings. Each
 * receiver handler acts only when the broadcast concerns the item shown here.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most state hangs on the pair playlist and trackIndex: every helper that needs the shown item
 * calls playlist.getItem(trackIndex). Helpers return quietly or fall back to defaults while either
 * one is unset, so a view, menu or service command set up before both are known does nothing.
 */
public class Podcast_1589501713_2b54970d6a_Episode extends AndromoActivity {

    /**
     * Static, so every instance shares it. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete options, and onCreateContextMenu leaves out its two download
     * entries.
     */
    private static boolean downloadsEnabled; // if false, hide download capabilities

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the same resource array that onCreate searches to
        // compute parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589501713_2b54970d6a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Position of this screen's parent class name inside the activity_000_classes array, computed
     * once in onCreate; it stays -1 when no entry matches.
     */
    int parentIndex = -1;

    /**
     * Primary swatch colour stored by onToolbarSwatchReady and painted behind the music controls
     * and the episode header.
     */
    private int toolbarColor;

    /**
     * The playlist shown by this screen. onServiceConnected may swap it for the service's own
     * instance when both are the same playlist, so the current index read here matches the one the
     * service moves.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;

    /**
     * Index of the shown item in playlist, or -1 while nothing is loaded. loadTrack sets it only
     * after it finds an item at that index; onCreate restores it from the "Track" key that
     * onSaveInstanceState writes.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = false; // if false, hide share function

    /**
     * Playback preference re-read from PodcastPreferences in every onStart. It is passed to
     * playTrack by the play button and by the context menu's plain play entry, while the stream
     * entry forces STREAM.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Posts the delayed status restore that follows a cache file deletion in
     * AudioCacheServiceReceiver.
     */
    private final Handler handler = new Handler();

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so it can be null until a
            // time has been shown. Each tick shows or hides the label and flips
            // statusBlinkVisible, so consecutive ticks alternate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop. Every
     * use is guarded by a null check because button clicks and broadcasts can arrive while the
     * binding is still pending.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioServiceBound;
    /**
     * Set when bindService is called and cleared in onStop. Together with the bound flag above, it
     * keeps a second bind from being issued while one is pending.
     */
    private boolean playbackBindRequested;
    /**
     * Same pair as for the playback service: bound is set by the connection callback, requested is
     * set when onStart binds, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Phase of the paused-time blink; the blink runnable reads it and flips it on each tick.
     */
    private boolean statusBlinkVisible;
    /**
     * Static helper that isParentReachable asks whether the "material" navigation style is
     * enabled.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    /**
     * Starting accent colour. applyToolbarColor keeps it when it is passed -1 and the theme has no
     * toolbar_theme attribute.
     */
    private int accentColor = -536870913;

    /**
     * Looks up the seek bar lazily. onStop nulls the field, so the next call after a restart finds
     * the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Get cache state, with fallback to the given state when cache returns NONE
     */
    private CacheItem.Status getCacheStateOr(String uri, CacheItem.Status fallbackState) {
        // Live cache status wins over the caller's guess. For example, with the cache service
        // bound and reporting DOWNLOADED, the result is DOWNLOADED. With the service unbound, or
        // when it reports NONE, the fallback (for example PLAYING) is returned.
        CacheItem.Status status = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.Status.NONE;

        if (status != CacheItem.Status.NONE) {
            return status;
        }

        // Return the fallback state
        return fallbackState;
    }

    /**
     * -1 means "derive from the theme": the toolbar_theme attribute is resolved, the background
     * colour of that theme is read, and a colour that contrasts with it becomes the accent. Any
     * other value is used as the accent directly. The accent then tints the play and pause icons
     * and colours five text views.
     */
    private void applyToolbarColor(int detailColor) {
        if (detailColor == -1) {
            int toolbarTheme = DisplayUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarBackground = DisplayUtils.getThemeBackgroundColor(this, toolbarTheme);
                detailColor = DisplayUtils.getContrastColor(toolbarBackground);
                accentColor = detailColor;
            }
        } else {
            accentColor = detailColor;
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces every visible pixel with
            // the accent colour.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Update the seek bar every second while our track is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain only continues while a seek bar exists and the service is playing or
            // paused. onStop nulls seekBar, so the first tick after the activity stops ends the
            // loop.
            if(seekBar !=null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Only update progress if we're actually playing the currently loaded file
                boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                // Progress is written only when the service holds this same playlist and the shown
                // index. While another episode plays, the bar keeps its cached position but the
                // loop still runs.
                boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                if(isCurrentTrack) {
                    int pos = audioService.getCurrentPosition();
                    // A position of zero or less is shown as a reset bar and "0:00", not passed to
                    // the formatter.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                if(audioService.isPlaying()) {
                    // Repost only while playing: once playback pauses or stops, the chain ends,
                    // and setupSeekBar starts a new one when playback resumes.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Start playing the audio
     **/
    private void playTrack(PlayerMode forceMode) {
        if (playlist == null){
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }


        // The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX extra
        // refers to the same list. The player type value 2 is the one onServiceConnected and
        // AudioServiceReceiver test for.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
        }
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            
            if (item.isLocalFile() || item.isAsset()) {
                // Local and bundled files play directly
                Intent intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 2);
                // Playback starts where the seek bar stands, for example 42000 ms after the user
                // dragged it. That same value is stored as the item's cached progress.
                int seekPosition = getSeekPosition();
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                setStatusState(CacheItem.Status.PLAYING);
                startAndBindService(intent);
                return;
            }

            if (!item.type.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {

                    if (audioCacheService.isCached(item.uri)) {
                        // Play downloaded file
                        Intent intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // The label says STREAMING only when the service is already streaming this
                        // very uri; otherwise the cached copy is reported as PLAYING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()                                ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                        startAndBindService(intent);
                        return;
                    }

                    // Reached only for a remote item with no cached copy: the URL itself is
                    // played, and the status reads PLAYING only if the service's current item is
                    // this uri and it is already playing a cached file.
                    if (forceMode == PlayerMode.STREAM) {
                        // Stream when streaming was requested
                        Intent intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()                                ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                        startAndBindService(intent);

                        return;
                    }

                    // The download path runs when the item is not cached and the mode is not
                    // STREAM. canDownload returns false while the item is queued, downloading,
                    // downloaded or playing, and then the call does nothing.
                    if (canDownload(item.uri)) {
                        String uri = item.uri;

                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                boolean autoplay = true;
                                // The pending intent fires when the download completes and starts
                                // playback of this track. RequestCodes.next() gives each pending
                                // intent its own request code, so a second one cannot replace an
                                // earlier one that differs only in its extras.
                                boolean downloaded = audioCacheService.startDownload(uri, false, autoplay, Podcast_1589501713_2b54970d6a
                                        .createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                if (!downloaded) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                }
                else {
                    // Without a bound cache service a remote item cannot be checked against the
                    // cache, so nothing plays and only the toast is shown.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }


        }
    }

    /**
     * The service is started before it is bound, so it keeps running after onStop unbinds. When a
     * binding already exists, no new onServiceConnected will come, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            playbackBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Exactly one of the two buttons is visible, and the surrounding buttons area is given the
     * click action of the visible one. Views are looked up on first use and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((!isPlaying) ? playClickListener : pauseClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the mode loaded from preferences in onStart, so a preference change applies
            // after the screen restarts.
            playTrack(playerMode);
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Blocks a new download while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, or when
     * the cache service is unbound. Any other status, such as NONE, CANCELLED, ERROR or STREAMING,
     * allows one.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(uri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * After onServiceConnected adopts the service's instance, getCurrentIndex reflects the track
     * the service is on, not the one shown.
     */
    private boolean isOnCurrentTrack() {
        if (playlist == null) {
            return false;
        }
        return playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Used where a queued download must count as active too, such as the cancel entries.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(uri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Populate views with currently selected track metadata
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";

        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                // Relative text with minute resolution and abbreviated units, measured against the
                // current time. A date that DateParser cannot read is shown as the raw string
                // instead.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        TextView titleTextView = findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        TextView trackTextView = findViewById(R.id.track_text);
        String trackText = null;
        if (trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 2 of a 10-item playlist is shown through x_of_y
            // with the arguments 3 and 10.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        TextView descriptionTextView = findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            if (description == null) {
                // Only null falls back to the no_description text; an empty description is shown
                // as an empty view.
                description = getString(R.string.no_description);
            }
            descriptionTextView.setText(description);
        }
        TextView artistHeadingView = findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView albumArtistTextView = findViewById(R.id.artist_text);
        String albumArtist = "";
        if (albumArtist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (albumArtistTextView != null) {
                albumArtistTextView.setText(albumArtist);
                albumArtistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (albumArtistTextView != null) {
                albumArtistTextView.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(item.uri);

        // The download bar stays visible only while this item is DOWNLOADING. A later progress
        // broadcast for this uri shows it again.
        if (getCacheState(item.uri) != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreCachedProgress(item.uri);

        // Duration is in seconds but the seek bar works in milliseconds: 90 seconds gives a
        // maximum of 90000. A duration of zero or less leaves the maximum and the total label as
        // they were.
        if (item.duration > 0) {
            setTotalTime(TimeFormat.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoMenuItem();
        updateMenuItems();
        syncWithService();
    }

    /**
     * The go-to-current item is shown when the service is bound, a track is loaded, the service
     * holds this playlist and its current index differs from the shown one. The menu is rebuilt
     * only when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem == null) {
            return;
        }
        boolean currentVisible = gotoCurrentItem.isVisible();
        boolean shouldShow = audioService != null && trackIndex != -1 && isServiceOnThisPlaylist() && !isOnCurrentTrack();
        if (currentVisible != shouldShow) {
            gotoCurrentItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
        }
    }

    private int getSeekPosition() {
        // Returns 0 when the seek bar view does not exist, so play starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private CacheItem.Status getCacheState(String uri) {
        // NONE also stands for "cache service unbound", so callers cannot tell that case from an
        // uncached item.
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.Status.NONE;
    }

    private boolean isCurrentFile(String uri) {
        // A null or empty uri never counts as the current file.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private boolean isServiceOnThisTrack() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private void pausePlayback() {
        // Pausing acts only when the service holds this playlist at the shown index; otherwise the
        // click does nothing. The cache entry is marked PAUSED before the PAUSE intent goes to the
        // service.
        if (audioService != null && playlist != null) {
            boolean isThisTrack = playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isThisTrack) {
                
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
                }

                Intent intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void refreshCacheStatus(String uri) {
        // With the cache service unbound, the status text is left untouched.
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restore the seek bar and current time from the progress stored in the cache
     */
    private void restoreCachedProgress(String uri) {
        int progress = 0;
        if (audioCacheService != null) {
            progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.formatMillis(progress));
            }
        }
    }

    /**
     * Works out the visibility of the download, cancel and delete options after cache or track
     * changes. Every option is judged from before and after values, and the menu is invalidated
     * only if something flipped. The visibility is then computed again by onPrepareOptionsMenu.
     */
    private void updateMenuItems() {
        // Show download items only for remote files that are not cached yet
        boolean changed = false;
        // Without the cache service or a playlist, no cache action can be resolved, so all three
        // options are hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        } else {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // enabled is true only for a remote item that is not in the cache yet. Local and
            // bundled items get no download options.
            boolean enabled = (item != null && item.isRemote()) && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                if (enabled && canDownload(uri)) {
                    downloadItem.setVisible(true);
                } else {
                    downloadItem.setVisible(false);
                }
                boolean newVisible = downloadItem.isVisible();
                if (oldVisible != newVisible) {
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // The cancel option here follows isDownloading, so a merely QUEUED item does not
                // show it until its download begins.
                if (enabled && isDownloading(uri)) {
                    cancelDownloadItem.setVisible(true);
                } else {
                    cancelDownloadItem.setVisible(false);
                }
                boolean newVisible = cancelDownloadItem.isVisible();
                if (oldVisible != newVisible) {
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                if (enabled && audioCacheService.isCached(getCurrentUri())) {
                    deleteItem.setVisible(true);
                } else {
                    deleteItem.setVisible(false);
                }
                boolean newVisible = deleteItem.isVisible();
                if (oldVisible != newVisible) {
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Also looks the seek bar up itself, so a reset after onStop still reaches the view.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
     * it with equals, so no broadcast uri matches in that state.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other status shows its own label.
     */
    private void setStatusState(CacheItem.Status state) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.Status.STOPPED || state == CacheItem.Status.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String text) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /*
     * Reflect the service's current playback state in the UI
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.State state = audioService.getState();

            if (state == AudioService.State.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusState(getCacheStateOr(getCurrentUri(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.State.Paused) {
                startBlink();
                setStatusState(CacheItem.Status.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetProgress();
                stopBlink();
                setStatusState(getCacheStateOr(getCurrentUri(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.State.Preparing) {
                stopBlink();
                // Show buffering for remote files while preparing
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Only when the file is not in the cache
                        boolean isInCache = audioCacheService != null && audioCacheService.isCached(item.uri);
                        if (!isInCache) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /*
     * Set up the seek bar and its listener from the current playback state
     */
    private void setupSeekBar() {
        // The view is looked up again on every call rather than through getSeekBar, because this
        // runs after restarts and service connections where the field may be stale or null.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

            // Live values come from the service only when it is prepared and on this exact
            // playlist and index. In every other case the position comes from the cache, so the
            // bar shows where this episode was last left.
            if (audioService.isPrepared() && isCurrentTrack) {
                // The service reports milliseconds here, so the bar's maximum replaces the
                // seconds-based value loadTrack set from the item metadata.
                this.seekBar.setMax(audioService.getDuration());
                String positionString = "0:00";
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    this.seekBar.setProgress(pos);
                    positionString = TimeFormat.formatMillis(pos);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(positionString);

                String durationString = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    durationString = TimeFormat.formatMillis(duration);
                }
                setTotalTime(durationString);

                if (audioService.isPlaying()) {
                    // Starts the once-per-second updater; it reposts itself while playback
                    // continues.
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not playing this file - use the progress stored in the cache
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    String fileUri = currentItem.uri;
                    int progress = audioCacheService.getProgress(fileUri);

                    String currentTimeStr = "0:00";
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        currentTimeStr = TimeFormat.formatMillis(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeStr);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // User has moved the seek bar manually
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count; programmatic setProgress calls arrive with
                    // fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        // Only set the position if we're actually playing the correct file
                        boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            // The service seeks only when it is on this track. For any other track
                            // the new position is only stored in the cache, and playTrack later
                            // reads it from the bar as the start point.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatMillis(progress));
                        // Update progress for the cached file
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Set initial button state based on actual playback state
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlink() {
        if(blinkTask != null && currentTimeView !=null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reads the service object through the binder's serviceRef. When get() yields null the
        // bound flag stays false and no further setup happens.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Bound to AudioService; get the service instance
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();

            if (audioService == null) {
                // Do not attempt further work if not actually bound
                return;
            }

            audioServiceBound = true;
            setupSeekBar();
            if (playlist != null) {
                // Hand our playlist to the service unless it is busy with another one
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist outright, together with the player type
                // that is later tested for.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Same playlist: this screen switches to the service's instance, so the
                    // current index and player state stay shared between the two.
                    if (playlist.isSame(servicePlaylist)) {
                        // Same playlist: use the service's instance
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist replaces the service's only while that playlist is
                        // not preparing, playing or paused, so ongoing playback of another list is
                        // left alone.
                        boolean serviceIsBusy = servicePlaylist.playerState == AudioService.State.Preparing
                                || servicePlaylist.playerState == AudioService.State.Playing
                                || servicePlaylist.playerState == AudioService.State.Paused;
                        if (!serviceIsBusy) {
                            // Replace the service's idle playlist with ours
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The option visibility depends on the service, which was unknown until now.
                supportInvalidateOptionsMenu();

                // Blink the time when this track is paused
                if (audioService != null) {
                    // On reconnect after a restart, a paused track resumes blinking. The check
                    // needs the playlist's current index to be the shown one and the current item
                    // to match the service's current item.
                    boolean currentTrack = playlist.getCurrentIndex() == trackIndex;
                    if (currentTrack && audioService.getState() == AudioService.State.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            }
            else {
                // No playlist yet: adopt the service's playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // Started without a playlist (for example, from the system after process
                // recreation), the screen adopts the service's list only if the service is in
                // player type 2. The list's detailActivityClassName must equal this class name, or
                // this class name must contain the list's id. Then the service's current track is
                // loaded.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    boolean isPodcastPlayer = audioService.playerType == 2;
                    if (isPodcastPlayer) {
                        String playlistName = getClass().getName();
                        boolean match = playlistName.equals(servicePlaylist.detailActivityClassName)
                                || playlistName.contains(servicePlaylist.id);
                        if (match) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The system calls this only when the service dies unexpectedly, not after
            // unbindService; onStop clears the same fields itself.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to AudioCacheService; get the service instance

            ServiceBinder b = (ServiceBinder) binder;
            // The bound flag is set even when the reference yields null, but every later use still
            // checks audioCacheService for null.
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Select audio and podcast caches
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Podcast_1589501713_2b54970d6a_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        boolean currentTrack = audioService != null
                                && playlist.isSame(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;

                        // When the service is playing this track, its live position is kept; the
                        // cached position is used only otherwise.
                        if (!currentTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
        // -1 means no primary swatch, and the background colours stay unchanged. The secondary
        // colour goes to applyToolbarColor, where -1 falls back to a colour taken from the theme.
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeLayout = findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondarySwatchColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isEnabled(this, "material");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
            Intent intent;
        // The ids match the entries that onCreateContextMenu adds: 11 download and play, 12
        // download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
        // delete.
        switch (item.getItemId()) {
            case 15:
                playTrack(playerMode);
                return true;
            case 14:
                playTrack(PlayerMode.STREAM);
                return true;
            case 16:
                if (isServiceOnThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop applies to the service whenever it holds this playlist, even if it is on
                // another episode.
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isServiceOnThisPlaylist()) {
                    // Rewind seeks the service's own current track and clears the cached progress
                    // of the playlist's current item, which can differ from the shown one. The bar
                    // and label reset only when the shown track is the one playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServiceOnThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Same completion intent as in playTrack, with its own request code.
                        int requestCode = RequestCodes.next();
                        PendingIntent completionIntent = Podcast_1589501713_2b54970d6a
                                .createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, completionIntent);
                        } else {
                            // When the service is unbound, the request goes as an intent carrying
                            // the uri, the autoplay flag and the completion intent. startService
                            // creates the service if needed and lets it handle the request.
                            intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT", completionIntent);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    // Plain download: the second argument is false and no playback follows
                    // completion.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service; otherwise the entry does nothing.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls stub is inflated before the play, pause and buttons
        // views are looked up, so views from the inflated layout can be found. Parent lookup,
        // saved state, intent, ad banner and accent colour follow.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1589501713_2b54970d6a_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of being
            // given a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing either button, or the buttons area, opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (parentIndex == -1) {
            // Each entry of the class array, prefixed with the package name and a dot, is compared
            // with this screen's fixed parent class name. For example, with entries [A,
            // Podcast_1589501713_2b54970d6a, B], parentIndex becomes 1. With a single array the
            // loop makes one pass.
            int[] parentArrayIds = { R.array.activity_000_classes };
            int arrayIndex = 0;
            while (arrayIndex < parentArrayIds.length) {
                if (arrayIndex > 0) {
                    parentIndex = -1;
                    break;
                }
                int currentArrayResId = parentArrayIds[arrayIndex];
                String[] classNames = getResources().getStringArray(currentArrayResId);
                String packageName = getPackageName() + ".";
                String currentClass = "net.calsazo.khaledrachid3mp3.Podcast_1589501713_2b54970d6a";
                int index = 0;
                for (String className : classNames) {
                    if (currentClass.equals(packageName + className)) {
                        parentIndex = index;
                        break;
                    }
                    index++;
                }
                arrayIndex++;
            }
        }
        if (savedInstanceState != null) {
            // The saved index is loaded here only if a playlist is already present. onStart loads
            // it after fetching the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX from the launching intent selects the episode; -1 makes loadTrack
                // find no item and change nothing.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589501713_2b54970d6a_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies a theme-derived accent until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.Status cacheState = getCacheState(uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused. For example, NONE, QUEUED and CANCELLED allow it.
                boolean canStream = cacheState != CacheItem.Status.STREAMING && cacheState != CacheItem.Status.DOWNLOADING
                        && cacheState != CacheItem.Status.DOWNLOADED && cacheState != CacheItem.Status.PLAYING && cacheState != CacheItem.Status.PAUSED;
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isServiceOnThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                // Prepare stop item if the service is playing or paused
                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isServiceOnThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Prepare stop item if playing or paused
                    if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            
            // Rewind appears once the bar has moved past zero, whether the position is live or
            // comes from the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if its id is not present yet, so the same id is never added twice when
     * super or an earlier branch already put it in the menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options-menu twin of onContextItemSelected, matched by resource ids; stop, rewind,
        // download, cancel and delete behave like their context menu counterparts.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                // Edit preferences
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServiceOnThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", false); // false = download
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.share: {
                // Builds "title (artist, album, date) uri", including each part only when it is
                // present and, for the date, only when it parses. For example, title Intro, artist
                // Band, album Live and no date give "Intro (Band, Live) " followed by the uri.
                // With only a date it becomes "Intro (<date>)".
                String link = "";
                String shareText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(this.trackIndex);
                    if (selectedItem != null) {
                        String title = selectedItem.title;
                        String artist = selectedItem.artist;
                        String album = selectedItem.album;
                        String date = selectedItem.date;
                        boolean includeArtist = artist != null && artist.length() > 0;
                        boolean includeAlbum = album != null && album.length() > 0;
                        boolean includeDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
                        if (includeArtist || includeAlbum || includeDate) {
                            title = title + " (";
                            if (includeArtist) {
                                title = title + artist;
                                if (includeAlbum) {
                                    title = title + ", " + album;
                                }
                                if (includeDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeAlbum) {
                                title = title + album;
                                if (includeDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        link = title + " " + selectedItem.uri;
                    }
                    // When a playlist is present, the link text replaces the screen title as the
                    // shared text.
                    shareText = link;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes out through the standard ACTION_SEND chooser as plain text wrapped
                // in the listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    // The playlist's current index is the service's track once the playlist is
                    // shared with it; -1 means nothing is current and a toast is shown.
                    int index = this.playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
        }
        
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist managerPlaylist = Podcast_1589501713_2b54970d6a_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
                this.playlist = managerPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Show/hide go to current playing item
        if (gotoCurrentItem != null) {
            // Recomputed on every menu preparation. Example: the service is on this playlist, the
            // current index is 4 and the shown index is 2, so the item is visible; with the
            // current index equal to 2 or -1, it is hidden.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean visible = isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentItem.setVisible(visible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // All three cache options require downloadsEnabled, a bound cache service and a playlist.
        // Unlike updateMenuItems, cancel here also counts a QUEUED item.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enabled = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            // Disable config items if item has already been queued for download or is downloading
            if (downloadItem != null) {
                downloadItem.setVisible(enabled && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(enabled && audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get last playlist if we are called from the playlist tracks screen
        if (playlist == null) {
            playlist = Podcast_1589501713_2b54970d6a_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Both flags together keep a repeated onStart from binding twice; onStop clears them after
        // unbinding.
        if (!audioServiceBound && !playbackBindRequested) {
            playbackBindRequested = true;
            Intent intent = new Intent("net.calsazo.khaledrachid3mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds. BIND_IMPORTANT asks the system to treat its process as important to this
            // foreground client.
            startService(intent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheServiceConnection, flags);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // Cache service already bound - ensure our caches are selected
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Podcast_1589501713_2b54970d6a_cache.dat");
        }

        // Receivers use LocalBroadcastManager and hear only broadcasts from inside this app
        // process. Each is registered once per start and cleared in onStop, and the null check
        // prevents a second registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.khaledrachid3mp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.khaledrachid3mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.khaledrachid3mp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.khaledrachid3mp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.khaledrachid3mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Does nothing until the playback service is connected; the connection callback calls it
        // again when binding completes.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A paused track's blink starts again when the service connects on the next onStart.
        stopBlink();
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (audioServiceBound || playbackBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            playbackBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the view references makes the lazy lookups run again after a restart. With
        // seekBar null, the progress updater also stops at its next tick.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container when the delayed ad load fires.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    

    /**
     * Handles playback broadcasts: state changes, position updates, track changes and errors.
     * Now-playing text changes are received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("net.calsazo.khaledrachid3mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.khaledrachid3mp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.calsazo.khaledrachid3mp3.extra.CURRENT_ITEM");

                // A state change counts for this screen only when all of these hold: player type
                // 2, a playlist, an item in the broadcast, the playlist's current index equal to
                // the shown index, and the broadcast item the same as the playlist's current item.
                // For example, when the service moves on to the next episode while this one is
                // shown, the controls here return to idle.
                boolean isThisTrack = (playerType == 2)
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem());

                if (!isThisTrack) {
                    // The state change is not for the current track: reset the controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }

                // The STATE extra must be the exact name of an AudioService.State constant;
                // Enum.valueOf throws for any other name and for null.
                AudioService.State serviceState = AudioService.State.valueOf(state);
                boolean isPlaying = (serviceState == AudioService.State.Playing);
                updatePlayPauseButtons(isPlaying);
                // Switch on the state type
                if (serviceState == AudioService.State.Playing) {
                    setupSeekBar();
                    stopBlink();
                    setStatusState(getCacheStateOr(getCurrentUri(), CacheItem.Status.PLAYING));
                } else if (serviceState == AudioService.State.Paused) {
                    startBlink();
                    setStatusState(CacheItem.Status.PAUSED);
                } else if (serviceState == AudioService.State.Stopped) {
                    resetProgress();
                    stopBlink();
                    setStatusState(getCacheStateOr(getCurrentUri(), CacheItem.Status.STOPPED));
                } else if (serviceState == AudioService.State.Preparing) {
                    // Set state to buffering when preparing
                    stopBlink();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            // Only set BUFFERING for non-downloaded files
                            boolean isDownloaded = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
                            if (!isDownloaded) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The go-to-current option is rechecked only when playback starts.
                if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
                    updateGotoMenuItem();
                }
                return;
            }
            
            if("net.calsazo.khaledrachid3mp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILE");
                // FILE must equal the shown item's uri. The position then moves the bar and label
                // and is saved as the item's cached progress, so reopening the episode resumes
                // from it.
                if (isCurrentFile(fileName)) {
                    int pos = intent.getIntExtra("net.calsazo.khaledrachid3mp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.formatMillis(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, pos);
                    }
                }
                return;
            }
            
            if ("net.calsazo.khaledrachid3mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            
            if ("net.calsazo.khaledrachid3mp3.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service plays this
                // playlist and the index differs from the one shown, which avoids reloading the
                // same views.
                if (index != trackIndex && isServiceOnThisPlaylist()) {
                    loadTrack(index);
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.broadcast.ERROR".equals(action)) {
                // AudioService status changed on error
                if (audioService != null) {
                    // Error status is shown only while the playback service is bound.
                    setStatusState(CacheItem.Status.ERROR);
                }
                return;
            }
        }
    }

    /**
     * Handles cache broadcasts. Every handler except LOADED acts only when the broadcast's uri
     * equals the shown item's uri; LOADED is filtered by cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.LOADED".equals(action)) {
                // A cache file was loaded
                String filename = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen selects matter; a load of either can
                    // change which options apply.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1589501713_2b54970d6a_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // AudioCacheService status changed on downloading
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // AudioCacheService status changed on download completion or relevant cache hit
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Hide progress bar, update menu, and change status
                        hideDownloadProgress();
                        updateMenuItems();
                        // The status line switches to DOWNLOADED at once, before the new status is
                        // stored in the cache.
                        setStatusState(CacheItem.Status.DOWNLOADED);

                        CacheItem.Status status = CacheItem.Status.DOWNLOADED;

                        if (audioCacheService != null && playlist != null) {
                            // Store the playback position along with the status when known
                            int progress = -1;
                            if (isServiceOnThisTrack()) {
                                progress = audioService.getCurrentPosition();
                            }

                            // progress stays -1 when the audio service is not bound or holds
                            // another track. Then only the status is stored, so an existing cached
                            // position is kept.
                            if (progress != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, progress, status);
                            } else {
                                audioCacheService.setStatus(fromUri, status);
                            }
                        }
                    }
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DELETED".equals(action)) {
                // AudioCacheService status changed on delete
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Show the deleted status, then restore the normal status after a delay
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The "deleted" message stays for 4500 ms. Then the status shows
                            // PLAYING or PAUSED from the service, or falls back to the cache's own
                            // status, and the options are recomputed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.Status.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // Show a toast about the deleted file
                        Toast.makeText(
                                Podcast_1589501713_2b54970d6a_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // AudioCacheService status changed on cancel
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Set status to cancelled
                        setStatusState(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR".equals(action)) {
                // AudioCacheService status changed on error
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE");
                        // Show the error message or the error status
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.Status.ERROR);
                        }
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // AudioCacheService status changed
                String filename = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    // Check if this status change is for the current file
                    if (filename.equals(getCurrentUri())) {
                        String stateStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.STATUS");
                        if (stateStr != null) {
                            // STATUS must be the exact name of a CacheItem.Status constant;
                            // Enum.valueOf throws for anything else.
                            CacheItem.Status state = CacheItem.Status.valueOf(stateStr);
                            setStatusState(state);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles byte-level download broadcasts for the shown uri: progress, cancellation and errors.
     * The downloader's DOWNLOADED action is in the filter but has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("net.calsazo.khaledrachid3mp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.calsazo.khaledrachid3mp3.extra.TOTAL_BYTES", 0);
                        // When the total size is known, both byte counts are converted with
                        // TimeFormat.toKilobytes for the int-based ProgressBar. The bar stays
                        // visible while the downloaded kilobytes are below the total and hides
                        // once they reach it. With an unknown total (0), only a byte-count message
                        // is shown and the bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressKb = TimeFormat.toKilobytes(progressBytes);
                            int totalKb = TimeFormat.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Hide progress bar, set status to cancelled
                        setStatusState(CacheItem.Status.CANCELLED);
                        // The progress bar is hidden here because a cancelled download sends no
                        // further progress broadcast that would hide it.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE");
                        // Hide progress bar, set status to error
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.Status.ERROR);
                        }
                        // On failure the bar is hidden and the options are recomputed, so a new
                        // download can be offered.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }
}
