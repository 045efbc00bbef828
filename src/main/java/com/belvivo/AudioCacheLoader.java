package com.belvivo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Reads the cache saved in FILENAME back, then broadcasts LOADED with it, or ERROR. */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
                Intent result = new Intent("com.belvivo.AudioCacheLoader.broadcast.LOADED");
                try {
                    File file = getFileStreamPath(filename);
                    byte[] bytes = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(bytes);
                    }
                    result.putExtra("com.belvivo.extra.AUDIO_CACHE", AudioCacheMap.unmarshall(bytes));
                } catch (Exception e) {
                    result.setAction("com.belvivo.AudioCacheLoader.broadcast.ERROR");
                }
                sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.belvivo.extra.FILENAME", filename));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
