/*
 * Shows the track-info dialog for an item whose tags are not read. It closes the loading dialog,
 * stops the lookup, resets the dialog and fills it from the item alone. The screen and the item
 * are fixed at construction.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932032_9c2a58a1cc_ShowTrackRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        // This fallback shows only the title and location, with every other info field emptied.
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        activity.cancelTrackInfoLookup();
        // Here the reset comes before the fields are filled and the text is set, whereas the
        // TrackInfoCallback resets just before showing.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.updateTrackInfoText();
        activity.trackInfoShown = true;
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1602932032_9c2a58a1cc_ShowTrackRunnable(Audioplayer_1602932032_9c2a58a1cc player, AudioItem audioItem)
    {
        activity = player;
        item = audioItem;
    }

    final Audioplayer_1602932032_9c2a58a1cc activity;
    final AudioItem item;
}
