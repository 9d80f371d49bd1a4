/*
 * The operations a bound client reaches through ServiceBinder.getService(), which
 * AudioCacheServiceTest casts to this type: item lookups by key, setters of priority, flag and
 * status, downloads and deletion, and one listener for status changes.
 */
package com.bramemex.lagureligiuje;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls on it.
 */
public interface AudioCacheManager {
    CacheItem getItem(String key);
    boolean isItemLoaded(String filename);
    boolean isItemCached(String filename);
    String getItemPath(String url);
    String getItemFileName(String url);
    void setItemPriority(String key, int iPriority);
    void setItemFlag(String key, boolean bFlag);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemStatusAndPriority(String key, int iPriority, CacheItem.Status status);
    String getCacheDirectory();
    boolean download(String key, boolean bOverride, boolean bAutoPlay, PendingIntent autoPlayIntent);
    boolean downloadSimple(String key);
    boolean deleteItem(String key);
    void setItemStatusListener(ItemStatusListener listener);
}
