/*
 * Downloads a track's location into a "tracks" folder in the app cache on its own thread, then
 * hands the local file or an error back to the listener on the main looper. start() spawns the
 * worker. cancel() sets a volatile flag that the download's progress callback and the final check
 * both read. Every outcome goes through report(), so listener methods only ever run on the main
 * thread. The error codes tell a download failure, a cancel and a non-audio reply apart.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Fetches a track's file into the app's cache, for reading its tags, and reports on the main
 * thread: onSourceLoaded with the local file, or onLoadError with a message and a code.
 */
public class TrackLoader {

    /** The download failed. */
    static final int ERROR_DOWNLOAD = -1;
    /** The lookup was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server sent something that is not audio. */
    static final int ERROR_REFUSED = -3;

    public interface TrackLoadListener {
        void onSourceLoaded(MediaSource mediaSource);

        void onLoadError(String message, int code);
    }

    private final File file;
    private final String location;
    private final TrackLoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the main thread writes it in cancel() and the loader thread reads it.
     */
    private volatile boolean cancelled;

    TrackLoader(Context context, String location, TrackLoadListener listener) {
        File dir = new File(context.getCacheDir(), "tracks");
        // The folder is created before any download writes into it. mkdirs simply returns false
        // when the folder already exists.
        dir.mkdirs();
        // The file name is location.hashCode() in hex; for example, a hash of 255 gives "ff". The
        // same location therefore always reuses the same path.
        this.file = new File(dir, Integer.toHexString(location.hashCode()));
        this.location = location;
        this.listener = listener;
    }

    void start() {
        // Each call runs load() on a new thread named "TrackLoader", so the caller never blocks on
        // the network.
        new Thread(this::load, "TrackLoader").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void load() {
        try {
            DownloadUtils.download(location, file, "audio/*", Collections.singletonList("text/html"), new DownloadUtils.ProgressCallback() {
                @Override
                public int getProgressStep() {
                    // The progress callback is consulted every 65536 bytes (64 KiB).
                    return 64 * 1024;
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    // Hands the cancel flag back to DownloadUtils at each step.
                    return cancelled;
                }

                @Override
                public void setTotalBytes(long bytes) {
                }
            });
            // Checked again after the download returns. A cancel() that came before this point is
            // then reported as ERROR_CANCELLED, never as a loaded source.
            if (cancelled) {
                report(null, "Cancelled: " + location, ERROR_CANCELLED);
            } else {
                report(new MediaSource(file), null, 0);
            }
        } catch (DownloadUtils.UnacceptableContentException e) {
            report(null, e.getMessage(), ERROR_REFUSED);
        } catch (IOException e) {
            // Some IOExceptions carry no message, so toString() is used to keep the error text
            // non-null.
            report(null, e.getMessage() != null ? e.getMessage() : e.toString(), ERROR_DOWNLOAD);
        }
    }

    private void report(MediaSource source, String message, int code) {
        // Posting to the main-looper handler moves the callback off the loader thread. A null
        // source selects onLoadError, and message and code matter only then.
        handler.post(() -> {
            if (source != null) {
                listener.onSourceLoaded(source);
            } else {
                listener.onLoadError(message, code);
            }
        });
    }
}
