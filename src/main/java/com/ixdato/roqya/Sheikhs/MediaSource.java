/*
 * An immutable holder of the local file a track plays from.
 */
package com.ixdato.roqya.Sheikhs;

import java.io.File;

/** A track's file on this device, fetched by TrackLoader or kept by the audio cache. */
public class MediaSource {

    public final File file;

    public MediaSource(File file) {
        this.file = file;
    }
}
