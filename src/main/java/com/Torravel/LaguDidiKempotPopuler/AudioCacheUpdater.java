/*
 * Records a finished download into an audio cache file that is not the current one (SET_DOWNLOADED):
 * the cache is taken from AudioCacheService when it is in memory, else read from its file (a new
 * one when missing); the entry KEY gets the file PATH, is marked downloaded, and the cache is written
 * back. Broadcasts SAVED or ERROR echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.KEY");
        String path = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
