/*
 * Checks the shared screen pieces under Robolectric, each test building its own objects. The
 * preferences screen must store the chosen player mode. PodcastAdapter binds rows from a playlist
 * and a CacheControl and forwards taps and long presses. The AndromoActivity base, through the
 * minimal Screen subclass, builds the toolbar, hands over bar colours, loads an ad once and
 * navigates up. The pure helpers DateParser, TimeFormat and DisplayUtils.getContrastColor are
 * checked at their edges.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    /** A screen on the base: a detail screen below the podcast list. */
    public static class Screen extends AndromoActivity {
        /**
         * Written by the base's hooks during setup so the tests can read what was handed over;
         * adLoads counts onDelayedAdLoad calls.
         */
        int swatchBackground;
        int swatchText;
        int adLoads;

        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Test"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        /**
         * Up navigation turns this single name into the started class: package name, then ".",
         * then the name.
         */
        @Override public String[] getParentClassNamesArray() { return new String[] {"Podcast_1589501713_2b54970d6a"}; }
        @Override protected boolean isDetailActivity() { return true; }
        @Override protected boolean isParentReachable() { return new ThemeHelper().isEnabled(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        /**
         * An empty FrameLayout gives the base its content view without any layout resource.
         */
        @Override protected void setContentView() { setContentView(new FrameLayout(this)); }
        @Override protected void onToolbarSwatchReady(int background, int text) { swatchBackground = background; swatchText = text; }
        @Override public void onDelayedAdLoad() { adLoads++; }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesScreenStoresTheChosenMode() {
        // With nothing stored under the key, the mode reads as STREAM.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(context));

        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        ListView list = screen.getListView();
        // Item 0 of the preference list opens the mode dialog. The looper is idled after each
        // click so that the dialog appears and the choice at index 1 is written as "DOWNLOAD".
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOAD", ((ListPreference) screen.findPreference("podcast_player_mode")).getValue());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(context));

        // A stored value that names no mode reads as the default.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("podcast_player_mode", "LATER").commit();
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(context));
    }

    @Test
    public void podcastAdapterShowsEpisodeRowsAndPassesTapsAndLongPresses() {
        // The three items cover a parsable feed date, an unparsable one and no date at all.
        AudioItem first = new AudioItem("http://127.0.0.1/1.mp3", "One", AudioItem.Type.FILE);
        first.date = "Fri, 15 May 2020 00:15:13 +0000";
        AudioItem second = new AudioItem("http://127.0.0.1/2.mp3", "Two", AudioItem.Type.FILE);
        second.date = "someday";
        AudioItem third = new AudioItem("http://127.0.0.1/3.mp3", "Three", AudioItem.Type.FILE);
        Playlist playlist = new Playlist("podcast/list", new ArrayList<>(Arrays.asList(first, second, third)));
        // Answers by uri suffix: 1.mp3 is downloading with no progress, 2.mp3 is downloaded with
        // 61000 ms of progress, and anything else is NONE with -1.
        CacheControl cache = new CacheControl() {
            @Override public int getProgress(String uri) { return uri.endsWith("2.mp3") ? 61000 : -1; }
            @Override public CacheItem.Status getStatus(String uri) {
                return uri.endsWith("1.mp3") ? CacheItem.Status.DOWNLOADING : uri.endsWith("2.mp3")
                        ? CacheItem.Status.DOWNLOADED : CacheItem.Status.NONE;
            }
        };
        List<Integer> taps = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        // Records the long-pressed position and adds one item so that the context menu has
        // something to show.
        PodcastAdapter.OnItemContextMenuListener menuListener = (menu, index) -> {
            menus.add(index);
            menu.add(0, index, 0, "Play");
        };
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        PodcastAdapter adapter = new PodcastAdapter(activity, taps::add, menuListener, null, null);
        list.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        // Until a CacheControl is set, the status line stays hidden, even on rows that will show
        // one later.
        assertEquals(View.GONE, row(list, 0, R.id.track_row_status).getVisibility());

        adapter.setCacheControl(cache);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", row(list, 0, R.id.track_row_title).getText().toString());
        // The parsable date is shown reformatted, while "someday" in row 1 is shown as given.
        assertEquals("May 15, 2020", row(list, 0, R.id.track_row_date).getText().toString());
        assertEquals(CacheItem.Status.DOWNLOADING.getLabel(activity), row(list, 0, R.id.track_row_status).getText().toString());
        assertEquals("someday", row(list, 1, R.id.track_row_date).getText().toString());
        // Label and progress are joined with " · ", and 61000 ms prints as 1:01.
        assertEquals(CacheItem.Status.DOWNLOADED.getLabel(activity) + " · 1:01", row(list, 1, R.id.track_row_status).getText().toString());
        // Row 2 has no date and status NONE, so both lines are hidden.
        assertEquals(View.GONE, row(list, 2, R.id.track_row_date).getVisibility());
        assertEquals(View.GONE, row(list, 2, R.id.track_row_status).getVisibility());
        assertSame(third, adapter.getItem(2));

        // A click on row 1 reaches the tap listener with 1; a long press on row 2 reaches the menu
        // listener with 2 and reports itself handled.
        list.getChildAt(1).performClick();
        assertTrue(list.getChildAt(2).performLongClick());
        assertEquals(Arrays.asList(1), taps);
        assertEquals(Arrays.asList(2), menus);
    }

    /**
     * Child index equals adapter position here only because all three rows are laid out, as the
     * count of 3 asserted above shows.
     */
    private static TextView row(RecyclerView list, int index, int viewId) {
        return (TextView) list.getChildAt(index).findViewById(viewId);
    }

    @Test
    public void baseBuildsTheScreenHandsOverBarColoursAndGoesUp() {
        // setupActivity runs create, start and resume, and idling then runs any work the base
        // posted before the checks.
        Screen screen = Robolectric.setupActivity(Screen.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportActionBar().isShowing());
        // The expected background is read from the screen's own theme; the text is expected to be
        // white and the ad to load exactly once.
        int primary = screen.obtainStyledAttributes(new int[] {R.attr.colorPrimary}).getColor(0, 0);
        assertEquals(primary, screen.swatchBackground);
        assertEquals(Color.WHITE, screen.swatchText);
        assertEquals(1, screen.adLoads);
        assertFalse(new AndromoActivity.ThemeHelper().isEnabled(screen, "holo"));

        // Home is handled by starting the parent named in getParentClassNamesArray with
        // FLAG_ACTIVITY_CLEAR_TOP, then finishing the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(context.getPackageName() + ".Podcast_1589501713_2b54970d6a", up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dateParserReadsFeedDatesAndRefusesGarbage() {
        long expected = 1589501713000L; // 2020-05-15T00:15:13Z
        // Every accepted form here denotes one instant: GMT with surrounding spaces is trimmed, a
        // -0400 clock reads four hours earlier, and a +02:00 clock reads two hours later.
        assertEquals(expected, DateParser.parse("Fri, 15 May 2020 00:15:13 +0000").getTime());
        assertEquals(expected, DateParser.parse(" Fri, 15 May 2020 00:15:13 GMT ").getTime());
        assertEquals(expected, DateParser.parse("Thu, 14 May 2020 20:15:13 -0400").getTime());
        assertEquals(expected, DateParser.parse("2020-05-15T00:15:13Z").getTime());
        assertEquals(expected, DateParser.parse("2020-05-15T02:15:13+02:00").getTime());
        // A time without seconds reads second 0, hence 13000 ms earlier. A date alone gives
        // midnight UTC, and a year alone gives the start of that year in UTC.
        assertEquals(expected - 13000, DateParser.parse("Fri, 15 May 2020 00:15 +0000").getTime());
        assertEquals(1589500800000L, DateParser.parse("2020-05-15").getTime());
        assertEquals(1577836800000L, DateParser.parse("2020").getTime());
        // Null, empty text, words, an out-of-range month and day, and trailing text after a valid
        // date all give null rather than a partial result.
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("last Tuesday"));
        assertNull(DateParser.parse("2020-13-45"));
        assertNull(DateParser.parse("Fri, 15 May 2020 00:15:13 +0000 and more"));
    }

    @Test
    public void timeFormatAtItsEdges() {
        // Milliseconds are truncated to whole seconds, so 999 shows 0:00 and 59999 shows 0:59; a
        // negative value also shows 0:00.
        assertEquals("0:00", TimeFormat.formatMillis(-1));
        assertEquals("0:00", TimeFormat.formatMillis(999));
        assertEquals("0:59", TimeFormat.formatMillis(59999));
        assertEquals("1:00", TimeFormat.formatMillis(60000));
        // Hours appear only from 3600 seconds on, with minutes and seconds padded to two digits:
        // 36061 is 10 h 1 min 1 s.
        assertEquals("59:59", TimeFormat.formatSeconds(3599));
        assertEquals("1:00:00", TimeFormat.formatSeconds(3600));
        assertEquals("10:01:01", TimeFormat.formatSeconds(36061));
        // Division by 1024 without rounding, so 2047 gives 1 and 2048 gives 2.
        assertEquals(1, TimeFormat.toKilobytes(2047));
        assertEquals(2, TimeFormat.toKilobytes(2048));
        // Sizes are written with their unit into the pattern's %1$s and %2$s; zero prints as "0
        // B".
        assertEquals("Downloading 512 B of 2.0 MB",
                TimeFormat.formatProgress(context, 512, 2048000, "Downloading %1$s of %2$s"));
        assertEquals("Downloading 0 B", TimeFormat.formatBytes(context, 0, "Downloading %1$s"));
    }

    @Test
    public void contrastColourIsBlackOnLightAndWhiteOnDark() {
        // Equal grey channels switch from black at 128 to white at 127, so the light/dark
        // threshold lies between them.
        assertEquals(Color.BLACK, DisplayUtils.getContrastColor(Color.WHITE));
        assertEquals(Color.BLACK, DisplayUtils.getContrastColor(Color.YELLOW));
        assertEquals(Color.BLACK, DisplayUtils.getContrastColor(Color.rgb(128, 128, 128)));
        assertEquals(Color.WHITE, DisplayUtils.getContrastColor(Color.rgb(127, 127, 127)));
        assertEquals(Color.WHITE, DisplayUtils.getContrastColor(Color.BLACK));
        assertEquals(Color.WHITE, DisplayUtils.getContrastColor(0xFF3F51B5));
    }
}
