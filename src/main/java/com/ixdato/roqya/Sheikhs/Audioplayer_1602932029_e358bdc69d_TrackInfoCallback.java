/*
 * Callback passed to readTrackInfo for one item. On arrival it closes the loading dialog, stops
 * the lookup, fills the tag fields from the item and the track info, and shows the info dialog
 * after resetting it.
 */
package com.ixdato.roqya.Sheikhs;

/**
 * Fills the tag editor from loaded track info and opens the editing dialog.
 */
final class Audioplayer_1602932029_e358bdc69d_TrackInfoCallback implements DialogCallback
{
	private final AudioItem item;

	private final Audioplayer_1602932029_e358bdc69d activity;

	Audioplayer_1602932029_e358bdc69d_TrackInfoCallback(Audioplayer_1602932029_e358bdc69d activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Audioplayer_1602932029_e358bdc69d.hideTrackInfoProgress(this.activity);
		// The path and file type always come from the item, whether or not track info was read.
		this.activity.tagFilePath =
			this.item.location;
		// Null track info clears title, artist and album instead of keeping the previous track's
		// values.
		if (null != trackInfo)
		{
			this.activity.tagTitle =
				trackInfo.title;
			this.activity.tagArtist =
				trackInfo.artist;
			this.activity.tagAlbum =
				trackInfo.album;
		}
		else
		{
			this.activity.tagTitle =
				"";
			this.activity.tagArtist =
				"";
			this.activity.tagAlbum =
				"";
		}
		// The comment is cleared on every call, because no track info value is read into it here.
		this.activity.tagComment =
			"";
		this.activity.tagFileType =
			this.item.fileType;
		// The tag fields must be set before this call, and editingTags before prepareTagEditing().
		Audioplayer_1602932029_e358bdc69d.updateTagFields(this.activity);
		this.activity.editingTags =
			true;
		Audioplayer_1602932029_e358bdc69d.prepareTagEditing(this.activity);
		this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
