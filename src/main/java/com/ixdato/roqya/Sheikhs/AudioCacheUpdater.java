/*
 * Applies a finished download to a cache map that may no longer be in memory, then saves it. The
 * map comes from AudioCacheService, or from its file through AudioCacheLoader.read, or is made
 * empty when there is no file. It is registered before the change, so later lookups get the same
 * instance. setDownloaded and AudioCacheSaver.save then run on this worker thread, and onDestroy's
 * flag can stop the save.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being the current one: marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. Broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or CANCELLED with KEY.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the save on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 0x5550);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and nothing is broadcast.
        if (!"com.ixdato.roqya.Sheikhs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String extra = AudioCacheSaver.EXTRA;
        String fileName = intent.getStringExtra(extra + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(extra + "KEY");
        String path = intent.getStringExtra(extra + "PATH");
        // Failure and cancellation replies carry only KEY; PATH and the autoplay extras are added
        // after a save.
        Intent extras = new Intent().putExtra(extra + "KEY", key);
        String prefix = "com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map with the default size; any other read
                    // error goes to ERROR with nothing registered.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                AudioCacheService.putCache(fileName, map);
            }
            // The in-memory map keeps this change even when the save below is cancelled or fails.
            map.setDownloaded(key, path);
            if (AudioCacheSaver.save(this, fileName, map, () -> cancelled)) {
                // AUTOPLAY defaults to false and AUTOPLAY_INTENT may be null; both are passed
                // through unchanged for the receiver.
                extras.putExtra(extra + "PATH", path)
                        .putExtra(extra + "AUTOPLAY", intent.getBooleanExtra(extra + "AUTOPLAY", false))
                        .putExtra(extra + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(extra + "AUTOPLAY_INTENT"));
                AudioCacheSaver.broadcast(this, prefix + "SAVED", extras);
            } else {
                AudioCacheSaver.broadcast(this, prefix + "CANCELLED", extras);
            }
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, prefix + "ERROR", extras);
        }
    }
}
