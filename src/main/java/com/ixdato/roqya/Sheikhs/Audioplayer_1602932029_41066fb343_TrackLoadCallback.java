/*
 * Listener bound to one item and its owner screen. A loaded source is passed with that item to
 * handleDownloadResult, which starts the track-info read, while a load error only records its
 * message for the two listed codes.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932029_41066fb343_TrackLoadCallback implements TrackLoader.TrackLoadListener {
    final Audioplayer_1602932029_41066fb343 owner;
    final AudioItem item;

    Audioplayer_1602932029_41066fb343_TrackLoadCallback(Audioplayer_1602932029_41066fb343 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSourceLoaded(MediaSource result) {
        Audioplayer_1602932029_41066fb343.handleDownloadResult(this.owner, this.item, result);
    }

    @Override
    public final void onLoadError(String error, int errorID) {
        // Only error ids -3 and -1 record the message on the owner. Any other id is ignored here.
        if (errorID == TrackLoader.ERROR_REFUSED || errorID == TrackLoader.ERROR_DOWNLOAD) {
            this.owner.downloadError = error;
        }
    }
}
