/*
 * Drives AudioService by handing action intents straight to onStartCommand, then checks the
 * service's flags, the shadow MediaPlayer it created and the local broadcasts it sent. setUp
 * registers media info for each track and captures every new player's shadow in lastPlayer. It
 * also records the state, position, track and error broadcasts in arrival order and creates the
 * service with a three-track playlist. Each command is followed by a 10 ms looper advance so that
 * preparation finishes and posted callbacks run. states() and last() then read the recorded
 * broadcasts. The last test checks Playlist navigation and matching without the service.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven by the screens' intents, on Robolectric's MediaPlayer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action, extra and broadcast name is one of these prefixes plus a short suffix, so
     * send("PAUSE") targets ACTION + "PAUSE" and "TRACK_INDEX" becomes EXTRA + "TRACK_INDEX".
     */
    private static final String ACTION = "net.calsazo.khaledrachid3mp3.audio.action.";
    private static final String EXTRA = "net.calsazo.khaledrachid3mp3.extra.";
    private static final String BROADCAST = "net.calsazo.khaledrachid3mp3.broadcast.";
    /**
     * Length in milliseconds reported by every registered track; idling the main looper this long
     * carries a playing track to completion.
     */
    private static final int DURATION = 60000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Overwritten whenever any MediaPlayer is created, so after a PLAY it is the newest player;
     * identity comparisons with it tell whether the service reused a player or made a new one.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        playlist = playlist("podcast/episodes", "a", "b", "c");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but never started through the framework: send() calls onStartCommand directly,
        // so each command runs synchronously on the test thread.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.playerType = 2;
    }

    @After
    public void tearDown() {
        // Puts null under the service's cache name after each test, because that registry is
        // reached through static methods and outlives a single test instance.
        AudioCacheService.registerMap(AudioService.CACHE_NAME, null);
    }

    private static Playlist playlist(String id, String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            String uri = "http://localhost:18931/" + name + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 10));
            items.add(new AudioItem(uri, "Episode " + name, AudioItem.Type.FILE));
        }
        return new Playlist(id, items);
    }

    /**
     * Extras come in name/value pairs, e.g. send("PLAY", "TRACK_INDEX", 1, "SEEK_TO", 5000) puts
     * two int extras. Integer and String choose their putExtra overloads, and any other value is
     * cast to PendingIntent, so another type throws ClassCastException and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof String) {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (PendingIntent) extras[i + 1]);
            }
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // 10 ms matches each track's preparation delay, so one call lets a prepare finish and the
        // service's posted callbacks run; completion and scheduled errors need the longer waits
        // the tests pass themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Keeps overwriting the match, so it returns the latest broadcast with that action; if none
     * was sent it returns null, and the caller's getter fails the test.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Checks both the service's view and the newest player's data source. The uri comes from the
     * playlist field, so a test that swaps the service's playlist must update that field first.
     */
    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.currentTrackIndex);
        assertEquals(DataSource.toDataSource(playlist.getUri(index)), lastPlayer.getDataSource());
        assertTrue(lastPlayer.isReallyPlaying());
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        // The screens bind with START and take the service from the binder.
        Intent start = new Intent(ACTION + "START", null, context, AudioService.class);
        assertTrue(((ServiceBinder) service.onBind(start)).serviceRef.get() == service);

        // Track 1 is "Episode b"; SEEK_TO 5000 is expected to leave the position at 5000 ms, with
        // the duration reading back as DURATION.
        send("PLAY", "TRACK_INDEX", 1, "PLAYER_TYPE", 2, "SEEK_TO", 5000);
        assertPlaying(1);
        assertTrue(service.isStreaming());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameAs(playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(5000, service.getCurrentPosition());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Episode b", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        send("PAUSE");
        assertTrue(service.isPaused());
        assertFalse(lastPlayer.isReallyPlaying());
        assertEquals(playlist.getUri(1), last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));

        // PLAY of the paused track resumes the same player.
        ShadowMediaPlayer paused = lastPlayer;
        // A PLAY that names the paused index must resume without creating a player; lastPlayer
        // would change if a new one were made.
        send("PLAY", "TRACK_INDEX", 1);
        assertTrue(paused == lastPlayer && lastPlayer.isReallyPlaying());
        // Called directly rather than by intent, so the looper is drained fully; the seek is
        // expected to be broadcast with SEEK_POSITION 20000, and a stopped service then reports
        // -1.
        service.seekTo(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20000, service.getCurrentPosition());
        assertEquals(20000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send("STOP");
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() {
        // No idle() follows this command, so the player is still preparing when PAUSE arrives. The
        // 10 ms advance inside send("PAUSE") completes preparation, and the track must end
        // prepared but paused.
        Intent play = new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        send("PAUSE");
        assertTrue(service.isPrepared());
        assertTrue(service.isPaused());
        assertFalse(lastPlayer.isReallyPlaying());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        send("PLAY", "TRACK_INDEX", 2);
        send("NEXT");
        assertPlaying(2);
        send("PREVIOUS");
        assertPlaying(1);
        // From index 1, the first PREVIOUS reaches 0 and the second stays there; with ALL_TRACKS,
        // PREVIOUS from 0 wraps to 2 and NEXT from 2 wraps to 0.
        send("PREVIOUS");
        send("PREVIOUS");
        assertPlaying(0);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREVIOUS");
        assertPlaying(2);
        send("NEXT");
        assertPlaying(0);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", "TRACK_INDEX", 2);
        // With ONE_TRACK, completing track 2 after a full DURATION restarts it on the same player
        // object.
        ShadowMediaPlayer first = lastPlayer;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertTrue(first == lastPlayer);
        assertPlaying(2);

        // With ALL_TRACKS, completing the last track moves to index 0 on a new player, and the
        // extra idle() covers that player's 10 ms preparation; the next completion moves from 0 to
        // 1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        assertPlaying(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        assertPlaying(1);

        // With repeat off, NEXT moves from 1 to 2, and completing the last track stops the service
        // while keeping index 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("NEXT");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        assertTrue(service.isStopped());
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilItsManagerLoadsIt() throws Exception {
        // The podcast manager saves a playlist that the service doesn't hold.
        Playlist saved = playlist("Podcast_1589501713_2b54970d6a/playlist", "s0", "s1");
        Podcast_1589501713_2b54970d6a_PlaylistManager manager =
                Robolectric.buildIntentService(Podcast_1589501713_2b54970d6a_PlaylistManager.class).create().get();
        Podcast_1589501713_2b54970d6a_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(new Intent(Podcast_1589501713_2b54970d6a_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(Podcast_1589501713_2b54970d6a_PlaylistManager.EXTRA_PREFIX + "FILENAME", "saved.json"));
        Podcast_1589501713_2b54970d6a_PlaylistManager.setCurrentPlaylist(null);

        // The PLAY names the saved playlist's id and wraps the manager's load intent in a
        // PendingIntent. Because the service holds another playlist, it must stay stopped and
        // start that load intent instead of playing.
        Intent load = Podcast_1589501713_2b54970d6a_PlaylistManager.createLoadIntent(context, "saved.json");
        send("PLAY", "TRACK_INDEX", 1, "PLAYLIST_ID", saved.id,
                "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        assertTrue(service.isStopped());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // A playlist of another id, or of this id without the track, leaves the PLAY waiting.
        AudioService.onPlaylistLoaded(playlist("podcast/other", "x", "y"));
        AudioService.onPlaylistExpanded(playlist(saved.id, "feed"));
        idle();
        assertTrue(service.getPlaylist() == playlist && service.isStopped());

        // The manager loads on its worker thread and hands the playlist over.
        Thread worker = new Thread(() -> manager.onHandleIntent(started));
        worker.start();
        worker.join();
        idle();
        // The service ends up with a newly built playlist equal to saved by isSame, not saved
        // itself; the field is replaced so that assertPlaying reads uris from the list actually
        // held.
        assertTrue(service.getPlaylist() != saved && service.getPlaylist().isSame(saved));
        playlist = service.getPlaylist();
        assertPlaying(1);
    }

    @Test
    public void aDownloadedTrackPlaysFromDiskRatherThanStreaming() throws IOException {
        // The screens select the shared cache; a download there is flagged and on disk.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_cache.dat");
        String uri = playlist.getUri(0);
        AudioCacheService.findMap("audio_cache.dat").setFlagged(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 10));

        send("PLAY", "TRACK_INDEX", 0);
        assertTrue(service.isPlaying() && service.isPlayingCachedFile() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());

        // Without the file on disk the track is streamed.
        assertTrue(file.delete());
        send("STOP");
        send("PLAY", "TRACK_INDEX", 0);
        assertPlaying(0);
        assertTrue(service.isStreaming() && !service.isPlayingCachedFile());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("gone"));
        send("PLAY", "TRACK_INDEX", 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode a", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // No preparation delay, and a playback error scheduled at 1000 ms with what 1 and the
        // given extra; idling 1000 ms reaches it, and the service must stop and report track 1 by
        // title.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(1)), info);
        send("PLAY", "TRACK_INDEX", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode b", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void playlistRules() {
        Playlist list = playlist("podcast/episodes", "a", "b", "c");
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL) && list.getCurrentIndex() == 0);
        assertTrue(list.previous() && list.getCurrentIndex() == 2);

        // Shuffling, next picks another track, also from the last one with repeat off.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Ten draws guard against a lucky pick: each next must return true, change the index and
        // stay in range, even from index 2 with repeat off.
        for (int i = 0; i < 10; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
            assertTrue(list.getCurrentIndex() != before && list.isValidIndex(list.getCurrentIndex()));
        }
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        assertTrue(list.isSame(playlist));
        assertFalse(list.isSame(playlist("podcast/other", "a", "b", "c")));
        // isSame needs the same id and the same items in the same order. indexOf by item returns
        // -1 for a matching uri under another title, so item matching looks beyond the uri.
        assertFalse(list.isSame(playlist("podcast/episodes", "a", "c", "b")));
        assertEquals(1, list.indexOf(playlist.getItem(1)));
        assertEquals(2, list.indexOf(playlist.getUri(2)));
        assertEquals(-1, list.indexOf(new AudioItem(playlist.getUri(2), "renamed", AudioItem.Type.FILE)));
        assertNull(list.getItem(3));
    }
}
