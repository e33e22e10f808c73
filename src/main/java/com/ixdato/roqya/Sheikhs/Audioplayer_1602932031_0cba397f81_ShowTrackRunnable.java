/*
 * Runnable for one item with no read metadata. It closes the loading dialog, stops the lookup,
 * resets the dialog, fills the owner's selected-track fields and opens the info dialog.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932031_0cba397f81_ShowTrackRunnable
	implements Runnable {

	final Audioplayer_1602932031_0cba397f81 owner;
	final AudioItem audioItem;

	Audioplayer_1602932031_0cba397f81_ShowTrackRunnable(
		Audioplayer_1602932031_0cba397f81 owner,
		AudioItem audioItem) {

		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// This is the same path as the track-info callback but with no metadata. Only the path and
		// name come from the item, and every other field is blanked.
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		owner.stopUpdatingProgress();
		owner.updateControls();

		owner.selectedTrackPath = audioItem.location;
		owner.selectedTrackTitle = "";
		owner.selectedTrackArtist = "";
		owner.selectedTrackAlbum = "";
		owner.selectedTrackDescription = "";
		owner.selectedTrackName = audioItem.title;

		// The text is set only after all six fields are assigned, and the dialog is shown only
		// after showingTrackDialog is set.
		owner.prepareTrackDialog();
		owner.showingTrackDialog = true;
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
