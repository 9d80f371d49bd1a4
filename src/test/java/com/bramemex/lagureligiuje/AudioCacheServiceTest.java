package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        service.setItemPriority(KEY, 1);
        Intent intent = new Intent("com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", KEY);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        Host.await(() -> service.getItem(KEY).status == CacheItem.Status.DOWNLOADING);
    }
}
