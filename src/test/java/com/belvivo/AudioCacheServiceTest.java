/*
 * Drives the audio cache service under Robolectric against a local HTTP server, checking its bound
 * API, broadcasts, downloads, cancel, delete, and the saving and loading of its cache. setUp
 * registers one receiver that collects every cache broadcast into heard, starts a server on a free
 * port, and runs the app initializer, which must leave an AudioCacheService start request behind.
 * The service hands work off by asking for other services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader). The tests start each of these with startService in the order the requests
 * were made, then wait for the matching broadcast with await.
 */
package com.belvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the prefix of every action the service broadcasts; the event name, such as
     * DOWNLOADED, is appended to it.
     */
    private static final String BROADCAST = "com.belvivo.AudioCache.broadcast.";

    /**
     * The receiver fills this list on the main looper, and await drains it: await removes each
     * intent it returns, so a second await for the same event needs a new broadcast.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * This gate holds back the second half of every /slow response until a test or tearDown counts
     * it down, which keeps a download running long enough to be cancelled.
     */
    private final CountDownLatch slowBodyGate = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + event);
        }
        // An intent matches a filter only if every category it carries is listed, so this lets
        // broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        // Port 0 lets the system pick a free port, and uri() reads back the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // Paths ending in .html are served as text/html, which the download must treat as an
            // error; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 means chunked encoding, so the slow body can go out in two parts.
            // Other bodies declare their exact length, e.g. "audio of /one.mp3" is 17 bytes.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.startsWith("/slow")) {
                    // The flush gets the first copy to the client, so the download is under way
                    // before the handler blocks.
                    out.flush();
                    slowBodyGate.await();
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        // The app's start hands Connectivity its context and starts the cache service.
        AppInitializer.initialize(app);
        // This consumes the start request left by the initializer and asserts that it names
        // AudioCacheService.
        controller = startService(AudioCacheService.class);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Opening the gate releases any /slow handler still blocked, so it is not left waiting
        // when the server stops.
        slowBodyGate.countDown();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the service that the app last asked for, as Android would. */
    private <T extends Service> ServiceController<T> startService(Class<T> type) {
        // getNextStartedService removes the oldest recorded request, so calls must follow the
        // order the app made its requests. With none left it returns null, and the next line
        // throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // This runs create() and then one start command with flags 0 and start id 1, as for a
        // fresh start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent await(String event) throws InterruptedException {
        // The loop polls every 5 ms for up to 10 seconds. Idling the main looper first delivers
        // pending broadcasts and runs any work posted from download threads.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : heard) {
                if (intent.getAction().equals(BROADCAST + event)) {
                    // Returning right after the remove keeps the for-each from going on over the
                    // changed list.
                    heard.remove(intent);
                    return intent;
                }
            }
        }
        fail("no " + event + " broadcast");
        // This line is never reached because fail throws; it only satisfies the compiler.
        return null;
    }

    /**
     * The service must accept the URI and ask for a FileDownloader, which this helper then starts.
     * DOWNLOADING must carry the source URI, and DOWNLOADED must carry AUTOPLAY true (download was
     * called with true last) and the same path the service reports.
     */
    private String download(String path) throws Exception {
        String uri = uri(path);
        assertTrue(service.download(uri, false, true));
        startService(FileDownloader.class);
        assertEquals(uri, await("DOWNLOADING").getStringExtra("com.belvivo.extra.FROM_URI"));
        Intent downloaded = await("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra("com.belvivo.extra.AUTOPLAY", false));
        assertEquals(service.getItemPath(uri), downloaded.getStringExtra("com.belvivo.extra.TO_PATH"));
        return uri;
    }

    /**
     * Builds a service command. For example, command("DELETE", "FROM_URI", u) gives the action
     * com.belvivo.AudioCache.action.DELETE with the extra com.belvivo.extra.FROM_URI set to u.
     */
    private Intent command(String action, String extra, String value) {
        return new Intent("com.belvivo.AudioCache.action." + action).putExtra("com.belvivo.extra." + extra, value);
    }

    @Test
    public void boundComponentReadsItemsAndHearsStatusChanges() throws Exception {
        // onBind must return a LocalBinder, and the service reference it gives is then used
        // directly.
        AudioCacheService bound = ((LocalBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<ItemStatus> told = new ArrayList<>();
        bound.setListener((uri, status) -> told.add(status));
        bound.setItemStatus("http://a/x.mp3", ItemStatus.QUEUED);

        // Setting a status must broadcast STATUS_CHANGE with the status name and URI, and it must
        // create the item even though the URI was never downloaded. The listener must have fired
        // exactly once.
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.belvivo.extra.STATUS"));
        assertEquals("http://a/x.mp3", change.getStringExtra("com.belvivo.extra.FILE"));
        assertTrue(bound.hasItem("http://a/x.mp3"));
        assertEquals(ItemStatus.QUEUED, bound.getItemStatus("http://a/x.mp3"));
        assertEquals(List.of(ItemStatus.QUEUED), told);
    }

    @Test
    public void cacheMapKeepsItsItemsThroughAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath("http://a/1.mp3", "/c/1.mp3");
        map.setItemDownloaded("http://a/1.mp3", true);
        map.setItemSizeAndStatus("http://a/2.ogg", 42, ItemStatus.ERROR);
        // The map is written to and read back from one Parcel; setDataPosition(0) rewinds it so
        // CREATOR reads from the start.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap back = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/c/1.mp3", back.getItemPath("http://a/1.mp3"));
        assertTrue(back.isItemCached("http://a/1.mp3"));
        assertEquals(ItemStatus.ERROR, back.getItemStatus("http://a/2.ogg"));
        assertEquals(42, back.getItem("http://a/2.ogg").size);
        // The second item got a size and ERROR but was never marked downloaded, so it must not
        // count as cached.
        assertFalse(back.isItemCached("http://a/2.ogg"));
    }

    @Test
    public void downloadsFetchIntoTheCacheAndACachedUriIsNotFetchedAgain() throws Exception {
        // Two downloads must get different .mp3 paths, and the first file must hold exactly the
        // bytes the server sent.
        String first = download("/one.mp3");
        String second = download("/two.mp3");
        String firstPath = service.getItemPath(first);
        assertTrue(firstPath.endsWith(".mp3"));
        assertNotEquals(firstPath, service.getItemPath(second));
        assertEquals("audio of /one.mp3", new String(Files.readAllBytes(new File(firstPath).toPath())));
        assertEquals(ItemStatus.DOWNLOADED, service.getItemStatus(second));

        // A cached URI is still accepted, but the service answers with ALREADY_IN_CACHE and the
        // existing path and asks for no downloader.
        assertTrue(service.download(first, false, false));
        assertEquals(firstPath, await("ALREADY_IN_CACHE").getStringExtra("com.belvivo.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlResponseIsAnErrorAndLeavesNoFile() throws Exception {
        String uri = uri("/page.html");
        assertTrue(service.download(uri, false, false));
        startService(FileDownloader.class);
        await("ERROR");
        assertEquals(ItemStatus.ERROR, service.getItemStatus(uri));
        // After the ERROR, no file may exist at the item's target path.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = uri("/slow.mp3");
        service.download(uri, false, false);
        ServiceController<FileDownloader> downloader = startService(FileDownloader.class);
        await("DOWNLOADING");
        // cancelDownload only asks for a service start. The test hands that intent to the running
        // FileDownloader itself, with start id 2, while its read is still blocked.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        // The rest of the body is released only after the cancel is delivered, so the download
        // cannot finish first.
        slowBodyGate.countDown();
        for (long end = System.currentTimeMillis() + 10_000;
                service.getItemStatus(uri) != ItemStatus.CANCELLED && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ItemStatus.CANCELLED, service.getItemStatus(uri));
        // A cancelled download must leave no partial file behind.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("/gone.mp3");
        String path = service.getItemPath(uri);
        // The delete goes through onStartCommand. Afterwards the item stays in the cache, but it
        // goes back to READY and is no longer cached.
        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 3);
        assertEquals(path, await("DELETED").getStringExtra("com.belvivo.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(ItemStatus.READY, service.getItemStatus(uri));
    }

    @Test
    public void withoutAConnectionNothingIsDownloadedOrDeleted() throws Exception {
        String uri = download("/kept.mp3");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info means there is no connection, so both the new download and the delete
        // must return false and the cached file must stay.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("/new.mp3"), false, false));
        assertFalse(service.deleteItem(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
    }

    /** Runs the saver, then the loader, that the service started, as Android would. */
    private void save(String filename) throws Exception {
        startService(AudioCacheSaver.class);
        assertEquals(filename, await("SAVED").getStringExtra("com.belvivo.extra.FILENAME"));
    }

    private void load(String filename) throws Exception {
        startService(AudioCacheLoader.class);
        assertEquals(filename, await("LOADED").getStringExtra("com.belvivo.extra.FILENAME"));
    }

    @Test
    public void aSavedCacheIsLoadedByAnotherServiceWithItsItems() throws Exception {
        // Paths, cached flags and statuses set here must all come back in a second, freshly built
        // service after it loads the cache.
        service.setItemPath("http://a/1.mp3", "/c/1.mp3");
        service.setItemDownloaded("http://a/1.mp3", true);
        service.setItemStatus("http://a/2.mp3", ItemStatus.QUEUED);
        service.onStartCommand(new Intent("com.belvivo.AudioCache.action.SAVE_CACHE"), 0, 2);
        // The SAVE_CACHE intent had no FILENAME extra, so the saver must write the default file
        // com.belvivo_cache.dat.
        save("com.belvivo_cache.dat");

        // This service is built directly, so no start request for it is queued and startService is
        // not used.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent("com.belvivo.AudioCache.action.LOAD_CACHE"), 0, 1);
        load("com.belvivo_cache.dat");
        assertEquals("/c/1.mp3", other.getItemPath("http://a/1.mp3"));
        assertTrue(other.isItemCached("http://a/1.mp3"));
        assertEquals(ItemStatus.QUEUED, other.getItemStatus("http://a/2.mp3"));
        // Earlier STATUS_CHANGE broadcasts are still in heard, so clearing the list ensures that
        // await finds the one from the loaded service.
        heard.clear();
        other.setItemStatus("http://a/2.mp3", ItemStatus.READY);
        assertEquals("READY", await("STATUS_CHANGE").getStringExtra("com.belvivo.extra.STATUS"));
    }

    private void writeCacheFile(String filename, String uri) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatus(uri, ItemStatus.READY);
        // Writes a one-item map, as the bytes from marshall(), into the app's private file of that
        // name.
        Files.write(app.getFileStreamPath(filename).toPath(), map.marshall());
    }

    @Test
    public void queueLoadSavesTheFileInUseBeforeLoadingAndDestroySavesIt() throws Exception {
        writeCacheFile("a.dat", "http://a/a.mp3");
        writeCacheFile("b.dat", "http://a/b.mp3");
        // No cache file is in use yet, so the first start request is the loader's.
        service.queueLoad("a.dat");
        load("a.dat");
        service.setItemStatus("http://a/new.mp3", ItemStatus.QUEUED);

        // a.dat is now in use, so queueLoad must first ask to save it, carrying the current map,
        // including the item added after loading.
        service.queueLoad("b.dat");
        // peekNextStartedService leaves the request queued, so save() can still consume it.
        Intent saving = shadowOf(app).peekNextStartedService();
        assertEquals("a.dat", saving.getStringExtra("com.belvivo.extra.FILENAME"));
        assertTrue(((AudioCacheMap) saving.getParcelableExtra("com.belvivo.extra.AUDIO_CACHE")).hasItem("http://a/new.mp3"));
        save("a.dat");
        load("b.dat");
        assertTrue(service.hasItem("http://a/b.mp3"));
        // Loading b.dat must replace the items instead of merging with them.
        assertFalse(service.hasItem("http://a/a.mp3"));

        // Destroying the service must ask to save the file in use, b.dat.
        controller.destroy();
        assertEquals("b.dat", shadowOf(app).getNextStartedService().getStringExtra("com.belvivo.extra.FILENAME"));
    }

    @Test
    public void loadingAMissingFileIsAnErrorAndKeepsTheCache() throws Exception {
        service.setItemStatus("http://a/1.mp3", ItemStatus.READY);
        // Loading a missing file must broadcast ERROR and leave the items already in memory
        // untouched.
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "missing.dat"), 0, 2);
        startService(AudioCacheLoader.class);
        await("ERROR");
        assertTrue(service.hasItem("http://a/1.mp3"));
    }
}
