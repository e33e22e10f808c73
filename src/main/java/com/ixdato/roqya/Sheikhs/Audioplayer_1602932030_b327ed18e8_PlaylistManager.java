/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService, and reports each outcome by local broadcast. Each step's status is kept both in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can read it
 * through any context. The loaded or expanded playlist is held in a static field that callers
 * reach through getCurrentPlaylist; the broadcast helpers set it just before sending. Cancel
 * requests are caught in onStartCommand on the main thread and flag the loader and expander that
 * the worker is using. Successful loads and expansions are also handed to AudioService's static
 * methods.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602932030_b327ed18e8_PlaylistManager extends IntentService {
    /**
     * Every action string starts with this prefix, and getActionPrefix returns it to other
     * classes.
     */
    private static final String ACTION_PREFIX =
        "com.ixdato.roqya.Sheikhs.Audioplayer_1602932030_b327ed18e8.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast actions are built on the action prefix, while the extra keys below use a separate,
     * shorter prefix.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixdato.roqya.Sheikhs.PlaylistManager.";
    public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * readStatus and writeStatus must use this same file name and key, or the static helpers would
     * read a status that the worker never wrote.
     */
    private static final String PREFS_NAME =
        "com.ixdato.roqya.Sheikhs.Audioplayer_1602932030_b327ed18e8.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * These keys are private and are read only by onHandleIntent; of them, createLoadIntent sets
     * only the max age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
     * main thread, so volatile makes each new loader or expander visible there.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * ACTION_CANCEL sets this on the main thread, and the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Because this is static, it is shared by every instance of the service and can be read while
     * no service is running.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError and the not-loaded broadcast read this field rather than the preferences, so
     * it must match the last status written.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1602932030_b327ed18e8_PlaylistManager() {
        super("Audioplayer_1602932030_b327ed18e8_PlaylistManager");
        // Only the field starts at UNKNOWN; the preferences keep whatever an earlier instance
        // wrote until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * EXPANDING counts as loading, so this is true while either step runs, based on the persisted
     * value.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // An expansion may end in saving the playlist.
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for any string
     * that is not a constant name, so only writeStatus, which stores status.name(), should write
     * this key.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()
                )
            );
        }
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call that follows on any thread sees the new
     * value.
     */
    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the field first and then the preferences, keeping the two equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, this.status);
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any file that loads is
     * accepted. Without this extra, onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context ctx, String playlistFile) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null, ctx, Audioplayer_1602932030_b327ed18e8_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so it reaches only receivers
        // registered in the same process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(
            this
        );
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone; otherwise a load or save in
        // progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isLoading() || fileLoader.isSaving()) {
                fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading stays true
                // until ERROR_LOADING or a load result replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default to once a day.
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000 // millisecs in a day
                );
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals wins over a loaded playlist. For example, if
                    // cancel arrives just after a successful load, FRESH is replaced by
                    // CANCELLED_LOADING and no loaded broadcast is sent, even though loadPlaylist
                    // has already passed the playlist to AudioService.
                    if (cancelled ||
                        fileLoader != null && fileLoader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The status here is whatever loadPlaylist left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of this branch works on one playlist
                // even if another thread replaces currentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource id extra gives 0, and getStringArray then throws
                    // Resources.NotFoundException out of onHandleIntent.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // This is true only when the extra is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before expansion starts ends the request here,
                    // reporting the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's arrays; expand
                            // receives the resource arrays, and build produces the expanded
                            // playlist.
                            expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(
                                    filesResId);
                                String[] titles = res.getStringArray(
                                    titlesResId);
                                String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                    trackTypesResId);
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander
                                    .expand(files, titles,
                                        descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The broadcast below also makes it
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and listeners
                        // receive the expanded broadcast first.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // savePlaylist sets SAVING again itself. If currentPlaylist or the filename is
                // null, the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled at onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise it returns null and leaves
     * STALE, ERROR_LOADING or NOT_FOUND, or leaves LOADING if the loader was cancelled. Example:
     * with a max age of 86,400,000 and a file written 90,000,000 ms ago, the age exceeds the limit
     * and the status is STALE. A timestamp in the future gives a negative age, which is also STALE
     * unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasFailed()) {
                        long ageMillis = currentTime - fileLoader.timestamp;
                        if (maxAgeMillisecs <= 0 ||
                            (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
                            playlist = fileLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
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
     * A successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the static field is updated before the broadcast goes out.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra comes from the field, so each caller sets the status first. A filename or
     * id that is null is left out of the broadcast rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
