/*
 * Runnable for a failed track-info read. It closes the loading dialog and shows a long toast, and
 * it leaves the owner's track fields and flag as they were.
 */
package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932029_41066fb343_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1602932029_41066fb343 owner;

    Audioplayer_1602932029_41066fb343_TrackInfoErrorRunnable(Audioplayer_1602932029_41066fb343 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        // Dialog 3 is dismissed first so the toast is not left behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
