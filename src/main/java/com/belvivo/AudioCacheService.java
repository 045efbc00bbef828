package com.belvivo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/** Service to hold an instance of {@link AudioCacheMap} and handle downloading, caching and deleting audio files */

public class AudioCacheService extends Service implements AudioCacheStore {

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    boolean loading;
    boolean saving;
    private final Handler handler = new Handler();
    String loadingFilename;
    String savingFilename;
    String pendingLoadName;
    String pendingSaveName;
    CacheListener listener;
    AudioCacheStore cache;

    /**
     * The pending names start empty rather than null, so queueLoad treats an empty pendingSaveName
     * as no cache file in use and loads straight away. onCreate replaces the map built here only
     * if it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        pendingSaveName = "";
        pendingLoadName = "";
        cache = new AudioCacheMap();
    }


    /*********************************************************
     * Download related
     *********************************************************/

    /**
     * Downloads the file at the specified URI. If the file is already cached will return
     * immediately with the ALREADY_IN_CACHE broadcast. The download occurs in a separate
     * {@link FileDownloader} service.
     *
     * @param uri the uri to be download
     * @param overwriteExisting true if an existing file should be overwritten
     * @param autoplay true if the file should be played once it is ready
     * @return true if the file is already cached or its download was started
     */

    public boolean download(String uri, boolean overwriteExisting, boolean autoplay) {
        // ok becomes true only when an ALREADY_IN_CACHE broadcast is sent or a download is
        // started. A cached item whose file has gone leaves it false and falls through to a fresh
        // download.
        boolean ok = false;
        if (cache == null || uri == null || uri.length() == 0) return false;
        // An entry in the cache is not enough on its own. The file must still exist on disk. With
        // overwriteExisting set, this check is skipped and the download always restarts when
        // connected.
        if (!overwriteExisting && cache.isItemCached(uri)) {
            String path = cache.getItemPath(uri);
            File f = new File(path);
            if (f.exists()) {
                ok = true;
                cache.setItemStatus(uri, ItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.belvivo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.belvivo.extra.FROM_URI", uri);
                intent.putExtra("com.belvivo.extra.TO_PATH", path);
                intent.putExtra("com.belvivo.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            }
        }
        // Without a connection nothing is queued, false is returned and the item's status is left
        // unchanged.
        if (! ok && Connectivity.isConnected()) {
            cache.setItemStatus(uri, ItemStatus.QUEUED);
            // The cache directory is created before the item path so the downloader can write into
            // it. The result of mkdirs is not checked, and a directory that already exists is
            // fine.
            File dir = new File(cache.getCacheDirPath());
            dir.mkdirs();
            // The new path is stored in the cache first, and TO_PATH is read back from the cache.
            // This way the downloader and the later DOWNLOADED handling see the same path.
            String path = cache.createItemPath(uri);
            cache.setItemPath(uri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.belvivo.extra.FROM_URI", uri);
            intent.putExtra("com.belvivo.extra.TO_PATH", cache.getItemPath(uri));
            intent.putExtra("com.belvivo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.belvivo.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE as false, whatever overwriteExisting was.
            intent.putExtra("com.belvivo.extra.OVERWRITE", false);
            // The downloader is told to reject text/html responses, such as an HTML page served
            // instead of the audio.
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            intent.putStringArrayListExtra("com.belvivo.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(intent);
            ok = true;
        }
        return ok;
    }

    /**
     * Cancels a file download that is in progress. The service receives the FileDownloader
     * CANCELLED broadcast after the cancelled download stops
     *
     * @param fromUri identifies the file being downloaded
     */
    public void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0) return;
        ItemStatus status = cache.getItemStatus(fromUri);
        // Only an item in DOWNLOADING gets a cancel request. A QUEUED item is left alone. The
        // cache is not changed here: CANCELLED is set when the downloader's CANCELLED broadcast
        // arrives.
        if (status == ItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.belvivo.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.belvivo.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setItemDownloaded(uri, downloaded);
    }

    /**
     * When a file is downloaded the DOWNLOADED broadcast is sent, this method in turn broadcasts
     * the local app event
     *
     * @param fromUri identifies the downloaded file
     * @param toPath identifies the local path where the file was downloaded to
     */

    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvivo.extra.TO_PATH", toPath);
        intent.putExtra("com.belvivo.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Passes the error message to the app
     * @param error_file the file the error relates to
     * @param errorMessage the error message to pass to the app
     */

    void broadcastErrorMessage(String error_file, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belvivo.extra.FILE", error_file);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast event indicating the file is being downloaded
     *
     * @param fromUri the uri of the file being downloaded
     * @param toPath the local path of the file
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvivo.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sends the DELETED broadcast when a cached file has been deleted.
     *
     * @param fromUri the uri from which the deleted file originated
     * @param toPath the local path of the deleted file
     */

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvivo.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast
     *
     * @param error_file the value put in the FILE extra of the broadcast intent
     */
    void broadcastErrorFile(String error_file) {

        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FILE", error_file);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR for failures that are not tied to a named file.
     */
    void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant's name, so a receiver can turn it back into the constant
     * with ItemStatus.valueOf.
     */
    void broadcastStatusChange(String fromUri, ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.STATUS", status.name());
        intent.putExtra("com.belvivo.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /*********************************************************
     *  Saving and loading
     *********************************************************/

    /**
     * Deletes the cached file for fromUri in a background {@link FileDeleteTask}. If the file
     * no longer exists the item is marked as not downloaded and READY.
     *
     * @param fromUri the uri for the file which was required
     * @return false if the item is not cached or cannot be deleted now
     */
    public boolean deleteItem(String fromUri) {
        // Deletion returns false when there is no connection or the uri has no cached entry.
        if (cache == null || fromUri == null || fromUri.length() == 0) return false;
        if (!Connectivity.isConnected()) return false;
        if (!cache.isItemCached(fromUri)) return false;
        String path = cache.getItemPath(fromUri);
        // An entry with no path has nothing to delete. It counts as success and its status is left
        // unchanged.
        if (path == null || path.length() == 0) return true;
        File f = new File(path);
        // The file is already gone, so the item is marked not downloaded and READY at once, and no
        // task is started.
        if (!f.exists()) {
            cache.setItemDownloaded(fromUri, false);
            cache.setItemStatus(fromUri, ItemStatus.READY);
            return true;
        }
        // The callback keeps both the uri and the path so the item can be updated once the
        // background delete finishes.
        DeleteCallback cb = new DeleteCallback(this, fromUri, path);
        FileDeleteTask task = new FileDeleteTask(cb);
        task.execute(path);
        return true;
    }

    /**
     * Starts an {@link AudioCacheSaver} service which writes the cache to a file, unless that
     * file is already being saved. The file is read back by the {@link #loadCache(String)} method.
     *
     * @param filename provides the name of the file. Nothing is saved if the name is null or empty.
     */

    private void startSave(String filename) {
        // A request to save the file that is already being saved is ignored. The saver receiver
        // clears savingFilename when that save ends, and after that the same name can be saved
        // again.
        if (filename == null || filename.length() == 0 ||
                cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cache travels as a Parcelable extra, so cache must be an AudioCacheMap instance for
        // this cast to succeed.
        intent.putExtra("com.belvivo.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.belvivo.extra.FILENAME", filename);
        // The saving state is set before the service starts, so a repeat call for the same file is
        // dropped until the saver reports back.
        saving = true;
        savingFilename = filename;
        startService(intent);
    }

    void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The loadCache() method starts a {@link AudioCacheLoader} service, passing the name of
     * the binary file in the FILENAME Intent extra. Nothing is loaded if the name is null or
     * empty or the file is already being loaded.
     *
     * @param filename the name of the file to load
     */

    void loadCache(String filename) {
        // A request to load the file that is already being loaded is ignored until the loader
        // receiver clears loadingFilename.
        if (filename == null || filename.length() == 0 ||
                cache == null || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belvivo.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(intent);
        // Starting the load uses up a matching pending load, so it is not started a second time
        // when a save finishes.
        if (filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Loads the given cache file. If another cache file is in use it is saved first and the
     * load starts once the save has finished.
     */
    public void queueLoad(String filename) {
        // pendingSaveName names the cache file in use and is set when a load completes. While it
        // is empty there is nothing to save first, so the load starts at once.
        if (filename == null || filename.length() == 0) return;
        if (pendingSaveName == null || pendingSaveName.length() == 0) {
            loadCache(filename);
            return;
        }
        // Asking for the file already in use drops any pending load and does nothing more.
        // Otherwise the file in use is saved first, and the saver receiver starts the pending load
        // once that save ends. For example, with "a.dat" in use, queueLoad("b.dat") saves "a.dat"
        // and then loads "b.dat".
        if (filename.equals(pendingSaveName)) {
            pendingLoadName = "";
        } else {
            pendingLoadName = filename;
            startSave(pendingSaveName);
        }
    }

    /**
     * If the load is successful the cache will be ready
     *
     * @param filename passed from the loader service
     */

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Called to pass the name of the file whose loading or saving has been cancelled
     *
     * @param filename the file which was cancelled
     */

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvivo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvivo.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /*********************************************************
     * Service intent responses
     *********************************************************/

    /**
     * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
     * Saving and loading use a default file name if none is given.
     *
     * @param intent the intent carrying the action and its extras
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // Every action returns START_NOT_STICKY, so the system does not restart the service on its
        // own after killing it.
        if (action.equals("com.belvivo.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.belvivo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Save and load fall back to the same default name, so a save with no name is read
                // back by a load with no name.
                filename = "com.belvivo_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.belvivo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belvivo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.belvivo_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.belvivo.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.belvivo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.belvivo.extra.OVERWRITE", false);
            boolean autoplay =  intent.getBooleanExtra("com.belvivo.extra.AUTOPLAY", false);
            download(fromUri, overwriteExisting, autoplay);
        } else if (action.equals("com.belvivo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.belvivo.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Registers receivers for broadcasts from the {@link FileDownloader},
     * {@link AudioCacheSaver} and {@link AudioCacheLoader} services
     */

    @Override
    public void onCreate () {

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // This listener is set on the cache created here. The loader receiver sets a listener of
        // its own on every cache that replaces this one.
        cache.setListener(new CacheChangeListener(this));

        // Each receiver is registered at most once. The null checks guard against a second
        // registration, and onDestroy resets the fields.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvivo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvivo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvivo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvivo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvivo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvivo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvivo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            // The saving state is reset together with registration, so no earlier save blocks
            // a new save of the same file.
            this.saving = false;
            this.savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvivo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvivo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvivo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            this.loading = false;
            this.loadingFilename = "";

        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU onward the exported flag is passed. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers provided when the service was created and saves the current cache
     */

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this service does not handle
        // that save's result. savingFilename is cleared first, so startSave does not skip the file
        // in use.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        // Saves the cache file in use. If no file was ever loaded, pendingSaveName is empty and
        // nothing is saved.
        startSave(pendingSaveName);
        // After this, cache is null and the AudioCacheStore methods below return their empty
        // defaults.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Each store method forwards to cache and falls back to an empty value once cache is null.
        if (cache != null) return cache.getItem(fromUri);
        else return CacheItem.empty();
    }

    @Override
    public void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }

    @Override
    public String getItemSource(String uri) {
        if (cache != null) return cache.getItemSource(uri);
        else return "";
    }

    @Override
    public ItemStatus getItemStatus(String uri) {
        if (cache != null) return cache.getItemStatus(uri);
        else return ItemStatus.NONE;
    }

    @Override
    public boolean hasItem(String uri) {
        if (cache != null) return cache.hasItem(uri);
        else return false;
    }

    @Override
    public String getItemPath (String uri) {
        if (cache != null) return cache.getItemPath(uri);
        else return "";
    }

    @Override
    public void setItemStatus(String uri, ItemStatus status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }

    @Override
    public boolean isItemCached(String uri) {
        if (cache != null) return cache.isItemCached(uri);
        else return false;
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, ItemStatus status) {
        if (cache != null) cache.setItemSizeAndStatus(uri, size, status);
    }

    @Override
    public void setItemSize(String uri, int size) {
        if (cache != null) cache.setItemSize(uri, size);
    }

    @Override
    public String createItemPath(String uri) {
        if (cache != null) return cache.createItemPath(uri);
        else return "";
    }

    @Override
    public String getCacheDirPath() {
        if (cache != null) return cache.getCacheDirPath();
        else return "";
    }

    @Override
    public void setListener(CacheListener listener) {
        // The listener is only stored here. It is not passed on to cache, which keeps the listener
        // set in onCreate or by the loader receiver.
        this.listener = listener;
    }

}
