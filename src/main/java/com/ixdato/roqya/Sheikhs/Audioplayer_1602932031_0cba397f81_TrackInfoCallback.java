/*
 * Takes the result of a track-info lookup and copies it into the owner player's selected-track
 * fields, then shows the track-info dialog in place of the loading dialog. It keeps the owner
 * screen and the audio item whose info was asked for.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932031_0cba397f81_TrackInfoCallback
	implements DialogCallback {

	final Audioplayer_1602932031_0cba397f81 owner;
	final AudioItem audioItem;

	Audioplayer_1602932031_0cba397f81_TrackInfoCallback(
		Audioplayer_1602932031_0cba397f81 owner,
		AudioItem audioItem) {

		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The selection fields are filled before prepareTrackDialog so it reads them. Without
		// info, title, artist and album stay empty, and the description is always cleared.
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		// The owner's stopUpdatingProgress runs on every result, with or without info.
		owner.stopUpdatingProgress();
		owner.selectedTrackPath = audioItem.location;
		if (info != null) {
			owner.selectedTrackTitle = info.title;
			owner.selectedTrackArtist = info.artist;
			owner.selectedTrackAlbum = info.album;
		} else {
			owner.selectedTrackTitle = "";
			owner.selectedTrackArtist = "";
			owner.selectedTrackAlbum = "";
		}
		owner.selectedTrackDescription = "";
		// The name comes from the audio item, not the tags, so it is set even when info is null.
		owner.selectedTrackName = audioItem.title;

		owner.prepareTrackDialog();
		// The flag and the control update come after the dialog is prepared and before it is
		// shown.
		owner.showingTrackDialog = true;
		owner.updateControls();
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	} // end onTrackInfo
}
