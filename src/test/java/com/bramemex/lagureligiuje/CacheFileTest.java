/*
 * Robolectric tests of how the service saves, loads and merges index files in app-private storage.
 * Each test records AudioCache broadcasts, drives the service with its actions, runs the worker
 * service it started, and then reads back files or map entries. They pin down ordering rules: a
 * load waits for a running save, loading a non-current file leaves the current one alone, and
 * entries set while a load is pending survive it.
 */
package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.destroyServices();
    }

    /**
     * Writes an index with one cached entry; its status and priority keep their defaults, READY
     * and 0.
     */
    private void writeCacheFile(String filename, String key, String path) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setPath(key, path);
        cache.setCached(key, true);
        try (OutputStream out = application.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    private Intent action(String action, String filename) {
        // Builds the service action of the given name with the FILENAME extra.
        Intent intent = new Intent("com.bramemex.lagureligiuje.AudioCache.action." + action);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
        return intent;
    }

    @Test
    public void saveWritesTheMapToItsFile() throws Exception {
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.SAVED");
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        // setPath goes to the map directly and the rest goes through the service; all four fields
        // must survive the write and the read.
        service.currentCache.setPath("song", "/music/song.mp3");
        service.setItemFlag("song", true);
        service.setItemStatusAndPriority("song", 4, CacheItem.Status.DOWNLOADED);
        service.onStartCommand(action("SAVE_CACHE", "j5.cache"), 0, 2);
        // The saver must have been started in the foreground.
        AudioCacheSaver saver = Host.runNextStarted(AudioCacheSaver.class);
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        Intent saved = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.SAVED", 1);
        assertEquals("j5.cache", saved.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME"));

        // Reads the file back with a fresh map, so the round trip is checked apart from the
        // service.
        AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = application.openFileInput("j5.cache")) {
            loaded.read(in);
        }
        assertEquals("/music/song.mp3", loaded.getPath("song"));
        assertTrue(loaded.isCached("song"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("song").status);
        assertEquals(4, loaded.getItem("song").priority);
    }

    @Test
    public void switchingFilesLoadsThem() throws Exception {
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.LOADED",
                "com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR",
                "com.bramemex.lagureligiuje.AudioCache.broadcast.SAVED");
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        writeCacheFile("j6.cache", "song", "/music/song.mp3");
        // Makes j6.cache current and starts a loader. The priority set before the loader runs must
        // still be there after LOADED.
        service.setCurrentFile("j6.cache", false);
        service.setItemPriority("while loading", 4);
        Host.runNextStarted(AudioCacheLoader.class);
        Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.LOADED", 1);
        assertEquals("/music/song.mp3", service.getItemPath("song"));
        assertTrue(service.isItemCached("song"));
        assertEquals(4, service.getItem("while loading").priority);

        // a missing file
        service.onStartCommand(action("LOAD_CACHE", "j6.missing"), 0, 2);
        Host.runNextStarted(AudioCacheLoader.class);
        // The loader's outcome for a missing file reaches the test as the service's ERROR
        // broadcast.
        Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR", 1);

        // a load asked for during a save starts when the save ends
        writeCacheFile("j6.other", "other", "/music/other.mp3");
        service.onStartCommand(action("SAVE_CACHE", "j6.cache"), 0, 3);
        service.onStartCommand(action("LOAD_CACHE", "j6.other"), 0, 4);
        // Only the saver has started; the load waits for SAVED.
        assertEquals(1, shadowOf(application).getAllStartedServices().size());
        Host.runNextStarted(AudioCacheSaver.class);
        Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.SAVED", 1);
        // peekNextStartedService leaves the loader queued, so runNextStarted can still run it
        // below.
        assertEquals("j6.other", shadowOf(application).peekNextStartedService().getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME"));

        // another file that was loaded is reported and can be loaded again; the current file stays
        Host.runNextStarted(AudioCacheLoader.class);
        Intent loaded = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.LOADED", 2);
        assertEquals("j6.other", loaded.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME"));
        // A LOADED broadcast for another file does not switch the current file.
        assertEquals("j6.cache", service.currentFilename);
        service.onStartCommand(action("LOAD_CACHE", "j6.other"), 0, 5);
        // A second request for a file that is already loaded starts a new loader rather than being
        // ignored.
        assertEquals("j6.other", shadowOf(application).getNextStartedService().getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.LOADED");
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        service.setItemPriority("current", 2);
        writeCacheFile("j8.old", "old", "/music/old.mp3");
        final File file = application.getFileStreamPath("j8.old");

        // The loader is started directly, not through the service, with MERGE_AND_DELETE set.
        Intent intent = new Intent(application, AudioCacheLoader.class);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", "j8.old");
        intent.putExtra("com.bramemex.lagureligiuje.extra.MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);
        Intent loaded = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.LOADED", 1);

        assertEquals("j8.old", loaded.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME"));
        assertEquals("/music/old.mp3", service.getItemPath("old"));
        // Merging keeps entries the file lacks, so current keeps priority 2.
        assertEquals(2, service.getItem("current").priority);
        // The file's removal follows the broadcast, so the test waits for it.
        Host.await(() -> !file.exists());
        assertTrue(AudioCacheService.isNotFound(application, "j8.old"));
    }
}
