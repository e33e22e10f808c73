/*
 * A single-method callback through which a track-info lookup hands back its result.
 */
package com.ixdato.roqya.Sheikhs;

/** Receives a track's tags on the main thread; null when its file has none. */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
