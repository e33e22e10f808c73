/*
 * When a track's info can't be read, closes the screen's loading dialog and shows a long toast
 * saying so. No info field or flag changes.
 */
package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932032_ac42f56f2e_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1602932032_ac42f56f2e player;

    Audioplayer_1602932032_ac42f56f2e_TrackInfoErrorRunnable(Audioplayer_1602932032_ac42f56f2e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
