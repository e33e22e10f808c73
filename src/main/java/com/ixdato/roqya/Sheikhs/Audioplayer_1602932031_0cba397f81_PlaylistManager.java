/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. A load reads a stored playlist
 * file, accepts it when it is within the requested age, and makes it the shared current playlist.
 * An expand merges string-array resources into that current playlist and can then save the result;
 * a save writes the current playlist to a named file. Each step records a status both in a
 * volatile field and in private shared preferences, so the static query methods can read progress
 * without holding an instance. A cancel intent is caught in onStartCommand on the main thread,
 * where it flags the running job, its storage and its expander before stopping the service.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602932031_0cba397f81_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the string returned by getActionPrefix, so
     * receivers can match them all by that prefix.
     */
    private static final String ACTION_LOAD = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so the playlist outlives each service instance and is read by the static getter and
     * by the expand and save actions of later intents.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
     * storage and expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; the load and expand paths check it after their work to report a
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1602932031_0cba397f81_PlaylistManager() {
        super("Audioplayer_1602932031_0cba397f81_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored copy of any age, unlike an intent without
     * the extra, which gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602932031_0cba397f81_PlaylistManager.class);
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist, or null when it is stale, missing, failed or cancelled; in each
     * null case the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // Taken before load so the age is measured from when the request began, not from
                // when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load changes no status here; onHandleIntent sees the cancellation
                // and reports CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // For example, a file stamped 3,600,000 ms ago with a one-day limit of
                    // 86,400,000 ms is FRESH; a timestamp in the future gives a negative age,
                    // which is STALE unless the limit is zero or less.
                    long ageMillis = currentTimeMillis - storage.timestamp;
                    // A max age of zero or less accepts any stored copy.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus from any context; UNKNOWN is returned when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status is SAVED and a saved broadcast is sent; otherwise the status is
     * ERROR_SAVING and an error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null)
                return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is null or empty, or when saving throws an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts of this instance, while the stored copy serves the static
     * isLoading, isSaving and isExpanding checks.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a status read right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which kind of failure or cancellation this error stands for.
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading, and in isSaving below also as saving, because an
        // expand can end in a save.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save already under way is left unmarked, so only a load or a non-SAVING job gets its
        // storage flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each branch sets its starting status first so the static checks
     * report progress while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the intent carries no max age; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result so a cancel arriving during the load wins even if
                    // a playlist was read.
                    if (cancelled || storage != null && storage.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one before the broadcast, so a
                        // receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                        // nothing was loaded.
                        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent, so callers must supply all four
                    // for getStringArray to find the arrays.
                    int resFiles = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resTitles = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resDescriptions = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resTrackTypes = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;

                    // A cancel received before the expansion starts stops it without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (builder != null) {
                                String items[] = resources.getStringArray(resFiles);
                                String titles[] = resources.getStringArray(resTitles);
                                String descriptions[] = resources.getStringArray(resDescriptions);
                                String trackTypes[] = resources.getStringArray(resTrackTypes);

                                // The expander starts from the current playlist's lists, and
                                // expand adds the four resource arrays to them before build
                                // produces the new playlist.
                                builder.files = playlist.files;
                                builder.titles = playlist.titles;
                                builder.descriptions = playlist.descriptions;
                                builder.trackTypes = playlist.trackTypes;
                                expanded = builder.expand(items, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while expanding;
                    // that outcome is reported instead of any result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // current one and the expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so its saved or error broadcast
                        // follows the expanded broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING itself when there is no current playlist or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel can reach a
     * job that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // Stopping the service leads to onDestroy, which cancels any expander still pending or
            // running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
