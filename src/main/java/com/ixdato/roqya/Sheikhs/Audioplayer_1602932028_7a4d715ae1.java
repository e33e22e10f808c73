/*
 * Ties one reciter's player screen to its own playlist manager. Every playlist hook of the base
 * activity is forwarded to a static call on that manager class, so the current playlist, the load
 * intent and the busy check are kept there and not in this activity.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 1: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932028_7a4d715ae1 extends AudioPlayerActivity {


    public Audioplayer_1602932028_7a4d715ae1() {
        super("1602932028_7a4d715ae1", Audioplayer_1602932028_7a4d715ae1_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932028_7a4d715ae1_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932028_7a4d715ae1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932028_7a4d715ae1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932028_7a4d715ae1_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        return Audioplayer_1602932028_7a4d715ae1_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean hasTrackInfo() {
        // False here, which matches the three factories below that return null, so this screen
        // supplies no track-load listener and no info or error runnables.
        return false;
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return null;
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return null;
    }

    @Override
    Runnable newErrorRunnable() {
        return null;
    }
}
