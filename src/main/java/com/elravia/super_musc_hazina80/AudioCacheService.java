package com.elravia.super_musc_hazina80;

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
import android.net.ConnectivityManager;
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
 * AudioCacheService can be used to manage the local cache and provides a service API for it
 * Binding to this service will give you a service object that implements the AudioCacheApi interface
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Map of cache maps, with the key being their filename so that they can be loaded again later
    private static Map<String, AudioCacheMap> cacheMaps;

    // Default cache size passed to new cache maps
    private static final int MAX_CACHE_SIZE_MB = 1024;

    // Pending save or load requests
    private String saveFilename;
    private String loadFilename;
    /**
     * An empty string means no file is selected; selectFile relies on this.
     */
    private String currentFilename = "";
    /**
     * Holds a load deferred until the running save finishes.
     */
    private String pendingLoadFilename = "";

    // Local broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver for status broadcast intents from the FileDownloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Standard broadcast receiver onReceive callback
         * Unpacks the broadcast intent extras based on the action
         * Updates the cache items and re-broadcasts items if they are for the currently loaded file
         * Starts the AudioCacheUpdater service to update the background cache if the current cache is not loaded
         *
         * @param context the context
         * @param intent  the broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as "not for the current cache". The item is still
            // handled below when the current map already holds its URI.
            boolean forCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));
            // If download started and we support this cache file, update status and add to pending downloads
            if ("com.elravia.super_musc_hazina80.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.TO_PATH");
                        // Update the item status and add to pending if it isn't already there
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // If download finished, update item state, dismiss the progress notification if finished
            if ("com.elravia.super_musc_hazina80.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.TO_PATH");
                        // Update item status, mark as existing
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // nop
                                }
                            }
                        }
                        // This must be read before removePendingDownload on the next line, since
                        // isPending is false once the key is removed. Only downloads that were
                        // counted through showForegroundNotification should reach
                        // onDownloadFinished.
                        boolean foregroundDownload = (forCurrentCache || isPending(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (foregroundDownload) {
                            onDownloadFinished();
                        }
                    }
                    // If the downloaded file is not for the currently loaded cache, call the updater service to update the background cache
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.elravia.super_musc_hazina80.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copy extras from the downloader broadcast intent
                            if (intent != null) {
                                // The downloader extras are copied first, so KEY and PATH put
                                // below are added on top of them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.elravia.super_musc_hazina80.extra.KEY", fromUri);
                            updateIntent.putExtra("com.elravia.super_musc_hazina80.extra.PATH", path);
                            // On Android 8 and later, a service started this way must call
                            // startForeground itself within the system time limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show progress notification
                String fromUri = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.elravia.super_musc_hazina80.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elravia.super_musc_hazina80.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = fileNameFromPath(path);
                        }
                        Notification progressNotification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // The same id as the foreground notification is used, so progress updates
                        // replace it instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update item status and dismiss progress notification
                String fromUri = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || currentCache.contains(fromUri)) {
                        // Only update to cancelled if the item is for this cache
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only downloads that were counted in the foreground count are released.
                        // An item merely present in the map does not decrement it.
                        if (forCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update item status and dismiss progress notification
                String fromUri = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || currentCache.contains(fromUri)) {
                        // Only update to error if the item is for this cache
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errMsg = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.elravia.super_musc_hazina80.extra.FILE", errMsg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for status broadcast intents from the AudioCacheSaver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Standard broadcast receiver onReceive callback
         * Unpacks the broadcast intent extras based on the action, and re-broadcast the same action to all local listeners
         * @param context the context
         * @param intent the broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                // Only the save this service last started is tracked. Broadcasts for any other
                // filename, or arriving after onDestroy reset saveFilename, are ignored.
                if (filename != null && filename.equals(saveFilename)) {
                    // The save counts from its start, so a change made while it ran stays unsaved.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    saveFilename = "";
                    // Loads requested during a save wait until the save ends, whether it
                    // succeeded, was cancelled or failed. loadFile also clears pendingLoadFilename
                    // when the names match; clearing it again here covers the case where loadFile
                    // skipped the request.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // A load was pending, start the load
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // A load was pending, start the load
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // Notify error
                    broadcastError();
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // A load was pending, start the load
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver to handle broadcast intents from the AudioCacheLoader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handle AudioCacheLoader broadcast intents for different actions
         * @param context the context
         * @param intent the broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // A background cache is now loaded, merge it with the active cache and delete the background cache object
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Non-merge load results count only if the file is still the selected one.
                        // A result for a file switched away from is dropped, and loadFilename
                        // stays set in that case.
                        if (filename.equals(currentFilename)) {
                            // The placeholder map created by switchToFile may have collected
                            // changes while the load was running. Merging it into the map
                            // registered for this filename keeps those changes.
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadFilename = "";
                        }
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if ("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // If an expected file is not found, we can remember this as a preference
                // to avoid trying to continually load it
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.MERGE_AND_DELETE", false);
                // Background merge files that are missing get a persistent flag, so loadAndMerge
                // does not keep requesting them.
                if (mergeAndDelete) {
                    // A background cache was not found, mark it down as one we should not try to load again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if  ("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.MERGE_AND_DELETE", false);
                // Errors from background merges are silent; only the tracked foreground load
                // reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadFilename)) {
                    broadcastError();
                    loadFilename = "";
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out in either branch. Only a tracked download
                    // also releases its share of the foreground count.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Wrapper for the current status callback which will call any previously assigned listener and re-broadcast the status change as a local intent
     */
    private AudioCacheApi.StatusListener savedStatusListener;
    private AudioCacheApi.StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change moves lastChangeTime forward, which hasUnsavedChanges compares
            // with lastSavedTime.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast a status change intent
            Intent i = new Intent();
            i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.elravia.super_musc_hazina80.extra.STATUS", status.name());
            i.putExtra("com.elravia.super_musc_hazina80.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            // If a listener was saved, call that listener
            if (savedStatusListener != null) {
                // Any listener stored in savedStatusListener is called after the broadcast.
                savedStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Callback for the current cache map when deleting a file has finished
     * Makes a broadcast intent to notify all local listeners of the result
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteFinished(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Keep track of requests to download files which are not yet finished
    private Set<String> pendingDownloads;

    // Notification bits
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int foregroundCount;

    // The current local broadcast manager instance
    LocalBroadcastManager localBroadcastManager;

    // Last cache change time in milliseconds
    private long lastChangeTime;

    // Last cache save time in milliseconds
    private long lastSavedTime;

    // Start time of the save that is running, in milliseconds
    private long saveStartTime;

    // The current local CacheMap, updated by the loader / downloader services
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    public AudioCacheService() {
    }

    /**
     * Utility method to get a filename from a full path
     * @param path the path to extract the filename from
     * @return the filename part of the path without directory
     */
    static String fileNameFromPath(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Gets the default cache size
     * @return default cache size
     */
    static int getDefaultCacheSize() {
        return MAX_CACHE_SIZE_MB;
    }

    /**
     * Adds a cache object to the map of all available cache objects, or removes it if the object is null
     * @param filename cache filename
     * @param cacheMap the cache object
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        // ConcurrentHashMap rejects null keys and values, so null or empty names are ignored and a
        // null cacheMap means removal. The map is static, so entries outlive this service for as long
        // as the process runs.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets a cache object by filename
     * @param filename cache filename
     * @return the cache object or null if not found locally
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            // Returns null before any putCache call, as well as for unknown names.
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Checks if a cache file is marked as not found
     * @param context the context
     * @param filename the cache filename
     * @return true if marked as not found
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // Flags are stored in the "AudioCacheService" preferences under "notfound_" plus
                // the filename. Nothing in this class clears them.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Marks a cache file as not found, so that we don't try to load it again
     * @param context the context
     * @param filename the cache filename
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    // apply() writes asynchronously; a read in the same process still sees the new
                    // value.
                    edit.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds instead of onBind.
        return true;
    }

    /**
     * Creates the service objects and registers local broadcast receivers
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used by getNotificationBuilder. Low importance
            // keeps download notices silent.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The network queries and the cache maps' download directory need this context
        NetworkState.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        AudioCacheMap.directory = getDir("audio_cache", MODE_PRIVATE).getAbsolutePath();

        // Ensure current cache is instantiated
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching the listener here is what routes item status changes into broadcasts and
        // lastChangeTime.
        currentCache.statusListener = statusCallback;

        // Register local broadcast listener for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elravia.super_musc_hazina80.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elravia.super_musc_hazina80.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register local broadcast listener for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration forgets any save that was pending before.
                saveFilename = "";
            }
        }

        // Register local broadcast listener for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // A fresh registration forgets any load that was pending before.
                loadFilename = "";
            }
        }

        // Register local broadcast listener for AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elravia.super_musc_hazina80.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Clean up service objects and listeners
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches the half-torn-down service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveFilename was already reset to "" above, so startSave cannot mistake this for a save
        // already in progress. It must run before currentCache is nulled, because startSave
        // registers the map in the static map and the saver is started with only the filename.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Just default behaviour
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Just default behaviour
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles different actions passed into the service via an intent
     * @param intent the intent describing the action
     * @param flags additional flags
     * @param startId the service call ID (not used)
     * @return single flag START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null intent or action throws here.
        String action = intent.getAction();
        if (action.equals("com.elravia.super_musc_hazina80.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.elravia.super_musc_hazina80.AudioCache.action.SAVE_CACHE")) {
            // Save the cache, optionally only if it has unsaved changes
            // If no filename is specified then the current filename is used
            String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.ONLY_IF_CHANGED", false);
            // With onlyIfChanged, the save is skipped unless a status change happened after the
            // last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elravia.super_musc_hazina80.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FILENAME");
            // If not specified and we have an active filename, then we'll use that
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.elravia.super_musc_hazina80.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.elravia.super_musc_hazina80.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elravia.super_musc_hazina80.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.elravia.super_musc_hazina80.extra.FROM_URI");
            deleteFile(key);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Gets whether this cache object has changes that haven't been saved
     * @return true if there are unsaved changes
     */
    private boolean hasUnsavedChanges() {
        // Both are millisecond wall-clock times. A change at 1000 and a save at 1000 counts as
        // saved; a change at 1001 does not.
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Saves this cache object if it has unsaved changes
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * Starts the saver service to write a cache map to a file
     * @param filename file to write the cache map to
     * @param cacheMap the cache map object to write
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // A save already running for this filename is not started twice. saveFilename is what
            // the saver receiver matches against.
            if (cacheMap != null && !filename.equals(saveFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cacheMap);
                i.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
                saveFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Saves the current cache map with the filename specified
     * @param filename the filename to save to
     */
    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Saves the currently loaded cache to the current filename
     */
    private void saveCurrent() {
        putCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Starts the loader service to load a cache file from disk
     * @param filename the filename of the cache file to load
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load already running for this filename is not started twice. Unlike saves, loads
            // use a plain startService.
            if (!filename.equals(loadFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
                loadFilename = filename;
                startService(i);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Creates a re-usable download notification builder instance
     * @return the notification builder object
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused, so content text set on one build persists into
        // the next.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds a key to the set of pending download actions
     * Creates this download set if necessary
     * @param key item key (source URI)
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set exists only while downloads are pending. It is created on first add and
            // dropped when it empties, so null means none pending.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Remove a key from the set of pending download items
     * Discards the download set when they are all complete
     * @param key item key (source URI)
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }


    /**
     * True if there are pending downloads for items with the specified key
     * @param key item key (source URI)
     * @return true if the item has a pending download currently underway
     */
    boolean isPending(String key) {
        // A null key is never pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * When a download is finished, decrements the foreground count
     * When it reaches zero, saves any changes and stops the foreground service
     */
    private void onDownloadFinished() {
        // Every foreground start in download() is matched by a call here. The count is clamped so
        // surplus finish events cannot drive it negative and delay the next stop.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            // Unsaved changes are written once all counted downloads have ended.
            // stopForeground(true) also removes the progress notification.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Show downloader notification and run the service in the foreground
     * Increments the foreground count
     * @param notification the notification to show
     */
    private void showForegroundNotification(Notification notification) {
        // Repeat calls reuse the same notification id, so only one notification shows while the
        // count tracks overlapping downloads.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Switches to a new cache file
     * If a cache object has already been cached for this file, we will use it
     * If the cache object doesn't exist, we start the AudioCacheLoader service
     * to asynchronously update the loaded cache map
     * If the option to merge is specified, the currently loaded cache map is merged into the existing one
     * @param filename the cache filename
     * @param merge true to merge the currently loaded cache
     */
    private void switchToFile(String filename, boolean merge) {
        // An unknown filename gets a new map right away (holding the current map's items when
        // merging), registered under that name so the loader's LOADED result can find it. A known
        // filename reuses the map in memory and adopts this service's callbacks.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            if (merge && oldCache != null) {
                currentCache.mergeFrom(oldCache);
            }
            putCache(filename, currentCache);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;
            if (merge && currentCache != null) {
                if (newCache != currentCache) {
                    // Merging from itself is skipped when the current map is already the one
                    // registered for this file.
                    newCache.mergeFrom(currentCache);
                }
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Merges a cache map not currently loaded (filename specified) with the current loaded cache,
     * then deletes its file and removes it from memory
     * Requires that the cache was stored in the memory map (loaded in background)
     * @param filename the filename of the background cache
     * @return true if the cache was merged
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0) {
            // The active cache is never merged away or deleted.
            if (!filename.equals(currentFilename)) {  // never allow to delete the active cache
                AudioCacheMap loadedMap = getCache(filename);
                if (loadedMap != null) {
                    if (loadedMap != null) {
                        loadedMap.deleteCallback = deleteCallback;
                        loadedMap.statusListener = statusCallback;
                        if (loadedMap != currentCache && currentCache != null) {
                            loadedMap.mergeFrom(currentCache);
                        }
                        // The background map absorbs the active cache's items, then becomes the
                        // active cache under the current filename. For current "a" and background
                        // "b", the merged map ends up stored under "a" and the entry for "b" is
                        // dropped from memory.
                        currentCache = loadedMap;
                        putCache(currentFilename, currentCache);
                    }
                    // Cache files live in the app's private files directory, resolved by name.
                    File oldFile = getFileStreamPath(filename);
                    final String oldCacheFileName = oldFile.getAbsolutePath();
                    if (oldFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                            }
                        }).execute(oldCacheFileName);
                    }
                    // Marking the merged file as not found makes loadAndMerge skip it from now on,
                    // even if the async delete above fails.
                    markNotFound(this, filename);
                    // Deletes from memory as well
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Broadcast intent announcing a single cache item downloaded
     * @param key item key (source URI)
     * @param path Download path
     */
    void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", key);
        i.putExtra("com.elravia.super_musc_hazina80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent announcing a single cache item downloading
     * @param key item key (source URI)
     * @param path Download path
     */
    private void broadcastDownloading(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", key);
        i.putExtra("com.elravia.super_musc_hazina80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent for cache file saved
     * @param filename the active cache file that has been saved
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent for a deleted item file
     * @param key item key
     * @param path path to file deleted
     */
    void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", key);
        i.putExtra("com.elravia.super_musc_hazina80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent to notify that an error occurred
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as "" so receivers always find the extra present.
        i.putExtra("com.elravia.super_musc_hazina80.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent to notify that the operation on a cache file has been cancelled
     * @param filename the cache filename
     */
    void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent to notify that an error occurred, with an error message
     * @param key the item the error is about
     * @param errMsg the error message
     */
    void broadcastErrorMessage(String key, String errMsg) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.ERROR_MESSAGE", errMsg);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast intent for cache file loaded (cache map changed)
     * @param filename cache filename
     */
    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    // AUDIO CACHE API

    /**
     * Sets the map to a different filename
     * If no cache map for the filename is in memory, an empty cache map is created and loads asynchronously
     * If a file was already selected, the current cache is saved first
     * Sets the current cache to the cache map for the filename specified
     * @param filename the cache filename
     */
    @Override
    public void selectFile(String filename) {
        // The filename must be non-null; equal to the current filename does nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no file selected yet, the unnamed current cache is merged into the selected
                // file instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // The old file is saved before switching, and the switch then runs without merging
                // so the old file's items stay out of the new one.
                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Gets the full path of the directory that music files will be downloaded into / referenced within the cache
     * @return the audio cache directory path
     */
    public String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }

    /**
     * Gets a cache info item with all associated fields
     * @param itemKey item ID key
     * @return the cache info item, or an empty item if there is no current cache
     */
    @Override
    public CacheItem getCacheItem(String itemKey) {
        if (currentCache != null) {
            return currentCache.getItem(itemKey);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Checks whether the item key exists in the cache
     * @param itemKey item ID key
     * @return true if the item is in cache (does not necessarily mean that the file is downloaded)
     */
    @Override
    public boolean containsItem(String itemKey) {
        if (currentCache != null) {
            return currentCache.contains(itemKey);
        } else {
            return false;
        }
    }

    /**
     * Checks whether the item has been downloaded
     * @param itemKey item ID key
     * @return true if the item file has been downloaded
     */
    @Override
    public boolean hasDownloadedFile(String itemKey) {
        if (currentCache != null) {
            return currentCache.hasDownloadedFile(itemKey);
        } else {
            return false;
        }
    }

    /**
     * Gets the file path to a cached item, or empty string if there is no current cache
     * @param itemKey id of the item required to access the cache
     * @return the path to the cached file
     */
    @Override
    public String getFilePath(String itemKey) {
        if (currentCache != null) {
            return currentCache.getFilePath(itemKey);
        } else {
            return "";
        }
    }

    @Override
    public String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Sets an integer data value for the item
     * @param itemKey item ID key
     * @param itemValue the value
     */
    @Override
    public void setItemValue(String itemKey, int itemValue) {
        if (currentCache != null) {
            currentCache.setItemValue(itemKey, itemValue);
        }
    }

    /**
     * Sets both the status and numeric value for an item
     * @param itemKey item ID key
     * @param itemValue the value
     * @param status the status
     */
    @Override
    public void setItemValueAndStatus(String itemKey, int itemValue, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemValueAndStatus(itemKey, itemValue, status);
        }
    }

    /**
     * Sets the status for an item
     * @param itemKey item ID key
     * @param status the status
     */
    @Override
    public void setItemStatus(String itemKey, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(itemKey, status);
        }
    }

    /**
     * Sets the flag for an item
     * @param itemKey item ID key
     * @param flag the flag value
     */
    @Override
    public void setItemFlag(String itemKey, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(itemKey, flag);
        }
    }

    /**
     * Cancels a download that is currently queued or downloading
     * @param itemKey item key (source URI)
     */
    @Override
    public void cancelDownload(String itemKey) {
        if (currentCache != null) {
            if (itemKey != null && itemKey.length() > 0) {
                CacheItem.CacheState status = currentCache.getStatus(itemKey);
                // Only queued or downloading items can be cancelled. The request carries the
                // current filename so the downloader's broadcast can be matched back to this
                // cache.
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.elravia.super_musc_hazina80.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", itemKey);
                    cancelIntent.putExtra("com.elravia.super_musc_hazina80.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.elravia.super_musc_hazina80.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Downloads an item to disk, with option to overwrite an existing downloaded file
     * @param itemKey item key (source URI)
     * @param overwrite true to download even if the file already exists
     * @param autoplay true to send the autoplay intent when downloaded
     * @param autoplayIntent the intent to send when downloaded
     * @return true if the item is already in cache or the download was started
     */
    @Override
    public boolean download(final String itemKey, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // A key already pending returns before the foreground count is incremented, so repeated
        // requests do not need a matching finish event.
        if (isPending(itemKey)) {
            return true;
        }

        if (currentCache == null || itemKey == null || itemKey.length() == 0) {
            return false;
        }

        // If the file exists, don't try to download
        if (!overwrite && currentCache.hasDownloadedFile(itemKey)) {
            String savePath = currentCache.getFilePath(itemKey);
            File itemFile = new File(savePath);
            if (itemFile.exists()) {
                currentCache.setStatus(itemKey, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(itemKey, savePath);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ce) {
                        // nop
                    }
                }
                return true;
            }
        }

        // If network is not available, we cannot download
        if (!NetworkState.isAvailable()) {
            return false;
        }

        // Show a notif
        Notification progressNotification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(progressNotification);

        currentCache.setStatus(itemKey, CacheItem.CacheState.QUEUED);
        File cacheDirFile = new File(currentCache.getDirectory());
        cacheDirFile.mkdirs();
        String fileName = currentCache.createFileName(itemKey);
        currentCache.setFileName(itemKey, fileName);
        // The target path comes from the file name just stored for the item, so setFileName must
        // come before getFilePath.
        Intent i = new Intent(this, FileDownloader .class);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", itemKey);
        i.putExtra("com.elravia.super_musc_hazina80.extra.TO_PATH", currentCache.getFilePath(itemKey));
        String acceptMimeTypes = "audio/*";
        i.putExtra("com.elravia.super_musc_hazina80.extra.ACCEPT_HEADER", acceptMimeTypes);
        i.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY", autoplay);
        i.putExtra("com.elravia.super_musc_hazina80.extra.AUDIO_CACHE_FILENAME", currentFilename);
        i.putExtra("com.elravia.super_musc_hazina80.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            i.putExtra("com.elravia.super_musc_hazina80.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        i.putExtra("com.elravia.super_musc_hazina80.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        i.putStringArrayListExtra("com.elravia.super_musc_hazina80.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(i);
        // Pending is recorded after the downloader is started. The DOWNLOADING broadcast adds the
        // key again, which the set ignores.
        addPendingDownload(itemKey);
        return true;
    }

    /**
     * Downloads an item to disk
     * If the file exists already, the status changes to Ready
     * @param itemKey item key (source URI)
     * @return true if the item is already in cache or the download was started
     */
    @Override
    public boolean downloadFile(String itemKey) {
        return download(itemKey, false, false, null);
    }

    @Override
    public boolean deleteFile(final String itemKey) {
        if (currentCache == null || itemKey == null || itemKey.length() == 0) {
            return false;
        }

        // If the file exists we can delete it and update status
        if (currentCache.hasDownloadedFile(itemKey)) {
            // An item flagged as downloaded whose file is already gone is simply reset to READY
            // with the flag cleared.
            final String path = currentCache.getFilePath(itemKey);
            if (path != null && path.length() > 0) {
                File itemFile = new File(path);
                if (itemFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(itemKey, false);
                                currentCache.setStatus(itemKey, CacheItem.CacheState.READY);
                                broadcastDeleted(itemKey, path);
                            } else {
                                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setFlag(itemKey, false);
                    currentCache.setStatus(itemKey, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Broadcast intent showing that this item has already been previously downloaded
     * @param key item key (source URI)
     * @param path path of the downloaded file
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.elravia.super_musc_hazina80.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elravia.super_musc_hazina80.extra.FROM_URI", key);
        i.putExtra("com.elravia.super_musc_hazina80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Asks the loader service to load a cache file in the background and merge it into the current cache
     * @param filename the cache filename to merge
     */
    @Override
    public void loadAndMerge(String filename) {
        // The filename must be non-null. Files flagged as not found, and the selected file itself,
        // are never merged.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.elravia.super_musc_hazina80.extra.FILENAME", filename);
            i.putExtra("com.elravia.super_musc_hazina80.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }
}
