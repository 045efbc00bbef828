/*
 * Holds the cache items in a LinkedHashMap keyed by source uri. Getters never add entries; for an
 * unknown uri they fall back to a throwaway empty item. Only setItemStatus notifies the listener,
 * which is how the service learns of status changes. The Parcel layout travels in intent extras to
 * the saver and back from the loader, and marshall and unmarshall turn it into file bytes.
 * Insertion order is kept, so a saved and reloaded cache lists its items in the same order.
 */
package com.belvivo;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items keyed by uri. Setting anything on an unknown uri adds the item. Its
 * Parcelable form is also the form of a saved cache file; the listener is not part of it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * An item's source always equals its key, because both item() and the Parcel constructor store
     * each item under its source.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Null until setListener is called; while it is null, status changes are stored without
     * notice.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them: the count, then for each
        // item its source, path, status name, size, and downloaded as 0 or 1. Changing one side
        // without the other breaks every saved file.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            item.source = in.readString();
            item.path = in.readString();
            // valueOf throws IllegalArgumentException for a name not in ItemStatus, so renaming a
            // constant makes older files fail to load, and the loader reports that as ERROR.
            item.status = ItemStatus.valueOf(in.readString());
            item.size = in.readInt();
            item.downloaded = in.readInt() != 0;
            // A repeated source replaces the earlier item but keeps the earlier position in the
            // order.
            items.put(item.source, item);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.source);
            dest.writeString(item.path);
            // Status is stored by name rather than ordinal, so reordering the ItemStatus constants
            // keeps existing files readable.
            dest.writeString(item.status.name());
            dest.writeInt(item.size);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** The bytes of a saved cache file. */
    byte[] marshall() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // The finally block recycles the Parcel whether or not writing throws.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /** Reads back what {@link #marshall()} wrote. */
    static AudioCacheMap unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // The read position is reset to the start before the constructor reads the count.
            parcel.setDataPosition(0);
            return new AudioCacheMap(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Get-or-create, used by every setter. A new item starts with an empty path, status NONE, size
     * 0, not downloaded, and its source set to the uri.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.source = uri;
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For a missing uri this returns a fresh item that is not stored, so getters get the empty
        // defaults and changes to that item never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public String getItemSource(String uri) {
        return getItem(uri).source;
    }

    @Override
    public ItemStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public boolean hasItem(String uri) {
        // Only this check can tell a stored item from a missing one, because getItem never returns
        // null.
        return items.containsKey(uri);
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public void setItemStatus(String uri, ItemStatus status) {
        item(uri).status = status;
        // The listener runs after the status is stored, so it can read the new value back; an
        // unknown uri is added before the call.
        if (listener != null) listener.onStatusChange(uri, status);
    }

    @Override
    public boolean isItemCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, ItemStatus status) {
        // The size is set first because only the status setter notifies, so the listener already
        // sees the new size.
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        // Does not notify the listener; a caller that needs a broadcast must also set the status.
        item(uri).downloaded = downloaded;
    }

    /** A new path in the cache folder that no file holds yet, with the uri's file extension. */
    @Override
    public String createItemPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        File file;
        // The folder is not created here, and the returned path is not recorded on any item.
        do {
            file = new File(getCacheDirPath(), UUID.randomUUID() + suffix);
        } while (file.exists());
        return file.getPath();
    }

    /** The audio folder in java.io.tmpdir, which Android sets to the app's own cache folder. */
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }
}
