/*
 * Keeps per-URI download records for one cache file and caps how many of them are flagged as
 * present on disk. All state sits in an insertion-ordered map guarded by the object's own monitor.
 * Listeners are read into locals and called after the lock is released, so their callbacks never
 * run while it is held. The setters change entries, write and read turn the map into and back from
 * a tab-separated text file that starts with a header line, and mergeFrom copies another map's
 * items in.
 */
package com.ixdato.roqya.Sheikhs;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: per key (a track's URI) a CacheItem. Files are kept in one
 * directory, named from their URIs, and at most maxFiles of them at a time: flagging one more
 * deletes the oldest, through deleteListener.
 */
public class AudioCacheMap {

    /**
     * Gets the evicted key, the path that was deleted and whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean wasDeleted);
    }

    /** A shared empty map; AudioCacheService never puts items in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * First line of every cache file; read rejects a file whose first line differs.
     */
    private static final String HEADER = "AudioCacheMap 1";

    private final int maxFiles;
    /**
     * Insertion order means write emits items in the order they were first tracked, and read into
     * an empty map restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int maxFiles, DeleteListener deleteListener) {
        this.maxFiles = maxFiles;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing item, or creates and stores an empty one, so every setter tracks the
     * key from then on. Callers must hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Locks this map, then the other. Items of the other replace any with the same key here, each
     * through CacheItem.copy.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Goes through getItem, so an untracked key yields the status of CacheItem.empty() rather than
     * failing.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener is read once into a local so a concurrent change can't null it between the
     * check and the call, and it runs on the caller's thread after the lock is released.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /** Sets whether the item exists as a file; a new file past maxFiles deletes the oldest one. */
    public void setFlag(String key, boolean value) {
        String oldestKey = null;
        String oldestPath = null;
        synchronized (this) {
            CacheItem item = item(key);
            // cachedTime is stamped only on a false-to-true change, so flagging an already cached
            // key again keeps its age.
            if (value && !item.flag) item.cachedTime = System.currentTimeMillis();
            item.flag = value;
            int cached = 0;
            long oldestTime = Long.MAX_VALUE;
            // Counts flagged items and finds the oldest flagged one other than key, so the item
            // just flagged is never the one evicted. Example: with maxFiles 2 and A (time 10) and
            // B (time 20) flagged, flagging C counts 3 and evicts A.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().flag) {
                    cached++;
                    if (!entry.getKey().equals(key) && entry.getValue().cachedTime < oldestTime) {
                        oldestTime = entry.getValue().cachedTime;
                        oldestKey = entry.getKey();
                    }
                }
            }
            // A null oldestKey means key is the only flagged item, and it is kept even when
            // maxFiles is 0.
            if (cached <= maxFiles || oldestKey == null) return;
            // The path is taken while locked and before the flag is cleared; the file delete,
            // status change and callback follow outside the lock.
            oldestPath = getFilePath(oldestKey);
            items.get(oldestKey).flag = false;
        }
        boolean wasDeleted = new File(oldestPath).delete();
        // The evicted key stays tracked but goes back to READY, so it can be downloaded again.
        setStatus(oldestKey, CacheItem.Status.READY);
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onDeleted(oldestKey, oldestPath, wasDeleted);
    }

    public String getDirectory() {
        // Under the external storage root, not in the private files where the cache file itself
        // lives.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixdato.roqya.Sheikhs/files/audio").getAbsolutePath();
    }

    public synchronized String getFilePath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /** The item's file name, or one named from the URI, made unique by the URI's hash. */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null) return item.fileName;
        // Example: a key ending in /a.mp3 gets the hex of its hashCode, an underscore and a.mp3,
        // so two URIs ending in the same name get different files unless their hashes collide.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.tempPath != null) return item.tempPath;
        // Without a stored temp path, the file path with .part appended is used.
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so a caller's changes never reach the map; an untracked key gives
        // CacheItem.empty() and is not added.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /** Marks the key downloaded to the file at path, for AudioCacheUpdater. */
    synchronized void setDownloaded(String key, String path) {
        // Only the last path element is stored, and getFileName prefers it over the name built
        // from the URI. No eviction check runs here; that is left to setFlag.
        CacheItem item = item(key);
        item.fileName = new File(path).getName();
        item.status = CacheItem.Status.DOWNLOADED;
        item.flag = true;
        item.cachedTime = System.currentTimeMillis();
    }

    /** Writes the items, a line each: flag, size, cached time, file name and key. */
    synchronized void write(Writer out) throws IOException {
        out.write(HEADER + "\n");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The key goes last so read can split into five and keep any tab inside the key; a
            // null file name is written empty. Status and tempPath are not written.
            out.write(item.flag + "\t" + item.size + "\t" + item.cachedTime + "\t" + (item.fileName != null ? item.fileName : "") + "\t" + entry.getKey() + "\n");
        }
    }

    /** Reads what write wrote; a cached item comes back DOWNLOADED, any other READY. */
    synchronized void read(BufferedReader in) throws IOException {
        if (!HEADER.equals(in.readLine())) throw new IOException("Not an audio cache file");
        String line;
        while ((line = in.readLine()) != null) {
            // Example: "true", 1024, 5000, an empty name and a URI, all tab-separated, read as
            // flag true, size 1024, cachedTime 5000 and no file name. A line with fewer than five
            // fields fails the whole read.
            String[] fields = line.split("\t", 5);
            if (fields.length != 5) throw new IOException("Bad audio cache line: " + line);
            // An item already tracked under the same key is overwritten field by field, and its
            // tempPath stays.
            CacheItem item = item(fields[4]);
            // parseBoolean yields false for anything but "true" in any case, so a bad flag field
            // is not an error.
            item.flag = Boolean.parseBoolean(fields[0]);
            try {
                item.size = Integer.parseInt(fields[1]);
                item.cachedTime = Long.parseLong(fields[2]);
            } catch (NumberFormatException e) {
                throw new IOException("Bad audio cache line: " + line, e);
            }
            item.fileName = fields[3].isEmpty() ? null : fields[3];
            item.status = item.flag ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
        }
    }
}
