package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The podcast list, started as Android starts the app's launcher screen, with its
 * services running and the podcast's host served where its arrays name it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListScreenTest {
    static final List<String> EPISODES =
            Arrays.asList("Episode 1: First Tone", "Episode 2: Second Tone", "Episode 3: Third Tone");

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.serve().start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Podcast_1589501713_2b54970d6a open() throws Exception {
        return host.open(Podcast_1589501713_2b54970d6a.class, null);
    }

    private static List<String> titles(Podcast_1589501713_2b54970d6a screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem option(Podcast_1589501713_2b54970d6a screen, int id) {
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private static List<String> contextMenu(Podcast_1589501713_2b54970d6a screen, int row, ContextMenuBuilder menu) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(row).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        return entries;
    }

    @Test
    public void listFillsFromTheFeedThenFromTheSavedPlaylist() throws Exception {
        ActivityController<Podcast_1589501713_2b54970d6a> first =
                Robolectric.buildActivity(Podcast_1589501713_2b54970d6a.class).setup();
        host.settle(500);
        assertEquals(EPISODES, titles(first.get()));
        first.pause().stop().destroy();

        // The next start loads the saved playlist: the feed isn't read again.
        host.missing.add("/podcast/feed.xml");
        assertEquals(EPISODES, titles(open()));
    }

    @Test
    public void stoppedBeforeTheServicesConnectItUnbindsAndBindsAgainOnRestart() throws Exception {
        ActivityController<Podcast_1589501713_2b54970d6a> screen =
                Robolectric.buildActivity(Podcast_1589501713_2b54970d6a.class).create().start();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        screen.stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        screen.restart().start().resume().visible();
        host.settle(500);
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals(EPISODES, titles(screen.get()));
        screen.pause().stop().destroy();
    }

    @Test
    public void refreshExpandsAgainAndAnUnreadableFeedEndsIt() throws Exception {
        Podcast_1589501713_2b54970d6a screen = open();
        MenuItem refresh = option(screen, R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.settle(300);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EPISODES, titles(screen));

        // The finished expansion rebuilt the menu.
        refresh = option(screen, R.id.refresh);
        host.missing.add("/podcast/feed.xml");
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle(300);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EPISODES, titles(screen));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        Podcast_1589501713_2b54970d6a screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(1).performClick());
        host.settle(100);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1589501713_2b54970d6a_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuFollowsTheEpisodeStateAndStreamPlaysIt() throws Exception {
        Podcast_1589501713_2b54970d6a screen = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_stream)), contextMenu(screen, 2, menu));

        assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        host.settle(300);
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        assertEquals("http://localhost:18931/audio/episode3.mp3", audio.getCurrentItem().uri);

        ContextMenuBuilder playingMenu = new ContextMenuBuilder(screen);
        List<String> playing = contextMenu(screen, 2, playingMenu);
        String stop = screen.getString(R.string.audio_context_menu_stop);
        assertTrue(playing.toString(), playing.containsAll(Arrays.asList(
                screen.getString(R.string.audio_context_menu_pause), stop)));
        assertFalse(playing.contains(screen.getString(R.string.audio_context_menu_stream)));

        // Stopped, the episode can be streamed again.
        assertTrue(screen.onContextItemSelected(playingMenu.getItem(playing.indexOf(stop))));
        host.settle(100);
        assertTrue(audio.isStopped());
        assertTrue(contextMenu(screen, 2, new ContextMenuBuilder(screen))
                .contains(screen.getString(R.string.audio_context_menu_stream)));
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsItAsTheCurrentTrack() throws Exception {
        Podcast_1589501713_2b54970d6a screen = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        contextMenu(screen, 2, menu);
        assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        host.settle(300);

        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.refresh)));
        host.settle(300);
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        shadowOf(screen).clearNextStartedActivities();
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.goto_current_track)));
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void controlButtonsAndOptionsDrivePlayback() throws Exception {
        Podcast_1589501713_2b54970d6a screen = open();
        assertTrue(screen.findViewById(R.id.play).performClick());
        host.settle(300);
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);

        // The repeat button cycles one, all, off.
        View repeat = screen.findViewById(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            assertTrue(repeat.performClick());
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_single)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.stop)));
        host.settle(100);
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleButtonAndOptionsTurnShuffleOnAndOff() throws Exception {
        Podcast_1589501713_2b54970d6a screen = open();
        assertTrue(screen.findViewById(R.id.play).performClick());
        host.settle(300);
        Playlist served = host.audio.get().getPlaylist();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertTrue(shuffle.performClick());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(shuffle.performClick());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, served.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_off)));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, served.shuffleMode);
    }
}
