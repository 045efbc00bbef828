/*
 * Saved by name in cache files, and changed by the download and delete handlers.
 */
package com.belvivo;

/** The state of an item in the audio cache. */
public enum ItemStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
