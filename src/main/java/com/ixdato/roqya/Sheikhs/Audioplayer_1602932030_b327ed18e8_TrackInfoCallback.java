/*
 * Callback handed to readTrackInfo for one item. It takes the title and description from the item
 * and the track title, artist and album from the read info, then pushes the text, resets the
 * dialog and shows the info dialog.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932030_b327ed18e8_TrackInfoCallback implements DialogCallback {

    Audioplayer_1602932030_b327ed18e8_TrackInfoCallback(Audioplayer_1602932030_b327ed18e8 player,
                                         AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1602932030_b327ed18e8.cancelTrackInfoLookup(owner);
        // itemTitle is taken from the item before the null check, so it is set even when no info
        // was read.
        owner.itemTitle = item.title;
        // A null TrackInfo leaves the track fields as empty strings, the same as the fallback in
        // ShowTrackRunnable.
        if (trackInfo != null) {
            owner.trackTitle = trackInfo.title;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
        } else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        // The subtitle field is cleared on every call, because no track info value is read into
        // it.
        owner.trackSubtitle = "";
        owner.itemSubtitle = item.description;
        Audioplayer_1602932030_b327ed18e8.updateTrackInfoText(owner);
        // All fields are set before dialog 2 is shown, so it is built from this item's values.
        owner.showingInfo = true;
        Audioplayer_1602932030_b327ed18e8.prepareTrackInfoDialog(owner);
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1602932030_b327ed18e8 owner;
    final AudioItem item;
}
