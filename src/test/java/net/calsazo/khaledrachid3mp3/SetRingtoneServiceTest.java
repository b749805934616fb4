/*
 * Runs SetRingtoneService's onHandleIntent directly on the test thread, with an intent that
 * carries an AudioItem, the asset folder and a ringtone type. It then idles the main looper so
 * local broadcasts reach a receiver that records their actions. A provider registered under the
 * media-store authority keeps every inserted row, so the tests can check what the service wrote
 * and which URI became the default sound. setUp must come before run(), because the provider and
 * the receiver have to be in place when the service reports.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService: a bundled track becomes the alarm sound; a track it can't copy ends in ERROR. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and broadcast action is built from this prefix, so the service must use the
     * same strings or it won't find its extras and the filter won't match its broadcasts.
     */
    private static final String PREFIX = "net.calsazo.khaledrachid3mp3.SetRingtoneService.";
    /**
     * The service is told to read from this asset directory, and the first test opens the same
     * path to compare bytes.
     */
    private static final String FOLDER = "Audioplayer_1589501705_6b94c1ab61";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds actions in arrival order; tests compare its toString, so both count and order matter.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * Shared by the provider and the tests: index i holds the row that was given ID i+1.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    /** Stands in for the system media store, which takes file paths (Robolectric's fake refuses them). */
    private class MediaStoreStandIn extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The ID is the row count after the add, so the first insert gets ID 1, which is the
            // ID the alarm test expects in the default URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the ID back to index ID-1 and returns the stored MIME type; an ID of 0 or one
            // above the row count throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
        // Makes Environment.getExternalStorageState report mounted, so any check the service makes
        // before writing to the public alarms directory passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Broadcasts with no categories still match, because an intent's categories need only be a
        // subset of the filter's.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Building the service through Robolectric attaches and creates it; calling onHandleIntent
        // directly skips the worker thread, so all work is finished when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so actions stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesTheAlarmSound() throws Exception {
        run(new AudioItem("track1.mp3", "Track one", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);

        assertEquals("[" + PREFIX + "RINGTONE_SET]", actions.toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.mp3");
        InputStream asset = app.getAssets().open(FOLDER + "/track1.mp3");
        // The buffer is sized from the copy, so the read count and the array comparison together
        // show that the copy equals the asset's first copy.length() bytes.
        byte[] expected = new byte[(int) copy.length()];
        assertEquals(expected.length, asset.read(expected));
        asset.close();
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        // This first inserted row got ID 1, and that ID is why the expected default URI below ends
        // in 1.
        ContentValues row = rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
        // With TYPE_ALARM, only the alarm flag is set.
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackNotInTheCacheEndsInError() {
        // Both runs add to the same actions list, so the expected string holds one ERROR per run:
        // a FILE item at a remote URL, then a LIVE_STREAM item.
        run(new AudioItem("http://127.0.0.1:9/missing.mp3", "Missing", AudioItem.Type.FILE),
                RingtoneManager.TYPE_RINGTONE);
        run(new AudioItem("http://127.0.0.1:9/live", "Live", AudioItem.Type.LIVE_STREAM),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[" + PREFIX + "ERROR, " + PREFIX + "ERROR]", actions.toString());
        // No rows means neither run reached the media-store insert.
        assertEquals(0, rows.size());
    }
}
