/*
 * Keeps URL-keyed CacheItems in insertion order and caps their count by evicting the
 * lowest-priority entry when a new key reaches a full map. Every setter goes through add, so
 * setting anything on an unknown key creates it, while getters hand back a throwaway empty item
 * instead. Status changes go to statusListener and removed cached files go to deleteCallback, both
 * called inside the map's lock. write and read round-trip the whole map as text.
 */
package com.bramemex.lagureligiuje;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index, keyed by URL. It holds at most its size of entries: past it, the entry of
 * lowest priority goes (the oldest among equals) and its cached file is deleted. The worker
 * services read and write it off the main thread, hence the locks.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean bOk);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called only on a real status change and inside this map's lock, so other callers wait while
     * it runs.
     */
    public ItemStatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    private final int size;
    // in the order the entries came, so the first of equal priority is the oldest
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gets a new empty item that is not stored, so this never returns null and any
     * change made to that item is lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if(item == null)
            item = CacheItem.empty();
        return item;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).bCached;
    }

    public synchronized void setCached(String key, boolean bCached) {
        add(key).bCached = bCached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        add(key).path = path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bramemex.lagureligiuje/files/audio").getAbsolutePath();
    }

    /**
     * The file is named after the last part of the URL, behind the key's hash so that two URLs
     * ending alike get two files.
     */
    public String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int pos = name.indexOf('?');
        if(pos >= 0)
            name = name.substring(0, pos);
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPriority(String key, int iPriority) {
        add(key).priority = iPriority;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = add(key);
        // Setting the same status again does nothing, so the listener hears only changes.
        if(item.status != status) {
            item.status = status;
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPriorityAndStatus(String key, int iPriority, CacheItem.Status status) {
        // Priority is set first, so a listener woken by the status change already sees the new
        // priority.
        setPriority(key, iPriority);
        setStatus(key, status);
    }

    /**
     * The other map's entries win over this one's.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // add first makes room for a new key, possibly evicting an entry; put then
                // replaces the placeholder with the other map's own item object. A key already
                // present keeps its place in the order.
                add(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The saved file: a line an entry, with its key, path, cached flag, status and priority
     * apart by tabs.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // The stream is only flushed; the caller owns it and closes it.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.bCached + "\t" + item.status.name() + "\t" + item.priority + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields. Every line, a blank one included, must
            // split into exactly five parts.
            String[] parts = line.split("\t", -1);
            if(parts.length != 5)
                throw new IOException("Bad cache entry: " + line);
            // Lines go through add like the setters do: an existing key is overwritten and a full
            // map evicts. Entries read before a bad line stay in the map when the exception is
            // thrown.
            CacheItem item = add(parts[0]);
            item.path = parts[1];
            item.bCached = Boolean.parseBoolean(parts[2]);
            try {
                item.status = CacheItem.Status.valueOf(parts[3]);
                item.priority = Integer.parseInt(parts[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache entry: " + line, e);
            }
        }
    }

    /**
     * A setter on an unknown key adds it, making room first when the map is full.
     */
    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            // Eviction runs before the new item goes in, so the incoming key is never the one
            // removed; the new item starts at priority 0.
            if(items.size() >= size)
                removeLowest();
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void removeLowest() {
        String lowestKey = null;
        CacheItem lowest = null;
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Strict less-than keeps the first of several equal priorities, which insertion order
            // makes the oldest.
            if(lowest == null || entry.getValue().priority < lowest.priority) {
                lowestKey = entry.getKey();
                lowest = entry.getValue();
            }
        }
        if(lowest != null) {
            items.remove(lowestKey);
            // Only a cached entry has its file deleted and reported; bOk is false when the
            // deletion fails.
            if(lowest.bCached) {
                boolean bOk = new File(lowest.path).delete();
                if(deleteCallback != null)
                    deleteCallback.onDeleted(lowestKey, lowest.path, bOk);
            }
        }
    }
}
