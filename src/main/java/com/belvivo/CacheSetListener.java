/*
 * Builds a CacheChangeListener from the service held by an AudioCacheLoaderReceiver and adds no
 * behaviour of its own.
 */
package com.belvivo;

/** The listener of a cache that a load installed: does what CacheChangeListener does. */
public class CacheSetListener extends CacheChangeListener {

    public CacheSetListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
