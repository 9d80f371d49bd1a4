package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest {
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        Host.destroyServices();
    }

    @Test
    public void downloadEndingUnderAnotherFileIsRecordedThere() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("audio".getBytes("UTF-8"));
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/late.mp3";
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        service.setCurrentFile("j7.a", false);
        shadowOf(application).getNextStartedService();
        service.download(url, false, true, autoplay);
        String path = service.getItemPath(url);
        service.setCurrentFile("j7.b", false);
        Host.runNextStarted(FileDownloader.class);
        shadowOf(application).getNextStartedService();
        Host.await(() -> shadowOf(application).peekNextStartedService() != null);
        Host.runNextStarted(AudioCacheUpdater.class);

        Intent downloaded = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED", 1);
        assertEquals(path, downloaded.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH"));
        assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = application.openFileInput("j7.a")) {
            cache.read(in);
        }
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));
    }
}
