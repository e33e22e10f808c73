/*
 * Player screen that forwards its playlist hooks to static calls on its manager class, where the
 * busy check uses isLoading. Its load listener passes a loaded source to handleDownloadResult,
 * which starts readTrackInfo with an info callback for the item. That callback, or the no-info
 * runnable, fills the item and track fields, pushes them through updateTrackInfoText and opens the
 * info dialog.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 5: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932030_b327ed18e8 extends AudioPlayerActivity {

    String errorMessage;
    /**
     * itemTitle and itemSubtitle come from the audio item, while trackTitle, trackArtist and
     * trackAlbum come from the read track info. Both paths assign them all before
     * updateTrackInfoText.
     */
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackSubtitle;
    String itemSubtitle;
    boolean showingInfo;


    public Audioplayer_1602932030_b327ed18e8() {
        super("1602932030_b327ed18e8", Audioplayer_1602932030_b327ed18e8_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932030_b327ed18e8_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932030_b327ed18e8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932030_b327ed18e8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932030_b327ed18e8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        return Audioplayer_1602932030_b327ed18e8_PlaylistManager.isLoading(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audioplayer_1602932030_b327ed18e8_TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1602932030_b327ed18e8_ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1602932030_b327ed18e8_TrackInfoErrorRunnable(this);
    }

    static void handleDownloadResult(Audioplayer_1602932030_b327ed18e8 owner, AudioItem item, MediaSource source) {
        owner.readTrackInfo(source, new Audioplayer_1602932030_b327ed18e8_TrackInfoCallback(owner, item));
    }

    static void cancelTrackInfoLookup(Audioplayer_1602932030_b327ed18e8 owner) {
        owner.stopTrackInfoLookup();
    }

    /**
     * The item's title goes under the plain title label and the track's own title under the
     * track-title label. itemSubtitle, filled from the item description, goes last under the
     * description label.
     */
    static void updateTrackInfoText(Audioplayer_1602932030_b327ed18e8 owner) {
        owner.setInfoText(R.string.info_title, owner.itemTitle, R.string.info_track_title, owner.trackTitle,
                R.string.info_artist, owner.trackArtist, R.string.info_album, owner.trackAlbum,
                R.string.info_subtitle, owner.trackSubtitle, R.string.info_description, owner.itemSubtitle);
    }

    static void prepareTrackInfoDialog(Audioplayer_1602932030_b327ed18e8 owner) {
        owner.resetInfoDialog();
    }
}
