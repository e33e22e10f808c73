/*
 * Handles a looked-up TrackInfo: it closes the loading dialog, cancels the lookup, fills the
 * owner's info fields and shows the track info dialog. Artist, album and genre come from
 * trackInfo, or are blank when it is null. Title and description come from the item, and play
 * count is left blank. The dialog is prepared only after the text is updated.
 */
package com.ixdato.roqya.Sheikhs;

/**
 * Fills the track info fields from the received info and shows the track info dialog.
 */
final class TrackInfoCallback implements DialogCallback {
	final Audioplayer_1602932030_2832559ea1 owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1602932030_2832559ea1 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Audioplayer_1602932030_2832559ea1.cancelTrackInfoLookup(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = owner.infoGenre = owner.infoAlbum = "";
		}
		owner.infoPlayCount = "";
		owner.infoDescription = item.description;
		Audioplayer_1602932030_2832559ea1.updateTrackInfoText(owner);
		owner.trackInfoShown = true;
		Audioplayer_1602932030_2832559ea1.prepareTrackInfoDialog(owner);
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
