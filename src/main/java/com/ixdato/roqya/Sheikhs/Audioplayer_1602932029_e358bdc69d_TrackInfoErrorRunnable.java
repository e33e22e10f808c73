/*
 * Error runnable for this screen's track-info read. It changes no tag field or flag, so the editor
 * state from an earlier track stays as it was.
 */
package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be read.
 */
final class Audioplayer_1602932029_e358bdc69d_TrackInfoErrorRunnable implements Runnable
{
	private final Audioplayer_1602932029_e358bdc69d activity;

	Audioplayer_1602932029_e358bdc69d_TrackInfoErrorRunnable(Audioplayer_1602932029_e358bdc69d activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(this.activity,
			R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
