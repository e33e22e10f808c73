/*
 * Callback given to readTrackInfo for one item. When track info arrives it replaces the loading
 * dialog with the info dialog, taking title and location from the item and artist, album and genre
 * from the track info.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932029_41066fb343_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1602932029_41066fb343 owner;
    final AudioItem item;

    Audioplayer_1602932029_41066fb343_TrackInfoCallback(Audioplayer_1602932029_41066fb343 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info dialog (2) is shown, so both are never on screen
        // together.
        this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1602932029_41066fb343.cancelTrackInfoLookup(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null result blanks artist, album and genre, so values from a previously shown track do
        // not carry over.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        // The comment line is always empty on this path, whatever the track info holds.
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.location;
        Audioplayer_1602932029_41066fb343.updateTrackInfoText(this.owner);
        this.owner.showTrackInfo = true;
        Audioplayer_1602932029_41066fb343.prepareTrackInfoDialog(this.owner);
        // Called last, after every track field and showTrackInfo are set, so dialog 2 is built
        // from the new values.
        this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
