/*
 * Base screen behind each player. A subclass supplies a screen id, a playlist manager service and
 * the hooks; this class builds the list, requests the playlist, binds AudioCacheService and runs
 * track info lookups. Resource names and the playlist and cache file names all derive from the
 * screen id. Playlist results arrive by local broadcast. Every lookup callback compares the
 * stoppedLookups value it captured with the current one, so only the latest unstopped lookup
 * reaches the dialogs.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * What the eight player screens share: the playlist from the screen's PlaylistManager (loaded
 * from its file, or expanded from the screen's four string arrays and saved), the track list,
 * playing with AudioService, track info (dialog 3 while the track is fetched, dialog 2 with the
 * fields the screen's callbacks fill), and downloads for offline listening kept by
 * AudioCacheService in the screen's own cache file.
 */
@SuppressWarnings("deprecation")
public abstract class AudioPlayerActivity extends Activity {

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Context menu item ids; for each track, onCreateContextMenu offers only one of download,
     * cancel or delete, chosen by its cache state.
     */
    static final int MENU_TRACK_INFO = 1;
    static final int MENU_DOWNLOAD = 2;
    static final int MENU_CANCEL_DOWNLOAD = 3;
    static final int MENU_DELETE_DOWNLOAD = 4;
    /** The track type of a live stream, which has no file to fetch. */
    static final String TRACK_TYPE_STREAM = "stream";
    /**
     * Prefix of the extras sent with the EXPAND request.
     */
    private static final String EXTRA = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.";

    /**
     * Picks the screen's resources and file names through resource, playlistFileName and
     * cacheFileName.
     */
    private final String screenId;
    /**
     * Receives this screen's EXPAND and CANCEL intents.
     */
    private final Class<? extends Service> managerClass;
    private ArrayAdapter<AudioItem> adapter;
    private BroadcastReceiver playlistReceiver;
    /** Shows AudioCacheService's error messages, such as a failed download's, while the screen is open. */
    private final BroadcastReceiver cacheErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.ERROR_MESSAGE");
            // Missing or empty messages are dropped.
            if (message != null && message.length() > 0) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    };
    private TrackLoader trackLoader;
    /** Counts the lookups stopped; a result of a stopped lookup shows nothing. */
    private int stoppedLookups;
    /**
     * Read only when onCreateDialog builds dialog 2.
     */
    private String infoText = "";
    /** The audio cache, once AudioCacheService is bound. */
    private iCache cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cache stays null until this runs, so cachedFile and the context menu check it; the
            // menu's download items appear only with a bound cache.
            cache = ((ServiceBinder<iCache>) service).getService();
            // Points the service at this screen's cache file every time the screen binds.
            cache.setCurrentFile(cacheFileName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the connection is lost; unbindService doesn't call it.
            cache = null;
        }
    };

    protected AudioPlayerActivity(String screenId, Class<? extends Service> managerClass) {
        this.screenId = screenId;
        this.managerClass = managerClass;
    }

    /** The screen's manager's action prefix, current playlist, load intent and busy check. */
    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent loadIntent(String filename);

    abstract boolean isBusy();

    /** The screen's own track info parts: its TrackLoadCallback, ShowTrackRunnable and TrackInfoErrorRunnable. */
    abstract TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item);

    abstract Runnable newNoInfoRunnable(AudioItem item);

    abstract Runnable newErrorRunnable();

    /** Whether the screen offers track info. */
    boolean hasTrackInfo() {
        return true;
    }

    /**
     * Example: screen id abc gives Audioplayer_abc.playlist.
     */
    String playlistFileName() {
        return "Audioplayer_" + screenId + ".playlist";
    }

    /** The screen's own cache file, in which AudioCacheService keeps its downloads. */
    String cacheFileName() {
        return "Audioplayer_" + screenId + ".cache";
    }

    private int resource(String type, String suffix) {
        // Example: screen id abc with type array and suffix titles looks up
        // Audioplayer_abc_titles; getIdentifier returns 0 when there is no such resource.
        return getResources().getIdentifier("Audioplayer_" + screenId + "_" + suffix, type, getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setTitle(resource("string", "title"));
        ListView list = findViewById(R.id.tracks);
        // Two-line rows: text1 gets AudioItem.toString, the title, and text2 is set to the
        // description here.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).description);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });
        registerForContextMenu(list);

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PLAYLIST_NOT_LOADED starts an expansion from the string arrays; LOADED and
                // EXPANDED both redraw from currentPlaylist.
                if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    // Made current before the request, so currentPlaylist holds this screen's id
                    // and title while the expansion runs.
                    setCurrentPlaylist(new Playlist("Audioplayer_" + screenId, getTitle().toString()));
                    startService(new Intent(actionPrefix() + "action.EXPAND", null, AudioPlayerActivity.this, managerClass)
                            .putExtra(EXTRA + "FILES_RES_ID", resource("array", "files"))
                            .putExtra(EXTRA + "TITLES_RES_ID", resource("array", "titles"))
                            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resource("array", "descriptions"))
                            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", resource("array", "track_types"))
                            .putExtra(EXTRA + "FILENAME", playlistFileName())
                            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
                } else {
                    show(currentPlaylist());
                }
            }
        };
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request at the end of onCreate, so its reply can't arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        IntentFilter cacheErrorFilter = new IntentFilter("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.ERROR");
        cacheErrorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheErrorReceiver, cacheErrorFilter);

        Intent cacheIntent = new Intent(this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after this screen unbinds.
        startService(new Intent(cacheIntent).setAction("com.ixdato.roqya.Sheikhs.AudioCache.action.START"));
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        Playlist playlist = currentPlaylist();
        // A playlist still held from before is shown at once without asking the manager.
        if (playlist != null) {
            show(playlist);
        } else {
            // The manager queues its requests, and a status left at LOADING by an ended process is no running one.
            startService(loadIntent(playlistFileName()));
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers go first, so no broadcast reaches a screen being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheErrorReceiver);
        // Stops a running lookup so its callbacks do nothing on this screen.
        stopTrackInfoLookup();
        unbindService(cacheConnection);
        // A manager still working for this screen is told to cancel.
        if (isBusy()) {
            startService(new Intent(actionPrefix() + "action.CANCEL", null, this, managerClass));
        }
        super.onDestroy();
    }

    private void show(Playlist playlist) {
        adapter.clear();
        // A null playlist leaves the list empty.
        if (playlist == null) return;
        // titles, descriptions and trackTypes are read at the same index as files, so they must be
        // at least as long.
        for (int i = 0; i < playlist.files.length; i++) {
            adapter.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i], playlist.trackTypes[i]));
        }
    }

    /** The downloaded file of the track, or null when the cache has none. */
    private File cachedFile(AudioItem item) {
        // Both the cache record and the file must exist; a flagged item whose file is gone is
        // played from its location.
        if (cache == null || !cache.isCached(item.location)) return null;
        File file = new File(cache.getFilePath(item.location));
        return file.exists() ? file : null;
    }

    void play(int position) {
        AudioItem item = adapter.getItem(position);
        File file = cachedFile(item);
        // The playlist id and position let AudioService move on to the next track of this playlist
        // when this one ends.
        startService(AudioService.newPlayIntent(this, file != null ? file.getAbsolutePath() : item.location, currentPlaylist().id, position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (hasTrackInfo()) menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // With no bound cache, or for a stream, only track info is offered.
        if (cache == null || TRACK_TYPE_STREAM.equals(item.fileType)) return;
        CacheItem.Status status = cache.getItem(item.location).status;
        // A queued or running download can only be cancelled, a cached track only deleted, and any
        // other track downloaded.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
        } else if (cache.isCached(item.location)) {
            menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
        } else {
            menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
        AudioItem item = adapter.getItem(position);
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // When the download ends, AudioCacheService sends this to play the downloaded file. Its data
                // (playlist and position) keeps it apart from other screens' PendingIntents of the same position.
                Intent playDownloaded = AudioService.newPlayIntent(this, cache.getFilePath(item.location), currentPlaylist().id, position)
                        .setData(Uri.fromParts("track", currentPlaylist().id, String.valueOf(position)));
                // The position is the request code, and FLAG_UPDATE_CURRENT replaces the extras of
                // a matching PendingIntent, so downloading the same track again refreshes its play
                // intent.
                cache.downloadItem(item.location, false, true, PendingIntent.getService(this, position, playDownloaded,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return true;
            case MENU_CANCEL_DOWNLOAD:
                cache.cancelDownload(item.location);
                return true;
            case MENU_DELETE_DOWNLOAD:
                cache.deleteItem(item.location);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** Shows dialog 3 while the track is fetched; a live stream goes straight to the no-info path. */
    void showTrackInfo(AudioItem item) {
        stopTrackInfoLookup();
        // Taken after the stop above, so this number stays current until the next stop.
        final int lookup = stoppedLookups;
        showDialog(DIALOG_LOADING_TRACK_INFO);
        if (TRACK_TYPE_STREAM.equals(item.fileType)) {
            final Runnable noInfo = newNoInfoRunnable(item);
            // Posted rather than run now, so the loading dialog is shown first; a stop before it
            // runs drops it.
            getWindow().getDecorView().post(() -> {
                if (lookup == stoppedLookups) noInfo.run();
            });
            return;
        }
        final TrackLoader.TrackLoadListener listener = newTrackLoadListener(item);
        File file = cachedFile(item);
        if (file != null) {
            // A downloaded file goes to the listener at once, with no TrackLoader and no stale
            // check.
            listener.onSourceLoaded(new MediaSource(file));
            return;
        }
        trackLoader = new TrackLoader(this, item.location, new TrackLoader.TrackLoadListener() {
            @Override
            public void onSourceLoaded(MediaSource mediaSource) {
                if (lookup == stoppedLookups) listener.onSourceLoaded(mediaSource);
            }

            @Override
            public void onLoadError(String message, int code) {
                // The listener hears every error, even of a stopped lookup; the screen's error
                // runnable runs only for the current lookup and never for a cancel.
                listener.onLoadError(message, code);
                if (code != TrackLoader.ERROR_CANCELLED && lookup == stoppedLookups) newErrorRunnable().run();
            }
        });
        trackLoader.start();
    }

    /** Reads the fetched file's tags off the main thread and hands them to the callback on it. */
    void readTrackInfo(final MediaSource source, final DialogCallback callback) {
        // Captured on the calling thread and compared on the UI thread once the tags are read.
        final int lookup = stoppedLookups;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info = TrackInfo.read(source);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A closing screen gets no callback.
                        if (!isFinishing() && lookup == stoppedLookups) callback.onTrackInfo(info);
                    }
                });
            }
        }, "TrackInfo").start();
    }

    /** Stops the running lookup, if any, and forgets it, whichever step it is at. */
    void stopTrackInfoLookup() {
        // Incrementing makes every callback holding an older number do nothing.
        stoppedLookups++;
        if (trackLoader != null) {
            trackLoader.cancel();
            trackLoader = null;
        }
    }

    /** Fills dialog 2's text from pairs of a label's string id and a value. */
    void setInfoText(Object... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        // Arguments alternate between an Integer string id and its value, and a null value prints
        // empty. Example: labels L1 and L2 with values "A" and null give "L1: A", a newline and
        // "L2:", as trim drops the trailing space and newline.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Object value = labelsAndValues[i + 1];
            text.append(getString((Integer) labelsAndValues[i])).append(": ").append(value != null ? value : "").append('\n');
        }
        infoText = text.toString().trim();
    }

    /** Makes dialog 2 afresh, from the text as it is when it is next shown. */
    void resetInfoDialog() {
        // showDialog reuses a dialog once created, so without removing it a new infoText would not
        // show.
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            // Backing out of the loading dialog stops the lookup.
            dialog.setOnCancelListener(d -> stopTrackInfoLookup());
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
