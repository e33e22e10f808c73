/*
 * Plays one track at a time and moves through a playlist looked up by id in a static map.
 * PlaylistManagers register playlists through onPlaylistLoaded or onPlaylistExpanded. A PLAY
 * intent sets the current playlist and index and starts an asynchronous prepare; onPrepared starts
 * playback, and onCompletion plays the next file or stops the service. A failed setDataSource is
 * handled like a finished track.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a track with MediaPlayer: a PLAY intent names its location (an http(s) URL or a local
 * file path), its playlist's id and its index. When a track ends, the next one of that playlist
 * follows, taken from the playlists the PlaylistManagers hand over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.ixdato.roqya.Sheikhs.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.ixdato.roqya.Sheikhs.AudioService.extra.LOCATION";
    static final String EXTRA_PLAYLIST_ID = "com.ixdato.roqya.Sheikhs.AudioService.extra.PLAYLIST_ID";
    static final String EXTRA_TRACK_INDEX = "com.ixdato.roqya.Sheikhs.AudioService.extra.TRACK_INDEX";

    /**
     * Static so registered playlists outlive a service instance; concurrent so puts from other
     * threads are seen.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private MediaPlayer player;
    private String playlistId;
    private int trackIndex;

    public static void onPlaylistLoaded(Playlist playlist) {
        // Null playlists and null ids are ignored; a later playlist with the same id replaces the
        // earlier one.
        if (playlist != null && playlist.id != null) playlists.put(playlist.id, playlist);
    }

    /** An expanded playlist is kept the same way as a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    static Intent newPlayIntent(Context context, String location, String playlistId, int trackIndex) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_LOCATION, location)
                .putExtra(EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(EXTRA_TRACK_INDEX, trackIndex);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Anything but a PLAY intent is ignored; START_NOT_STICKY keeps the system from restarting
        // the service with no intent.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // A missing index plays track 0.
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_PLAYLIST_ID), intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        }
        return START_NOT_STICKY;
    }

    private void play(String location, String playlistId, int trackIndex) {
        this.playlistId = playlistId;
        this.trackIndex = trackIndex;
        // Each track gets a fresh MediaPlayer, and the old one is released first so two never play
        // at once.
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(location);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("AudioService", "Unable to play " + location, e);
            // Moves on to the next track, or stops when none is left.
            onCompletion(player);
        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist playlist = playlistId != null ? playlists.get(playlistId) : null;
        // Example: with 5 files, finishing index 3 plays index 4, and finishing index 4 stops the
        // service; the next track is always played from playlist.files.
        if (playlist != null && trackIndex + 1 < playlist.files.length) {
            play(playlist.files[trackIndex + 1], playlistId, trackIndex + 1);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
