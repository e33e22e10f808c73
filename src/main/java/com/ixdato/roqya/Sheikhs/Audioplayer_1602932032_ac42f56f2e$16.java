package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_ac42f56f2e$16 implements TrackLoader.TrackLoadListener {
    final Audioplayer_1602932032_ac42f56f2e player;

    final AudioItem audioItem;

    Audioplayer_1602932032_ac42f56f2e$16(Audioplayer_1602932032_ac42f56f2e this$0, AudioItem audioItem) {
        this.player = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSourceLoaded(MediaSource source) {
        Audioplayer_1602932032_ac42f56f2e.access$3300(this.player, this.audioItem, source);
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
