/*
 * A plain mutable record with public fields. A new item, which empty() also returns each time, has
 * an empty path, no cached file, READY status and priority 0.
 */
package com.bramemex.lagureligiuje;

/**
 * One entry of an AudioCacheMap: where its file goes, whether the file is there, its status and
 * its priority.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean bCached;
    public Status status = Status.READY;
    public int priority;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
