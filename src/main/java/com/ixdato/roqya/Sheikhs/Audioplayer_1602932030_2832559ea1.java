/*
 * Player screen that forwards its playlist hooks to static calls on its manager class and builds
 * its track-info helpers from the unprefixed classes TrackLoadCallback, ShowTrackRunnable,
 * TrackInfoErrorRunnable and TrackInfoCallback. handleDownloadResult hands a loaded source to
 * readTrackInfo together with a TrackInfoCallback for the item. The static helpers below stop the
 * lookup, push the info fields into the dialog text and reset the dialog.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 4: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932030_2832559ea1 extends AudioPlayerActivity {

    String downloadError;
    /**
     * These fields are package-private, so classes in this package can assign them before
     * updateTrackInfoText reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoPlayCount;
    String infoDescription;
    boolean trackInfoShown;


    public Audioplayer_1602932030_2832559ea1() {
        super("1602932030_2832559ea1", Audioplayer_1602932030_2832559ea1_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932030_2832559ea1_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932030_2832559ea1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932030_2832559ea1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932030_2832559ea1_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        return Audioplayer_1602932030_2832559ea1_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    static void handleDownloadResult(Audioplayer_1602932030_2832559ea1 owner, AudioItem item, MediaSource source) {
        owner.readTrackInfo(source, new TrackInfoCallback(owner, item));
    }

    static void cancelTrackInfoLookup(Audioplayer_1602932030_2832559ea1 owner) {
        owner.stopTrackInfoLookup();
    }

    /**
     * Sends six label and value pairs to setInfoText in this order: title, artist, album, genre,
     * play count and description. This screen has no location entry.
     */
    static void updateTrackInfoText(Audioplayer_1602932030_2832559ea1 owner) {
        owner.setInfoText(R.string.info_title, owner.infoTitle, R.string.info_artist, owner.infoArtist,
                R.string.info_album, owner.infoAlbum, R.string.info_genre, owner.infoGenre,
                R.string.info_play_count, owner.infoPlayCount, R.string.info_description, owner.infoDescription);
    }

    static void prepareTrackInfoDialog(Audioplayer_1602932030_2832559ea1 owner) {
        owner.resetInfoDialog();
    }
}
