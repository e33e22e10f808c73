/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so the static query helpers can read it from any
 * ContextWrapper, and each outcome is reported as a local broadcast. A successful load or expand
 * replaces the static current playlist, which later EXPAND and SAVE requests take as their input,
 * so one must be loaded or set before those succeed. CANCEL is acted on in onStartCommand by
 * flagging the running loader and expander, and the worker checks those flags after each step.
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

/**
 * Background service that loads, expands and saves playlists. The current status is kept in the shared
 * preferences and results are reported through local broadcasts.
 *
 * @see PlaylistStatus
 */
public class Audioplayer_1602932032_9c2a58a1cc_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it, successful LOAD and
     * EXPAND overwrite it.
     */
    private static         Playlist                                  currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand, on the main
     * thread, may read the related fields.
     */
    private volatile       PlaylistStatus                           status            = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Holds the loader of the most recent load or save so a CANCEL or onDestroy can mark it
     * cancelled while it runs.
     */
    private volatile       Playlist.PlaylistFile                    fileLoader;
    private volatile       Playlist.PlaylistExpander                expander;
    /**
     * Set by a CANCEL in onStartCommand; nothing here clears it, so it stays true for the rest of
     * this instance.
     */
    private volatile       boolean                                   cancelled;

    public Audioplayer_1602932032_9c2a58a1cc_PlaylistManager() {
        super( "Audioplayer_1602932032_9c2a58a1cc_PlaylistManager" );
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so DEFAULT_MAX_AGE_MILLISECS applies
     * only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent ( Context context, String fileName ) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.class
        );
        loadIntent.putExtra( EXTRA_FILENAME, fileName );
        // TODO: do any callers need to specify alternative maxAgeMillisecs?
        loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return loadIntent;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled and is fresh enough; every
     * other outcome returns null and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist ( String fileName, long maxAgeMillisecs ) {
        Playlist theNewPlaylist = null;

        fileLoader = new Playlist.PlaylistFile();

        if ( fileLoader != null ) {
            try {
                long beforeTime = System.currentTimeMillis();
                fileLoader.load( this, fileName );
                // On a cancelled open, null is returned and the status is not changed here, so it
                // stays at whatever the caller set (LOADING). A failed open is ERROR_LOADING.
                if( ! fileLoader.isCancelled() && ! fileLoader.hasFailed() ) {
                    // The age is measured from just before the load started; for example, with
                    // maxAge 86400000 and a timestamp 1000 ms older, fileAge is 1000 and the file
                    // is FRESH, while a timestamp later than beforeTime gives a negative age and
                    // STALE.
                    long fileAge = beforeTime - fileLoader.timestamp;
                    if( maxAgeMillisecs <= 0 || ( fileAge >= 0 && fileAge <= maxAgeMillisecs ) ) {
                        theNewPlaylist = fileLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded( theNewPlaylist );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                } else if ( fileLoader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch ( FileNotFoundException fnf ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return theNewPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the last status written by
     * saveStatus from any instance.
     */
    static PlaylistStatus readStatus ( ContextWrapper contextWrapper ) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

        if ( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) ) {
            String statusName = sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            // The stored string is always written with name(), so valueOf maps it back to the same
            // constant.
            statusResult = PlaylistStatus.valueOf( statusName );
        }

        return statusResult;
    }

    private static final String ACTION_PREFIX          = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_9c2a58a1cc.PlaylistManager.";

    private static final String PREFS_NAME             = "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_9c2a58a1cc.PlaylistManager";

    private static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST       = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_ERROR           = ACTION_BROADCAST + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED  = ACTION_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own prefix, distinct from the action prefix, so senders must use these
     * constants rather than building keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX                       = "com.ixdato.roqya.Sheikhs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME                     = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                       = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Used only when a LOAD intent carries no max-age extra.
     */
    private static final long   DEFAULT_MAX_AGE_MILLISECS          = 86400000; /* 1000 (millisecs per second) * 60 (secs per min) * 60 (mins per hour) * 24 (hours per
                                                                                 * day)
                                                                                 * == 86400000 millisecs (1 day default) */


    public static String getActionPrefix () {
        // Same text as ACTION_PREFIX, letting outside receivers build filters such as the prefix
        // plus "broadcast.PLAYLIST_LOADED".
        return "com.ixdato.roqya.Sheikhs.Audioplayer_1602932032_9c2a58a1cc.PlaylistManager.";
    }

    static void setCurrentPlaylist ( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or null playlist fails at once with ERROR_SAVING; otherwise the
     * status moves SAVING then SAVED or ERROR_SAVING, with a matching broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename ) {

        if( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        fileLoader = new Playlist.PlaylistFile( playlist );

        if ( fileLoader == null ) {
            return;   /* TODO: broadcast error */
        }

        try {
            fileLoader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        } catch ( IOException ioe ) {
            ioe.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * The field and the stored preference are kept in step so in-process checks and readStatus
     * agree.
     */
    private void setStatus ( PlaylistStatus theStatus ) {
        status = theStatus;
        saveStatus( "STATUS", status );
    }

    private void broadcastPlaylistSaved(  String fileName ) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction( ACTION_PLAYLIST_SAVED );
        playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        playlistSavedIntent.putExtra( EXTRA_FILENAME, fileName );
        broadcaster.sendBroadcast( playlistSavedIntent );
    }

    private void saveStatus ( String key, PlaylistStatus theStatus ) {
        SharedPreferences sharedPreferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString( key, theStatus.name() );
                // commit writes synchronously, so a readStatus right after setStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; null filename or id are left out of the intent.
     */
    private void broadcastError ( String filename, String playlistId ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( ACTION_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            errorIntent.putExtra( EXTRA_FILENAME, filename );
        }

        if ( playlistId != null ) {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcaster.sendBroadcast( errorIntent );
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper contextWrapper ) {
        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it.
     */
    static boolean isLoading( ContextWrapper contextWrapper ) {
        PlaylistStatus      playlistStatus = readStatus( contextWrapper );
        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( ContextWrapper contextWrapper ) {
        PlaylistStatus      playlistStatus = readStatus( contextWrapper );
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast helper uses this, so none may run before onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy () {
        // A loader mid-load or mid-save is marked cancelled, except while status is SAVING, so a
        // save in progress is left to finish.
        if( status != PlaylistStatus.SAVING && fileLoader != null && ( fileLoader.isLoading() || fileLoader.isSaving() ) ) {
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // A pending or running expander is cancelled, so the isCancelled check in
        // onHandleIntent reports CANCELLED_EXPANDING.
        if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent ( Intent intent ) {
        if ( intent == null ) {
            return;
        }
        final String action = intent.getAction();

        if ( ACTION_LOAD.equals( action ) ) {
            // LOADING is stored before the filename is checked, so readStatus reports it for the
            // whole request.
            setStatus( PlaylistStatus.LOADING );
            final String filename =
                    intent.getStringExtra( EXTRA_FILENAME );

            long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
            if( filename == null || "".equals( filename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }
            Playlist thePlaylist = loadPlaylist( filename, maxAgeMillisecs );

            // Any of three signals counts as cancelled: the CANCEL flag, the loader's own state,
            // or an expander left cancelled by an earlier EXPAND on this instance.
            if ( ( ! cancelled ) &&
                 ( fileLoader == null || ! fileLoader.isCancelled() ) &&
                 ( expander == null || ! expander.isCancelled() ) ) {

                if ( thePlaylist != null ) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction( ACTION_PLAYLIST_LOADED );
                    playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    currentPlaylist = thePlaylist;
                    playlistLoadedIntent.putExtra( EXTRA_FILENAME, filename );
                    playlistLoadedIntent.putExtra( EXTRA_PLAYLIST_ID, thePlaylist.id );
                    broadcaster.sendBroadcast( playlistLoadedIntent );

                    return;
                } else {
                    Intent playlistErrorIntent = new Intent();
                    playlistErrorIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                    playlistErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if the open was cancelled.
                    playlistErrorIntent.putExtra( EXTRA_STATUS, status.name() );
                    playlistErrorIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcaster.sendBroadcast( playlistErrorIntent );

                    return;
                }
            } else {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );

                return;
            }
        } else if ( ACTION_EXPAND.equals( action ) ) {
            Playlist thePlaylist = null;
            setStatus( PlaylistStatus.EXPANDING );

            // Expansion starts from the current playlist, so it fails with ERROR_EXPANDING unless
            // one was loaded or set earlier.
            Playlist basePlaylist = currentPlaylist;

            if ( basePlaylist == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );

                return;
            }

            // Kept before expansion because currentPlaylist is replaced on success, and error
            // broadcasts must name the base playlist.
            String theBasePlaylistId = basePlaylist.id;
            int    filesResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            int    titlesResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            int    descriptionsResourceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int    trackTypesResourceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
            // Only an empty filename disables saving; a missing filename still reads the flag and
            // then fails inside savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = ! "".equals( saveFilename ) ?
                    intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) : false;
            if ( cancelled ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, basePlaylist.id );

                return;
            } else {
                Resources appResources = null;
                if ( basePlaylist != null &&
                     ( appResources = getResources() ) != null
                   ) {
                    // The expander starts from the base playlist's id, title and arrays, and
                    // expand receives the four resource arrays, so callers must supply all four
                    // array resource ids.
                    expander = new Playlist.PlaylistExpander( basePlaylist.id,  basePlaylist.title );
                    if ( expander != null ) {
                        String[] files = appResources.getStringArray( filesResourceId );
                        String[] titles = appResources.getStringArray( titlesResourceId );
                        String[] descriptions = appResources.getStringArray( descriptionsResourceId );
                        String[] trackTypes = appResources.getStringArray( trackTypesResourceId );
                        expander.files       = basePlaylist.files;
                        expander.titles = basePlaylist.titles;
                        expander.descriptions    = basePlaylist.descriptions;
                        expander.trackTypes    = basePlaylist.trackTypes;
                        thePlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
                    }
                }
            }

            // A cancel that reached the expander wins over any playlist it produced.
            if ( expander != null && expander.isCancelled() ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, theBasePlaylistId );
            } else if ( thePlaylist != null ) {
                setStatus( PlaylistStatus.EXPANDED );
                // AudioService gets the expanded playlist.
                AudioService.onPlaylistExpanded( thePlaylist );
                if ( thePlaylist != null ) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                    playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    currentPlaylist = thePlaylist;
                    playlistLoadedIntent.putExtra( EXTRA_PLAYLIST_ID, thePlaylist.id );
                    broadcaster.sendBroadcast( playlistLoadedIntent );
                }

                // Saving runs only after EXPANDED was stored and broadcast, so a save failure
                // changes status to ERROR_SAVING afterwards.
                if ( saveAfterExpanding ) {
                    savePlaylist( thePlaylist, saveFilename );
                }
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, theBasePlaylistId );
            }
        } else if ( ACTION_SAVE.equals( action ) ) {
            setStatus( PlaylistStatus.SAVING );
            // Saves whatever currentPlaylist holds at the moment this intent is handled.
            savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
        } else if ( ACTION_CANCEL.equals( action ) ){
            // Already handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
        // expander while the worker is still busy with an earlier request.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
                cancelled = true;
                if ( fileLoader != null ) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
