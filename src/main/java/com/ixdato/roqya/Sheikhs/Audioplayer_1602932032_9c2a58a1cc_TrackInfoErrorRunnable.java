/*
 * Reports a failed track-info lookup for the owner screen by closing the loading dialog and
 * showing a toast. The info fields and trackInfoShown are left as they were.
 */
package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932032_9c2a58a1cc_TrackInfoErrorRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        // The lookup dialog is closed before the long-duration toast is shown.
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1602932032_9c2a58a1cc_TrackInfoErrorRunnable(Audioplayer_1602932032_9c2a58a1cc player)
    {
        activity = player;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
}
