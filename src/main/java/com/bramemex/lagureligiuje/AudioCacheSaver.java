/*
 * Persists one registered map to app-private storage on the IntentService worker thread, running
 * as a foreground service while it does. The map comes from AudioCacheService.getCache by
 * FILENAME. A cancel seen before writing, or the lack of a registered map, skips the write. The
 * result goes out as SAVED, CANCELLED or ERROR and carries only FILENAME.
 */
package com.bramemex.lagureligiuje;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and stops itself. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 3, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean bCancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted on the audio_cache channel, which AudioCacheServiceTest expects the START action
        // to create, before super queues the intent.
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
        String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.SAVED";
        // bCancelled is checked once, before writing; a write already under way runs to the end.
        if(bCancelled)
            action = "com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.CANCELLED";
        else if(cache == null)
            action = "com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.ERROR";
        else {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
            } catch (IOException e) {
                action = "com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
