/*
 * Fallback for the info dialog when a track's tags are not read. It shows the item's title and
 * location and blanks artist, album, genre and comment. It calls the screen's static helpers with
 * the screen it was given.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_ac42f56f2e_ShowTrackRunnable implements Runnable {
    final Audioplayer_1602932032_ac42f56f2e player;

    final AudioItem audioItem;

    Audioplayer_1602932032_ac42f56f2e_ShowTrackRunnable(Audioplayer_1602932032_ac42f56f2e player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo in the callback, except that prepareTrackInfoDialog runs here
        // before the info fields are filled rather than after.
        this.player.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1602932032_ac42f56f2e.cancelTrackInfoLookup(this.player);
        Audioplayer_1602932032_ac42f56f2e.prepareTrackInfoDialog(this.player);
        this.player.infoTitle = this.audioItem.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoLocation = this.audioItem.location;
        // The text is built only after all six fields are written, so no value from an earlier
        // track stays in the dialog.
        Audioplayer_1602932032_ac42f56f2e.updateTrackInfoText(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
