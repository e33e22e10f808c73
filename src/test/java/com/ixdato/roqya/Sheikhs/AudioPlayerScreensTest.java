/*
 * Robolectric tests for the audio player screens. They cover expanding and saving a playlist,
 * reloading the saved one, the play intent a clicked row sends, playing on through a playlist,
 * recovering from a broken saved playlist, and the Track info dialog on several screen classes.
 * setUp clears each manager's current playlist and AudioCacheService's static caches, serves two
 * WAV paths from a LoopbackServer, and starts the cache service so every test begins without
 * static state from the one before. waitFor steps the main looper and runs started services until
 * background threads have done their part. trackInfo and menuItem drive the context-menu Track
 * info action and read the dialog message back.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Current playlists are held statically per manager, so without this a screen could reuse
        // a playlist left by an earlier test instead of loading or expanding its own.
        for (PlaylistManagerTest.Manager manager : PlaylistManagerTest.MANAGERS) manager.setCurrent.accept(null);
        byte[] audio = LoopbackServer.bytes(2000);
        // Both paths serve the same body; only the tagged one gets metadata registered, keyed by
        // the path its fetched copy will have.
        server = new LoopbackServer().serve("/tagged.wav", "audio/wav", audio).serve("/untagged.wav", "audio/wav", audio);
        broadcasts = new Broadcasts(app);
        // The caches must be dropped before the service starts below, or the new AudioCacheService
        // would begin with the last test's entries.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        // Started and bound here, so screens that bind to the cache get the running service's
        // binder.
        Broadcasts.startAudioCacheService(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits, running the started services, until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // The limit is wall-clock time, because the conditions wait on real background threads and
        // not only on looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass idles the main looper, runs newly started services, sleeps 10 ms and idles
            // again.
            Broadcasts.idleFor(10);
        }
    }

    private static ListView list(AudioPlayerActivity activity) {
        return activity.findViewById(R.id.tracks);
    }

    @Test
    public void firstOpenExpandsAndSavesThePlaylistAndASecondOpenLoadsIt() {
        // The screen's track locations come from this resource array, and the test expects one
        // list row per entry.
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602932028_7a4d715ae1_files);
        ActivityController<Audioplayer_1602932028_7a4d715ae1> first = Robolectric.buildActivity(Audioplayer_1602932028_7a4d715ae1.class).setup();
        // Waits for both the rows and the saved playlist file in the app's files directory, since
        // the save finishes off the main thread.
        waitFor(() -> list(first.get()).getCount() == files.length && app.getFileStreamPath(first.get().playlistFileName()).isFile());
        assertEquals("Reciter 1", first.get().getTitle().toString());
        assertEquals("Recitation 1", ((AudioItem) list(first.get()).getItemAtPosition(0)).title);
        // Destroying the activity and then waiting until the manager is neither saving nor
        // expanding makes sure the file is complete before the second open reads it.
        first.pause().stop().destroy();
        waitFor(() -> !Audioplayer_1602932028_7a4d715ae1_PlaylistManager.isSavingOrExpanding(app));

        // Clearing the in-memory playlist forces the second activity to read the saved file rather
        // than reuse the held object.
        Audioplayer_1602932028_7a4d715ae1_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602932028_7a4d715ae1 second = Robolectric.buildActivity(Audioplayer_1602932028_7a4d715ae1.class).setup().get();
        waitFor(() -> list(second).getCount() == files.length);
        // A FRESH status after the reload shows that the saved file was accepted.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602932028_7a4d715ae1_PlaylistManager.readStatus(app));

        // Earlier started services, such as the cache service start, are cleared so that the next
        // one read is the play intent from the click.
        shadowOf(app).clearStartedServices();
        // Clicking position 1 with id 1 should send files[1], index 1 and the id of the current
        // playlist.
        list(second).performItemClick(null, 1, 1);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(files[1], play.getStringExtra(AudioService.EXTRA_LOCATION));
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(Audioplayer_1602932028_7a4d715ae1_PlaylistManager.getCurrentPlaylist().id, play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void aFirstVisitPlaysOnThroughTheExpandedPlaylistThenStops() {
        // AudioService keeps playlists in a static map; clearing it stops a playlist from an
        // earlier test from being found.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "playlists").clear();
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602932029_e358bdc69d_files);
        // Registering each file as 1000 ms long lets prepare and playback complete in looper time,
        // with no real audio.
        for (String file : files) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records one shadow per MediaPlayer created, in order, so players.get(i) is
        // the player for track i.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Audioplayer_1602932029_e358bdc69d activity = Robolectric.buildActivity(Audioplayer_1602932029_e358bdc69d.class).setup().get();
        waitFor(() -> list(activity).getCount() == files.length);

        list(activity).performItemClick(null, 0, 0);
        // Runs the service through Broadcasts so that its instance stays in Broadcasts.running and
        // can be fetched below.
        Broadcasts.runStartedServices();
        AudioService service = (AudioService) Broadcasts.running.get(AudioService.class.getName()).get();
        // For each track: 500 ms in, player i+1 exists, is playing files[i], and the service has
        // not stopped. Another 600 ms takes the total to 1100 ms, past the 1000 ms length, so the
        // next track starts.
        for (int i = 0; i < files.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(i + 1, players.size());
            assertEquals(DataSource.toDataSource(files[i]), players.get(i).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(i).getState());
            assertFalse(shadowOf(service).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // After the last track ends, no further player is created and the service has stopped
        // itself.
        assertEquals(files.length, players.size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aScreenLeftLoadingByAFailedLoadGetsItsPlaylist() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602932029_41066fb343_files);
        Audioplayer_1602932029_41066fb343 screen = new Audioplayer_1602932029_41066fb343();
        // A truncated JSON body as the saved playlist, together with a LOADING status, mimics a
        // load that was cut off.
        Files.write(app.getFileStreamPath(screen.playlistFileName()).toPath(), "{\"id\":".getBytes("UTF-8"));
        app.getSharedPreferences("com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_41066fb343.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();

        Audioplayer_1602932029_41066fb343 activity = Robolectric.buildActivity(Audioplayer_1602932029_41066fb343.class).setup().get();
        waitFor(() -> list(activity).getCount() == files.length);
        // The screen is expected to rebuild the list from resources, so row 0 holds files[0].
        assertEquals(files[0], ((AudioItem) list(activity).getItemAtPosition(0)).location);
    }

    /** Where TrackLoader fetches the track at the URL. */
    private File fetchedFile(String url) {
        // The name is the hex of the URL's hashCode under cache/tracks; for example, a hashCode of
        // -1 gives "ffffffff".
        return new File(new File(app.getCacheDir(), "tracks"), Integer.toHexString(url.hashCode()));
    }

    private static boolean running(String thread) {
        // Matches live threads by exact name, so the tests can wait for the named background
        // workers to end.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> thread.equals(t.getName()));
    }

    @Test
    public void cancellingTrackInfoWhileTheTagsAreReadShowsNoInfo() throws Exception {
        String tagged = server.url("/tagged.wav");
        // Registered under the fetched file's path, so the tag can only be read once the track has
        // been fetched there.
        ShadowMediaMetadataRetriever.addMetadata(fetchedFile(tagged).getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        // Manager 3 is the one the 2832 screen uses, as in screen2832ShowsTrackInfo; here it holds
        // a single tagged track.
        PlaylistManagerTest.MANAGERS[3].setCurrent.accept(new Playlist("list", "List", new String[] {tagged},
                new String[] {"Tagged"}, new String[] {"one"}, new String[] {"audio"}));
        AudioPlayerActivity activity = Robolectric.buildActivity(Audioplayer_1602932030_2832559ea1.class).setup().get();

        // Asking for info on row 0 starts the fetch on a TrackLoader thread, and the loop below
        // spins until that thread is gone.
        activity.onContextItemSelected(menuItem(0));
        while (running("TrackLoader")) Thread.sleep(5);
        // The fetched file's report waits on the main thread; the cancel comes after it, as the tags are read.
        shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO).cancel();
        // This idle delivers the fetch result after the cancel. The wait below lets the TrackInfo
        // thread finish, and the second idle delivers its result, which must not open the info
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        while (running("TrackInfo")) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO));
    }

    @Test
    public void reciter3sLiveTrackShowsItsTitleAndLocationWithoutAFetch() {
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602932029_41066fb343_files);
        Audioplayer_1602932029_41066fb343 activity = Robolectric.buildActivity(Audioplayer_1602932029_41066fb343.class).setup().get();
        waitFor(() -> list(activity).getCount() == files.length);

        // The last entry of this screen's array is the live track; its info must show the title
        // and location and must not leave a fetched file.
        String live = files[files.length - 1];
        String message = trackInfo(activity, files.length - 1);
        assertTrue(message, message.contains("Title: Live recitation\n") && message.contains("Location: " + live + "\n"));
        assertFalse(fetchedFile(live).exists());
    }

    /** Runs Track info on a tagged, an untagged, a live and a missing track of the screen. */
    private void checkTrackInfo(Class<? extends AudioPlayerActivity> screen, int manager, String extraShown) {
        String tagged = server.url("/tagged.wav");
        String untagged = server.url("/untagged.wav");
        String path = fetchedFile(tagged).getAbsolutePath();
        // All five tags go on the tagged track's fetched path, because each screen shows a
        // different mix of fields.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tag genre");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Tagged, untagged, a live stream on port 1 of the loopback address, and a path the server
        // does not serve.
        String[] files = {tagged, untagged, "http://127.0.0.1:1/live", server.url("/missing.wav")};
        // The manager index must be the one the given screen reads, as the per-screen tests below
        // pair them.
        PlaylistManagerTest.MANAGERS[manager].setCurrent.accept(new Playlist("list", "List", files,
                new String[] {"Tagged", "Untagged", "Live", "Missing"}, new String[] {"one", "two", "three", "four"},
                new String[] {"audio", "audio", AudioPlayerActivity.TRACK_TYPE_STREAM, "audio"}));
        AudioPlayerActivity activity = Robolectric.buildActivity(screen).setup().get();

        String message = trackInfo(activity, 0);
        assertTrue(message, message.contains("Artist: Tag artist\n") && message.contains("Album: Tag album\n"));
        assertTrue(message, message.contains(extraShown));
        message = trackInfo(activity, 1);
        // With no tags, the artist is blank and the title falls back to either the playlist name
        // or the location.
        assertTrue(message, message.contains("Artist: \n") && (message.contains("Untagged") || message.contains(untagged)));
        message = trackInfo(activity, 2);
        assertTrue(message, message.contains("Artist: \n") && (message.contains("Live") || message.contains(files[2])));

        // The missing track cannot be fetched, so a toast is expected, the loading dialog must be
        // gone, and no info is shown.
        activity.onContextItemSelected(menuItem(3));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO));
    }

    private static RoboMenuItem menuItem(int position) {
        // The activity reads the row from the menu info, so position and id are both set to the
        // row and no view is given.
        return new RoboMenuItem(AudioPlayerActivity.MENU_TRACK_INFO) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private static String trackInfo(AudioPlayerActivity activity, int position) {
        // Removing the info dialog first keeps the wait below from being met by a dialog left over
        // from the previous call.
        activity.removeDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
        assertTrue(activity.onContextItemSelected(menuItem(position)));
        // The loading dialog must appear at once, before any background work reports back.
        assertNotNull(shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO));
        waitFor(() -> shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO) != null);
        assertEquals(null, shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO));
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO);
        assertTrue(dialog.isShowing());
        // The added newline lets every field check use the "Name: value\n" form, even for the last
        // field of the message.
        return shadowOf(dialog).getMessage().toString() + "\n";
    }

    /**
     * Each screen is paired with its manager index and with a field line its message is expected
     * to contain.
     */
    @Test
    public void e358ShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932029_e358bdc69d.class, 1, "Title: Tag title\n");
    }

    @Test
    public void screen41066ShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932029_41066fb343.class, 2, "Genre: Tag genre\n");
    }

    @Test
    public void screen2832ShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932030_2832559ea1.class, 3, "Genre: Tag genre\n");
    }

    @Test
    public void b327ShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932030_b327ed18e8.class, 4, "Track title: Tag title\n");
    }

    @Test
    public void screen0cbaShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932031_0cba397f81.class, 5, "Track title: Tag title\n");
    }

    @Test
    public void ac42ShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932032_ac42f56f2e.class, 6, "Genre: Tag genre\n");
    }

    @Test
    public void screen9c2aShowsTrackInfo() {
        checkTrackInfo(Audioplayer_1602932032_9c2a58a1cc.class, 7, "Year: 2001\n");
    }
}
