/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in memory and in
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers. A successful load or expand replaces the static currentPlaylist. Expand and save work
 * on that playlist, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread and reach the in-flight loader or builder through shared
 * volatile fields.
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

public class Audioplayer_1602932028_7a4d715ae1_PlaylistManager extends IntentService {
	
	/**
	 * DATA_PREFIX also forms the SharedPreferences file name, so status written here is read back
	 * under that name.
	 */
	static final String DATA_PREFIX = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932028_7a4d715ae1.";
	static final String ACTION_PREFIX = DATA_PREFIX + "PlaylistManager.";
	static final String EXTRA_PREFIX = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.";
	
	static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The not-loaded and error broadcasts carry the current status name in STATUS_EXTRA so
	 * receivers can tell why the request failed.
	 */
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or below turns off the age check in loadPlaylist.
	 */
	static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_NAME = DATA_PREFIX + "PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Mirrors the last value written by setStatus; it is volatile because onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Both hold the object doing the current work, so a cancel on the main thread can reach it
	 * while the worker thread is busy.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Static, so it outlives a single service instance and is shared by load, expand, save and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1602932028_7a4d715ae1_PlaylistManager() {
		super("Audioplayer_1602932028_7a4d715ae1_PlaylistManager");
	}

	/**
	 * Passing a max age of 0 makes the load accept a file of any age.
	 */
	static Intent createLoadIntent(Context parent, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, parent, Audioplayer_1602932028_7a4d715ae1_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Returns null on failure, cancellation, staleness or a missing file, and sets the status to
	 * match. If the load is cancelled without failing, the status stays LOADING and onHandleIntent
	 * detects the cancellation instead.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed() || loader.isCancelled()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long created = loader.timestamp;
				long age = now - created;
				// Example: with a one-day limit of 86,400,000 ms, a file stamped two days ago has
				// an age of 172,800,000 ms and is STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
                return playlist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Every path ends in either a saved broadcast or an error broadcast, with the status set to
	 * SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader means a cancel or onDestroy during the save acts on this file object.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				String snapshot = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(snapshot);
			}
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, so STATUS_EXTRA carries the reason for the failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null)
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcaster is ready when the first
		// request is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so an in-progress save is not
		// marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 *
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 * @param intent The value passed to
	 * {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// If the extra is absent, the default is one day.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as the cancel arrived is reported as cancelled and not stored.
					if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						playlistIntent.putExtra(FILENAME_EXTRA, filename);
						playlistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(playlistIntent);
					}
					else {
						// Reached when loadPlaylist returned null without a cancel; STATUS_EXTRA
						// then holds NOT_FOUND, STALE or ERROR_LOADING.
						Intent intentNotFound = new Intent();
						intentNotFound.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						intentNotFound.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotFound.putExtra(STATUS_EXTRA, this.status.name());
						intentNotFound.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(intentNotFound);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of the static playlist, so a concurrent
				// setCurrentPlaylist does not change the input mid-build.
				final Playlist builderPlaylist = currentPlaylist;
				if (builderPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist expanded = null;
					final String playlistId = builderPlaylist.id;
					boolean saveAfter = false;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING after a successful expand.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, builderPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistExpander(builderPlaylist.id, builderPlaylist.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder starts with the existing playlist's tracks, and
								// expand is then given the four resource arrays.
								builder.files = builderPlaylist.files;
								builder.titles = builderPlaylist.titles;
								builder.descriptions = builderPlaylist.descriptions;
								builder.trackTypes = builderPlaylist.trackTypes;
								expanded = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that reached the builder during expand wins over any result it
					// produced.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces
						// currentPlaylist and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							playlistIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							broadcaster.sendBroadcast(playlistIntent);
						}
						// Saving happens after the expanded broadcast, so receivers get that
						// broadcast before the saved or error broadcast.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again after its checks, or sets ERROR_SAVING if the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running instead of waiting behind it. The super call still
			// queues the cancel intent, and onHandleIntent ignores it.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation of
				// the loader and builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
