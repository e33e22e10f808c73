/*
 * Listener that ties one item to this screen. A loaded source goes with the item to
 * handleMediaSource, which starts the track-info read, and a load error can only store its message
 * on the activity.
 */
package com.ixdato.roqya.Sheikhs;

/**
 * Passes the media source loaded for one item back to the activity.
 */
final class Audioplayer_1602932029_e358bdc69d_TrackLoadCallback implements TrackLoader.TrackLoadListener
{
	private final AudioItem item;

	private final Audioplayer_1602932029_e358bdc69d activity;

	Audioplayer_1602932029_e358bdc69d_TrackLoadCallback(Audioplayer_1602932029_e358bdc69d activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onSourceLoaded(MediaSource mediaSource)
	{
		// The item captured at construction is passed on, so the info callback fills the fields
		// for the requested track.
		Audioplayer_1602932029_e358bdc69d.handleMediaSource(this.activity,
			this.item, mediaSource);
	}


	/**
	 * Status messages with other codes are dropped, and the last kept message stays.
	 */
	@Override
	public final void onLoadError(String status,
		int statusCode)
	{
		// Only codes -3 and -1 keep the status message.
		if (statusCode == TrackLoader.ERROR_REFUSED || statusCode == TrackLoader.ERROR_DOWNLOAD)
		{
			this.activity.loadStatusMessage =
				status;
		}
	}
}
