/*
 * Runs when a track's info can't be read. It closes the owner player's loading dialog and tells
 * the user with a toast, leaving the selected-track fields as they were.
 */
package com.ixdato.roqya.Sheikhs;

import android.widget.Toast;

final class Audioplayer_1602932031_0cba397f81_TrackInfoErrorRunnable
	implements Runnable {

	final Audioplayer_1602932031_0cba397f81 owner;

	Audioplayer_1602932031_0cba397f81_TrackInfoErrorRunnable(Audioplayer_1602932031_0cba397f81 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of opening the track dialog.
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
