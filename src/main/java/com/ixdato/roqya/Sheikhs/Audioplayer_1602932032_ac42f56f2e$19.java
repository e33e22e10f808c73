package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932032_ac42f56f2e$19 implements Runnable {
    final Audioplayer_1602932032_ac42f56f2e player;

    Audioplayer_1602932032_ac42f56f2e$19(Audioplayer_1602932032_ac42f56f2e this$0) {
        this.player = this$0;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
