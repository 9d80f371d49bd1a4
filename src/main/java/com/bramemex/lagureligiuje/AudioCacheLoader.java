/*
 * Loads a saved cache index from app-private storage into a fresh map on the IntentService worker
 * thread and reports the outcome by local broadcast. It checks that the file exists and reads it.
 * Only when the service was not destroyed during the read does it hand the map to
 * AudioCacheService.registerCache; otherwise, or when the read fails, the map is dropped. Each
 * request ends in exactly one of LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
package com.bramemex.lagureligiuje;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap off the main thread, registers
 * it with AudioCacheService, and stops itself. Each broadcast carries the extras it was started
 * with (FILENAME, and MERGE_AND_DELETE when given).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker thread, so it is volatile for
     * the worker to see the write.
     */
    private volatile boolean bCancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        bCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
        String action = "com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.LOADED";
        if(!getFileStreamPath(filename).exists())
            action = "com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        else {
            // The map has no delete callback, so if the file holds more entries than the default
            // size, read evicts as it goes and deletes those cached files with nothing reported.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                cache.read(in);
                if(bCancelled)
                    action = "com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.CANCELLED";
                else
                    AudioCacheService.registerCache(filename, cache);
            } catch (IOException e) {
                action = "com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
