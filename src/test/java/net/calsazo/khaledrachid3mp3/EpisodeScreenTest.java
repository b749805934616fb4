/*
 * Runs the episode screen end to end inside an AppHost that serves the podcast's content and runs
 * the app's services. open() opens the podcast list, taps its second row and opens the episode
 * screen with the intent the list started. The tests check the text shown and how service
 * connections are dropped and rebound across stop and restart. They also check that another
 * playlist's track changes are ignored, that streaming plays, pauses, seeks and shows its status,
 * and that download mode fetches, plays, stops and deletes. Each action is followed by host.settle
 * with an allowance in milliseconds before its results are read.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The episode screen, opened from the podcast list as the app opens it, with its services
 * running and the podcast's host served where its arrays name it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * The second of three episodes, the one the list tap opens; tests compare the player's current
     * uri and the cache entries against it.
     */
    private static final String EPISODE2 = "http://localhost:18931/audio/episode2.mp3";

    /**
     * One host per test, serving from setUp until tearDown stops it.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.serve().start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the list, taps the second episode and opens the screen that the list asked for. */
    private Podcast_1589501713_2b54970d6a_Episode open() throws Exception {
        return open(host.open(Podcast_1589501713_2b54970d6a.class, null));
    }

    /**
     * Child 1 is the second row. After host.settle(50), the intent the click started is read from
     * the list's shadow and used to open the episode screen.
     */
    private Podcast_1589501713_2b54970d6a_Episode open(Podcast_1589501713_2b54970d6a list) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle(50);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return host.open(Podcast_1589501713_2b54970d6a_Episode.class, intent);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Items are looked up on the support toolbar found under the action_bar id, and each must
     * report itself handled.
     */
    private static void option(Activity screen, int id) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(screen.onOptionsItemSelected(bar.getMenu().findItem(id)));
    }

    @Test
    public void showsTheEpisodeOpenedFromTheList() throws Exception {
        Podcast_1589501713_2b54970d6a_Episode screen = open();
        // "2 of 3" places the opened episode among three; the date line is only checked for the
        // year, and its actual text serves as the failure message.
        assertEquals("Episode 2: Second Tone", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).contains("2020"));
        assertEquals("The second stand-in episode, a C sharp tone of a second and a half.",
                text(screen, R.id.description_text));
    }

    @Test
    public void stoppedBeforeTheServicesConnectItUnbindsAndBindsAgainOnRestart() throws Exception {
        Podcast_1589501713_2b54970d6a list = host.open(Podcast_1589501713_2b54970d6a.class, null);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle(50);
        // Created and started but not resumed, before the services connect. Stopping drops two of
        // the four bound connections, and restart, start and resume bind back to four.
        ActivityController<Podcast_1589501713_2b54970d6a_Episode> screen = Robolectric.buildActivity(
                Podcast_1589501713_2b54970d6a_Episode.class, shadowOf(list).getNextStartedActivity()).create().start();
        assertEquals(4, shadowOf(host.app).getBoundServiceConnections().size());
        screen.stop();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        screen.restart().start().resume();
        host.settle(500);
        assertEquals(4, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals("2 of 3", text(screen.get(), R.id.track_text));
        screen.pause().stop().destroy();
    }

    @Test
    public void anotherPlayersTrackChangeLeavesTheShownEpisode() throws Exception {
        Podcast_1589501713_2b54970d6a_Episode screen = open();
        List<AudioItem> tracks = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            tracks.add(new AudioItem("http://localhost:18931/audio/" + name + ".mp3", name, AudioItem.Type.FILE));
        }
        // The audio service is given an unrelated playlist id and plays its index 2, "c"; the
        // screen must keep its own episode and "2 of 3".
        host.audio.get().setPlaylist(new Playlist("other/playlist", tracks));
        host.app.startService(new Intent(AppHost.PREFIX + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(AppHost.PREFIX + "extra.TRACK_INDEX", 2));
        host.settle(300);
        assertEquals("c", host.audio.get().getCurrentItem().title);
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("Episode 2: Second Tone", text(screen, R.id.title_text));
    }

    @Test
    public void playStreamsInStreamModeTheSeekBarSeeksAndTheStatusFollows() throws Exception {
        Podcast_1589501713_2b54970d6a_Episode screen = open();
        // In the default stream mode a tap on play streams EPISODE2 directly, hides play, shows
        // pause and sets the STREAMING label.
        assertTrue(shown(screen, R.id.play));
        assertTrue(screen.findViewById(R.id.play).performClick());
        host.settle(300);
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        String streaming = CacheItem.Status.STREAMING.getLabel(screen);
        assertEquals(streaming, text(screen, R.id.status_text));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Driven as a user change to 20000 ms; the player's position and the cache's stored
        // progress for the uri must both land within 1000 ms of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        host.settle(100);
        assertEquals(20000, audio.getCurrentPosition(), 1000);
        assertEquals(20000, host.cache.get().getProgress(EPISODE2), 1000);

        assertTrue(screen.findViewById(R.id.pause).performClick());
        host.settle(100);
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play));
        // Pausing brings play back and shows the PAUSED label; playing again restores the
        // streaming label.
        assertEquals(CacheItem.Status.PAUSED.getLabel(screen), text(screen, R.id.status_text));

        // Played again, the status line follows the player.
        assertTrue(screen.findViewById(R.id.play).performClick());
        host.settle(300);
        assertTrue(audio.isPlaying());
        assertEquals(streaming, text(screen, R.id.status_text));
    }

    @Test
    public void oneTapInDownloadModeDownloadsThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        // DOWNLOAD is stored by its enum name under the key that the preferences screen writes.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PodcastPreferences.KEY_PLAYER_MODE, PlayerMode.DOWNLOAD.name()).commit();
        // Episode 1 waits paused at 0:30 while episode 2 downloads; episode 2 keeps its own position.
        Podcast_1589501713_2b54970d6a list = host.open(Podcast_1589501713_2b54970d6a.class, null);
        // Episode 1 is played from 30000 ms and paused through the service before the screen
        // opens, so a position under 30000 for episode 2 shows it was not carried over.
        host.app.startService(new Intent(AppHost.PREFIX + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(AppHost.PREFIX + "extra.TRACK_INDEX", 0).putExtra(AppHost.PREFIX + "extra.SEEK_TO", 30000));
        host.settle(300);
        host.app.startService(new Intent(AppHost.PREFIX + "audio.action.PAUSE", null, host.app, AudioService.class));
        host.settle(100);
        Podcast_1589501713_2b54970d6a_Episode screen = open(list);
        // One tap in DOWNLOAD mode first downloads EPISODE2: after 1000 ms it is cached, its file
        // exists and its progress is under 30000.
        assertTrue(screen.findViewById(R.id.play).performClick());
        host.settle(1000);
        AudioCacheService cache = host.cache.get();
        assertTrue(cache.isCached(EPISODE2));
        assertTrue(cache.getProgress(EPISODE2) < 30000);
        File file = new File(cache.getFilePath(EPISODE2));
        assertTrue(file.isFile());

        // Another 300 ms later the downloaded file is playing rather than a stream.
        host.settle(300);
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertTrue(audio.getCurrentPosition() < 30000);

        // Stop and delete are toolbar options; delete, issued after stop, removes both the file
        // and the cache entry.
        option(screen, R.id.stop);
        host.settle(100);
        assertTrue(audio.isStopped());
        option(screen, R.id.delete);
        host.settle(300);
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE2));
    }
}
