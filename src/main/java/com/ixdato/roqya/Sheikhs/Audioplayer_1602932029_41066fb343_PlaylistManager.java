/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. Every step first records a status in memory and in shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service. The loaded or expanded playlist is kept in a static field that expand and save
 * read and that receivers fetch after a broadcast. A cancel request is handled on the main thread
 * and sets volatile flags and states that the worker checks once the current step returns.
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

public class Audioplayer_1602932029_41066fb343_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast, and also the shared-preferences file name through
	 * PREFS_NAME.
	 */
	private static final String NAME =
		"com.ixdato.roqya.Sheikhs.Audioplayer_1602932029_41066fb343.PlaylistManager";

	/**
	 * Extras use this prefix rather than NAME, so extra keys do not start with the string
	 * getActionPrefix returns.
	 */
	private static final String EXTRA_NAME =
		"com.ixdato.roqya.Sheikhs.PlaylistManager";

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Action to load a Playlist.
	 */

	private static final String ACTION_LOAD =
		NAME + ".action.LOAD";

	private static final String ACTION_EXPAND =
		NAME + ".action.EXPAND";

	private static final String ACTION_SAVE =
		NAME + ".action.SAVE";

	/**
	 * Intercepted in onStartCommand on the main thread, so it can reach a request that is already
	 * running instead of waiting in the queue.
	 */
	private static final String ACTION_CANCEL =
		NAME + ".action.CANCEL";

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String EXTRA_FILENAME =
		EXTRA_NAME + ".extra.FILENAME";

	/**
	 * Holds the ID of a string-array resource; this and the next three are read only by the expand
	 * action.
	 */
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_NAME + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_NAME + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only if the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries a PlaylistStatus name() so receivers can tell why a request failed.
	 */
	private static final String EXTRA_STATUS =
		EXTRA_NAME + ".extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_NAME + ".extra.PLAYLIST_ID";

	/**
	 * Missing means one day; newLoadIntent sends 0, which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String BROADCAST_PLAYLIST_LOADED =
		NAME + ".broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load ends without a playlist and without a cancel, with the status saying why,
	 * such as STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		NAME + ".broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		NAME + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Shared by cancellations and failures of every action; the status extra tells them apart.
	 */
	private static final String BROADCAST_ERROR =
		NAME + ".broadcast.ERROR";

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String PREFS_NAME =
		NAME;

	/**
	 * The stored value is the enum constant's name string.
	 */
	private static final String KEY_STATUS =
		"STATUS";

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static Playlist currentPlaylist;

	////////////////////////////////////////////////////////////////////////////////////////////////

	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this object's
	 * state while the worker may be using it. Replaced on each load and save.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Volatile for the same reason; only expand creates it, and cancel or onDestroy cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true in this code, so once cancelled, this instance keeps reporting
	 * cancellation for later requests.
	 */
	private volatile boolean cancelled;

	////////////////////////////////////////////////////////////////////////////////////////////////

	public Audioplayer_1602932029_41066fb343_PlaylistManager()
	{
		// Name given to the worker thread.
		super("Audioplayer_1602932029_41066fb343_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	static Intent newLoadIntent(Context context, String filepath)
	{
		// Explicit intent aimed at this service; age 0 accepts a saved playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1602932029_41066fb343_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns the playlist only when the file loads without failure or cancel and passes the age
	 * check; otherwise returns null and sets STALE, NOT_FOUND or ERROR_LOADING. Example: maxAgeMS
	 * 86,400,000 and a file stamped two days ago gives ageMS 172,800,000, which is larger, so the
	 * result is STALE and null. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMS)
	{
		Playlist playlist = null;

		// Kept in the field rather than a local so a cancel arriving on the main thread can mark
		// it CANCELLED mid-load.
		this.playlistFile = new Playlist.PlaylistFile();

		if (this.playlistFile != null)
		{
			PlaylistStatus playlistStatus = null;
			try
			{
				// Read before loading, so the time the load takes does not count toward the file's
				// age.
				long nowMS = System.currentTimeMillis();

				this.playlistFile.load(this, filepath);

				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
				{
					long ageMS = nowMS - this.playlistFile.timestamp;

					if (0 < maxAgeMS && (ageMS < 0 || maxAgeMS < ageMS))
					{
						playlistStatus = PlaylistStatus.STALE;
					}
					else
					{
						playlist = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.playlistFile.hasFailed())
				{
					playlistStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}

			// A cancelled load sets no status here. The caller checks cancellation afterwards.
			if (playlistStatus != null)
				this.setStatus(playlistStatus);
		}

		return playlist;
	}


	/**
	 * Reads the last status flag from persistent storage
	 */

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp =
			contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null)
		{
			// Returns UNKNOWN when no status has ever been written.
			if (sp.contains(KEY_STATUS))
			{
				result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}


	/**
	 * Receivers can match this prefix against actions and broadcasts; extra keys do not share it.
	 */
	public static String getActionPrefix()
	{
		return (NAME + '.');
	}


	/**
	 * Replaces the playlist that later expand and save requests will read.
	 */
	static void setPlaylist(Playlist playlist)
	{
		Audioplayer_1602932029_41066fb343_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * A null or empty path or a null playlist goes straight to ERROR_SAVING and an error
	 * broadcast. On success it returns early so the error path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filepath)
	{
		if (null != playlist
			&& null != filepath
			&& !"".equals(filepath))
		{
			this.setStatus(PlaylistStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (null != this.playlistFile)
			{
				try
				{
					this.playlistFile.save(this, filepath);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filepath);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);

		this.broadcastError(filepath, null);
	}


	/**
	 * Sets the playlist manager status flag.
	 */

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.storeStatus(KEY_STATUS, status);
	}


	private void broadcastSaved(String filepath)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filepath);

		this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * commit writes synchronously on the worker thread, so the value is stored before the
	 * broadcast that follows is sent.
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(key,
					status.name());
				spe.commit();
			}
		}
	}


	/**
	 * Either identifier may be null and is then left out of the broadcast.
	 */
	private void broadcastError(String filepath, String playlistID)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS,
			this.status.name());

		if (filepath != null)
			intent.putExtra(EXTRA_FILENAME, filepath);

		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Retrieve the current playlist.
	 */

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Reflects the last persisted status, which can outlive the service instance that wrote it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Audioplayer_1602932029_41066fb343_PlaylistManager.getStatus(contextWrapper)
			== PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
			Audioplayer_1602932029_41066fb343_PlaylistManager.getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audioplayer_1602932029_41066fb343_PlaylistManager.getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager =
			android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A playlist file that is being saved is left alone so its write can finish. Loads or saves
	 * started without SAVING status are marked cancelled, and a pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistFile != null)
			{
				if (this.playlistFile.isLoading()
					|| this.playlistFile.isSaving())
				{
					this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}

		if (this.expander != null
			&& (this.expander.isPending()
				|| this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Performs the actual work of the service thread.
	 */

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread for one queued intent at a time.
		if (intent != null)
		{
			final String actionStr = intent.getAction();
			if (ACTION_LOAD.equals(actionStr)) // Load Playlist Action
			{
				// Set before the path is checked, so an empty path goes through LOADING and then
				// ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);

				String filepath = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

				if (filepath != null && !"".equals(filepath))
				{
					Playlist playlist = this.loadPlaylist(filepath, maxAgeMS);

					// A cancel can land after loadPlaylist has set FRESH; this check then
					// overrides it with CANCELLED_LOADING.
					if (this.cancelled
						|| (this.playlistFile != null && this.playlistFile.isCancelled())
						|| (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filepath, null);
					}
					else if (playlist != null)
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver that calls getPlaylist sees this
						// playlist.
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filepath);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(bcastIntent);
					}
					else
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Whatever status loadPlaylist left, such as STALE or NOT_FOUND.
						bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filepath);
						this.broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					this.broadcastError(filepath, null);
				}
			}
			else if (ACTION_EXPAND.equals(actionStr)) // Expand Playlist Action
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Read once, so replacing the shared playlist during this run does not change what
				// is expanded.
				Playlist original = currentPlaylist;

				if (original != null)
				{
					String originalPlaylistID = original.id;

					Playlist expanded = null;

					// All four IDs must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an ID such as the default 0.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int aTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFilepath = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfter = (!"".equals(saveFilepath)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Handles a cancel that arrived before any resources were read.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, original.id);

						return;
					}
					else if (original != null)
					{
						Resources res = this.getResources();

						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(original.id, original.title);

							if (this.expander != null)
							{
								String[] filenames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descrs = res.getStringArray(descrsResID);
								String[] aTypes = res.getStringArray(aTypesResID);

								// The expander starts with the original playlist's arrays before
								// the resource arrays are passed to expand.
								this.expander.files = original.files;
								this.expander.titles = original.titles;
								this.expander.descriptions = original.descriptions;
								this.expander.trackTypes = original.trackTypes;

								expanded = this.expander.expand(filenames, titles, descrs, aTypes).build();
							}
						}
					}

					// Cancellation during expand wins over any playlist it returned.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, originalPlaylistID);
					}
					else if (expanded != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so later saves and
							// receivers use the expanded one.
							currentPlaylist = expanded;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(bcastIntent);
						}

						// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
						// with its own broadcast.
						if (saveAfter)
						{
							this.savePlaylist(expanded, saveFilepath);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);

						this.broadcastError(null, originalPlaylistID);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(actionStr)) // Save Playlist action
			{
				// Set here even though savePlaylist sets it again, so the stored status changes as
				// soon as the request starts.
				this.setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(actionStr)) // Cancel action
			{
				// Implemented in onStartCommand().
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, which is how a cancel reaches running
	 * work. The cancel intent is still passed to super and queued, and onHandleIntent then ignores
	 * it; stopSelf ends the service, and onDestroy runs its own cancellation checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String actionStr = intent.getAction();
			if (ACTION_CANCEL.equals(actionStr)) // Cancel action
			{
				this.cancelled = true;
				if (this.playlistFile != null)
					this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
