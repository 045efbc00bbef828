/*
 * Runs on the IntentService worker thread, one request at a time. It reads the whole named file
 * from the app's private files, rebuilds an AudioCacheMap from its Parcel bytes, and broadcasts
 * the result tagged with the same FILENAME so the receiver can match it to the load it started.
 */
package com.belvivo;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Reads the cache saved in FILENAME back, then broadcasts LOADED with it, or ERROR. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
        Intent result = new Intent("com.belvivo.AudioCacheLoader.broadcast.LOADED");
        try {
            File file = getFileStreamPath(filename);
            // The buffer is sized from the file length. A missing file makes the FileInputStream
            // constructor throw, which ends in ERROR.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            result.putExtra("com.belvivo.extra.AUDIO_CACHE", AudioCacheMap.unmarshall(bytes));
        } catch (Exception e) {
            result.setAction("com.belvivo.AudioCacheLoader.broadcast.ERROR");
        }
        // FILENAME is attached in both cases, so an error can also be matched to its request.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.belvivo.extra.FILENAME", filename));
    }
}
