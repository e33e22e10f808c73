/*
 * Operations a bound client performs on the audio cache. It can queue, cancel and delete downloads
 * by source URI, and look up an item's path, file name, tracking and cache state by key. It can
 * also edit an item's flag, size and status, and choose which saved cache file is current or
 * merged in.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.PendingIntent;

/** What AudioCacheService offers a bound client. */
public interface iCache {
    boolean downloadItem(String fromUri);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    String getDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    CacheItem getItem(String key);

    void setItemFlag(String key, boolean value);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

    void setCurrentFile(String fileName);

    void requestLoad(String fileName);
}
