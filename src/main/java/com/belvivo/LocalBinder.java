/*
 * Returned from a bound service so a client in the same process can call the service's methods
 * directly.
 */
package com.belvivo;

import android.os.Binder;

/** Hands a bound component of the app the AudioCacheService itself. */
public class LocalBinder extends Binder {
    private final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
