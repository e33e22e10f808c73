/*
 * Runnable for the no-info case of this screen. It closes the loading dialog, stops the lookup,
 * resets the dialog, sets the owner's info fields and then opens the info dialog.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932030_b327ed18e8_ShowTrackRunnable implements Runnable
{

    Audioplayer_1602932030_b327ed18e8_ShowTrackRunnable(Audioplayer_1602932030_b327ed18e8 player, AudioItem audioItem)
    {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the path taken when no track info is available. The track fields are cleared so
        // values from a previous track are not shown, and only the item title and subtitle remain.
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1602932030_b327ed18e8.cancelTrackInfoLookup(owner);
        // Here the reset comes before the fields are assigned, whereas the info callback resets
        // after updateTrackInfoText.
        Audioplayer_1602932030_b327ed18e8.prepareTrackInfoDialog(owner);
        owner.itemTitle = item.title;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackSubtitle = "";
        owner.itemSubtitle = item.description;
        Audioplayer_1602932030_b327ed18e8.updateTrackInfoText(owner);
        owner.showingInfo = true;
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    /**
     * Both are fixed at construction: the owner whose fields are written and the item whose title
     * and description fill them.
     */
    final Audioplayer_1602932030_b327ed18e8 owner;
    final AudioItem item;
}
