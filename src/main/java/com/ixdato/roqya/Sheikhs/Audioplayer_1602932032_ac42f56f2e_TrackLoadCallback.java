/*
 * Connects the track loader to one screen and item. A loaded source is handed to
 * handleDownloadResult to read its tags, and a refused or failed download keeps its message on the
 * screen.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_ac42f56f2e_TrackLoadCallback implements TrackLoader.TrackLoadListener {
    final Audioplayer_1602932032_ac42f56f2e player;

    final AudioItem audioItem;

    Audioplayer_1602932032_ac42f56f2e_TrackLoadCallback(Audioplayer_1602932032_ac42f56f2e player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSourceLoaded(MediaSource source) {
        // The stored item goes along with the source, so the info dialog later shows this item's
        // title and location.
        Audioplayer_1602932032_ac42f56f2e.handleDownloadResult(this.player, this.audioItem, source);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 record the message; any other code leaves lastErrorMessage
        // unchanged.
        if (code == TrackLoader.ERROR_REFUSED || code == TrackLoader.ERROR_DOWNLOAD) {
            this.player.lastErrorMessage = message;
        }
    }
}
