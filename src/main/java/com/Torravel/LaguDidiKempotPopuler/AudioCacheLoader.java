/*
 * Reads the audio cache file it is given into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when the
 * file is missing or unreadable. The broadcast echoes the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(null);
        String result;
        try (InputStream in = openFileInput(filename)) {
            cache.read(in);
            AudioCacheService.putCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
