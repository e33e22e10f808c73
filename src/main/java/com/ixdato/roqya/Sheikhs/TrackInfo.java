/*
 * Holds a track's five text tags and reads them from a MediaSource's local file. read opens the
 * file with MediaMetadataRetriever, extracts title, artist, album, genre and year, and frees the
 * retriever on every path. A missing tag becomes an empty string, so callers never see null fields
 * on a returned object. A null result covers both a file with no tags at all and a file that
 * cannot be read.
 */
package com.ixdato.roqya.Sheikhs;

import android.media.MediaMetadataRetriever;

/** The tags of a track's file. */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackInfo(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /** Reads the tags with MediaMetadataRetriever, off the main thread; null when there are none. */
    static TrackInfo read(MediaSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.file.getAbsolutePath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all five tags are absent; if any one tag is present, an object is
            // returned and the missing tags become "".
            if (title == null && artist == null && album == null && genre == null && year == null) return null;
            return new TrackInfo(blank(title), blank(artist), blank(album), blank(genre), blank(year));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a path it cannot open; that case
            // and other runtime failures give null, the same as a file without tags.
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is released after the early return as well. A
                // failure here is swallowed because the result is already decided.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    private static String blank(String value) {
        return value != null ? value : "";
    }
}
