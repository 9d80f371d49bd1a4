/*
 * Drives the audio cache service against a local HTTP server on a random loopback port. It checks
 * successful, already cached, refused, failing and cancelled downloads, and a download that ends
 * after the current cache file has changed. Each test starts the service through Host and sends it
 * download requests. It then runs the FileDownloader that the service asked Android to start, and
 * waits on recorded local broadcasts or on item status. The server handler stores the last Accept
 * header in a shared field and holds /slow responses halfway on a latch that the test or tearDown
 * releases.
 */
package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * A single count: the slow test or tearDown opens it, and after that no /slow response waits
     * again.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // /slow/... sends half its body and waits for the test before the rest
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the body "audio of " plus the path, so /one.mp3 yields 17 bytes. The
        // first 4 bytes are flushed before the rest, and the declared length is always the full
        // body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path still sends the whole body, just under a 404 status.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 4);
                out.flush();
                if(path.startsWith("/slow"))
                    release.await();
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException e) {
                // Turns an interrupted wait into a test failure rather than a silently truncated
                // body.
                throw new AssertionError(e);
            }
        });
        server.start();
        // Port 0 let the system choose a free port, so the real one is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping so that a handler still blocked on /slow can finish its
        // response.
        release.countDown();
        server.stop(0);
        Host.destroyServices();
    }

    private Intent downloadIntent(String url) {
        Intent intent = new Intent("com.bramemex.lagureligiuje.AudioCache.action.DOWNLOAD");
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", url);
        return intent;
    }

    @Test
    public void downloadStoresTheFilesAndPlays() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED");
        // Only the first download carries this autoplay intent, so the test later expects exactly
        // one test.AUTOPLAY broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        Intent intent = downloadIntent(base + "/one.mp3");
        intent.putExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY", true);
        intent.putExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY_INTENT", autoplay);
        // Start ids 2 and 3 follow the 1 used when Host started the service with START.
        service.onStartCommand(intent, 0, 2);
        service.onStartCommand(downloadIntent(base + "/two.mp3"), 0, 3);

        // Each download queued one FileDownloader start, and they are run in the order they were
        // requested.
        Host.runNextStarted(FileDownloader.class);
        Host.runNextStarted(FileDownloader.class);
        Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED", 2);

        // Both requests set this field, so it holds the header of whichever was served last.
        assertEquals("audio/*", accept);
        for(String name : new String[] {"/one.mp3", "/two.mp3"}) {
            String path = service.getItemPath(base + name);
            assertEquals("audio of " + name, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            assertTrue(service.isItemCached(base + name));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + name).status);
        }
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // The DOWNLOADED broadcasts go through LocalBroadcastManager and are not counted here,
        // leaving only the autoplay broadcast.
        assertEquals(1, sent.size());
        assertEquals("test.AUTOPLAY", sent.get(0).getAction());
        // Once every download is done, the service has left the foreground and no notification
        // remains.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void cachedRefusedFailedAndCancelledDownloads() throws Exception {
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR");
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");

        // an item already cached whose file is there is not fetched again
        String cached = base + "/cached.mp3";
        // Creates an empty file at the map's generated path, so the entry counts as cached with
        // its file present.
        Host.cachedFile(service.currentCache, cached);
        assertTrue(service.downloadSimple(cached));
        Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.ALREADY_IN_CACHE", 1);
        // No start request means no FileDownloader was asked for.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a download with no key starts nothing and drops the notification too
        assertFalse(service.downloadSimple(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        // an HTML page and an HTTP error end in ERROR, and no file is left
        String[] failing = {base + "/page.html", base + "/missing.mp3"};
        for(int i = 0; i < failing.length; i++) {
            service.downloadSimple(failing[i]);
            Host.runNextStarted(FileDownloader.class);
            // Broadcasts accumulate across iterations, so the i-th failure is the (i + 1)-th
            // ERROR.
            Intent error = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR", i + 1);
            assertFalse(error.getStringExtra("com.bramemex.lagureligiuje.extra.FILE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getItem(failing[i]).status);
            assertFalse(new File(service.getItemPath(failing[i])).exists());
        }

        // a download whose downloader is destroyed before the end is cancelled
        String slow = base + "/slow.mp3";
        service.downloadSimple(slow);
        FileDownloader downloader = Host.runNextStarted(FileDownloader.class);
        // DOWNLOADING here means the handler is blocked halfway through the /slow body.
        Host.await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // Destroys the downloader mid-transfer, then releases the server so the stream can end and
        // the cancellation be noticed.
        downloader.onDestroy();
        release.countDown();
        Host.await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
    }

    @Test
    public void downloadEndingUnderAnotherFileIsRecordedThere() throws Exception {
        String url = base + "/late.mp3";
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        // the loaders of j7.a and j7.b are left unrun
        service.setCurrentFile("j7.a", false);
        shadowOf(application).getNextStartedService();
        service.download(url, false, true, autoplay);
        // The path is read while j7.a is still the current file.
        String path = service.getItemPath(url);
        service.setCurrentFile("j7.b", false);
        // Started services come out in start order, so the FileDownloader precedes j7.b's loader,
        // which the next line discards.
        Host.runNextStarted(FileDownloader.class);
        shadowOf(application).getNextStartedService();
        // DOWNLOADED names j7.a, which is no longer current
        Host.await(() -> shadowOf(application).peekNextStartedService() != null);
        Host.runNextStarted(AudioCacheUpdater.class);

        Intent downloaded = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED", 1);
        assertEquals(path, downloaded.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH"));
        assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        // A fresh map read from the j7.a file shows what was stored under that name rather than
        // under the current file.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = application.openFileInput("j7.a")) {
            cache.read(in);
        }
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));
    }
}
