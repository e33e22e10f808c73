package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * Progress is kept in SharedPreferences so that the static readers below can check it from other
 * components without binding.
 */
public class Audioplayer_1602932031_0cba397f81_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.broadcast.ERROR";
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1602932031_0cba397f81_PlaylistManager() {
        super("Audioplayer_1602932031_0cba397f81_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the load accepts a stored copy of any age. Intents without this
     * extra get the default read in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602932031_0cba397f81_PlaylistManager.class);
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or reports an error;
     * only the first three set a status here. Example: with maxAgeMillis 60000 and a copy written
     * 90000 ms ago, the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (storage != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // A negative age, meaning a timestamp later than now, fails the range check
                    // unless the max age is zero or less.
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
     * Falls back to UNKNOWN when nothing has been stored yet. A stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playliststatus;
    }

    /**
     * This is the shared prefix of the action and broadcast names declared above.
     */
    public static String getActionPrefix() {
        return "com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast, as an IOException does. Only the success path returns early.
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
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is committed synchronously so that readStatus in another component sees it before
     * the next step runs.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String s, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixdato.roqya.Sheikhs.Audioplayer_1602932031_0cba397f81.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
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

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A read or write still in progress is marked cancelled, except while SAVING, so a save that
     * is already under way is left alone.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String s = intent.getAction();
            if (ACTION_LOAD.equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent; createLoadIntent always sets
                // it to 0.
                long maxAgeMillis = intent.getLongExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrives during the load takes priority over the result, so
                    // even a playlist that loaded fine is reported as CANCELLED_LOADING.
                    if (cancelled || storage != null && storage.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        if (p != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only on a successful load, and before
                            // the broadcast, so receivers read the new playlist.
                            currentPlaylist = p;
                            intent1.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
                            intent1.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        return;
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The status here tells receivers why nothing loaded, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        intent2.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids are required. An absent id defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int resFiles = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resTitles = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resDescriptions = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resTrackTypes = intent.getIntExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist p = null;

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

                                builder.files = playlist.files;
                                builder.titles = playlist.titles;
                                builder.descriptions = playlist.descriptions;
                                builder.trackTypes = playlist.trackTypes;
                                p = builder.expand(items, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel received while the tracks were being built wins over the built
                    // playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so a later SAVE writes the expanded version.
                            currentPlaylist = p;
                            intent1.putExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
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
            } else if (ACTION_SAVE.equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME"));
            } else
                ACTION_CANCEL.equals(s);
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
     * onHandleIntent would queue it behind the running job. The cancelled flag is never cleared
     * within this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on, so it also reaches the queue as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
