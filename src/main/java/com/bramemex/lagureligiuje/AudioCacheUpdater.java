/*
 * Updates a cache index that may not be loaded. It uses the map registered under
 * AUDIO_CACHE_FILENAME if there is one; otherwise it reads the file into a private map that is
 * never registered. After the three setters it writes the whole map back, on the IntentService
 * worker thread while in the foreground, and broadcasts SAVED, CANCELLED or ERROR.
 */
package com.bramemex.lagureligiuje;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished under a cache file other than the current one: KEY is marked
 * cached and DOWNLOADED with PATH in that file's map, and the file is written, off the main
 * thread. It is started in the foreground, and each broadcast carries the extras it was started
 * with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    private volatile boolean bCancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        bCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra read here is AUDIO_CACHE_FILENAME, not the FILENAME that the loader and saver
        // read.
        String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.KEY");
        String action = "com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.SAVED";
        if(bCancelled)
            action = "com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.CANCELLED";
        else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if(cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    // A missing file throws FileNotFoundException, which is an IOException, so the
                    // request ends in ERROR with nothing written.
                    try (InputStream in = openFileInput(filename)) {
                        cache.read(in);
                    }
                }
                // Status is set last, so a listener on a registered map hears DOWNLOADED only
                // after path and cached flag are in place. Each setter takes the lock separately.
                cache.setPath(key, intent.getStringExtra("com.bramemex.lagureligiuje.extra.PATH"));
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // MODE_PRIVATE replaces the file's contents with the full map.
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.write(out);
                }
            } catch (IOException e) {
                action = "com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
