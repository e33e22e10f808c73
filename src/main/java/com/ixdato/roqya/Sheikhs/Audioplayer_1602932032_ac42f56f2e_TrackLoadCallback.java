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
        Audioplayer_1602932032_ac42f56f2e.handleDownloadResult(this.player, this.audioItem, source);
    }

    @Override
    public final void onLoadError(String item, int errno) {
        // Only codes -3 and -1 record the failing item; any other code leaves lastErrorItem
        // unchanged.
        if (errno == -3 || errno == -1) {
            this.player.lastErrorItem = item;
        }
    }
}
