/*
 * Player screen that forwards its playlist hooks to static calls on its manager class and adds a
 * track-info path. The listener from newTrackLoadListener receives the loaded source and calls
 * handleDownloadResult, which asks the base activity to read track info and hands the result to
 * the info callback. That callback, or the no-info runnable, fills the track fields, pushes them
 * through updateTrackInfoText and opens the info dialog. The error runnable only closes the
 * loading dialog.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 3: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932029_41066fb343 extends AudioPlayerActivity {

    /**
     * Set by the load callback only for the refused and download error codes, and a later such
     * error overwrites it.
     */
    String downloadError;
    /**
     * Filled by the info callback or the no-info runnable before updateTrackInfoText reads them.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean showTrackInfo;


    public Audioplayer_1602932029_41066fb343() {
        super("1602932029_41066fb343", Audioplayer_1602932029_41066fb343_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932029_41066fb343_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932029_41066fb343_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932029_41066fb343_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932029_41066fb343_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        return Audioplayer_1602932029_41066fb343_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audioplayer_1602932029_41066fb343_TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1602932029_41066fb343_ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1602932029_41066fb343_TrackInfoErrorRunnable(this);
    }

    static void handleDownloadResult(Audioplayer_1602932029_41066fb343 owner, AudioItem item, MediaSource source) {
        owner.readTrackInfo(source, new Audioplayer_1602932029_41066fb343_TrackInfoCallback(owner, item));
    }

    static void cancelTrackInfoLookup(Audioplayer_1602932029_41066fb343 owner) {
        owner.stopTrackInfoLookup();
    }

    /**
     * Hands six label and value pairs to setInfoText in a fixed order, with title first and
     * location last, so the fields must be assigned before this call.
     */
    static void updateTrackInfoText(Audioplayer_1602932029_41066fb343 owner) {
        owner.setInfoText(R.string.info_title, owner.trackTitle, R.string.info_artist, owner.trackArtist,
                R.string.info_album, owner.trackAlbum, R.string.info_genre, owner.trackGenre,
                R.string.info_comment, owner.trackComment, R.string.info_location, owner.trackLocation);
    }

    static void prepareTrackInfoDialog(Audioplayer_1602932029_41066fb343 owner) {
        owner.resetInfoDialog();
    }
}
