/*
 * A mutable record of one cached track. It starts as READY with no file, and copy gives a caller a
 * snapshot that later changes to the entry do not touch.
 */
package com.ixdato.roqya.Sheikhs;

/**
 * One entry of an AudioCacheMap: the download status of a track's URI, whether its file exists
 * (the flag), its size, its temp path and the name of its file in the cache directory.
 */
public class CacheItem {

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    Status status = Status.READY;
    boolean flag;
    int size;
    String tempPath;
    String fileName;
    /** When the file was flagged as existing; the oldest file is the first to go. */
    long cachedTime;

    /** Stands for a key the cache doesn't know. */
    static CacheItem empty() {
        // A new item each call, so a caller may change it without affecting any other.
        return new CacheItem();
    }

    CacheItem copy() {
        // Copies every field one by one. A field added to the class must be added here too, or
        // copies lose it.
        CacheItem item = new CacheItem();
        item.status = status;
        item.flag = flag;
        item.size = size;
        item.tempPath = tempPath;
        item.fileName = fileName;
        item.cachedTime = cachedTime;
        return item;
    }
}
