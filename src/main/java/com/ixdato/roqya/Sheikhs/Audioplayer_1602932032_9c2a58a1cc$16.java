package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_9c2a58a1cc$16
        implements com.ixdato.roqya.Sheikhs.Downloads.DownloadCallback {

    @Override
    public final void onResult(DownloadResult downloadResult) {
        activity.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 record the message; every other code is ignored.
        if (i == -3 || i == -1)
            activity.lastDownloadError = s;
    }

    Audioplayer_1602932032_9c2a58a1cc$16(Audioplayer_1602932032_9c2a58a1cc audioplayer_1602932032_9c2a58a1cc, AudioItem audioitem) {
        activity = audioplayer_1602932032_9c2a58a1cc;
        item = audioitem;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
    final AudioItem item;
}
