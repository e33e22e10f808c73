/*
 * Runnable for a failed track-info read on this screen. It closes the loading dialog and shows a
 * long toast without touching the owner's info fields.
 */
package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932030_b327ed18e8_TrackInfoErrorRunnable implements Runnable
{

    Audioplayer_1602932030_b327ed18e8_TrackInfoErrorRunnable(Audioplayer_1602932030_b327ed18e8 player)
    {
        owner = player;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1602932030_b327ed18e8 owner;
}
