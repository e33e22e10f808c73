/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts and through a status kept in private
 * SharedPreferences, which other components poll. A load reads a file through
 * Playlist.PlaylistFile and checks its age. A loaded playlist becomes the static current playlist
 * and is handed to AudioService. An expand appends string-array resources to the current playlist
 * through Playlist.PlaylistExpander and can then save it, and a save writes the current playlist
 * to a file. A cancel is caught in onStartCommand on the main thread, which sets a flag and
 * cancels the live loader or expander; the worker checks these, which is why those fields are
 * volatile.
 */
package com.ixdato.roqya.Sheikhs;

import static com.ixdato.roqya.Sheikhs.PlaylistStatus.*;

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

public class Audioplayer_1602932030_2832559ea1_PlaylistManager extends IntentService {
	/**
	 * Used both as the SharedPreferences file name for the status and as the prefix of every
	 * action and broadcast name.
	 */
	private static final String PACKAGE_PREFIX = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932030_2832559ea1.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a different prefix than actions and broadcasts, so receivers must use these
	 * constants rather than building the names themselves.
	 */
	static final String EXTRA_FILENAME = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept in memory so broadcastError and the not-loaded broadcast can report it; written on the
	 * worker thread and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with other components through
	 * getCurrentPlaylist and setCurrentPlaylist without synchronization.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1602932030_2832559ea1_PlaylistManager() {
		super("Audioplayer_1602932030_2832559ea1_PlaylistManager");
	}

	/**
	 * Jobs: load playlist, expand playlist, save playlist, cancel current job and discard further jobs
	 */

	/**
	 * Job: load
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602932030_2832559ea1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age disables the staleness check in loadPlaylist, because that check applies only
		// when the maximum age is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always reuse
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		// Stored in the field before load starts so that onStartCommand or onDestroy can mark it
		// cancelled while it is running.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured against when the job started.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load leaves the status at LOADING here; onHandleIntent then records
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return if loading was cancelled or failed
					if (loader.hasFailed()) setStatus(ERROR_LOADING);
				} else {
					// If loading was not cancelled or failed then check playlist age
					// to decide whether to reuse or not
					final long ageInMillisecs = now - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
					// ago is stale. A timestamp in the future gives a negative age and is also
					// stale. With a limit of 0, any age is reused.
					if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
						// Stale playlists are not reused
						setStatus(STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from also reaching the error status
					// and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The status is also persisted, and commit writes synchronously, so a component polling
		// getStatus sees the new value once this returns.
		saveStatus(STATUS, status);
	}

	private void saveStatus(final String statusKey, final PlaylistStatus statusValue) {
		final SharedPreferences settings = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusKey, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers call setStatus before this; every caller in this
		// class does.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Miscellaneous
	 */

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
	    currentPlaylist = playlist;
	}

	// Entry point for other active components (Activitys, Services, etc.) to check status

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		// Returns UNKNOWN when no job has written a status yet; valueOf expects the stored string
		// to be a PlaylistStatus constant name, as saveStatus writes it.
		final SharedPreferences settings = context.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus call even when
	 * the caller runs in another component.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	// Entry point for Service/Activity to get current playlist
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Load and expand work is cancelled when the service is destroyed, but a save in progress
		// is left to finish.
		if (status != SAVING) { // Don't interrupt save job
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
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
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A one-day limit, used only when the extra is absent.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Fails before any loader is created, so the cancellation check below never sees a
				// null loader from this job.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				// Cancellation takes priority: a playlist that loadPlaylist did return is dropped
				// if the global flag or either worker was cancelled.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					// If loading or expanding was cancelled
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before broadcasting, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					// A null playlist without cancellation means the status already holds the
					// reason, such as STALE, NOT_FOUND or ERROR_LOADING, and it is passed on in
					// EXTRA_STATUS.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				final Playlist originalPlaylist = getCurrentPlaylist();
				Playlist playlist = null;

				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
				}

				// Each id defaults to 0 when absent, so callers must supply all four ids for
				// getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename turns saving off, but a null filename does not; savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (originalPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
					    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					    if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander starts from the original playlist's arrays, and expand
							// receives the new resource arrays to add to them.
							expander.files = originalPlaylist.files;
							expander.titles = originalPlaylist.titles;
							expander.descriptions = originalPlaylist.descriptions;
							expander.trackTypes = originalPlaylist.trackTypes;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
				    }
				}

				// If getResources returned null, playlist stays null and the job ends with
				// ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					// If expansion was cancelled
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else {
					if (playlist != null) {
						// AudioService is notified first, then the current playlist is replaced
						// and the expanded broadcast sent, and only then the optional save runs.
						setStatus(EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if (saveAfterExpanding) {
							// The save reports on its own through BROADCAST_PLAYLIST_SAVED or
							// BROADCAST_ERROR.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever the static current playlist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist customPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(customPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job already running on the worker thread. The cancel intent itself still gets queued
		// and does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing in this class clears this flag, so later load and expand jobs in this
			// instance also end as cancelled; save jobs do not check it.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
