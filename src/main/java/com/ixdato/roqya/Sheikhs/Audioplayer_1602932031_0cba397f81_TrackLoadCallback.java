/*
 * Listens to the loading of one audio item for the owner player. A loaded source goes, with the
 * item, to the owner's asynchronous track-info lookup. A load error may be kept as the owner's
 * last error message. It opens no dialog itself.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932031_0cba397f81_TrackLoadCallback
	implements TrackLoader.TrackLoadListener {

	final Audioplayer_1602932031_0cba397f81 owner;
	final AudioItem audioItem;

	Audioplayer_1602932031_0cba397f81_TrackLoadCallback(
		Audioplayer_1602932031_0cba397f81 owner,
		AudioItem audioItem) {

		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onSourceLoaded(MediaSource source) {
		// The item kept at construction tells the lookup which track the source belongs to.
		owner.loadTrackInfoAsync(audioItem, source);
	}
	
	@Override
	public final void onLoadError(String message, int code) {
		// Only codes -3 and -1 record the message as the owner's last error message. Any
		// other value is dropped.
		if (code == TrackLoader.ERROR_REFUSED || code == TrackLoader.ERROR_DOWNLOAD) {
			owner.lastErrorMessage = message;
		}
	} // end onLoadError
	
} // end Audioplayer_1602932031_0cba397f81_TrackLoadCallback
