/*
 * Robolectric tests of removing cached files: a DELETE request for a downloaded item, a delete
 * that fails on a non-empty folder, and eviction from a full map. External storage is marked
 * mounted first, since the cache directory lives there. The checks cover the DELETED and ERROR
 * broadcasts and the item's state afterwards.
 */
package com.bramemex.lagureligiuje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTest {
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        Host.destroyServices();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.DELETED",
                "com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR");
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        String key = "http://127.0.0.1/gone.mp3";
        File file = Host.cachedFile(service.currentCache, key);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        Intent intent = new Intent("com.bramemex.lagureligiuje.AudioCache.action.DELETE");
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", key);
        service.onStartCommand(intent, 0, 2);

        Intent deleted = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.DELETED", 1);
        // DELETED reports the removed file's path under TO_PATH. The item is then uncached and
        // back to READY.
        assertEquals(file.getPath(), deleted.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);

        // a folder that is not empty cannot be deleted
        String stuck = "http://127.0.0.1/stuck";
        File folder = Host.cachedFile(service.currentCache, stuck);
        // The file is swapped for a folder with something inside, which File.delete cannot remove.
        folder.delete();
        new File(folder, "inside").mkdirs();
        // deleteItem accepts the request. The failure shows only as the ERROR broadcast with the
        // unable_to_delete_file text, and the item stays cached.
        assertTrue(service.deleteItem(stuck));
        Intent error = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR", 1);
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra("com.bramemex.lagureligiuje.extra.ERROR_MESSAGE"));
        assertTrue(service.isItemCached(stuck));
    }

    @Test
    public void fullMapDropsTheLowestPriority() throws Exception {
        List<Intent> broadcasts = Host.record("com.bramemex.lagureligiuje.AudioCache.broadcast.DELETED");
        AudioCacheService service = Host.startService("com.bramemex.lagureligiuje.AudioCache.action.START");
        // The map holds two entries and reuses the service's callback, so evictions still produce
        // DELETED broadcasts.
        AudioCacheMap cache = new AudioCacheMap(2, service.currentCache.deleteCallback);
        service.currentCache = cache;
        service.setItemPriority("high", 5);
        File low = Host.cachedFile(cache, "low");
        service.setItemPriority("low", 1);
        // The map holds high at 5 and low at 1, so adding middle evicts low, deletes its file and
        // broadcasts its key.
        service.setItemPriority("middle", 3);

        assertFalse(service.isItemLoaded("low"));
        assertFalse(low.exists());
        Intent deleted = Host.await(broadcasts, "com.bramemex.lagureligiuje.AudioCache.broadcast.DELETED", 1);
        assertEquals("low", deleted.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI"));
        assertTrue(service.isItemLoaded("high"));
        assertTrue(service.isItemLoaded("middle"));

        // among equal priorities the oldest goes
        service.setItemPriority("high", 3);
        // high and middle are both at 3 now. high was added first and updating it kept its place,
        // so adding newest evicts high.
        service.setItemPriority("newest", 3);
        assertFalse(service.isItemLoaded("high"));
        assertTrue(service.isItemLoaded("middle"));
    }
}
