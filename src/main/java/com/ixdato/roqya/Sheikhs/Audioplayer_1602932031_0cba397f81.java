/*
 * Player screen that forwards its playlist hooks to static calls on its manager class and wraps
 * its track-info steps in instance methods. loadTrackInfoAsync hands a source to readTrackInfo
 * with an info callback for the item. stopUpdatingProgress stops the lookup, prepareTrackDialog
 * pushes the selected-track fields into the dialog text, and updateControls resets the dialog.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 6: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932031_0cba397f81 extends AudioPlayerActivity {

    String lastErrorMessage;
    /**
     * Assigned by the no-info runnable, or by any class in this package, before prepareTrackDialog
     * reads them.
     */
    String selectedTrackPath;
    String selectedTrackTitle;
    String selectedTrackArtist;
    String selectedTrackAlbum;
    String selectedTrackDescription;
    String selectedTrackName;
    boolean showingTrackDialog;


    public Audioplayer_1602932031_0cba397f81() {
        super("1602932031_0cba397f81", Audioplayer_1602932031_0cba397f81_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932031_0cba397f81_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932031_0cba397f81_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932031_0cba397f81_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932031_0cba397f81_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        return Audioplayer_1602932031_0cba397f81_PlaylistManager.isLoading(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audioplayer_1602932031_0cba397f81_TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1602932031_0cba397f81_ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1602932031_0cba397f81_TrackInfoErrorRunnable(this);
    }

    void loadTrackInfoAsync(AudioItem audioItem, MediaSource source) {
        readTrackInfo(source, new Audioplayer_1602932031_0cba397f81_TrackInfoCallback(this, audioItem));
    }

    void stopUpdatingProgress() {
        stopTrackInfoLookup();
    }

    /**
     * Sets the dialog text from six label and value pairs. The track name goes under the title
     * label and the track path goes last under the location label.
     */
    void prepareTrackDialog() {
        setInfoText(R.string.info_title, selectedTrackName, R.string.info_track_title, selectedTrackTitle,
                R.string.info_artist, selectedTrackArtist, R.string.info_album, selectedTrackAlbum,
                R.string.info_description, selectedTrackDescription, R.string.info_location, selectedTrackPath);
    }

    /**
     * Only resets the info dialog. The no-info runnable calls it before it assigns the fields.
     */
    void updateControls() {
        resetInfoDialog();
    }
}
