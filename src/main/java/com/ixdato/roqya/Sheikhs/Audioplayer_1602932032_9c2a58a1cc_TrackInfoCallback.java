/*
 * Fills the owner screen's info fields from a track's tags and shows the info dialog.
 * handleDownloadResult makes one for the item whose source was loaded. Title and location always
 * come from the item, and a null TrackInfo blanks artist, album and year.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_9c2a58a1cc_TrackInfoCallback
        implements DialogCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The lookup dialog is removed and the lookup cancelled before the info dialog is shown.
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        activity.cancelTrackInfoLookup();
        activity.infoTitle = item.title;
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, whether or not info was found.
        activity.infoComment = "";
        activity.infoLocation = item.location;
        // The text is built from the fields first, and prepareTrackInfoDialog then runs right
        // before showDialog.
        activity.updateTrackInfoText();
        activity.trackInfoShown = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1602932032_9c2a58a1cc_TrackInfoCallback(Audioplayer_1602932032_9c2a58a1cc player, AudioItem audioItem)
    {
        activity = player;
        item = audioItem;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
    final AudioItem item;
}
