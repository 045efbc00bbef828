/*
 * Installed as an AudioCacheMap's listener, so every status set on the service's cache becomes a
 * broadcast and a call to the service's own listener.
 */
package com.belvivo;

/** Passes a status change in the service's cache on as a broadcast and to the service's listener. */
public class CacheChangeListener implements CacheListener {
    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, ItemStatus status) {
        service.broadcastStatusChange(uri, status);
        // The broadcast always goes out first; a null service listener only skips the direct call.
        if (service.listener != null) service.listener.onStatusChange(uri, status);
    }
}
