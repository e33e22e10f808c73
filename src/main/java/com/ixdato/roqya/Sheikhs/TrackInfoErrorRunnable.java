package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1602932030_2832559ea1 owner;

	TrackInfoErrorRunnable(Audioplayer_1602932030_2832559ea1 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open after the failure.
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
