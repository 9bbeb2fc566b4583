/*
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of that type. Answers with the local broadcast RINGTONE_SET, or ERROR when it can't.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String answer = ACTION_ERROR;
        try {
            File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The default stays as it was when the media store does not know the track as a sound
            if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                answer = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track, an asset under the folder or a file at its url, into the folder for the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;
        if (item.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        else
            in = new URL(item.url).openStream();
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) != -1; )
                to.write(buffer, 0, n);
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null)
            throw new IOException("The media store did not take " + path);
        return uri;
    }
}
