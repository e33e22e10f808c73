/*
 * Downloads files on the IntentService worker thread and reports each stage as a local broadcast:
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the source URI,
 * target path and options from the request intent, runs downloadFile, then broadcasts the outcome.
 * A CANCEL intent is handled in onStartCommand on the main thread, which sets the volatile
 * cancelled flags on the service and on the current ProgressListener; onProgress hands that flag
 * back to DownloadUtils. Each broadcast carries the request intent's extras when it has any, so
 * receivers can match it to their request. onCreate must run before any broadcast because it sets
 * broadcastManager.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast in this class, including those from ProgressListener, goes
     * through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
     * after the download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running job's TIMESTAMP extra, or 0 when the extra is absent; a CANCEL with an
     * older nonzero timestamp is ignored.
     */
    private volatile long timestamp;        // used with the cancel functionality
    /**
     * URI of the job now running; a CANCEL with a FROM_URI acts only when it equals this value.
     */
    private volatile String fromUri;        // used with the cancel functionality

    // Declare a ProgressListener object variable to allow it to be cancelled if this service is destroyed
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * FROM_URI is put after the copied extras, so it overrides any FROM_URI the request carried;
     * onStartCommand relies on this to report the running job's URI.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle callerExtras = intent.getExtras();
            if (callerExtras != null) broadcastIntent.putExtras(callerExtras);
        }
        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The error message can be null, since it comes from an exception's getMessage.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle callerExtras = intent.getExtras();
            if (callerExtras != null) broadcastIntent.putExtras(callerExtras);
        }
        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the target file, or null when either argument is null or the download throws
     * IOException. A directory in toPath gets a file name guessed from the URI, so a directory
     * with a URI ending in a.mp3 becomes that directory plus a.mp3. A cancelled download still
     * returns the file, which is why onHandleIntent checks the cancelled flag before the result.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;

        if (fromUri != null && toPath != null) {

            // See if a directory was provided or a file name was included
            file = new File(toPath);
            if (file.isDirectory()) {
                // Guess the file name
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) file = new File(file, filename);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // If the file exists and we're not forcing an overwrite, just return the file
            if (!overwrite && file.exists()) {
                // No DOWNLOADING or PROGRESS broadcast is sent here, but onHandleIntent still
                // reports DOWNLOADED for the existing file unless the job was cancelled.
                return file;
            }

            // Acquire a wifi lock to prevent wifi from sleeping during the download
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // The download still goes ahead without the lock.
                        e.printStackTrace();
                    }
                }

                // Broadcast the intent to indicate that the download is starting
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle callerExtras = intent.getExtras();
                    if (callerExtras != null) broadcastIntent.putExtras(callerExtras);
                }
                broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
                // This is the resolved path, so it includes the guessed file name when toPath was
                // a directory.
                broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);

                // Download the file
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                // A null file stops onHandleIntent from sending DOWNLOADED, since ERROR has
                // already been sent.
                file = null;
            } finally {
                // isHeld covers the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Flagging the listener makes its next onProgress return true, which tells the running
        // download to stop.
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a CANCEL; it is no download.
        if ("com.ixdato.roqya.Sheikhs.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        // A cancel stops only the job it was meant for.
        cancelled = false;
        // Stored in the fields so that a CANCEL arriving on the main thread while this job runs
        // can be matched to it.
        fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixdato.roqya.Sheikhs.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixdato.roqya.Sheikhs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.OVERWRITE", true);

        // Do the download
        if (fromUri != null && toPath != null) {

            // Download the file
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancel takes precedence even when downloadFile
            // returned a file.
            if (cancelled) {
                this.broadcastCancelled(fromUri, intent);
            } else {
                // Notify that the download was successful
                if (file != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        Bundle callerExtras = intent.getExtras();
                        if (callerExtras != null) broadcastIntent.putExtras(callerExtras);
                    }
                    broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", file.getAbsolutePath());
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

        } else {
            // Reached when FROM_URI or TO_PATH is missing, so the FROM_URI in this broadcast can
            // be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * reaches the job the worker thread is running now rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixdato.roqya.Sheikhs.FileDownloader.action.CANCEL")) {
                boolean doCancel = true;
                String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixdato.roqya.Sheikhs.extra.TIMESTAMP", 0);
                // A CANCEL stamped earlier than the running job, for example 100 against 200, was
                // meant for an older job and is skipped; a zero on either side turns this check
                // off.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    doCancel = false;
                }
                // A CANCEL without FROM_URI stops the current job whatever its timestamp;
                // otherwise the URI must be nonempty, equal the running job's URI and pass the
                // timestamp check. A flag set while no job runs is reset by the next
                // onHandleIntent, so it cannot stop a later job.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && doCancel)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    this.broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // The CANCEL intent is still handed to super, so it is also queued for onHandleIntent,
        // which skips it. The service goes on with the downloads queued before it and stops once
        // the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Callback for a single download: setTotalBytes records the size, getProgressStep returns a
     * byte step, and onProgress broadcasts PROGRESS and returns the cancel flag.
     */
    final class ProgressListener implements DownloadUtils.ProgressCallback {
        /**
         * Set from the main thread; once it is true, onProgress stops broadcasting and returns
         * true.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressStep() {
            // Returns the larger of 5% of the total and 2 MiB: a 100,000,000-byte total gives
            // 5,000,000, a 10,000,000-byte total gives 2,097,152, and an unknown total of 0 also
            // gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle callerExtras = intent.getExtras();
                    if (callerExtras != null) broadcastIntent.putExtras(callerExtras);
                }
                broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.PROGRESS_BYTES", progressBytes);
                // This is the value setTotalBytes last stored, or 0 if it was never called.
                broadcastIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Returning true reports the cancel to the caller of onProgress.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

}
