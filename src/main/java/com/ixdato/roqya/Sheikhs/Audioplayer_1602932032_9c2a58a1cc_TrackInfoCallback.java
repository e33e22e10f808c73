package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_9c2a58a1cc_TrackInfoCallback
        implements DialogCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The lookup dialog is removed and the lookup cancelled before the info dialog is shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.infoTitle = item.title;
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, whether or not info was found.
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.updateTrackInfoText();
        activity.trackInfoShown = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1602932032_9c2a58a1cc_TrackInfoCallback(Audioplayer_1602932032_9c2a58a1cc audioplayer_1602932032_9c2a58a1cc, AudioItem audioitem)
    {
        activity = audioplayer_1602932032_9c2a58a1cc;
        item = audioitem;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
    final AudioItem item;
}
