/*
 * Robolectric tests of the download actions on the audio player screens. They cover the long-press
 * menu titles and selections, the cache broadcasts these cause, and the location a tap starts
 * AudioService with. Setup resets every PlaylistManager's current playlist and the cache registry.
 * It then serves /a.wav, counting fetches, and /held.wav, held by a latch, and starts
 * AudioCacheService. Each test then opens a screen on a two-track playlist built from files.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerDownloadsTest {

    static final String CACHE = "com.ixdato.roqya.Sheikhs.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for /a.wav, so a test can prove a downloaded track is not fetched again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private LoopbackServer server;
    private Broadcasts broadcasts;
    private String[] files;

    @Before
    public void setUp() throws Exception {
        // Clears each manager's current playlist, so no playlist from an earlier test shows up.
        for (PlaylistManagerTest.Manager manager : PlaylistManagerTest.MANAGERS) manager.setCurrent.accept(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        byte[] audio = LoopbackServer.bytes(2000);
        server = new LoopbackServer().handle("/a.wav", exchange -> {
            fetches.incrementAndGet();
            LoopbackServer.reply(exchange, 200, "audio/wav", audio);
        });
        server.serveHeld("/held.wav", release);
        // Entry 0 completes at once, and entry 1 waits on release; a test can replace an entry
        // before open().
        files = new String[] {server.url("/a.wav"), server.url("/held.wav")};
        broadcasts = new Broadcasts(app, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "LOADED", CACHE + "SAVED", CACHE + "ERROR",
                "com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.PROGRESS");
        Broadcasts.startAudioCacheService(app);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.close();
    }

    private Audioplayer_1602932029_e358bdc69d open() {
        // The playlist is set before the activity is built and set up, and a 10 ms idle then
        // delivers the startup broadcasts.
        Audioplayer_1602932029_e358bdc69d_PlaylistManager.setCurrentPlaylist(new Playlist("list", "List", files,
                new String[] {"A", "Held"}, new String[] {"a", "held"}, new String[] {"audio", "audio"}));
        Audioplayer_1602932029_e358bdc69d activity = Robolectric.buildActivity(Audioplayer_1602932029_e358bdc69d.class).setup().get();
        Broadcasts.idleFor(10);
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Broadcasts.idleFor(10);
        }
    }

    /** The titles of the long-press menu of the track. */
    private static List<String> menu(AudioPlayerActivity activity, int position) {
        List<String> titles = new ArrayList<>();
        // A dynamic proxy stands in for ContextMenu. Each four-argument add records the string for
        // its last argument, a title resource id, and every call returns a new RoboMenuItem.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
            if (method.getName().equals("add") && args.length == 4) titles.add(activity.getString((Integer) args[3]));
            return new RoboMenuItem();
        });
        // The position is passed as both position and id of the menu info.
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.tracks), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return titles;
    }

    private static void select(AudioPlayerActivity activity, int itemId, int position) {
        // Overrides getMenuInfo so the selection targets the given track.
        MenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        // The activity must report the selection as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    /** The location a tap on the track plays. */
    private String tap(AudioPlayerActivity activity, int position) {
        // Clears recorded services, so the next started service is the play request this tap
        // caused.
        shadowOf(app).clearStartedServices();
        ((ListView) activity.findViewById(R.id.tracks)).performItemClick(null, position, position);
        return shadowOf(app).getNextStartedService().getStringExtra(AudioService.EXTRA_LOCATION);
    }

    private String download(AudioPlayerActivity activity) {
        // A track that is not cached offers exactly Track info and Download.
        assertEquals(List.of("Track info", "Download"), menu(activity, 0));
        select(activity, AudioPlayerActivity.MENU_DOWNLOAD, 0);
        return broadcasts.await(CACHE + "DOWNLOADED").getStringExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH");
    }

    @Test
    public void downloadsATrackAndPlaysItWhenItArrives() {
        Audioplayer_1602932029_e358bdc69d activity = open();
        String path = download(activity);
        assertTrue(new File(path).isFile());
        // Once the file arrives, an ACTION_PLAY carrying the cached path must be delivered.
        waitFor(() -> Broadcasts.delivered.stream().anyMatch(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())
                && path.equals(intent.getStringExtra(AudioService.EXTRA_LOCATION))));
    }

    @Test
    public void aDownloadedTrackPlaysAndShowsTrackInfoFromItsFile() {
        Audioplayer_1602932029_e358bdc69d activity = open();
        String path = download(activity);
        // The tap plays the local file rather than the URL, and the menu now offers Delete
        // download.
        assertEquals(path, tap(activity, 0));
        assertEquals(List.of("Track info", "Delete download"), menu(activity, 0));

        select(activity, AudioPlayerActivity.MENU_TRACK_INFO, 0);
        waitFor(() -> shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO) != null);
        // The tags come from the cached file, so the only fetch of /a.wav was the download itself.
        assertEquals(1, fetches.get());
    }

    @Test
    public void cancelsADownloadAndKeepsNoFile() {
        Audioplayer_1602932029_e358bdc69d activity = open();
        select(activity, AudioPlayerActivity.MENU_DOWNLOAD, 1);
        // Waits for the first progress broadcast, so the download is under way when the menu is
        // checked.
        broadcasts.await("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.PROGRESS");
        assertEquals(List.of("Track info", "Cancel download"), menu(activity, 1));
        select(activity, AudioPlayerActivity.MENU_CANCEL_DOWNLOAD, 1);
        // Runs the pending service starts, then releases the held response so the download can end
        // as cancelled.
        Broadcasts.runStartedServices();
        release.countDown();
        waitFor(() -> menu(activity, 1).contains("Download"));
        // An extra 200 ms lets late broadcasts and file removal finish before the checks.
        Broadcasts.idleFor(200);
        assertTrue(broadcasts.received.stream().anyMatch(intent -> files[1].equals(intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILE"))
                && "CANCELLED".equals(intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.STATUS"))));
        // After the cancel, the tap plays the URL, and neither the file nor its .part file
        // remains.
        assertEquals(files[1], tap(activity, 1));
        // Only getFilePath is used, so capacity 1 and no listener are enough.
        String path = new AudioCacheMap(1, null).getFilePath(files[1]);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deletesADownload() {
        Audioplayer_1602932029_e358bdc69d activity = open();
        String path = download(activity);
        select(activity, AudioPlayerActivity.MENU_DELETE_DOWNLOAD, 0);
        broadcasts.await(CACHE + "DELETED");
        assertFalse(new File(path).exists());
        // After deletion, a tap plays the URL again.
        assertEquals(files[0], tap(activity, 0));
    }

    @Test
    public void eachScreensDownloadPlaysItsOwnFile() {
        Audioplayer_1602932029_e358bdc69d first = open();
        // The first screen starts the held download of its second track.
        select(first, AudioPlayerActivity.MENU_DOWNLOAD, 1);
        broadcasts.await("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.PROGRESS");

        server.serve("/b.wav", "audio/wav", LoopbackServer.bytes(2000));
        String[] other = {files[0], server.url("/b.wav")};
        // A second player class with its own playlist id, list8, whose second track is /b.wav.
        Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.setCurrentPlaylist(new Playlist("list8", "List 8", other,
                new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"audio", "audio"}));
        Audioplayer_1602932032_9c2a58a1cc second = Robolectric.buildActivity(Audioplayer_1602932032_9c2a58a1cc.class).setup().get();
        Broadcasts.idleFor(10);
        select(second, AudioPlayerActivity.MENU_DOWNLOAD, 1);
        Broadcasts.runStartedServices();
        // Releasing the latch lets both downloads finish.
        release.countDown();

        AudioCacheMap paths = new AudioCacheMap(1, null);
        waitFor(() -> played().size() == 2);
        // Each download must play with its own screen's playlist id, in either order.
        assertEquals(Set.of(paths.getFilePath(files[1]) + " list", paths.getFilePath(other[1]) + " list8"), Set.copyOf(played()));
    }

    /** The location and playlist of each track AudioService was started with. */
    private static List<String> played() {
        return Broadcasts.delivered.stream().filter(intent -> AudioService.ACTION_PLAY.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra(AudioService.EXTRA_LOCATION) + " " + intent.getStringExtra(AudioService.EXTRA_PLAYLIST_ID))
                .collect(Collectors.toList());
    }

    @Test
    public void aFailedDownloadIsToldAndOffersDownloadAgain() {
        // A location the server lacks. Opening the screen gives an ERROR broadcast with no message
        // and no toast; only a download picked from the menu shows the 404 text.
        files[1] = server.url("/missing.wav");
        Audioplayer_1602932029_e358bdc69d activity = open();
        assertNull(broadcasts.await(CACHE + "ERROR").getStringExtra("com.ixdato.roqya.Sheikhs.extra.ERROR_MESSAGE"));
        Broadcasts.idleFor(10);
        assertNull(ShadowToast.getLatestToast());

        select(activity, AudioPlayerActivity.MENU_DOWNLOAD, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("HTTP 404 for " + files[1], ShadowToast.getTextOfLatestToast());
        // After the failure, Download is offered again, and no file or .part remains.
        assertEquals(List.of("Track info", "Download"), menu(activity, 1));
        String path = new AudioCacheMap(1, null).getFilePath(files[1]);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void aReopenedScreenFindsItsDownloads() {
        // The controller is kept, so the same screen can later be paused, stopped and destroyed;
        // the playlist is set before setup.
        ActivityController<Audioplayer_1602932029_e358bdc69d> first = Robolectric.buildActivity(Audioplayer_1602932029_e358bdc69d.class);
        Audioplayer_1602932029_e358bdc69d_PlaylistManager.setCurrentPlaylist(new Playlist("list", "List", files,
                new String[] {"A", "Held"}, new String[] {"a", "held"}, new String[] {"audio", "audio"}));
        first.setup();
        Broadcasts.idleFor(10);
        String path = download(first.get());
        String cacheFile = first.get().cacheFileName();
        // Waits until this screen's cache file is saved, so the download outlives the service.
        waitFor(() -> broadcasts.received.stream().anyMatch(intent -> intent.getAction().endsWith("SAVED")
                && cacheFile.equals(intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME"))));
        first.pause().stop().destroy();

        // Destroys the service, clears the registry and starts a new service with a new recorder,
        // so the download can come back only from the saved file.
        Broadcasts.running.remove(AudioCacheService.class.getName()).destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        broadcasts = new Broadcasts(app, CACHE + "LOADED");
        Broadcasts.startAudioCacheService(app);
        Audioplayer_1602932029_e358bdc69d activity = open();
        assertNotNull(broadcasts.await(CACHE + "LOADED"));
        // The reopened screen loads its cache, and the tap plays the earlier downloaded path.
        assertEquals(path, tap(activity, 0));
    }
}
