/*
 * Runs playlist load, expand and save requests one at a time on an IntentService work thread, and
 * reports each outcome through local broadcasts and a status string kept in shared preferences.
 * onHandleIntent picks a branch by action: a load goes through loadPlaylist, an expand builds a
 * Playlist.PlaylistExpander from currentPlaylist plus string-array resources, and a save goes
 * through savePlaylist, either directly or after an expand. Every status change passes through
 * setStatus, which writes both the volatile field and the preference that readStatus, isBusy,
 * isSaving and isExpanding read. A cancel request arrives on the main thread through
 * onStartCommand and sets flags that the work thread checks after each step.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602932029_e358bdc69d_PlaylistManager extends IntentService {
	/**
	 * These action strings select the branch in onHandleIntent; ACTION_CANCEL is also acted on in
	 * onStartCommand before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys for request intents and result broadcasts; EXTRA_FILENAME appears in both, while
	 * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only put on broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this app's process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the shared preferences file that holds the status under STATUS_KEY; getPrefix
	 * exposes it with a trailing dot.
	 */
	private static final String PREFERENCES_NAME = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_e358bdc69d.PlaylistManager";

	private static final String PREFIX = PREFERENCES_NAME + ".";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while the work thread writes it.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist loading/saving.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Playlist expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether this service instance has been cancelled. If cancelled, the service will do no further processing. Flag written by main
	 * thread, read by playlist work thread.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1602932029_e358bdc69d_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1602932029_e358bdc69d_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit load request with a max age of 0, which loadPlaylist treats as "don't
	 * check age"; without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1602932029_e358bdc69d_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Get current playlist.
	 * @return Current playlist or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Load the playlist, work thread.
	 * @param filename Filename to load.
	 * @param maxAgeMillisecs Maximum age (in milliseconds) of file to load (if not positive, the age is not checked).
	 * @return Playlist or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stored in the field before loading so that onStartCommand and onDestroy can mark an
		// in-progress load as cancelled.
		playlistFile = new Playlist.PlaylistFile();

		Playlist result = null;
		if (playlistFile != null) {
			try {
				// The clock is read before the load, so age is measured from the request time.
				// Example: with a timestamp 1000 ms earlier and a max age of 500, age is 1000 >
				// 500, which gives STALE and a null result.
				final long currentMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the load was cancelled, the status stays LOADING; if it failed, it is
				// ERROR_LOADING. Either way null is returned.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long age = currentMillis - playlistFile.timestamp;
					// A negative age (timestamp in the future) also counts as stale, but only when
					// a positive max age was asked for.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation, so it is notified even if the load is later reported
						// as cancelled.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Save a playlist to the given file. Playlist and filename must be set.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path below; an IOException falls through to
					// it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preference, and every caller sets the status before
	 * broadcasting, because broadcastError and the not-loaded broadcast read this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum constant name so that readStatus can parse it with valueOf;
				// commit writes before returning.
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before, which tells them which failure occurred, e.g.
		// ERROR_LOADING versus CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		// When the key is absent the result stays UNKNOWN; valueOf throws if the stored string
		// names no PlaylistStatus constant.
		if (settings != null && settings.contains(STATUS_KEY)) {

			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether PlaylistManager is currently loading or expanding a playlist.
	 * @param wrapper ContextWrapper to use to read status (i.e. read from application shared preferences).
	 * @return true if PlaylistManager is currently loading or expanding.
	 */
	@SuppressWarnings("WeakerAccess")
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether PlaylistManager is currently saving or expanding a playlist.
	 * @param wrapper ContextWrapper to use to read status (i.e. read from application shared preferences).
	 * @return true if PlaylistManager is currently saving or expanding.
	 */
	@SuppressWarnings("WeakerAccess")
	static boolean isSaving(ContextWrapper wrapper) {
		// EXPANDING counts as saving because an expand request can end in savePlaylist when
		// saveAfterExpanding is set.
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the file is left alone so a save in progress finishes; otherwise
		// a loading or saving file is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (one day) when the extra is absent; newLoadIntent
				// passes 0 to turn the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns and wins over a result; it
					// can come from the flag, from the file state, or from an expander left by an
					// earlier expand on this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local so the whole expand works on one playlist even if the static
				// field is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it, ending in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// The current playlist's own arrays go into the expander, and
									// the resource arrays are passed to expand; its result is
									// built into a new Playlist.
									expander.files = playlist.files;
									expander.titles = playlist.titles;
									expander.descriptions = playlist.descriptions;
									expander.trackTypes = playlist.trackTypes;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during the expand is reported as CANCELLED_EXPANDING even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// savePlaylist sends its own SAVED or ERROR broadcast, in addition to the
						// EXPANDED broadcast already sent.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when currentPlaylist is null, so the error broadcast carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags reach work
			// already running; the intent is still passed to super, and its onHandleIntent branch
			// does nothing.
			if (ACTION_CANCEL.equals(action)) {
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
}
