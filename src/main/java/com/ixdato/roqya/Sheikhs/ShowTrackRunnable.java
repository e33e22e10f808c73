/*
 * Shows the track info dialog for an item using only its title and description, leaving artist,
 * genre, album and play count blank. It first closes the loading dialog and cancels any pending
 * lookup, and it prepares the dialog before filling the owner's fields and refreshing the text.
 */
package com.ixdato.roqya.Sheikhs;

/**
 * Shows the track info dialog using only the item's own data.
 */
final class ShowTrackRunnable implements Runnable {
	final Audioplayer_1602932030_2832559ea1 owner;
	final AudioItem item;

	ShowTrackRunnable(Audioplayer_1602932030_2832559ea1 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Audioplayer_1602932030_2832559ea1.cancelTrackInfoLookup(owner);
		Audioplayer_1602932030_2832559ea1.prepareTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = owner.infoGenre = owner.infoAlbum = owner.infoPlayCount = "";
		owner.infoDescription = item.description;
		Audioplayer_1602932030_2832559ea1.updateTrackInfoText(owner);
		owner.trackInfoShown = true;
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
