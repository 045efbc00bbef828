/*
 * Applies the loader service's results to the shared fields of the AudioCacheService on the main
 * thread. A LOADED result for the file in loadingFilename installs the new cache, makes it the
 * file to save back to, and clears the loading state. CANCELLED and ERROR only report the event
 * and clear that state. Because every result is matched against loadingFilename, loads that were
 * superseded finish without effect.
 */
package com.belvivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Handles broadcasts from the {@link AudioCacheLoader} service. A loaded cache replaces the
 * service's cache; load, cancel and error events are passed on by the service.
 */

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Every state change this receiver makes is written straight into this service's fields.
     */
    final AudioCacheService service;
    public AudioCacheLoaderReceiver(AudioCacheService svc) {
        this.service = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Results for any file other than the one being loaded are ignored. So are results that
        // arrive after loadingFilename was cleared.
        if ("com.belvivo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFilename)) {
                // The loaded file becomes the file in use, so a later queueLoad or onDestroy saves
                // back to it.
                this.service.pendingSaveName = filename;
                Parcelable p = intent.getParcelableExtra("com.belvivo.extra.AUDIO_CACHE");
                // The loaded cache replaces the current one entirely. The AUDIO_CACHE extra must
                // be present and be an AudioCacheMap.
                this.service.cache = (AudioCacheMap) p;
                // A pending request for the file just loaded is now met, so it is dropped; a
                // pending name for another file stays queued.
                if (filename.equals(this.service.pendingLoadName)) this.service.pendingLoadName = "";
                // The new cache needs its own listener, because the old cache's listener does not
                // carry over.
                this.service.cache.setListener(new CacheSetListener(this));
                // loading and loadingFilename are cleared only after this call returns.
                this.service.broadcastLoaded(filename);
                this.service.loading = false;
                // Once loadingFilename is cleared, a repeated result for this file no longer
                // matches and is ignored.
                this.service.loadingFilename = "";
            }
        } else if ("com.belvivo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFilename)) {
                // A cancelled load leaves the current cache and pendingSaveName unchanged.
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFilename = "";
            }
        } else if ("com.belvivo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFilename)) {
                // The error report carries no filename, and as with a cancel the old cache stays
                // in place.
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFilename = "";
            }
        }
    }
}
