/*
 * Receives a FileDeleteTask's result on the main thread and applies it to the service for the uri
 * whose file was deleted.
 */
package com.belvivo;

/** Updates the cache and tells the app once a cached file's delete has ended. */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        // On success the item stays in the cache, marked not downloaded and READY, before the app
        // is told.
        if (deleted) {
            service.setItemDownloaded(fromUri, false);
            service.setItemStatus(fromUri, ItemStatus.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            // On failure the item's state is left unchanged, and only a message naming the path is
            // sent.
            service.broadcastErrorMessage(path, "Could not delete " + path);
        }
    }
}
