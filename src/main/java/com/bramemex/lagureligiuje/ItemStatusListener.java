/*
 * Receives each key whose status AudioCacheMap.setStatus actually changed, along with the new
 * status.
 */
package com.bramemex.lagureligiuje;

public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
