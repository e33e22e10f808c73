/*
 * Loads a saved cache file on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent calls the static read, which fills a fresh AudioCacheMap from the UTF-8 file in
 * the app's private files and which AudioCacheUpdater also calls. onDestroy sets the cancelled
 * flag, and it is checked only after reading, so a stopped service never registers the map it
 * read.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read, CANCELLED when the service was stopped meanwhile. FILENAME and
 * MERGE_AND_DELETE are echoed.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file is absent, which callers handle apart from other
     * IOExceptions. The map gets the default size and no delete listener, so evictions report to
     * nobody until deleteListener is set.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(context.getFileStreamPath(fileName)), StandardCharsets.UTF_8))) {
            map.read(in);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        // Built before reading, so every outcome, errors included, echoes the request's FILENAME
        // and MERGE_AND_DELETE (false when the request has none).
        Intent extras = new Intent()
                .putExtra(AudioCacheSaver.EXTRA + "FILENAME", fileName)
                .putExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", false));
        String prefix = "com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.";
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // The read itself is never interrupted; cancelling only keeps a finished map from
            // being registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, prefix + result, extras);
    }
}
