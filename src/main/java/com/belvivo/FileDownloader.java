/*
 * A started, unbound service that runs each download on its own thread and reports through
 * broadcasts carrying FROM_URI, which FileDownloaderReceiver matches against the cache.
 * onStartCommand either sets the cancel flag of a running download or registers a new flag and
 * starts a thread. download checks overwrite, HTTP status and content type, announces DOWNLOADING,
 * copies the body, then reports the outcome. The running map is shared across threads, is the only
 * record of active downloads, and the service stops itself when it empties.
 */
package com.belvivo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI into TO_PATH on a thread of its own, and broadcasts DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action stops the running download of FROM_URI. A failed or
 * cancelled download leaves no partial file behind.
 */
public class FileDownloader extends Service {

    /** The cancel flag of each running download, by uri. */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
        // A cancel for a uri with no running download is ignored; otherwise the copy loop on the
        // download thread sees the flag.
        if ("com.belvivo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancelled = running.get(fromUri);
            if (cancelled != null) cancelled.set(true);
        } else {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second start for the same uri replaces its flag in the map, so a later cancel
            // reaches only the newest download while the older one keeps its own flag.
            running.put(fromUri, cancelled);
            // onStartCommand returns at once on the main thread, and each download runs on a plain
            // thread of its own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancelled);
                }
            }).start();
        }
        // Not sticky: the system does not restart the service with these intents if the process is
        // killed.
        return START_NOT_STICKY;
    }

    void download(Intent intent, AtomicBoolean cancelled) {
        String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.belvivo.extra.TO_PATH");
        ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.belvivo.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Marks whether this download may have created the target file, so an error before that
        // point leaves an existing file alone.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing file is an error; writing is still false here, so that
            // file is not deleted.
            if (!intent.getBooleanExtra("com.belvivo.extra.OVERWRITE", false) && file.exists()) {
                throw new IOException("File already exists: " + toPath);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.belvivo.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division tests the class of the code: 200 through 299 give 2, while 304 and
            // 404 both fail.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg"; a missing type or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.belvivo.extra.TO_PATH", toPath));
            writing = true;
            // The output stream creates or truncates the file, and both streams are closed before
            // the outcome is decided.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked after each read, so a cancel stops within one buffer, and
                // the chunk read at that moment is not written.
                for (int n; (n = in.read(buffer)) != -1 && !cancelled.get(); ) {
                    out.write(buffer, 0, n);
                }
            }
            // The flag is read once more here, so a cancel that lands after the final read also
            // deletes the file and reports CANCELLED.
            if (cancelled.get()) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra("com.belvivo.extra.TO_PATH", toPath)
                        .putExtra("com.belvivo.extra.AUTOPLAY",
                                intent.getBooleanExtra("com.belvivo.extra.AUTOPLAY", false)));
            }
        } catch (IOException | RuntimeException e) {
            if (writing) file.delete();
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // extra out.
            sendBroadcast(broadcast("ERROR", fromUri)
                    .putExtra("com.belvivo.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) connection.disconnect();
            // The two-argument remove drops only this download's own flag, so a newer download of
            // the same uri keeps its entry.
            running.remove(fromUri, cancelled);
            // The service stops once no download is left in the map.
            if (running.isEmpty()) stopSelf();
        }
    }

    private static Intent broadcast(String event, String fromUri) {
        // For example, the event DOWNLOADED gives the action
        // com.belvivo.FileDownloader.broadcast.DOWNLOADED, and every broadcast gets the default
        // category.
        return new Intent("com.belvivo.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belvivo.extra.FROM_URI", fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients only start this service with intents.
        return null;
    }
}
