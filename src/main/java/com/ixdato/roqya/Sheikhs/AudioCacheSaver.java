/*
 * Saves an in-memory cache map to its file on a worker thread, and holds helpers the loader and
 * updater share: the EXTRA prefix, the foreground notification and the local broadcast.
 * onHandleIntent looks the map up by name and calls save with a supplier that reads the cancelled
 * flag set by onDestroy. The boolean result, or a thrown IOException, picks the broadcast's action
 * suffix.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file in the app's private files and
 * broadcasts SAVED, CANCELLED (stopped mid-write) or ERROR with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    /**
     * Prefix of every extra name used by the cache services, AudioCacheLoader and
     * AudioCacheUpdater included.
     */
    static final String EXTRA = "com.ixdato.roqya.Sheikhs.extra.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it must enter the foreground at once. */
    static void startForeground(Service service, int id) {
        // Each caller passes its own id so the services' notifications stay apart; their onDestroy
        // removes it with stopForeground(true).
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    static void broadcast(Context context, String action, Intent extras) {
        Intent response = new Intent(action);
        // An intent's categories must all appear in a receiver's filter, and the receivers'
        // filters list CATEGORY_DEFAULT, so this one matches.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(response);
    }

    /**
     * Writes the map to the cache file: beside it first, then moved in place unless the job was
     * cancelled meanwhile; true when saved. The saver and the updater may write the same file, so
     * one writer at a time, each with the map as it is.
     */
    static boolean save(Context context, String fileName, AudioCacheMap map, BooleanSupplier cancelled) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // Writing to the .part file first means a failed or cancelled write never leaves a
        // half-written cache file under the real name.
        File partFile = new File(file.getPath() + ".part");
        // Holding the map's monitor keeps its synchronized setters out for the whole write and
        // rename, so the file matches one state of the map, and saves of the same map run one
        // after the other.
        synchronized (map) {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(partFile), StandardCharsets.UTF_8)) {
                map.write(out);
            }
            // Checked after writing, not during it, so cancelling throws away a finished write.
            if (cancelled.getAsBoolean()) {
                partFile.delete();
                return false;
            }
            // When the rename fails, the leftover .part file is removed and the IOException makes
            // the caller report ERROR.
            if (!partFile.renameTo(file)) {
                partFile.delete();
                throw new IOException("Unable to write " + file);
            }
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done on creation, before any intent is handled.
        startForeground(this, 0x5341);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent extras = new Intent().putExtra(EXTRA + "FILENAME", fileName);
        String prefix = "com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.";
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        try {
            // A name with no registered map ends in ERROR through the same catch.
            if (map == null) throw new IOException("No audio cache named " + fileName);
            boolean saved = save(this, fileName, map, () -> cancelled);
            broadcast(this, prefix + (saved ? "SAVED" : "CANCELLED"), extras);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, prefix + "ERROR", extras);
        }
    }
}
