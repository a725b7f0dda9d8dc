/*
 * Handles each request on the IntentService worker thread: it reads the AudioItem and sound type
 * from the intent, copies the track's bytes into the public folder for that type, replaces any
 * media store row for the copied path with a new one, and sets the returned uri as the default for
 * the type. The outcome is sent as a local broadcast carrying all of the request's extras, both
 * when the work succeeds and when it throws an IOException or RuntimeException, so listeners can
 * match the result to what they asked for.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared folder for its kind of sound, registers it with the media store as
 * that kind and makes it the system default of RINGTONE_TYPE. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra read here and every broadcast action sent starts with this string, so callers
     * must build their names from the same prefix.
     */
    private static final String PREFIX = "com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type falls back to TYPE_RINGTONE, which then picks the ringtones folder and
        // sets only IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the media store returns a uri at the end.
        String result = "ERROR";
        try {
            // Alarm and notification get their own folders; any other type, ringtone included,
            // uses the ringtones folder.
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File folder = Environment.getExternalStoragePublicDirectory(folderName);
            folder.mkdirs();
            // The copy is named after the last segment of the track's uri, for example a uri
            // ending /songs/a.mp3 gives a.mp3, and FileOutputStream truncates an earlier copy of
            // the same name.
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            // The track is opened before the output file is created, so a track that cannot be
            // opened leaves no new file behind.
            InputStream in = openTrack(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output before the input, even when a
                    // read or write throws.
                    out.close();
                }
            } finally {
                in.close();
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the copied file's extension, for example .mp3 gives
            // audio/mpeg; an unknown extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Each flag is true only when type equals its constant, so a type that is none of the
            // three leaves all of them false while still using the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy made before is registered again, not twice.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri soundUri = getContentResolver().insert(contentUri, values);
            // A null uri means the insert was refused; no default changes and ERROR is sent.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // A track that cannot be read or a media store that refuses the sound gives ERROR.
            e.printStackTrace();
        }
        // Because the intent carries CATEGORY_DEFAULT, a receiver's filter must list that category
        // to match it, since every category on an intent has to appear in the filter.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A bundled track from the playlist's folder, or the file of a local or downloaded one.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Bundled tracks are read from the app's assets, under a path built from the folder extra.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        String path = AudioService.getDownloadedPath(item.uri);
        return new FileInputStream(path != null ? path : Uri.parse(item.uri).getPath());
    }
}
