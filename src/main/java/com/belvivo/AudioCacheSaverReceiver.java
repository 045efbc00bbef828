/*
 * Applies save results to the shared fields of the AudioCacheService on the main thread, and acts
 * only on the result whose FILENAME equals savingFilename. Each of the three outcomes reports to
 * the app, clears saving and savingFilename, and then, if a load was queued in pendingLoadName
 * while the save ran, starts it through loadCache. This keeps a save of the current cache ahead of
 * reading in a different cache file.
 */
package com.belvivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the {@link AudioCacheSaver} service. Once a save has finished,
 * been cancelled or failed, any load waiting for it is started.
 */

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * All the state this receiver changes lives in this service and is shared with the other
     * receivers.
     */
    final AudioCacheService service;
    public AudioCacheSaverReceiver(AudioCacheService svc) {
        this.service = svc;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belvivo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            // Only the result for the file currently being saved is handled.
            if (filename != null && filename.equals(this.service.savingFilename)) {
                this.service.broadcastSaved(filename);
                // Saved, cancelled or failed, every outcome clears the saving state and then
                // starts any pending load. A failed save therefore does not block switching to
                // another file.
                this.service.saving = false;
                // Both fields are cleared first, so loadCache runs with saving already false.
                this.service.savingFilename = "";
                // A null or empty pendingLoadName both mean no load is queued.
                if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadName);
                    // loadCache clears a matching pending name itself. Clearing it here also
                    // covers the case where loadCache returned early because that file was already
                    // loading.
                    this.service.pendingLoadName = "";
                }
            }
        } else if ("com.belvivo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFilename)) {
                // A cancelled save still reports its filename and starts the queued load, just as
                // a success does.
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFilename = "";
                if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadName);
                    this.service.pendingLoadName = "";
                }
            }
        } else if ("com.belvivo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFilename)) {
                // The error report carries no filename. The queued load still starts, so the next
                // file is read even when this save did not complete.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFilename = "";
                if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadName);
                    this.service.pendingLoadName = "";
                }
            }
        }
    }
}
