/*
 * Keeps a cache of downloaded audio items keyed by source URI and coordinates separate worker
 * services that download files, load and save cache images, and update items of cache images that
 * are not current. Requests arrive through onStartCommand actions or direct calls on the bound
 * service. Results come back as local broadcasts to four inner receivers registered in onCreate;
 * these update item state, re-broadcast AudioCache events to the app and release the shared
 * foreground notification. Shared state ties this together: the active map, currentFileName, the
 * names of the load and save in flight, the pending-download set and a foreground counter.
 * Modification is tracked by comparing lastChangeTime with lastSaveTime, and a static name-to-map
 * registry is filled before a save is started.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a Service class which has
 * the following responsibilities:
 *
 * <ol>
 *     <li>Manage access to a cache of audio files
 *         stored on device storage.</li>
 *     <li>Start file downloader operations to download
 *         uncached items on request.</li>
 *     <li>Monitor the state of background tasks used to handle
 *         cache updates.</li>
 *     <li>Save the cache image to the file system as a
 *         separate action.</li>
 *     <li>Provide methods to monitor and update cache items,
 *         cache objects, or the cache image.</li>
 * </ol>
 *
 */

public class AudioCacheService extends Service implements iCache {

    /**
     * Process-local broadcast channel used both to register the worker receivers and to send every
     * AudioCache event; it is assigned in onCreate, which must run before any broadcast helper or
     * receiver registration.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size argument given to every fresh AudioCacheMap this class builds, whether from the field
     * initializer, onCreate or switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Optional extra observer; statusListener forwards each status change to it after the
     * STATUS_CHANGE broadcast, and only when it is non-null.
     */
    private StatusListener listener;

    /**
     * Name of the cache image the active map belongs to; empty means no name chosen yet. It tags
     * outgoing download and cancel requests, and the receivers compare replies against it to
     * decide whether an item belongs to the current image.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty; startSaving skips a second request for the same name,
     * and saver replies are honoured only when they carry this name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; loadFile suppresses a repeat request for it, and
     * loader replies clear it once they match.
     */
    private String loadingFileName;
    /**
     * Name waiting to be loaded once the save in flight ends; each saver reply loads it and clears
     * it, and loadFile clears it when that name is loaded directly.
     */
    private String queuedFileName = "";

    /**
     * Number of outstanding requests holding the foreground notification; it must drop by exactly
     * one per increment. When it reaches zero it is clamped to 0, pending changes are saved and
     * foreground state is dropped.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and new requests share one notification
     * configuration and only change text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download has been started and not yet finished; it is null whenever empty, so
     * every reader checks for null first and the last removal nulls it again.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set by every status change and every accepted load; isModified compares it with
     * lastSaveTime. For example, a change at 1000, a save started at 1200 and confirmed gives
     * lastSaveTime 1200, so the cache is clean; a further change at 1300 during that save leaves
     * it modified.
     */
    private long lastChangeTime;
    /**
     * Moved forward only by a SAVED reply matching savingFileName, and then to the save's start
     * time rather than the reply time, so changes made while saving still count as unsaved.
     */
    private long lastSaveTime;
    /** When the save in flight started; a matching SAVED reply moves lastSaveTime to it. */
    private long savingStartTime;

    /**
     * Each call raises the counter by one and re-posts the notification under the same id, so
     * concurrent downloads share one notification; every call must later be balanced by one
     * decrement.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        // Setup order matters: the broadcast manager must exist before the receivers are
        // registered, and the map needs its listeners attached before any worker reply can change
        // item state.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channel "audio_cache" is the id getNotificationBuilder uses; on API 26 and later
        // notifications need a channel, here low importance, hidden on the lock screen and without
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            final String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, but a null or the shared EMPTY instance is
        // replaced with a fresh one. statusListener is attached in a separate step because that
        // field is initialized after cache.
        if ((cache == null)||(cache == AudioCacheMap.EMPTY)) cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its null field; the filter lists the
        // downloader actions handled in FileDownloaderReceiver, and adding CATEGORY_DEFAULT lets
        // replies that carry that category still match.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // The saver replies SAVED, CANCELLED or ERROR for a file name; registering here also
        // resets savingFileName so no save counts as in flight.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting from empty rather than null means an empty name never matches a reply,
                // and any real file name differs from it.
                savingFileName = "";
            }
        }

        // The loader replies include FILE_NOT_FOUND, which on the merge path marks the file as not
        // found in preferences.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // The updater is started by FileDownloaderReceiver for downloads tagged with another cache
        // image's name; its replies arrive here.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started. Save and
     * load fall back to currentFileName when no FILENAME extra is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.ixdato.roqya.Sheikhs.AudioCache.action.START")) {

            // nothing to do here

        } else if (action.equals("com.ixdato.roqya.Sheikhs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
            // When both the extra and currentFileName are empty, filename stays empty and
            // startSaving ignores it, so nothing is saved.
            if ((filename == null)||(filename.length() == 0)) {
                if ((currentFileName != null)&&(currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true the save runs only if isModified; with it false, or
            // absent, the save always runs, subject to startSaving's own duplicate check.
            boolean isDirty = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.ONLY_IF_CHANGED", false);
            if ((!isDirty)||(isModified())) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixdato.roqya.Sheikhs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
            if ((filename == null)||(filename.length() == 0)) {
                if ((currentFileName != null)&&(currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            // loadFile ignores an empty name and a repeat of the load already in flight.
            loadFile(filename);
        } else if (action.equals("com.ixdato.roqya.Sheikhs.AudioCache.action.SET_ITEM")) {

            // nothing to do here

        } else if (action.equals("com.ixdato.roqya.Sheikhs.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one-to-one onto downloadItem's arguments; a missing FROM_URI
            // gives null, which downloadItem treats as not handled.
            String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixdato.roqya.Sheikhs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
            // A missing FROM_URI gives null, which deleteItem rejects and returns false.
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed the system does not restart the service just
        // to redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so no worker reply can reach this instance once the map
        // has been detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled: startSaving needs a non-null map, which it publishes
        // under currentFileName before starting the saver.
        saveIfModified();

        // The map can still live on in the static registry, so its listeners are cleared to stop
        // it from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients
        // reach the public methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Static registry shared by every instance in the process; a null or empty key is ignored, and
     * a null value removes the entry, since ConcurrentHashMap does not accept null values.
     */
    public static void putCache(String key, AudioCacheMap value) {
        if ((key != null)&&(key.length() > 0)) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (value != null) {
                    cachesByName.put(key, value);
                } else {
                    cachesByName.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, when the registry was never created, or when nothing
     * is stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap map = null;
        if ((key != null)&&(key.length() > 0)&&(cachesByName != null)) {
            map = cachesByName.get(key);
        }
        return map;
    }

    /**
     * When no map is registered under key, a fresh empty map becomes current, is registered and a
     * load of that file starts. Otherwise the registered map takes the listeners, optionally
     * merges the current items into itself, and becomes current. Example: with nothing registered,
     * switchCache("a", false) registers a new map under "a" and starts loading "a".
     */
    private void switchCache(String key, boolean merge) {
        AudioCacheMap map = getCache(key);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(key, cache);
            loadFile(key);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The merge is skipped when the registered map is already the current one, since
            // merging a map into itself adds nothing.
            if ((merge)&&(cache != null)&&(map != cache)) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set on both branches, so later downloads are tagged with the new name even while its
        // load is still running.
        currentFileName = key;
    }

    /**
     * Saves the current map under an explicit name, which setCurrentFile uses to store the
     * outgoing map before switching.
     */
    private void saveCache(String key) {
        startSaving(key, cache);
    }

    /**
     * Saves under currentFileName only; with no name chosen, startSaving ignores the request even
     * when changes exist.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * ArraySet keeps one entry per URI, so a DOWNLOADING reply for a URI already added by
     * downloadItem does not duplicate it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-tolerant lookup; false for a null URI or when no download is pending.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null)&&(fromUri != null)&&(pendingDownloads.contains(fromUri)));
    }

    /**
     * Every AudioCache event is sent with CATEGORY_DEFAULT; the download-related ones carry the
     * source URI and the local path as FROM_URI and TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.DOWNLOADING");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(response);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Generic error with FILE set to an empty string and no message; used when a worker fails
     * without giving details.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FILE", "");
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Error carrying a message; deleteItem and deleteListener pass the item's URI in the FILE
     * slot.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.ERROR_MESSAGE", errorMessage);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FILE", fileName);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Sent when a loaded image has been adopted or merged; FILENAME names the image file, not an
     * item.
     */
    final void broadcastLoaded(String fileName) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastSaved(String fileName) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.SAVED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Shared by saver and loader cancellations; the file name tells listeners which operation
     * ended.
     */
    final void broadcastCancelled(String fileName) {
        Intent response = new Intent();
        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Lazily built on the "audio_cache" channel, ongoing and alerting only once, so repeated
     * progress updates do not re-alert; callers set content text and progress each time they use
     * it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Strict comparison: equal stamps count as saved, so a save started in the same millisecond as
     * the last change leaves the cache clean.
     */
    private boolean isModified() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Ignores an empty name, a null map and a repeat of the save in flight. The map is published
     * under fileName before the saver starts, and the start time is captured now so the SAVED
     * reply can move lastSaveTime to it. A request for a different name replaces savingFileName,
     * after which replies for the earlier save no longer match.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName != null)&&(fileName.length() > 0)&&(map != null)) {
            if (! fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, map);
                intent.putExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Only one load per name at a time; loadingFileName is cleared by the loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR replies for that name, and by LOADED when it names the current
     * file.
     */
    final void loadFile(String fileName) {
        if ((fileName != null)&&(fileName.length() > 0)) {
            if (! fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A direct load of the queued name satisfies the queue, so the saver replies will
                // not load it a second time.
                if (fileName.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }

    /**
     * Turns downloader broadcasts into item status changes, AudioCache events and foreground
     * bookkeeping. A reply is handled for the current map when it is tagged with currentFileName
     * or its URI is tracked by the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isCurrentFile = false;

            // Tag set by downloadItem and cancelDownload from currentFileName at request time; a
            // mismatch means the request was made for another cache image.
            String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.AUDIO_CACHE_FILENAME");
            if ((fileName != null)&&(fileName.equals(currentFileName))) {
                isCurrentFile = true;
            }

            if ("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
                // Marks the item as downloading and adds it to the pending set, so a later
                // DOWNLOADED reply releases the foreground count.
                if ((fromUri != null)&&(fromUri.length() > 0) && ((isCurrentFile)||(cache.isTracked(fromUri)))) {
                    String toPath = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Sets the item's flag and DOWNLOADED status, fires the autoplay intent when
            // requested, clears the pending entry, broadcasts and releases the foreground hold.
            // Downloads for another cache image are also handed to the updater.
            if ("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean pendingHandled = false;
                String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0)) {
                    if ((isCurrentFile)||(cache.isTracked(fromUri))) {
                        String toPath = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // nothing we can do about it
                                }
                            }
                        }
                        // Checked before the URI is removed below, since isPending would be false
                        // afterwards and the foreground count would never drop.
                        if ((isCurrentFile)||(isPending(fromUri))) {
                            pendingHandled = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pendingHandled) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the URI is tracked in the current map, so the other image's
                    // copy of the item is updated by AudioCacheUpdater; all four strings must be
                    // non-empty for the updater to start.
                    if (! isCurrentFile) {
                        String toPath = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH");
                        if ((fileName != null)&&(! fileName.isEmpty()) &&
                                (fromUri != null)&&(! fromUri.isEmpty()) &&
                                (toPath != null)&&(! toPath.isEmpty())) {
                            Intent setItemIntent = new Intent("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra passes the autoplay flag and intent
                                // on to the updater along with the key, path and file name added
                                // below.
                                setItemIntent.putExtras(intent.getExtras());
                            }
                            setItemIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.AUDIO_CACHE_FILENAME", fileName);
                            setItemIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.KEY", fromUri);
                            setItemIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setItemIntent);
                        }
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only refreshes the notification; item status is unchanged. The display name is
                // the part after the last '/', or else the last '\\'; for example
                // "/files/audio/a.mp3" shows "a.mp3", and a path without separators is shown
                // whole.
                String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0) && ((isCurrentFile)||(cache.isTracked(fromUri)))) {
                    long progress = intent.getLongExtra("com.ixdato.roqya.Sheikhs.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.ixdato.roqya.Sheikhs.extra.TOTAL_BYTES", 0L);
                    String displayName = "";
                    String path = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH");
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) {
                            displayName = path.substring(index + 1);
                        } else {
                            displayName = path;
                        }
                    }
                    // Posted under the foreground notification's id, so progress replaces the
                    // content of the notification that startForeground raised.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED and releases the foreground hold the same way a
                // completed download does; no AudioCache event is sent for it.
                boolean pendingHandled = false;
                String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0) && ((isCurrentFile)||(cache.isTracked(fromUri)))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        pendingHandled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if ((isCurrentFile)||(pendingHandled)) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR and forwards the downloader's message when it has one; that
                // broadcast carries only ERROR_MESSAGE, while the fallback carries an empty FILE.
                boolean pendingHandled = false;
                String fromUri = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0) && ((isCurrentFile)||(cache.isTracked(fromUri)))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.ERROR_MESSAGE");
                    if ((errorMessage != null)&&(errorMessage.length() > 0)) {
                        Intent response = new Intent();
                        response.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.ERROR");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.ixdato.roqya.Sheikhs.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        broadcastError();
                    }
                    // Evaluated before removal for the same reason as on the DOWNLOADED path.
                    if (isCurrentFile || isPending(fromUri)) {
                        pendingHandled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if ((isCurrentFile) || (pendingHandled)) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Accepts only replies naming the save in flight. Every matching reply clears savingFileName
     * and then starts any queued load, so a queued load waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                if ((fileName != null)&&(fileName.equals(savingFileName))) {
                    // Uses the save's start time; example: started at 1200, a change at 1250,
                    // confirmed at 1400 gives lastSaveTime 1200 and isModified stays true.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null)&&(queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                if ((fileName != null)&&(fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null)&&(queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                if ((fileName != null)&&(fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null)&&(queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles replies for both plain loads started by loadFile and merge requests started by
     * requestLoad; the MERGE_AND_DELETE extra on the reply selects the path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                if ((fileName != null)&&(fileName.length() > 0)) {
                    boolean loadingWasHandled = false;
                    // Merge path: the map registered under fileName takes the current items,
                    // becomes current and is re-registered under currentFileName. The old file is
                    // deleted in the background, marked not found so requestLoad skips it, and
                    // dropped from the registry. With no registered map nothing changes and no
                    // LOADED is sent.
                    if (intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.MERGE_AND_DELETE", false)) {
                        if ((fileName != null)&&(fileName.length() > 0)&&(! fileName.equals(currentFileName))) {
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if ((map != cache)&&(cache != null)) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                // Registered under the current name so a later save of
                                // currentFileName writes the merged contents.
                                putCache(currentFileName, cache);
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean wasDeleted) {
                                            // nothing to do here
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Persisting the mark keeps requestLoad from asking for this file
                                // again, even after the process restarts.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null)&&(fileName.length() > 0)) {
                                    if (cachesByName != null) cachesByName.remove(fileName);
                                }
                                loadingWasHandled = true;
                            }
                        }
                        if (loadingWasHandled) {
                            // Stamping a change makes isModified true, so the next saveIfModified
                            // writes the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Plain path: only a load of the current file is adopted; switchCache with
                        // merge folds items gathered while loading into the registered map.
                        // Replies for other names leave loadingFileName set.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported; a stale reply for another name is ignored.
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                if ((fileName != null)&&(fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                // On the merge path a missing file is only marked not found, with no error event;
                // otherwise an error is sent if it is the load in flight.
                if (intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME");
                // Errors of merge requests are dropped without a broadcast; plain loads report a
                // generic error and clear loadingFileName.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.MERGE_AND_DELETE", false);
                if (! mergeAndDelete) {
                    if ((fileName != null)&&(fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to another cache image; SAVED
     * always reports DOWNLOADED, and every action releases the foreground hold only if the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =  intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    String path = intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY", false);
                    // Autoplay is read from the updater's reply extras, not from local state.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // nothing we can do about it
                            }
                        }
                    }
                    // When the DOWNLOADED path already cleared the key, the count was already
                    // released there and is not decremented twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only release the pending entry and the foreground hold;
                // no AudioCache event is sent.
                String key =  intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixdato.roqya.Sheikhs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =  intent.getStringExtra("com.ixdato.roqya.Sheikhs.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Convenience form: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadItem(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, the cached file still exists, or a download
     * was started. It returns false with no cache, an empty URI, or when a download is needed but
     * NetworkUtils reports no network.
     */
    public final boolean downloadItem(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean isHandled = false;
        if (isPending(fromUri)) {  // if the URI is already pending, this call is handled.
            isHandled = true;
        } else {
            // The foreground notification is raised, and foregroundCount incremented, before any
            // of the checks below, for every request not already pending; a request that starts
            // no download releases it again.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // Overwrite skips the cache check; an item marked cached whose file is gone falls
                // through and is downloaded again.
                if ((!overwrite) && (cache.isCached(fromUri))) {
                    String filePath = cache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        isHandled = true;
                    }
                }
                // download when the file is not cached, missing or is to be overwritten
                if ((!isHandled) && (NetworkUtils.isNetworkAvailable())) {
                    // Marks the item queued, creates the cache directory, and records a temp path
                    // in the map, while the downloader is told the final file path as TO_PATH.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    new File(cache.getDirectory()).mkdirs();
                    String path = cache.getTempPath(fromUri);
                    cache.setTempPath(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.TO_PATH", cache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY", autoPlay);
                    // Tags the request with the image name in use now; if the current file changes
                    // before completion, the DOWNLOADED reply takes the updater path instead.
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.OVERWRITE", overwrite);

                    // Pages served as text/html are listed as unacceptable so the downloader can
                    // reject them instead of saving them as audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.ixdato.roqya.Sheikhs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // Added only after the downloader was started, so the check below keeps the
                    // foreground hold for this request.
                    addPendingDownload(fromUri);
                    isHandled = true;
                }
            }
            // Example: a cached file that exists raises the count from 0 to 1 and this drops it
            // back to 0, which saves pending changes and stops foreground.
            if (!isPending(fromUri)) {
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfModified();
                    stopForeground(true);
                }
            }
        }
        return isHandled;
    }

    /**
     * Sends a cancel only for items queued or downloading; item state changes later, when the
     * downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(final String fromUri) {
        if ((cache != null)&&(fromUri != null)&&(fromUri.length() > 0)) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED)||(status == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.ixdato.roqya.Sheikhs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Acts only while NetworkUtils reports a network and the item is cached, and then returns true
     * even if the path is empty. An existing file is deleted in the background and the outcome is
     * broadcast; a file already gone just resets flag and status, with no broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean wasHandled = false;
        if ((cache != null)&&(fromUri != null)&&(fromUri.length() > 0)) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if ((path != null)&&(path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean wasDeleted) {
                                    if (wasDeleted) {
                                        // Runs in the deleter's callback, after the file is gone;
                                        // the flag is cleared and the status reset to READY so the
                                        // item can be downloaded again.
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            cache.setFlag(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    wasHandled = true;
                }
            }
        }
        return wasHandled;
    }

    /**
     * Accessors fall back to empty or false values whenever cache is null, which is the case after
     * onDestroy.
     */
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String key) {
        if (cache!= null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache!= null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public final boolean isTracked(String key) {
        if (cache!= null) {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache!= null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists, so callers need not check for
     * null.
     */
    public final CacheItem getItem(String key) {
        if (cache!= null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Sets the flag associated with the item indicating
     * whether it exists as a file.
     * @param key the unique key for the item to update
     * @param value whether the item exists
     */
    public final void setItemFlag(String key, boolean value) {
        // Delegates to the current map and does nothing when none exists.
        if (cache!= null) {
            cache.setFlag(key, value);
        }
    }

    /**
     * Assigns a new status to the item represented by
     * the given key.
     * @param key the unique key for the item to update
     * @param status the new status to use
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache!= null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Assigns a new item size to the item represented by
     * the given key.
     * @param key the unique key for the item to update
     * @param size the new item size
     */
    public final void setItemSize(String key, int size) {
        if (cache!= null) {
            cache.setSize(key, size);
        }
    }

    /**
     * Assigns a new status and a new size to the item
     * represented by the given key.
     * @param key the unique key for the item to update
     * @param size the new size of the item
     * @param status the new status to use
     */
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache!= null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Sets the name of the file associated with
     * the media collection.
     * @param fileName the name of the current file
     */
    public final void setCurrentFile(final String fileName) {
        // Same name: no-op. First name ever: the map in use is adopted with merge. Otherwise the
        // outgoing map is registered and saved under the old name, then switchCache runs without
        // merge. Example: from "a" to "b", "a" is saved and "b" is adopted from the registry, or
        // created empty and loaded.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) return;
                if ((currentFileName == null)||(currentFileName.length() <= 0)) {
                    switchCache(fileName, true);
                    return;
                }
                // Registering before saving keeps the outgoing map reachable under its old name
                // after cache moves to another map.
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Requests that the given cache file be loaded and merged
     * into the current cache, unless it was marked as not found
     * or is the current file.
     * @param fileName the file name of the cache to load
     */
    public final void requestLoad(String fileName) {
        // Tagging MERGE_AND_DELETE sends the loader's reply down the merge path, so the file's
        // items are folded into the current map and the file is deleted.
        if (fileName.length() > 0) {
            if (! wasNotFound(this, fileName)) {
                if (! fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ixdato.roqya.Sheikhs.extra.FILENAME", fileName);
                    intent.putExtra("com.ixdato.roqya.Sheikhs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Shared by all instances in the process and created on first putCache; maps stay here after
     * onDestroy.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Reads a persistent flag under the key "notfound_" plus the file name in the private
     * preferences file "AudioCacheService"; false for an empty name.
     */
    private static boolean wasNotFound(Context context, String fileName) {
        boolean notFound = false;
        if ((fileName != null)&&(fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * The editor's apply writes asynchronously, but the in-memory preferences reflect the value at
     * once, so wasNotFound sees it immediately.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null)&&(fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports a map's own file deletions; it is attached to every map this service builds or
     * adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Declared after deleteListener so the listener is already set when this initializer runs;
     * instance fields are initialized in source order.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to each adopted map; every change stamps lastChangeTime so the next saveIfModified
     * writes, broadcasts STATUS_CHANGE with the status name and the URI in FILE, and then notifies
     * listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.ixdato.roqya.Sheikhs.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.STATUS", status.name());
            statusIntent.putExtra("com.ixdato.roqya.Sheikhs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

}
