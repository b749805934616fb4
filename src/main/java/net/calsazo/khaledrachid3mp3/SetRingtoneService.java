/*
 * Works as an IntentService, so requests run one at a time on its worker thread. onHandleIntent
 * reads the extras, and setRingtone opens the track through openTrack, copies it into the public
 * folder for the type, inserts it into the media store and sets it as the default. The reply goes
 * out as a local broadcast and is ERROR unless every step succeeded.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies AUDIO_ITEM (a file bundled in the assets under AUDIO_FOLDER, or the downloaded file of a
 * remote track in the shared cache) into the public folder of RINGTONE_TYPE, registers it with the
 * media store and makes it the default sound of that type; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.calsazo.khaledrachid3mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type, the request sets the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            // Live streams have no file to copy, so they go straight to ERROR.
            if (item != null && !item.type.isLiveStream() && setRingtone(item, folder, type)) {
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to copy, insert or set ends in ERROR.
        }
        Intent reply = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on an intent must
        // appear in a filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        if (in == null) {
            return false;
        }
        // Alarm and notification types go to their own public folders; any other type,
        // TYPE_RINGTONE included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last path segment of the item's uri, so an existing file of
        // that name in the folder is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read yields no more bytes; the nested finally blocks
                // close both streams even when the copy throws.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag of the chosen type is true, so the media store lists the file as that one
        // kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert leaves the copied file in place but sets no default, and the reply is
        // ERROR.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The bundled file, or the downloaded file of a remote track; null when there is none. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Bundled tracks are read from assets at folder/uri, so AUDIO_FOLDER must be given for
        // them.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // A remote track is copied only when the shared cache already holds its downloaded file;
        // otherwise null makes setRingtone return false.
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        if (map != null && map.hasFile(item.uri)) {
            return new FileInputStream(map.getFilePath(item.uri));
        }
        return null;
    }
}
