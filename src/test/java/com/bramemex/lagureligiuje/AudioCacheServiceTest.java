/*
 * Robolectric tests of AudioCacheService, first as started with the START action and then as a
 * bound AudioCacheManager. They check the notification channel and that a FileDownloader
 * DOWNLOADING broadcast moves an item's status. They also check that a status change reaches both
 * the item listener and a STATUS_CHANGE broadcast.
 */
package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String KEY = "http://127.0.0.1/song.mp3";

    @After
    public void tearDown() {
        Host.destroyServices();
    }

    @Test
    public void startCreatesTheChannelAndHearsTheDownloader() {
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        // Gives the key an entry before the broadcast. The resulting status is awaited rather than
        // asserted at once.
        service.setItemPriority(KEY, 1);
        Intent intent = new Intent("com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADING");
        // This is the same category FileDownloader adds, so the broadcast matches filters as a
        // real download's would.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", KEY);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        Host.await(() -> service.getItem(KEY).status == CacheItem.Status.DOWNLOADING);
    }

    @Test
    public void boundClientHearsStatusChanges() {
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        AudioCacheManager manager = (AudioCacheManager)((ServiceBinder<?>)service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        manager.setItemStatusListener(new ItemStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                heard.add(key + " " + status);
            }
        });
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.STATUS_CHANGE");

        // Nothing has touched the key yet, so it is not loaded.
        assertFalse(manager.isItemLoaded(KEY));
        manager.setItemStatusAndPriority(KEY, 7, CacheItem.Status.QUEUED);
        manager.setItemFlag(KEY, true);

        // There is only one callback because setItemFlag is not a status change. The listener has
        // already run, so no waiting is needed here.
        assertEquals("[" + KEY + " QUEUED]", heard.toString());
        Intent intent = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.STATUS_CHANGE", 1);
        // The broadcast names the status by its enum name and gives the key under FILE.
        assertEquals("QUEUED", intent.getStringExtra("com.bramemex.lagureligiuje.extra.STATUS"));
        assertEquals(KEY, intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILE"));
        assertTrue(manager.isItemLoaded(KEY));
        assertTrue(manager.isItemCached(KEY));
        assertEquals(7, manager.getItem(KEY).priority);
    }
}
