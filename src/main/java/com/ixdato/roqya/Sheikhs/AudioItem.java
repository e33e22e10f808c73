/*
 * Immutable record for one row of the track list: ArrayAdapter shows the title through toString,
 * and location is what gets played, downloaded and used as the cache key.
 */
package com.ixdato.roqya.Sheikhs;

/** One track of a playlist. */
public class AudioItem {

    public final String title;
    public final String location;
    public final String description;
    /** The track's type, as its playlist gives it. */
    public final String fileType;

    public AudioItem(String title, String location, String description, String fileType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.fileType = fileType;
    }

    @Override
    public String toString() {
        return title;
    }
}
