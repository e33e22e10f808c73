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
		owner.loadTrackInfoAsync(audioItem, source);
	}
	
	@Override
	public final void onLoadError(String filename, int grouping) {
		// Only groupings -3 and -1 record the filename as the owner's last error message. Any
		// other value is dropped.
		if (grouping == -3 || grouping == -1) {
			owner.lastErrorMessage = filename;
		}
	} // end onError
	
} // end Audioplayer_1602932031_0cba397f81_TrackLoadCallback
