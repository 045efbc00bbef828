/*
 * Runs on the IntentService worker thread. It turns the AUDIO_CACHE extra into Parcel bytes,
 * writes them to the named file, and broadcasts the outcome with the same FILENAME so
 * AudioCacheSaverReceiver can match it to its save.
 */
package com.belvivo;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;

/** Writes the AUDIO_CACHE map to FILENAME in the app's private files, then broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
        Intent result = new Intent("com.belvivo.AudioCacheSaver.broadcast.SAVED");
        try {
            AudioCacheMap cache = intent.getParcelableExtra("com.belvivo.extra.AUDIO_CACHE");
            byte[] bytes = cache.marshall();
            // MODE_PRIVATE truncates an existing file, so a save always replaces the whole file's
            // contents.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(bytes);
            }
        } catch (Exception e) {
            // A missing cache extra and a failed write both end in ERROR.
            result.setAction("com.belvivo.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.belvivo.extra.FILENAME", filename));
    }
}
