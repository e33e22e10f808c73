/*
 * Tests the eight Audioplayer_*_PlaylistManager services through one table. Each Manager entry
 * holds a service class, its id, and method references to that class's load-intent factory and its
 * current-playlist getter and setter; these have different names in different classes. Action and
 * broadcast names are built from the id by the same string pattern, and extras share one prefix
 * with no id in it. Most tests start a service with an intent, wait through a Broadcasts listener
 * for named broadcasts, then check the STATUS or PLAYLIST_ID extras and the current playlist. The
 * last tests drive Playlist.PlaylistFile and Playlist.PlaylistExpander directly, and the status
 * readers through SharedPreferences.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Keys are this prefix plus a name: EXTRA + "FILENAME" is
     * "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", the same for every manager.
     */
    static final String EXTRA = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** One manager: its class, its id, its load intent and its current playlist's getter and setter. */
    static final class Manager {
        /**
         * The class the intents are addressed to, so each intent reaches only that service.
         */
        final Class<?> type;
        final String id;
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;

        Manager(Class<?> type, String id, BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
            this.type = type;
            this.id = id;
            this.loadIntent = loadIntent;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
        }

        String broadcast(String name) {
            // The id goes between "Audioplayer_" and a dot: for "1602932029_e358bdc69d" and
            // "ERROR" this gives
            // "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.broadcast.ERROR".
            return "com.ixdato.roqya.Sheikhs.Audioplayer_" + id + ".PlaylistManager.broadcast." + name;
        }

        Intent intent(Context context, String action, String filename) {
            Intent intent = new Intent("com.ixdato.roqya.Sheikhs.Audioplayer_" + id + ".PlaylistManager.action." + action, null, context, type);
            // FILENAME is added only for a non-null name, which lets a test send a LOAD that has
            // no file name at all.
            return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
        }

        /** An EXPAND of the current playlist from the given screen's four arrays, saved to the file. */
        Intent expand(Context context, String arrays, String filename) {
            // The arrays argument picks whose resource arrays are used (for example,
            // "Audioplayer_<id>_files"); the manager receiving the intent is still this one.
            String prefix = "Audioplayer_" + arrays + "_";
            return intent(context, "EXPAND", filename)
                    .putExtra(EXTRA + "FILES_RES_ID", array(context, prefix + "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(context, prefix + "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(context, prefix + "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(context, prefix + "track_types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
    }

    static int array(Context context, String name) {
        // getIdentifier returns 0 when the package has no array of that name.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    /**
     * The manager used alone by the tests below that need only one service.
     */
    static final Manager E358 = new Manager(Audioplayer_1602932029_e358bdc69d_PlaylistManager.class, "1602932029_e358bdc69d",
            Audioplayer_1602932029_e358bdc69d_PlaylistManager::newLoadIntent,
            Audioplayer_1602932029_e358bdc69d_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1602932029_e358bdc69d_PlaylistManager::getCurrentPlaylist);

    static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1602932028_7a4d715ae1_PlaylistManager.class, "1602932028_7a4d715ae1",
                Audioplayer_1602932028_7a4d715ae1_PlaylistManager::createLoadIntent,
                Audioplayer_1602932028_7a4d715ae1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602932028_7a4d715ae1_PlaylistManager::getCurrentPlaylist),
        E358,
        new Manager(Audioplayer_1602932029_41066fb343_PlaylistManager.class, "1602932029_41066fb343",
                Audioplayer_1602932029_41066fb343_PlaylistManager::newLoadIntent,
                Audioplayer_1602932029_41066fb343_PlaylistManager::setPlaylist,
                Audioplayer_1602932029_41066fb343_PlaylistManager::getPlaylist),
        new Manager(Audioplayer_1602932030_2832559ea1_PlaylistManager.class, "1602932030_2832559ea1",
                Audioplayer_1602932030_2832559ea1_PlaylistManager::createLoadIntent,
                Audioplayer_1602932030_2832559ea1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602932030_2832559ea1_PlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1602932030_b327ed18e8_PlaylistManager.class, "1602932030_b327ed18e8",
                Audioplayer_1602932030_b327ed18e8_PlaylistManager::createLoadIntent,
                Audioplayer_1602932030_b327ed18e8_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602932030_b327ed18e8_PlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1602932031_0cba397f81_PlaylistManager.class, "1602932031_0cba397f81",
                Audioplayer_1602932031_0cba397f81_PlaylistManager::createLoadIntent,
                Audioplayer_1602932031_0cba397f81_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602932031_0cba397f81_PlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1602932032_ac42f56f2e_PlaylistManager.class, "1602932032_ac42f56f2e",
                Audioplayer_1602932032_ac42f56f2e_PlaylistManager::createLoadIntent,
                Audioplayer_1602932032_ac42f56f2e_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602932032_ac42f56f2e_PlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.class, "1602932032_9c2a58a1cc",
                Audioplayer_1602932032_9c2a58a1cc_PlaylistManager::createLoadIntent,
                Audioplayer_1602932032_9c2a58a1cc_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602932032_9c2a58a1cc_PlaylistManager::getCurrentPlaylist),
    };

    private Broadcasts listen(Manager manager) {
        return new Broadcasts(app, manager.broadcast("PLAYLIST_LOADED"), manager.broadcast("PLAYLIST_NOT_LOADED"),
                manager.broadcast("PLAYLIST_EXPANDED"), manager.broadcast("PLAYLIST_SAVED"), manager.broadcast("ERROR"));
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private void save(String name, Playlist playlist) throws Exception {
        new Playlist.PlaylistFile(playlist).save(app, name);
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylistAndReportsADamagedFile() throws Exception {
        // AudioService's static map of playlists by id; the entry is removed first, so an entry
        // from an earlier test cannot satisfy the check on the expanded files.
        Map<String, Playlist> played = ReflectionHelpers.getStaticField(AudioService.class, "playlists");
        for (Manager manager : MANAGERS) {
            played.remove("list-" + manager.id);
            Broadcasts broadcasts = listen(manager);
            // Gives EXPAND an empty playlist to fill; its id and title must survive expanding,
            // saving and loading.
            manager.setCurrent.accept(new Playlist("list-" + manager.id, "Title"));
            app.startService(manager.expand(app, manager.id, manager.id + ".playlist"));

            // The manager id is the assertion message, so a failure names the manager that broke.
            assertEquals(manager.id, "list-" + manager.id, broadcasts.await(manager.broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
            broadcasts.await(manager.broadcast("PLAYLIST_SAVED"));
            // The expected files are the screen's own files array, read by the same resource name
            // that expand() used.
            String[] files = app.getResources().getStringArray(array(app, "Audioplayer_" + manager.id + "_files"));
            assertArrayEquals(manager.id, files, manager.getCurrent.get().files);
            assertArrayEquals(manager.id, files, played.get("list-" + manager.id).files);

            // Clearing the current playlist first means the files seen after LOAD can only have
            // come from the saved file.
            manager.setCurrent.accept(null);
            app.startService(manager.loadIntent.apply(app, manager.id + ".playlist"));
            assertEquals(manager.id, "list-" + manager.id, broadcasts.await(manager.broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertArrayEquals(manager.id, files, manager.getCurrent.get().files);
            // The title comes from the playlist set before expanding, so saving and loading keep
            // it.
            assertEquals(manager.id, "Title", manager.getCurrent.get().title);

            // Overwriting the saved file with text that is not a playlist must give
            // PLAYLIST_NOT_LOADED with STATUS ERROR_LOADING, not an ERROR broadcast.
            Files.write(app.getFileStreamPath(manager.id + ".playlist").toPath(), "not a playlist".getBytes());
            app.startService(manager.loadIntent.apply(app, manager.id + ".playlist"));
            assertEquals(manager.id, "ERROR_LOADING", status(broadcasts.await(manager.broadcast("PLAYLIST_NOT_LOADED"))));
        }
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnnamedFiles() throws Exception {
        Broadcasts broadcasts = listen(E358);
        save("fresh.playlist", new Playlist("fresh", "Fresh", new String[] {"a"}, new String[] {"A"}, new String[] {"d"}, new String[] {"audio"}));
        app.startService(E358.loadIntent.apply(app, "fresh.playlist"));
        assertEquals("fresh", broadcasts.await(E358.broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("fresh", E358.getCurrent.get().id);
        // readStatus reports FRESH right after a successful load.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602932029_e358bdc69d_PlaylistManager.readStatus(app));

        File file = app.getFileStreamPath("fresh.playlist");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The file is JSON with a timestamp field; moving it 2000 ms into the past makes it older
        // than the 1000 ms MAX_AGE_MILLISECS sent next, so the load reports STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2000).toString().getBytes("UTF-8"));
        // Built with intent() rather than loadIntent so the MAX_AGE_MILLISECS extra can be added.
        app.startService(E358.intent(app, "LOAD", "fresh.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals("STALE", status(broadcasts.await(E358.broadcast("PLAYLIST_NOT_LOADED"))));

        // The STALE broadcast has the same action as the NOT_FOUND one awaited next, so it is
        // cleared first; otherwise await could return the old one.
        broadcasts.received.clear();
        app.startService(E358.loadIntent.apply(app, "missing.playlist"));
        assertEquals("NOT_FOUND", status(broadcasts.await(E358.broadcast("PLAYLIST_NOT_LOADED"))));

        // A LOAD with no FILENAME is reported as an ERROR broadcast, unlike a missing file, which
        // gives PLAYLIST_NOT_LOADED.
        app.startService(E358.intent(app, "LOAD", null));
        assertEquals("ERROR_LOADING", status(broadcasts.await(E358.broadcast("ERROR"))));
    }

    @Test
    public void expandAndSaveReportTheirErrors() {
        Broadcasts broadcasts = listen(E358);
        // With no current playlist there is nothing to expand into, so EXPAND fails with
        // ERROR_EXPANDING.
        E358.setCurrent.accept(null);
        app.startService(E358.expand(app, E358.id, "x.playlist"));
        assertEquals("ERROR_EXPANDING", status(broadcasts.await(E358.broadcast("ERROR"))));

        broadcasts.received.clear();
        // SAVE also needs a current playlist; without one it reports ERROR_SAVING.
        app.startService(E358.intent(app, "SAVE", "x.playlist"));
        assertEquals("ERROR_SAVING", status(broadcasts.await(E358.broadcast("ERROR"))));

        broadcasts.received.clear();
        E358.setCurrent.accept(new Playlist("base", "Base"));
        Intent unequal = E358.expand(app, E358.id, "x.playlist")
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes);
        app.startService(unequal);
        assertEquals("ERROR_EXPANDING", status(broadcasts.await(E358.broadcast("ERROR"))));
        // A failed expansion leaves the playlist with no files.
        assertEquals(0, E358.getCurrent.get().files.length);

        // The playlist left behind by the failed expansion can still be saved, and PLAYLIST_SAVED
        // echoes the file name.
        app.startService(E358.intent(app, "SAVE", "x.playlist"));
        assertEquals("x.playlist", broadcasts.await(E358.broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("x.playlist").isFile());
    }

    @Test
    public void cancelEndsTheRunningJob() throws Exception {
        Broadcasts broadcasts = listen(E358);
        // 20000 entries make the load long enough that it is still running when CANCEL arrives,
        // which the expected CANCELLED_LOADING relies on.
        String[] many = new String[20000];
        Arrays.fill(many, "http://localhost/track.wav");
        save("big.playlist", new Playlist("big", "Big", many, many, many, many));
        // Commands go straight to onStartCommand of this one created instance, with start ids 1, 2
        // and 3, so CANCEL reaches the same object that runs the job.
        ServiceController<Audioplayer_1602932029_e358bdc69d_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1602932029_e358bdc69d_PlaylistManager.class).create();
        controller.get().onStartCommand(E358.loadIntent.apply(app, "big.playlist"), 0, 1);
        controller.get().onStartCommand(E358.intent(app, "CANCEL", null), 0, 2);
        assertEquals("CANCELLED_LOADING", status(broadcasts.await(E358.broadcast("ERROR"))));

        broadcasts.received.clear();
        E358.setCurrent.accept(new Playlist("base", "Base"));
        // No CANCEL is sent for this expand. The test expects the CANCEL sent earlier to end it
        // too, with CANCELLED_EXPANDING and no PLAYLIST_EXPANDED.
        controller.get().onStartCommand(E358.expand(app, E358.id, ""), 0, 3);
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.await(E358.broadcast("ERROR"))));
        assertNull(broadcasts.find(E358.broadcast("PLAYLIST_EXPANDED")));
    }

    @Test
    public void statusReadersFollowTheStatus() {
        // Each row holds a STATUS value followed by the expected isExpanding, isBusy and isSaving.
        // For example, EXPANDING counts as all three, LOADING only as busy, SAVING only as saving,
        // and SAVED as none.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"}, {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            app.getSharedPreferences("com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], Boolean.parseBoolean(c[1]), Audioplayer_1602932029_e358bdc69d_PlaylistManager.isExpanding(app));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), Audioplayer_1602932029_e358bdc69d_PlaylistManager.isBusy(app));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), Audioplayer_1602932029_e358bdc69d_PlaylistManager.isSaving(app));
        }
    }

    @Test
    public void playlistFileReportsUnreadableAndCancelledLoads() throws Exception {
        Files.write(app.getFileStreamPath("bad.playlist").toPath(), "not a playlist".getBytes());
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(app, "bad.playlist");
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(app));

        save("good.playlist", new Playlist("good", "Good"));
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Setting the state to CANCELLED before load() makes the load end as cancelled rather than
        // failed, with no playlist.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.load(app, "good.playlist");
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.hasFailed());
        assertNull(cancelled.getPlaylist(app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {"d"}, new String[] {"audio"});
        // Cancelling after expand() makes build() return null.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
