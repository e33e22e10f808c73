/*
 * Connects the track loader to one screen and item. A loaded source goes to handleDownloadResult,
 * which reads its tags, and a load error may be stored on the screen.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_9c2a58a1cc_TrackLoadCallback
        implements TrackLoader.TrackLoadListener {

    @Override
    public final void onSourceLoaded(MediaSource downloadResult) {
        // The item given at construction is passed along, so the info dialog names the right
        // track.
        activity.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only status codes -3 and -1 record the message; every other code is ignored.
        if (code == TrackLoader.ERROR_REFUSED || code == TrackLoader.ERROR_DOWNLOAD)
            activity.lastDownloadError = message;
    }

    Audioplayer_1602932032_9c2a58a1cc_TrackLoadCallback(Audioplayer_1602932032_9c2a58a1cc player, AudioItem audioItem) {
        activity = player;
        item = audioItem;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
    final AudioItem item;
}
