package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932032_ac42f56f2e_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1602932032_ac42f56f2e player;

    Audioplayer_1602932032_ac42f56f2e_TrackInfoErrorRunnable(Audioplayer_1602932032_ac42f56f2e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
