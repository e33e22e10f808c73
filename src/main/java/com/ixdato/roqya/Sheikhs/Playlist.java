/*
 * Holds a playlist as four parallel arrays indexed by track, with two helpers. PlaylistFile saves
 * the playlist to an app-private JSON file through a .part file, and loads it back, under a state
 * that another thread can cancel. PlaylistExpander builds a new Playlist by concatenating batches
 * of arrays. Track i is files[i], titles[i], descriptions[i] and trackTypes[i], so all four arrays
 * need one length: build checks this, the constructors do not.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: an id, a title and its tracks as four parallel arrays, each track's location
 * (files), title, description and type.
 */
public class Playlist {

    /**
     * The fields are final, but the arrays are shared rather than copied, so changing an element
     * changes the playlist.
     */
    public final String id;
    public final String title;
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    /** An empty playlist, for a PlaylistManager to expand. */
    public Playlist(String id, String title) {
        // Four separate empty arrays, so a track count of 0 holds for all of them.
        this(id, title, new String[0], new String[0], new String[0], new String[0]);
    }

    Playlist(String id, String title, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.title = title;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Reads and writes a playlist in the app's private files, as JSON with the time it was
     * written. Setting state to CANCELLED from another thread stops a load or a save.
     */
    public static class PlaylistFile {

        public enum LoadState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * volatile so that a CANCELLED written by another thread is seen by the read loop. Every
         * other change goes through finish.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        /**
         * Null until the constructor gives it or a load reaches DONE; save needs it non-null.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; hasFailed() when it can't be read. */
        public void load(Context context, String name) throws IOException {
            // finish fails only when the state is already CANCELLED, so a cancelled file never
            // starts another load.
            if (!finish(LoadState.LOADING)) return;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes. The return leaves the state
                    // CANCELLED and the playlist unchanged.
                    if (state == LoadState.CANCELLED) return;
                    content.write(buffer, 0, count);
                }
            }
            try {
                // Invalid JSON, or a missing id, timestamp or array, throws JSONException, which
                // turns into FAILED instead of propagating. A missing title gives null.
                JSONObject json = new JSONObject(content.toString("UTF-8"));
                long written = json.getLong("timestamp");
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null),
                        strings(json.getJSONArray("files")), strings(json.getJSONArray("titles")),
                        strings(json.getJSONArray("descriptions")), strings(json.getJSONArray("trackTypes")));
                // The fields are replaced only if no cancel came during parsing, so a load
                // cancelled then keeps the previous playlist and timestamp.
                if (finish(LoadState.DONE)) {
                    timestamp = written;
                    playlist = read;
                }
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        /**
         * Returns the stored playlist without reading any file; the context is not used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            // As with load, a file already cancelled writes nothing.
            if (!finish(LoadState.SAVING)) return;
            // The time is taken before writing but stored only after the rename succeeds.
            long written = System.currentTimeMillis();
            File file = context.getFileStreamPath(name);
            // Writing to name.part and then renaming keeps the old file whole if the write fails.
            File partFile = new File(file.getPath() + ".part");
            try {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("timestamp", written)
                        .put("files", new JSONArray(playlist.files))
                        .put("titles", new JSONArray(playlist.titles))
                        .put("descriptions", new JSONArray(playlist.descriptions))
                        .put("trackTypes", new JSONArray(playlist.trackTypes));
                try (OutputStream out = new FileOutputStream(partFile)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            // A cancel that came during the write drops the part file and keeps the old file and
            // timestamp.
            if (!finish(LoadState.DONE)) {
                partFile.delete();
            } else if (partFile.renameTo(file)) {
                timestamp = written;
            } else {
                partFile.delete();
                throw new IOException("Unable to write " + file);
            }
        }

        /** Moves the job on to the given state unless it was cancelled meanwhile. */
        private synchronized boolean finish(LoadState end) {
            if (state == LoadState.CANCELLED) return false;
            state = end;
            return true;
        }

        /**
         * JSON null entries become Java null; every other entry is read as a string.
         */
        private static String[] strings(JSONArray array) throws JSONException {
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }

    /**
     * Builds a new playlist from the tracks its four arrays are given, with the tracks that
     * expand appends; cancel stops it.
     */
    public static class PlaylistExpander {

        private enum State {PENDING, RUNNING, FINISHED}

        private final String id;
        private final String title;
        /**
         * Public and replaced on each expand; null until the first expand.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * volatile, like cancelled, so another thread polling isRunning or isCancelled sees the
         * latest value.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Null counts as empty, so append(x, null) returns a new copy of x: ["a", "b"] and null
         * give a new ["a", "b"].
         */
        private static String[] append(String[] first, String[] second) {
            if (first == null) first = new String[0];
            if (second == null) second = new String[0];
            String[] result = new String[first.length + second.length];
            System.arraycopy(first, 0, result, 0, first.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }

        /**
         * Each call appends its batch after the earlier ones, and lengths are not compared until
         * build. For example, expand(["f1"], ["t1"], ["d1"], ["m1"]) followed by expand(["f2"],
         * ["t2"], ["d2"], ["m2"]) leaves files as ["f1", "f2"].
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /** A new playlist with all the tracks, or null when cancelled or the arrays' lengths differ. */
        public Playlist build() {
            // The state becomes FINISHED even when build returns null.
            state = State.FINISHED;
            // Appending null copies each array, so the built playlist shares no array with this
            // expander, and a never-set array becomes empty.
            String[] files = append(this.files, null);
            int count = files.length;
            String[] titles = append(this.titles, null);
            String[] descriptions = append(this.descriptions, null);
            String[] trackTypes = append(this.trackTypes, null);
            // Two files but one title gives titles.length 1 against a count of 2, so build returns
            // null. A build with no expand and no cancel gives an empty playlist.
            if (cancelled || titles.length != count || descriptions.length != count || trackTypes.length != count) {
                return null;
            }
            return new Playlist(id, title, files, titles, descriptions, trackTypes);
        }

        public void cancel() {
            // Only build and isCancelled read the flag, so an expand already running still
            // completes.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
