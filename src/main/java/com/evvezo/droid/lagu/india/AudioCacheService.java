/*
 * Keeps a map from audio URIs to cache items (download flag, path, status) and drives four helper
 * services (a downloader, a saver, a loader and an updater) by start intents. Their replies come
 * back as local broadcasts to four inner receivers, which update the map and re-broadcast
 * AudioCache events to the app. Maps are named by a cache file name and kept in a static registry,
 * with one of them current at a time. Saves and loads are tracked by file name in savingFile and
 * loadingFile. Running downloads are counted; while any runs the service stays in the foreground,
 * and when the count drops to zero a modified map is saved. A map counts as modified while
 * lastModified is later than lastSaved.
 */
package com.evvezo.droid.lagu.india;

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
 * Bound clients reach the public methods through the binder from onBind; started clients send
 * actions to onStartCommand. Both paths work on the same current map in cache.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager: onCreate sets it and registers, onDestroy unregisters it and clears
     * it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond timestamps from System.currentTimeMillis(). lastModified moves on every status
     * change and load; lastSaved moves only when a save succeeds. isModified compares the two.
     */
    private long lastSaved;
    private long lastModified;
    /**
     * Name of the cache file the map in cache belongs to, or empty before setCurrent. Downloads
     * stamp it into their intents, and replies are matched against it to tell the current map's
     * items from others.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty when none runs. startSaver skips a second save of the
     * same name, and saver replies naming any other file are ignored.
     */
    private String savingFile;
    /** When the running save started: what changed after it is not in that save. */
    private long savingSince;
    /**
     * Name of the plain load in flight, or empty. loadFile skips a repeat request for this name.
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they name it.
     */
    private String loadingFile;
    /**
     * A file waiting to be loaded once the running save ends. The saver receiver starts the load
     * on any outcome, and loadFile clears the field when it loads the same name.
     */
    private String pendingFile = "";
    /**
     * Number of downloads started by download() and not yet finished. Each receiver that ends a
     * tracked download decrements it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight. Created lazily by addPending and reset to null when it empties,
     * so every reader checks for null first. download() returns true at once for a URI already in
     * it.
     */
    private Set<String> pendingDownloads;
    /**
     * The current map. It is null only after onDestroy; the delegating getters then return empty
     * defaults instead.
     */
    AudioCacheMap cache;
    /**
     * Registry of maps by cache file name, shared by every instance because it is static. It is
     * created lazily by registerCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When set, it receives every status change after the change has been broadcast.
     */
    private StatusListener listener;
    public AudioCacheService() {
        // runs after the field initializers, so the delete listener is already set
        cache = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind, so bound clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered below and before any broadcast helper
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Neither the maps nor the callers of NetworkUtils have a Context to give.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the id
        // used by getNotificationBuilder; older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, light or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map, or the shared AudioCacheMap.EMPTY instance, is replaced by a new map of this
        // service's own before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attaching the listener makes every status change in the map set lastModified and send a
        // STATUS_CHANGE broadcast.
        cache.statusListener = statusListener;

        // Each block registers its receiver only when the field is null, so a receiver is never
        // registered twice. Each filter lists the helper's reply actions and the default category
        // that all replies carry.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.evvezo.droid.lagu.india.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evvezo.droid.lagu.india.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is running yet, so the empty name keeps startSaver's duplicate check
                // from skipping anything.
                savingFile = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so no reply can change the map while it
        // is handed over. Clearing savingFile below lets saveIfModified start even if an earlier
        // save was running, but its SAVED reply is no longer received, so lastSaved stays where it
        // is.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        // The map may stay in the static registry after the service is gone. Detaching both
        // listeners stops its callbacks from reaching this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on the delegating methods return their defaults: false, "", or
        // CacheItem.empty().
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry an action, because equals is called on it. Unknown actions
        // fall through and do nothing.
        String action = intent.getAction();
        if (action.equals("com.evvezo.droid.lagu.india.AudioCache.action.START")) {
            // no work for this action
        } else if (action.equals("com.evvezo.droid.lagu.india.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. When both are empty,
            // startSaver gets an empty or null name and returns without saving.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set the save runs only if the map is modified. For example,
            // lastModified 5000 and lastSaved 5000 skips the save, while lastModified 5200 runs
            // it.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCache(file);
            }
        } else if (action.equals("com.evvezo.droid.lagu.india.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(file);
        } else if (action.equals("com.evvezo.droid.lagu.india.AudioCache.action.SET_ITEM")) {
            // no work for this action
        } else if (action.equals("com.evvezo.droid.lagu.india.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT");
            // The boolean result of download is dropped for started requests. Callers learn the
            // outcome from the AudioCache broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evvezo.droid.lagu.india.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
            delete(uri);
        }
        // The service is not restarted with this intent if the system kills it.
        return START_NOT_STICKY;
    }
    /**
     * Given to every map this service adopts. The timestamp marks the map modified, so the next
     * saveIfModified writes it out.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String uri, CacheItem.CacheState state) {
            lastModified = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * Reports deletions started by the map as a DELETED broadcast, or as an ERROR broadcast whose
     * message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, final String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Handles replies from the downloader. A reply is acted on when its AUDIO_CACHE_FILENAME
     * equals currentFile, or when the current map already holds its URI. DOWNLOADED replies for
     * other cache files are also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFileName = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.AUDIO_CACHE_FILENAME");
            // The name stamped into the request by download or cancelDownload. It stops matching
            // once setCurrent has switched to another file.
            boolean isCurrent = audioFileName != null && audioFileName.equals(currentFile);
            if ("com.evvezo.droid.lagu.india.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!(isCurrent || cache.contains(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.TO_PATH");
                // Status, pending set and broadcast are updated together. Adding to the set twice
                // is harmless, so repeated DOWNLOADING replies change nothing more.
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPending(fromUri);
                broadcastDownloading(fromUri, toPath);
            } else if ("com.evvezo.droid.lagu.india.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY", false);
                    // The autoplay intent travels with the reply. If it has been cancelled,
                    // sending it throws, and the exception is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URI is removed from the set, because after the removal
                    // isPending would always be false.
                    boolean wasPending = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only downloads this service is tracking are counted down. For example, with
                    // two downloads started activeDownloads is 2; the first reply leaves 1 and the
                    // service stays in the foreground, while the second reaches 0, saves a
                    // modified map and leaves the foreground, removing the notification.
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                // This also runs when the block above has just handled a URI found in the current
                // map under another cache file's name. sendSetDownloaded returns early when the
                // name, URI or path is empty.
                if (!isCurrent) {
                    // not the current cache file: let the updater record the download
                    String toPath = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.TO_PATH");
                    sendSetDownloaded(audioFileName, fromUri, toPath, intent);
                }
            } else if ("com.evvezo.droid.lagu.india.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!(isCurrent || cache.contains(fromUri))) {
                    return;
                }
                // Missing extras default to 0. The byte counts are cast to int for the progress
                // bar.
                long progressBytes = intent.getLongExtra("com.evvezo.droid.lagu.india.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.evvezo.droid.lagu.india.extra.TOTAL_BYTES", 0);
                String text;
                String toPath = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.TO_PATH");
                // The notification shows only the file name. For example, a TO_PATH ending in
                // "/audio/a.mp3" shows "a.mp3".
                if (toPath != null) {
                    text = fileNameOf(toPath);
                } else {
                    text = "";
                }
                // The builder is shared, so the text set here stays on later builds until
                // download() resets it to "". Using the same id as startForeground updates the
                // foreground notification in place.
                Notification notification = getNotificationBuilder().setContentText(text)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.evvezo.droid.lagu.india.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!(isCurrent || cache.contains(fromUri))) {
                    return;
                }
                // The status change is broadcast through the map's listener. The counting below
                // mirrors the DOWNLOADED branch, without an extra broadcast.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.evvezo.droid.lagu.india.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!(isCurrent || cache.contains(fromUri))) {
                    return;
                }
                // An error with a message is reported for its URI; an error without one is
                // reported with an empty FILE.
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorFor(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
                // The same bookkeeping as for cancel: drop the URI from pending, count down, and
                // at zero save and leave the foreground.
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles replies from the saver. Only a reply naming savingFile is accepted, so a late reply
     * from an earlier save cannot end the current one. Each outcome clears savingFile and then
     * starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSaved moves only on success, to the save's start. After a cancelled or
                    // failed save, isModified stays true and the next saveIfModified tries again.
                    lastSaved = savingSince;
                    broadcastSaved(file);
                    savingFile = "";
                    // A waiting load starts only after the save has ended, whatever its outcome.
                    // loadFile already clears a matching pendingFile; the assignment also covers
                    // the case where loadFile skipped the request because that name was already
                    // loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader for two kinds of load: merge loads started by loadIfNeeded,
     * which carry MERGE_AND_DELETE, and plain loads started by loadFile. Merge replies are not
     * matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                if (file == null || file.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.MERGE_AND_DELETE", false);
                // A merge is announced as LOADED only if mergeAndDelete took the file in. The new
                // timestamp makes the merged map count as modified, so it is saved later.
                if (mergeAndDelete) {
                    if (mergeAndDelete(file)) {
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                } else {
                    // A plain LOADED is accepted only for the current file. setCurrentFile then
                    // takes the map registered under that name and, when it differs from the map
                    // in use, merges the in-use entries into it before adopting it.
                    if (file.equals(currentFile)) {
                        setCurrentFile(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // The missing file is remembered in preferences, so loadIfNeeded does not ask
                    // for it again.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without a broadcast or a not-found mark, so a
                // later loadIfNeeded may try it again.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Asks the loader to merge in another cache file and then delete it. The name must not be
     * null. A name marked not found, or equal to currentFile, starts nothing. For example, if the
     * preference "notfound_a" is true, loadIfNeeded("a") does nothing.
     */
    public void loadIfNeeded(String audioFileName) {
        if (audioFileName.length() <= 0) {
            return;
        }
        boolean should = true;
        if (audioFileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                should = !prefs.getBoolean("notfound_" + audioFileName, false);
            }
        }
        if (should && !audioFileName.equals(currentFile)) {
            Intent loadMapIntent = new Intent(this, AudioCacheLoader.class);
            loadMapIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", audioFileName);
            loadMapIntent.putExtra("com.evvezo.droid.lagu.india.extra.MERGE_AND_DELETE", true);
            startService(loadMapIntent);
        }
    }

    /**
     * Makes another cache file current. The same name changes nothing. With no current name yet,
     * the new name is adopted with a merge, so items gathered before any name was set are kept.
     * Otherwise the old map is registered and saved under its old name, and the new name is
     * adopted without a merge.
     */
    public void setCurrent(String audioFileName) {
        if (audioFileName.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (audioFileName.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(audioFileName, true);
                return;
            }
            registerCache(currentFile, cache);
            saveCache(currentFile);
        }
        setCurrentFile(audioFileName, false);
    }

    private void setCurrentFile(String audioFileName, boolean mergeFromCurrent) {
        // If no map is registered under this name, one is registered at once and a load is
        // started: the map in use when it is to be merged, else a fresh empty map. The LOADED
        // reply then calls back with mergeFromCurrent set.
        AudioCacheMap newCache = getCache(audioFileName);
        if (newCache == null) {
            // The map in use is kept and registered under the new name only when merging is asked
            // for. Otherwise a fresh map waits for the load.
            if (!mergeFromCurrent || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusListener;
            registerCache(audioFileName, cache);
            loadFile(audioFileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The merge is skipped when both references are the same map, so a map is never merged
            // into itself.
            if (mergeFromCurrent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set after the load request. The LOADED reply arrives later through the receiver, which
        // accepts it only when its name equals currentFile.
        currentFile = audioFileName;
    }

    /**
     * A null map removes the entry and an empty name is ignored. A later put under the same name
     * replaces the earlier map.
     */
    public static void registerCache(String audioFileName, AudioCacheMap theMap) {
        if (audioFileName == null || audioFileName.length() <= 0) {
            return;
        }
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCaches != null) {
            if (theMap != null) {
                audioCaches.put(audioFileName, theMap);
            } else {
                audioCaches.remove(audioFileName);
            }
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created, or a name with no map.
     */
    public static AudioCacheMap getCache(String audioFileName) {
        if (audioFileName == null || audioFileName.length() <= 0 || audioCaches == null) {
            return null;
        }
        return audioCaches.get(audioFileName);
    }

    /**
     * Folds the map loaded from another cache file into the current one and retires that file. It
     * relies on a map being registered under file when LOADED arrives. For example, with
     * currentFile "b" and file "a", map "a" takes in b's entries, becomes current and is
     * registered as "b"; the stored file "a" is deleted, "notfound_a" is set and "a" leaves the
     * registry. It returns false for an empty name, the current file, or no registered map.
     */
    private boolean mergeAndDelete(String file) {
        if (file == null || file.length() <= 0) {
            return false;
        }
        if (file.equals(currentFile)) {
            return false;
        }
        AudioCacheMap mergeMap = getCache(file);
        if (mergeMap == null) {
            return false;
        }
        if (mergeMap != null) {
            mergeMap.deleteListener = deleteListener;
            mergeMap.statusListener = statusListener;
            if (mergeMap != cache && cache != null) {
                mergeMap.merge(cache);
            }
            cache = mergeMap;
            registerCache(currentFile, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The
        // deletion runs asynchronously, and its result is ignored.
        File cacheFile = getFileStreamPath(file);
        final String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                }
            };
            FileDeleteTask deleteTask = new FileDeleteTask(callback);
            deleteTask.execute(path);
        }
        // The mark is set whether or not a file existed, so loadIfNeeded will not load this name
        // again.
        markNotFound(AudioCacheService.this, file);
        if (file != null && file.length() > 0 && audioCaches != null) {
            audioCaches.remove(file);
        }
        return true;
    }

    /**
     * A no-op when there is no map. A real change reaches statusListener, which marks the map
     * modified and broadcasts it.
     */
    public void setState(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Reports the map's downloaded flag only; whether the file still exists on disk is not checked
     * here.
     */
    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    public void setCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setDownloaded(uri, cached);
        }
    }

    /**
     * With no map an empty item is returned instead of null.
     */
    public CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public void setProgress(String uri, int percentComplete) {
        if (cache != null) {
            cache.setProgress(uri, percentComplete);
        }
    }

    public boolean isLoaded(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    /**
     * With no map the empty string is returned.
     */
    public String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public String getCachedFilePath(String fileName) {
        // A CacheItem's fileName is the file's absolute path. With no map or no name, the result
        // is the empty string.
        return cache == null || fileName == null ? "" : fileName;
    }

    public boolean enqueueDownload(String uri) {
        // Same as download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download has been started. Returns false when there is no map, the URI is empty, or the
     * network is unavailable.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // An item flagged as downloaded whose file has gone is downloaded again instead of
                // being reported as cached.
                if (cache.isDownloaded(uri)) {
                    String path = cache.getPath(uri);
                    if (new File(path).exists()) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.ALREADY_IN_CACHE");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        doneIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", uri);
                        doneIntent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(doneIntent);
                        return true;
                    }
                }
            }
            // NetworkUtils uses the context set in onCreate.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; the directory may already exist.
                dir.mkdirs();
                // The new path is stored in the map before the intent is built, and the intent
                // reads it back from the map.
                String toPath = cache.createPath(uri);
                cache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", uri);
                intent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.evvezo.droid.lagu.india.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY", autoplay);
                // Stamping the current name lets the receiver tell, after a later setCurrent, that
                // a reply belongs to another cache file and must go to the updater.
                intent.putExtra("com.evvezo.droid.lagu.india.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.evvezo.droid.lagu.india.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.evvezo.droid.lagu.india.extra.OVERWRITE", overwrite);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.evvezo.droid.lagu.india.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // An empty text clears whatever a previous download's progress left in the shared
                // builder.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each download started counts as one active download and puts the service in the
                // foreground; the receivers count down and leave the foreground at zero.
                activeDownloads++;
                // The service enters the foreground before the downloader starts, so the
                // notification exists before the first PROGRESS reply updates it.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // From here on isPending is true for the URI, so repeated requests return at the
                // top without starting a second download.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. Nothing changes here; the CANCELLED reply
     * from the downloader updates status and counts.
     */
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.evvezo.droid.lagu.india.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.evvezo.droid.lagu.india.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.evvezo.droid.lagu.india.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    public boolean delete(final String uri) {
        // Returns false when there is no map, the URI is empty or the item is not flagged as
        // downloaded. Otherwise the result is true, even when the path
        // is empty and nothing changes.
        if (cache != null && uri != null && uri.length() > 0 && cache.isDownloaded(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The deletion is asynchronous. On success the item is reset and DELETED
                    // broadcast; on failure it stays flagged as downloaded and an ERROR names the
                    // path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // file is already gone: just reset the item
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * One plain load per name at a time. Requesting a different name replaces loadingFile, so
     * CANCELLED, FILE_NOT_FOUND and ERROR replies for the earlier name no longer match.
     */
    final void loadFile(String audioFileName) {
        if (audioFileName != null && audioFileName.length() > 0 && !audioFileName.equals(loadingFile)) {
            Intent loadMapIntent = new Intent(this, AudioCacheLoader.class);
            loadMapIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", audioFileName);
            loadingFile = audioFileName;
            startService(loadMapIntent);
            if (audioFileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Saves the map in use under the given name, which need not be currentFile; setCurrent uses it
     * to save the old map under its old name.
     */
    private void saveCache(String audioFileName) {
        startSaver(audioFileName, cache);
    }

    /**
     * Skips an empty name, a null map and a name already being saved. Registering first makes
     * getCache(name) return this map by the time the saver runs.
     */
    private void startSaver(String audioFileName, AudioCacheMap dataMap) {
        if (audioFileName == null || audioFileName.length() <= 0 ||
                dataMap == null || audioFileName.equals(savingFile)) {
            return;
        }
        Intent saveMapIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(audioFileName, dataMap);
        saveMapIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", audioFileName);
        savingFile = audioFileName;
        // For example, a change at 1000 and a save started at 2000 that succeeds set lastSaved to
        // 2000. A change at 2500, during the save, still leaves isModified true.
        savingSince = System.currentTimeMillis();
        // From API 26 a background app must use startForegroundService, which requires the started
        // service to call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(saveMapIntent);
        } else {
            startService(saveMapIntent);
        }
    }

    private boolean isModified() {
        // For example, lastModified 3000 and lastSaved 2000 is modified; equal values are not.
        return (lastModified > lastSaved);
    }

    private void saveIfModified() {
        if (isModified()) {
            // Saved under currentFile; when that is empty, startSaver returns without saving.
            startSaver(currentFile, cache);
        }
    }

    /**
     * The set is created on first use and reset to null by the receivers when it empties.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Built once and reused for both the foreground notification and progress updates. Its channel
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    } // getNotificationBuilder

    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Stores the flag "notfound_" plus the name in the "AudioCacheService" preferences that
     * loadIfNeeded reads. apply writes asynchronously. It is static and takes the context as a
     * parameter.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    private void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes as its enum constant name and the URI under FILE.
        statusChangeIntent.putExtra("com.evvezo.droid.lagu.india.extra.STATUS", status.name());
        statusChangeIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(statusChangeIntent);
    }

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error with no particular item; it uses the same action as
        // broadcastErrorFor.
        errorIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evvezo.droid.lagu.india.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent fileReadyIntent = new Intent();
        // The AudioCache broadcasts below all carry the default category, matching the category
        // used by the filters in this service.
        fileReadyIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.DOWNLOADED");
        fileReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileReadyIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", fromUri);
        fileReadyIntent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(fileReadyIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent fileDeletedIntent = new Intent();
        fileDeletedIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.DELETED");
        fileDeletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileDeletedIntent.putExtra("com.evvezo.droid.lagu.india.extra.FROM_URI", fromUri);
        fileDeletedIntent.putExtra("com.evvezo.droid.lagu.india.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(fileDeletedIntent);
    }

    private void broadcastSaved(String file) {
        Intent cacheSavedIntent = new Intent();
        cacheSavedIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.SAVED");
        cacheSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheSavedIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(cacheSavedIntent);
    }

    final void broadcastLoaded(String file) {
        Intent cacheLoadedIntent = new Intent();
        cacheLoadedIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.LOADED");
        cacheLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheLoadedIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(cacheLoadedIntent);
    }

    final void broadcastCancelled(String file) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.evvezo.droid.lagu.india.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.evvezo.droid.lagu.india.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }
    /**
     * Keeps the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "/x/a.mp3" gives "a.mp3", "C:\\d\\b.mp3" gives "b.mp3", a name with no separator
     * comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int lastSlashPos = filePath.lastIndexOf('/');
        if (lastSlashPos < 0) {
            lastSlashPos = filePath.lastIndexOf('\\');
        }
        if (lastSlashPos >= 0) {
            filePath = filePath.substring(lastSlashPos + 1);
        }
        return filePath;
    }

    /**
     * Hands a finished download for another cache file to the updater. Every extra of the reply is
     * copied, including AUTOPLAY and AUTOPLAY_INTENT, then the name, KEY and PATH are added. It
     * does nothing unless all three values are non-empty. ContextCompat uses
     * startForegroundService from API 26 and startService before it.
     */
    private void sendSetDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent intent) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent serviceIntent = new Intent("com.evvezo.droid.lagu.india.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
        serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.KEY", fromUri);
        serviceIntent.putExtra("com.evvezo.droid.lagu.india.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, serviceIntent);
    }
    /**
     * Handles replies from the updater. SAVED fires any autoplay intent and always broadcasts
     * DOWNLOADED. All three actions count down a download that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvezo.droid.lagu.india.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // A URI already counted down by the downloader receiver is no longer pending here,
                // so only the broadcast is sent and the count is not lowered twice.
                if (isPending(uri)) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // Cancel and error replies from the updater end the tracked download without any
                // broadcast.
                if (isPending(uri)) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.evvezo.droid.lagu.india.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evvezo.droid.lagu.india.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isPending(uri)) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
