package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_9c2a58a1cc_TrackLoadCallback
        implements TrackLoader.TrackLoadListener {

    @Override
    public final void onSourceLoaded(MediaSource downloadResult) {
        activity.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only status codes -3 and -1 record the message; every other code is ignored.
        if (i == -3 || i == -1)
            activity.lastDownloadError = s;
    }

    Audioplayer_1602932032_9c2a58a1cc_TrackLoadCallback(Audioplayer_1602932032_9c2a58a1cc audioplayer_1602932032_9c2a58a1cc, AudioItem audioitem) {
        activity = audioplayer_1602932032_9c2a58a1cc;
        item = audioitem;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
    final AudioItem item;
}
