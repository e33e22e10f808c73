/*
 * Runnable that opens the track-info dialog for an item when no metadata was read. It closes the
 * loading dialog, stops the lookup, resets the dialog, fills the owner's track fields from the
 * item alone and then shows the info dialog.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932029_41066fb343_ShowTrackRunnable implements Runnable {
    final Audioplayer_1602932029_41066fb343 owner;
    final AudioItem item;

    Audioplayer_1602932029_41066fb343_ShowTrackRunnable(Audioplayer_1602932029_41066fb343 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The no-info path: all detail fields are blanked and only the title and location come from
     * the item.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1602932029_41066fb343.cancelTrackInfoLookup(this.owner);
        // Here the dialog is reset before any field is assigned, whereas the info callback resets
        // it after updateTrackInfoText.
        Audioplayer_1602932029_41066fb343.prepareTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.location;
        Audioplayer_1602932029_41066fb343.updateTrackInfoText(this.owner);
        this.owner.showTrackInfo = true;
        // Shown only after all fields are assigned, as in the info callback.
        this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
