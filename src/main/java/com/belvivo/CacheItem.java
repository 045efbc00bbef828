/*
 * A plain record whose package-private fields AudioCacheMap reads, writes and parcels directly.
 */
package com.belvivo;

/** One cached audio file: where it comes from, where it lies, and its state. */
public class CacheItem {
    /**
     * The non-null defaults keep path and source getters from returning null for missing items.
     */
    String source = "";
    String path = "";
    ItemStatus status = ItemStatus.NONE;
    int size;
    boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
