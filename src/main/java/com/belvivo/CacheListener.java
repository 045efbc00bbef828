/*
 * AudioCacheMap calls this from setItemStatus, after the new status is stored.
 */
package com.belvivo;

/** Told by the cache of each change of an item's status. */
public interface CacheListener {
    void onStatusChange(String uri, ItemStatus status);
}
