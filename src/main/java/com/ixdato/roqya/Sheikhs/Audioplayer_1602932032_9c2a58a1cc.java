/*
 * Binds one player screen to its own playlist manager. The constructor passes the screen's key and
 * manager class to AudioPlayerActivity, and the overrides send playlist access, load intents and
 * the busy check to the manager's static methods. It also creates the screen's track callbacks and
 * holds the info fields they fill. A track load listener gets a source, handleDownloadResult reads
 * its tags with a TrackInfoCallback, and that callback (or the no-info runnable) fills the fields,
 * sets the text and shows the dialog.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 8: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932032_9c2a58a1cc extends AudioPlayerActivity {

    /**
     * Set by the track load callback, only for the ERROR_REFUSED and ERROR_DOWNLOAD codes.
     */
    String lastDownloadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Set to true by the info callback and by the no-info runnable when they show the dialog.
     */
    boolean trackInfoShown;


    public Audioplayer_1602932032_9c2a58a1cc() {
        super("1602932032_9c2a58a1cc", Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        // Whether the screen is busy is decided by the manager's isLoading alone.
        return Audioplayer_1602932032_9c2a58a1cc_PlaylistManager.isLoading(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audioplayer_1602932032_9c2a58a1cc_TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1602932032_9c2a58a1cc_ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1602932032_9c2a58a1cc_TrackInfoErrorRunnable(this);
    }

    void handleDownloadResult(AudioItem item, MediaSource source) {
        // The callback carries the item, so the dialog's title and location come from it rather
        // than from the tags.
        readTrackInfo(source, new Audioplayer_1602932032_9c2a58a1cc_TrackInfoCallback(this, item));
    }

    void cancelTrackInfoLookup() {
        stopTrackInfoLookup();
    }

    void updateTrackInfoText() {
        // Pairs each label resource with the current field value, so the fields must be filled
        // before this call.
        setInfoText(R.string.info_title, infoTitle, R.string.info_artist, infoArtist,
                R.string.info_album, infoAlbum, R.string.info_year, infoYear,
                R.string.info_comment, infoComment, R.string.info_location, infoLocation);
    }

    void prepareTrackInfoDialog() {
        resetInfoDialog();
    }
}
