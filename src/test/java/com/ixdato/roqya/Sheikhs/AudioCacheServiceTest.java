/*
 * Robolectric tests that drive AudioCacheService through start intents and through the iCache
 * returned by onBind. They run against a LoopbackServer that serves two 3000-byte audio bodies and
 * one held response released by a latch. Broadcasts records what the service sends, and the tests
 * poll it with await or awaitFor while idling in 10 ms steps. Each test clears the static
 * cachesByName first, and tearDown opens the latch before closing the server, so nothing carries
 * over between tests.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's action and broadcast names; callers append "action." or "broadcast."
     * and the name.
     */
    static final String CACHE = "com.ixdato.roqya.Sheikhs.AudioCache.";
    /**
     * Prefix of every intent extra key, as in EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.ixdato.roqya.Sheikhs.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * serveHeld ties /held.mp3 to this latch; counting it down lets that response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Both tracks share these bytes, so a cached file can be compared byte for byte.
     */
    private final byte[] body = LoopbackServer.bytes(3000);
    private LoopbackServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Clears the static cache registry, so no cache held by an earlier test is visible.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", body).serve("/b.mp3", "audio/mpeg", body);
        server.serveHeld("/held.mp3", release);
        broadcasts = new Broadcasts(app, CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
    }

    @After
    public void tearDown() {
        // Counted down first, so a still-held response ends before the server closes.
        release.countDown();
        server.close();
    }

    /** Starts AudioCacheService with the intent, as Android does, and returns the running service. */
    private AudioCacheService start(String action, String fromUri) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(CACHE + "action." + action);
        if (fromUri != null) intent.putExtra(EXTRA + "FROM_URI", fromUri);
        app.startService(intent);
        // Shadowed startService only records the intent; runStartedServices delivers it, and the
        // live instance is then taken from Broadcasts.running.
        Broadcasts.runStartedServices();
        return (AudioCacheService) Broadcasts.running.get(AudioCacheService.class.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private iCache bind(AudioCacheService service) {
        // The cast is unchecked because of ServiceBinder's type parameter; the returned service is
        // what the tests call as iCache.
        return ((ServiceBinder<iCache>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            // Keeps only status broadcasts whose FILE extra is this URI, in arrival order.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    private Intent awaitFor(String action, String extra, String value) {
        // Polls for up to 10000 ms, scanning all received intents and idling 10 ms between scans,
        // because downloads finish on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : broadcasts.received) {
                if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) return intent;
            }
            Broadcasts.idleFor(10);
        }
        // The message lists everything received, to show what arrived instead.
        throw new AssertionError("no " + action + " with " + value + " in " + broadcasts.received);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndAutoplaysIt() throws Exception {
        String uri = server.url("/a.mp3");
        AudioCacheService service = start("START", null);
        // Immutable broadcast the service must fire once the autoplay download completes; it is
        // recognised later by its action.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(bind(service).downloadItem(uri, false, true, autoplay));
        // Starting a download must put the service in the foreground with its notification
        // attached.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        Intent downloaded = broadcasts.await(CACHE + "broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The URI's status broadcasts must come in exactly this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent must be the first broadcast the application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A DOWNLOAD of a URI that is already cached yields ALREADY_IN_CACHE with the same path
        // and leaves the service out of the foreground.
        start("DOWNLOAD", uri);
        assertEquals(path, broadcasts.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Shrinks the cached file to one byte. With overwrite true, the download must restore the
        // full body at the same path.
        Files.write(new File(path).toPath(), new byte[] {1});
        broadcasts.received.clear();
        assertTrue(bind(service).downloadItem(uri, true, false, null));
        broadcasts.await(CACHE + "broadcast.DOWNLOADED");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cancelsADownloadAndReportsAFailedOne() throws Exception {
        String held = server.url("/held.mp3");
        AudioCacheService service = start("DOWNLOAD", held);
        iCache cache = bind(service);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 10000;
        Notification progress;
        // Waits until the progress notification exists and carries a non-zero maximum, failing
        // after 10 s.
        while ((progress = shadowOf(notifications).getNotification(R.id.audio_download_notification)) == null
                || progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Broadcasts.idleFor(10);
        }
        // The held track's progress maximum must be 6291456 bytes (6 MiB), with some bytes already
        // counted.
        assertEquals(6 * 1024 * 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        String queued = server.url("/b.mp3");
        // Queued while the held download is still running, so it has to wait behind it.
        cache.downloadItem(queued);
        cache.cancelDownload(held);
        Broadcasts.runStartedServices();
        // Pending service starts run before the held response is released, so the cancel is in
        // place when the download resumes.
        release.countDown();
        awaitFor(CACHE + "broadcast.STATUS_CHANGE", EXTRA + "STATUS", "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(held).status);
        assertFalse(cache.isCached(held));
        // A cancelled item stays tracked, with CANCELLED status, but no file exists at its path.
        assertFalse(new File(cache.getFilePath(held)).exists());
        // The download queued behind the cancelled one still runs.
        awaitFor(CACHE + "broadcast.DOWNLOADED", EXTRA + "FROM_URI", queued);
        assertTrue(cache.isCached(queued));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The server has no handler for this path. The download therefore fails with a message
        // containing 404, and the item's status becomes ERROR.
        String missing = server.url("/missing.mp3");
        cache.downloadItem(missing);
        Intent error = broadcasts.await(CACHE + "broadcast.ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = server.url("/a.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        String path = broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        start("DELETE", uri);
        // The DELETE action reports the removed file's path in DELETED and leaves the URI
        // uncached.
        assertEquals(path, broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesTheCacheAndLoadsItInAFreshService() throws Exception {
        String uri = server.url("/a.mp3");
        iCache first = bind(start("START", null));
        // Names the file the service saves this cache to after the download.
        first.setCurrentFile("five.cache");
        first.downloadItem(uri);
        broadcasts.await(CACHE + "broadcast.DOWNLOADED");
        // SAVED is broadcast with the name of the file written.
        awaitFor(CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "five.cache");
        assertTrue(app.getFileStreamPath("five.cache").isFile());

        // Destroys the first service and drops the in-memory five.cache, so the fresh service can
        // learn of the download only from the file on disk.
        Broadcasts.running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCache("five.cache", null);
        broadcasts.received.clear();
        iCache fresh = bind(start("START", null));
        // The fresh service knows nothing until the current file is set and loaded.
        assertFalse(fresh.isCached(uri));
        fresh.setCurrentFile("five.cache");
        awaitFor(CACHE + "broadcast.LOADED", EXTRA + "FILENAME", "five.cache");
        assertTrue(fresh.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(uri).status);

        // Loading a file that does not exist must broadcast ERROR.
        Intent load = new Intent(app, AudioCacheService.class).setAction(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache");
        app.startService(load);
        assertEquals("", broadcasts.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void switchesCacheFilesAndMergesARequestedOne() throws Exception {
        String uri = server.url("/a.mp3");
        iCache cache = bind(start("START", null));
        cache.setCurrentFile("one.cache");
        cache.downloadItem(uri);
        broadcasts.await(CACHE + "broadcast.DOWNLOADED");

        // Switching files saves one.cache, and the new current cache does not track the URI.
        cache.setCurrentFile("two.cache");
        awaitFor(CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "one.cache");
        assertFalse(cache.isTracked(uri));
        // Hand-written cache file: a header line and one tab-separated entry whose first field is
        // true and whose last field is the source URI.
        Files.write(app.getFileStreamPath("three.cache").toPath(), "AudioCacheMap 1\ntrue\t3\t5\tthird.mp3\thttp://127.0.0.1/third.mp3\n".getBytes());
        // requestLoad merges the file into the current cache; after a short idle, the merged file
        // is deleted from disk.
        cache.requestLoad("three.cache");
        awaitFor(CACHE + "broadcast.LOADED", EXTRA + "FILENAME", "three.cache");
        assertTrue(cache.isCached("http://127.0.0.1/third.mp3"));
        Broadcasts.idleFor(100);
        assertFalse(app.getFileStreamPath("three.cache").exists());

        // Switching back brings back the download saved in one.cache.
        cache.setCurrentFile("one.cache");
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void recordsADownloadThatEndsAfterTheCurrentFileChanged() throws Exception {
        String held = server.url("/held.mp3");
        iCache cache = bind(start("START", null));
        cache.setCurrentFile("one.cache");
        cache.downloadItem(held);
        // Waits until the held download is running before the current file changes.
        awaitFor(CACHE + "broadcast.STATUS_CHANGE", EXTRA + "STATUS", "DOWNLOADING");
        cache.setCurrentFile("two.cache");
        release.countDown();

        String path = broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The finished download goes into one.cache, where it started, both in the registry and on
        // disk, and not into the now-current two.cache.
        assertFalse(cache.isTracked(held));
        assertTrue(AudioCacheService.getCache("one.cache").isCached(held));
        assertTrue(AudioCacheLoader.read(app, "one.cache").isCached(held));
        assertEquals(path, AudioCacheLoader.read(app, "one.cache").getFilePath(held));
    }

    @Test
    public void aFullMapDeletesItsOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removal's URI and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, wasDeleted) -> deleted.add(fromUri + " " + wasDeleted));
        String[] keys = {"http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3"};
        // The map's directory must exist before files are written into it.
        new File(map.getDirectory()).mkdirs();
        for (String key : keys) {
            Files.write(new File(map.getFilePath(key)).toPath(), new byte[1]);
            map.setFlag(key, true);
            // Sleeps 2 ms between keys, so the three flags are set at distinct times and 1.mp3 is
            // the oldest.
            Thread.sleep(2);
        }
        // Flagging the third key goes past capacity 2, so only the first key is removed, and its
        // file is deleted.
        assertEquals(List.of("http://h/1.mp3 true"), deleted);
        assertFalse(map.isCached(keys[0]));
        assertFalse(new File(map.getFilePath(keys[0])).exists());
        assertTrue(map.isCached(keys[1]) && map.isCached(keys[2]));
        // The evicted key keeps its item; it is only no longer cached.
        assertNotNull(map.getItem(keys[0]));
    }
}
