/*
 * Player screen whose playlist hooks are forwarded to static calls on its manager class and whose
 * track-info path fills a set of tag fields. The load listener passes the loaded source to
 * handleMediaSource, which asks the base activity to read track info into the info callback. That
 * callback, or the no-info runnable, fills the tag fields, pushes them through updateTagFields and
 * opens the info dialog.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;

/** The player screen of Reciter 2: its manager, playlist file, string arrays and track info. */
public class Audioplayer_1602932029_e358bdc69d extends AudioPlayerActivity {

    /**
     * Holds the last message that the load callback kept for the refused or download code. Other
     * codes leave it unchanged.
     */
    String loadStatusMessage;
    /**
     * Assigned by the info callback or the no-info runnable, then read by updateTagFields.
     */
    String tagFilePath;
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagComment;
    String tagFileType;
    boolean editingTags;


    public Audioplayer_1602932029_e358bdc69d() {
        super("1602932029_e358bdc69d", Audioplayer_1602932029_e358bdc69d_PlaylistManager.class);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602932029_e358bdc69d_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602932029_e358bdc69d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602932029_e358bdc69d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1602932029_e358bdc69d_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    boolean isBusy() {
        return Audioplayer_1602932029_e358bdc69d_PlaylistManager.isBusy(this);
    }

    @Override
    TrackLoader.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audioplayer_1602932029_e358bdc69d_TrackLoadCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1602932029_e358bdc69d_ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1602932029_e358bdc69d_TrackInfoErrorRunnable(this);
    }

    static void handleMediaSource(Audioplayer_1602932029_e358bdc69d activity, AudioItem item, MediaSource mediaSource) {
        activity.readTrackInfo(mediaSource, new Audioplayer_1602932029_e358bdc69d_TrackInfoCallback(activity, item));
    }

    static void hideTrackInfoProgress(Audioplayer_1602932029_e358bdc69d activity) {
        activity.stopTrackInfoLookup();
    }

    /**
     * Passes six label and value pairs to setInfoText. For example, the file type goes under the
     * type label and the file path goes last under the location label.
     */
    static void updateTagFields(Audioplayer_1602932029_e358bdc69d activity) {
        activity.setInfoText(R.string.info_title, activity.tagTitle, R.string.info_artist, activity.tagArtist,
                R.string.info_album, activity.tagAlbum, R.string.info_comment, activity.tagComment,
                R.string.info_type, activity.tagFileType, R.string.info_location, activity.tagFilePath);
    }

    static void prepareTagEditing(Audioplayer_1602932029_e358bdc69d activity) {
        activity.resetInfoDialog();
    }
}
