/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, EXPAND adds resource-array
 * tracks to the current playlist, SAVE writes the current playlist, and CANCEL stops whatever is
 * running. Each step records a PlaylistStatus through setStatus, which keeps it in the instance
 * field and in shared preferences, so the static readStatus helpers can report it without a
 * running instance. Outcomes go out as local broadcasts whose extras carry only the filename,
 * playlist id or status name. The playlist itself is shared through the static currentPlaylist,
 * which each successful load or expansion replaces before it broadcasts. CANCEL acts in
 * onStartCommand on the main thread, so it can interrupt work that onHandleIntent is doing on the
 * worker thread.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602932032_ac42f56f2e_PlaylistManager extends IntentService {

    /**
     * readStatus and saveStatus must open the same preference file for a status written by one
     * component to be seen by another.
     */
    private static final String SHARED_PREFERENCES = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";

    /**
     * Every action and broadcast name below begins with this string; the extra keys use a
     * different namespace and do not.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.";

    private static final String INTENT_ACTION_LOAD = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.action.LOAD";

    private static final String INTENT_ACTION_EXPAND = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.action.EXPAND";

    private static final String INTENT_ACTION_SAVE = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.action.SAVE";

    private static final String INTENT_ACTION_CANCEL = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.action.CANCEL";

    private static final String INTENT_BROADCAST_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String INTENT_BROADCAST_ERROR = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.broadcast.ERROR";

    private static final String INTENT_BROADCAST_SAVED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String INTENT_BROADCAST_EXPANDED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String INTENT_BROADCAST_NOT_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_ac42f56f2e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives any one service instance; the worker thread writes it and other
     * callers read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never reset, so once set it affects every later
     * LOAD and EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the file
     * cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Holds the last expander; a later LOAD in the same instance counts as cancelled if this
     * expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;


    public Audioplayer_1602932032_ac42f56f2e_PlaylistManager() {
        super(Audioplayer_1602932032_ac42f56f2e_PlaylistManager.class.getSimpleName());
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, so a playlist loaded through
     * this intent is never STALE; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context,
                            String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audioplayer_1602932032_ac42f56f2e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opened, read without failure and is young enough;
     * otherwise it returns null and leaves the reason in the status. The time is read before the
     * load, so reading time is not added to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled open leaves the status as the caller set it, a failed one sets
                // ERROR_LOADING; both return null.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long lastModified = playlistFile.timestamp;
                    long ageMillisecs = now - lastModified;
                    // Age is checked only when maxAgeMillisecs is positive, and a timestamp in the
                    // future (negative age) also counts as stale. Example: with one day,
                    // 86,400,000 ms, a file written 90,000,000 ms ago is STALE and no playlist is
                    // built.
                    if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent chooses
                        // between the loaded and the cancelled broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * sendError and sendPlaylistNotLoaded read the field, so the status must be set before those
     * broadcasts go out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PROPERTY_STATUS, newStatus);
    }

    /**
     * Reads the last persisted status, which may come from an instance that has already stopped;
     * with nothing stored it gives UNKNOWN. A stored string that is not a PlaylistStatus constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PROPERTY_STATUS)) {

            String statusStr = preferences.getString(PROPERTY_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String property, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * These helpers read the persisted status, not a live instance; EXPANDING satisfies all three
     * of them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The value set here is the input of the next EXPAND or SAVE only until a successful load or
     * expansion replaces it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so onCreate must have run before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a file still loading or saving is marked CANCELLED; a
        // pending or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within an instance; a null intent does nothing.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // that carries no playlist id.
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Three sources of cancellation win over any result: the instance flag, the
                    // file marked CANCELLED, or an expander cancelled earlier. With a null result
                    // and no cancellation, the not-loaded broadcast carries the status
                    // loadPlaylist left, such as STALE or NOT_FOUND.
                    boolean loadCancelled = (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()));
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistFilename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoaded(playlistFilename, playlist);
                    } else {
                        sendPlaylistNotLoaded(playlistFilename);
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first; without one the error broadcast has neither filename nor id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;

                    // The ids default to 0 and each is passed to getStringArray, so the caller
                    // must supply the ids of four string arrays.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING; only an empty filename or a false extra turns saving off.
                    boolean saveAfterExpanding = (("".equals(playlistFilename) == false) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the expansion and reports
                    // CANCELLED_EXPANDING with the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before work starts so a CANCEL can reach it; it
                            // is seeded with the current playlist's arrays, then given the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion is reported even
                    // if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED and AudioService is told before the
                        // broadcast, which makes the result the current playlist; an optional save
                        // then moves the status to SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        sendPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The playlist saved is whichever is current when this intent is handled, not when
                // it was sent.
                savePlaylist(getCurrentPlaylist(), playlistFilename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistFilename, null);
        } else {
            // SAVING is set again because the expand path arrives here with the status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    sendPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(playlistFilename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell apart error kinds, such as CANCELLED_LOADING and
        // ERROR_SAVING, that share this one action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent for a load that ended with no playlist and no cancellation; the status gives the
        // reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
