/*
 * Turns a track's tags into the info dialog of its screen. It closes the loading dialog, stops the
 * lookup, fills the six info fields, sets the dialog text and shows it. The screen and item are
 * fixed at construction, and handleDownloadResult creates one for each source it reads.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_ac42f56f2e_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1602932032_ac42f56f2e player;

    final AudioItem audioItem;

    Audioplayer_1602932032_ac42f56f2e_TrackInfoCallback(Audioplayer_1602932032_ac42f56f2e player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.player.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        // The lookup is stopped before any field is touched.
        Audioplayer_1602932032_ac42f56f2e.cancelTrackInfoLookup(this.player);
        this.player.infoTitle = this.audioItem.title;
        // Without track info, artist, album and genre are blank. Title and location always come
        // from the audio item, and the comment is always blank.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoLocation = this.audioItem.location;
        // The text is set, the shown flag raised and the dialog prepared, in that order, before
        // showDialog. For example, tags with artist A, album B and genre C give rows of the item's
        // title, A, B, C, an empty comment and the item's location.
        Audioplayer_1602932032_ac42f56f2e.updateTrackInfoText(this.player);
        this.player.trackInfoShown = true;
        Audioplayer_1602932032_ac42f56f2e.prepareTrackInfoDialog(this.player);
        this.player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
