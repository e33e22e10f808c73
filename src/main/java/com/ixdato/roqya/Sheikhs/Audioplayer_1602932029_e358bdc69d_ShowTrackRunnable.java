/*
 * Runnable for the no-info path of this screen. It closes the loading dialog, stops the lookup,
 * takes only the path and file type from the item, blanks title, artist, album and comment, and
 * then opens the info dialog.
 */
package com.ixdato.roqya.Sheikhs;

/**
 * Opens the tag editor with blank fields when no track info is available.
 */
final class Audioplayer_1602932029_e358bdc69d_ShowTrackRunnable implements Runnable
{
	private final AudioItem item;

	private final Audioplayer_1602932029_e358bdc69d activity;

	Audioplayer_1602932029_e358bdc69d_ShowTrackRunnable(Audioplayer_1602932029_e358bdc69d activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run()
	{
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
		Audioplayer_1602932029_e358bdc69d.hideTrackInfoProgress(this.activity);
		this.activity.tagFilePath = item.location;
		this.activity.tagTitle = "";
		this.activity.tagArtist = "";
		this.activity.tagAlbum = "";
		this.activity.tagComment = "";
		this.activity.tagFileType = this.item.fileType;
		// updateTagFields reads all six tag fields, so it is called only after each of them has
		// been assigned.
		Audioplayer_1602932029_e358bdc69d.updateTagFields(this.activity);
		this.activity.editingTags = true;
		// As in the loaded-info path: the fields and editingTags are set first.
		Audioplayer_1602932029_e358bdc69d.prepareTagEditing(this.activity);
		this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
