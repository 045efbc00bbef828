/*
 * The operations the service performs on its audio cache: getters and setters per uri for path,
 * status, size and the downloaded flag, creation of new file paths, and a status listener.
 * AudioCacheMap implements it.
 */
package com.belvivo;

/** A store of cached audio items, keyed by the uri they come from. */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    void setItemPath(String uri, String path);

    String getItemSource(String uri);

    ItemStatus getItemStatus(String uri);

    boolean hasItem(String uri);

    String getItemPath(String uri);

    void setItemStatus(String uri, ItemStatus status);

    boolean isItemCached(String uri);

    void setItemSizeAndStatus(String uri, int size, ItemStatus status);

    void setItemSize(String uri, int size);

    void setItemDownloaded(String uri, boolean downloaded);

    /**
     * Gives a path for a new file to download the uri into.
     */
    String createItemPath(String uri);

    String getCacheDirPath();

    void setListener(CacheListener listener);
}
