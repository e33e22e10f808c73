package com.ixdato.roqya.Sheikhs;

/**
 * Passes a download result for an item to the player and keeps the message of errors of type -3 or -1.
 */
final class TrackLoadCallback implements TrackLoader.TrackLoadListener {
	final Audioplayer_1602932030_2832559ea1 owner;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1602932030_2832559ea1 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSourceLoaded(MediaSource result) {
		Audioplayer_1602932030_2832559ea1.handleDownloadResult(owner, item, result);
	}

	@Override
	public final void onLoadError(String message, int type) {
		// Only types -3 and -1 record the message. Other types leave downloadError as it was.
		if (type == TrackLoader.ERROR_REFUSED
				|| type == TrackLoader.ERROR_DOWNLOAD) {
			owner.downloadError = message;
		}
	}
}
