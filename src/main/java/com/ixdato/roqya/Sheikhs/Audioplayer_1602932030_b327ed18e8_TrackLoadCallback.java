/*
 * Listener created for one item by this screen. The loaded source is forwarded with that item to
 * handleDownloadResult to start the track-info read, and a load error can only store its message
 * in the owner's errorMessage field.
 */
package com.ixdato.roqya.Sheikhs;

final class Audioplayer_1602932030_b327ed18e8_TrackLoadCallback implements TrackLoader.TrackLoadListener
{

    @Override
    public final void onSourceLoaded(MediaSource mediaSource)
    {
        // Passes the loaded source on together with the item it was requested for.
        Audioplayer_1602932030_b327ed18e8.handleDownloadResult(owner, item, mediaSource);
    }

    @Override
    public final void onLoadError(String message, int code)
    {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if (code == TrackLoader.ERROR_REFUSED || code == TrackLoader.ERROR_DOWNLOAD)
        {
            owner.errorMessage = message;
        }
    }

    Audioplayer_1602932030_b327ed18e8_TrackLoadCallback(Audioplayer_1602932030_b327ed18e8 player, AudioItem audioItem)
    {
        owner = player;
        item = audioItem;
    }

    final Audioplayer_1602932030_b327ed18e8 owner;
    final AudioItem item;
}
