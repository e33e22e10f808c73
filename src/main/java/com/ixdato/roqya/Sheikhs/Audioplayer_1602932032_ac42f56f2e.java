/*
 * Binds one player screen to its own playlist manager. The overrides send playlist access, load
 * intents and the busy check to the manager's static methods. The track helpers are static and
 * take the screen as a parameter, and the callbacks call them through the class with the screen
 * they hold. A loaded source goes to handleDownloadResult, whose TrackInfoCallback fills the six
 * info fields (with genre as the fourth row) and shows the dialog. The no-info runnable fills the
 * same fields from the item alone.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 7: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932032_ac42f56f2e extends AudioPlayerActivity {

    /**
     * Written by the track load callback, only for the ERROR_REFUSED and ERROR_DOWNLOAD codes.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Raised by the info callback and by the no-info runnable each time they show the dialog.
     */
    boolean trackInfoShown;


    public Audioplayer_1602932032_ac42f56f2e() {
        super("1602932032_ac42f56f2e", Audioplayer_1602932032_ac42f56f2e_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932032_ac42f56f2e_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932032_ac42f56f2e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932032_ac42f56f2e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932032_ac42f56f2e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        // Whether the screen is busy is decided by the manager's isLoadingOrExpanding.
        return Audioplayer_1602932032_ac42f56f2e_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audioplayer_1602932032_ac42f56f2e_TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1602932032_ac42f56f2e_ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1602932032_ac42f56f2e_TrackInfoErrorRunnable(this);
    }

    /**
     * Each call creates a new callback bound to this item, so a later lookup can't take over an
     * earlier item.
     */
    static void handleDownloadResult(Audioplayer_1602932032_ac42f56f2e owner, AudioItem item, MediaSource source) {
        owner.readTrackInfo(source, new Audioplayer_1602932032_ac42f56f2e_TrackInfoCallback(owner, item));
    }

    static void cancelTrackInfoLookup(Audioplayer_1602932032_ac42f56f2e owner) {
        owner.stopTrackInfoLookup();
    }

    static void updateTrackInfoText(Audioplayer_1602932032_ac42f56f2e owner) {
        // Each label is paired with the owner's current field, so every field must be written
        // before this call.
        owner.setInfoText(R.string.info_title, owner.infoTitle, R.string.info_artist, owner.infoArtist,
                R.string.info_album, owner.infoAlbum, R.string.info_genre, owner.infoGenre,
                R.string.info_comment, owner.infoComment, R.string.info_location, owner.infoLocation);
    }

    static void prepareTrackInfoDialog(Audioplayer_1602932032_ac42f56f2e owner) {
        owner.resetInfoDialog();
    }
}
