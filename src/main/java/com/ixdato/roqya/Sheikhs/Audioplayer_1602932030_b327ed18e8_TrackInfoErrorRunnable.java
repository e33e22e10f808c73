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
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1602932030_b327ed18e8 owner;
}
