/*
 * Runs on the main thread and turns FileDownloader broadcasts into changes to the service's
 * current cache, then into the service's own broadcasts. DOWNLOADING and DOWNLOADED set the status
 * and pass the paths on, CANCELLED only sets the status, and ERROR sets it and reports the message
 * if there is one. Because setItemStatus notifies the cache's listener, each status change is also
 * broadcast through CacheChangeListener.
 */
package com.belvivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the {@link FileDownloader} service, updating the item status in the
 * cache and passing the events on to the app.
 */

public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The service's cache field is read afresh on each broadcast, so once a load replaces the
     * cache, the new one is used.
     */
    final AudioCacheService service;
    public FileDownloaderReceiver(AudioCacheService svc) {
        this.service = svc;
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.belvivo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
            // Broadcasts with no uri, or for a uri that is not in the current cache, are ignored.
            // One example is a download queued before a loaded cache replaced the old one.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("com.belvivo.extra.TO_PATH");
                // If the cache has a listener, it is notified of this status before
                // broadcastDownloading runs.
                this.service.cache.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }

        // This is a separate if rather than an else-if. The actions differ, so at most one branch
        // runs.
        if ("com.belvivo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("com.belvivo.extra.TO_PATH");
                // The item is marked downloaded and DOWNLOADED before the broadcast, so anything
                // reading the cache in response already sees the final state.
                this.service.cache.setItemDownloaded(fromUri, true);
                this.service.cache.setItemStatus(fromUri, ItemStatus.DOWNLOADED);
                // AUTOPLAY echoes the value sent with the download request, and an absent extra
                // means false.
                boolean autoplay = intent.getBooleanExtra("com.belvivo.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("com.belvivo.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                // Cancelling only changes the item's status. No AudioCache broadcast is sent for
                // it here.
                this.service.cache.setItemStatus(fromUri, ItemStatus.CANCELLED);
            }
        }  else if ("com.belvivo.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                // The status is set to ERROR before the app is told, whether or not a message came
                // with the broadcast.
                this.service.cache.setItemStatus(fromUri, ItemStatus.ERROR);
                // An empty message counts as none and falls back to the generic error broadcast.
                String errorMessage = intent.getStringExtra("com.belvivo.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    this.service.broadcastErrorFile(errorMessage);
                } else {
                    this.service.broadcastError();
                }
            }
        }
    }
}
