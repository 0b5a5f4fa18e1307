/*
 * Keeps an in-memory map of cached audio items keyed by uri, starts downloader, loader, saver and
 * updater services with intents, and reacts to their local broadcasts by updating item states,
 * sending its own AudioCache broadcasts and managing a foreground download notification. A static
 * registry holds maps by cache file name, and startSaver registers a map under its name before
 * starting the saver. setCurrentFile switches between cache files by saving the outgoing map and
 * selecting or loading the incoming one. enqueueDownload raises an active download count and
 * enters the foreground, and each terminal event for a queued uri lowers it, saving the map if it
 * changed and leaving the foreground at zero. Change tracking compares changedAtMillis with
 * savedAtMillis, and savingFileName and loadingFileName each hold the one file in flight so
 * repeated requests for it are dropped.
 */
package com.draderen.momolandofflinealbums;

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

@SuppressWarnings("unchecked")
public class AudioCacheService extends Service implements CacheStateCallback {
    /**
     * Static, so it is shared by every instance of the service and outlives any one of them. It is
     * created lazily on the first registration with a non-empty name. ConcurrentHashMap accepts no
     * null keys or values, which is why a null map removes the entry instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A non-null map replaces whatever was registered under that
     * name, and a null map removes the entry, so passing null is the way to forget a name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered. selectCache treats null as "not loaded yet" and starts a loader.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Name under which the active cacheMap belongs. The empty string means no file has been chosen
     * yet, which setCurrentFile treats as the first selection and which makes saveIfChanged do
     * nothing, because startSaver ignores empty names.
     */
    private String currentFileName = "";//current cache file
    /**
     * pendingFileName is consumed after every saver outcome (SAVED, CANCELLED or ERROR), which
     * calls startLoader for it and then clears it. startLoader and the LOADED handler also clear
     * it once that name is being loaded.
     */
    private String pendingFileName = "",//file to be loaded after saving current file
            savingFileName, loadingFileName;//files currently being loaded or saved
    /**
     * Example: a state change at 1000 and a SAVED receipt at 1200 give no change. A further change
     * at 1300 makes hasChanged true again until the next save.
     */
    private long changedAtMillis, savedAtMillis;//used to determine if cache contents have changed and needs to be saved


    private AudioCacheSaverReceiver saverReceiver;
    /**
     * A strict comparison, so both stamps start at 0 and a new service reports no change. Stamps
     * in the same millisecond count as saved.
     */
    private boolean hasChanged() {
        return changedAtMillis > savedAtMillis;
    }
    /**
     * Always saves the active map under currentFileName. Nothing happens before a file has been
     * chosen or while that same name is already being saved.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Sets a flag in the private preferences file "AudioCacheService" under "notfound_" plus the
     * file name. mergeCache reads the same key and skips any file flagged this way. apply() writes
     * asynchronously, and an empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The map is registered under the name before the saver starts so the map can be found by that
     * name. savingFileName is set first, so a second request for the same name is dropped until
     * the saver reports back. It uses ContextCompat.startForegroundService, which on Android O and
     * later calls startForegroundService instead of startService.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent saveIntentService = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saveIntentService.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveIntentService);
        }
    }

    /**
     * Package-private. It skips the request if the same name is already loading, records
     * loadingFileName so that only broadcasts for that name are acted on, and clears a matching
     * pendingFileName because that load is now under way.
     */
    final void startLoader(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(fileName.equals(this.loadingFileName))
                return;
            Intent loadIntentService = new Intent(this, AudioCacheLoader.class);
            loadIntentService.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntentService);
            if(fileName.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }

    /**
     * When nothing is registered under the name, a fresh map with this service's listeners becomes
     * current, is registered, and a loader is started. The loader's LOADED broadcast then calls
     * this method again with load true. When a map is registered, it takes over the listeners and,
     * if load is true and it is a different object from the current map, merge is called on it
     * with the current map before it becomes current.
     */
    private void selectCache(String fileName, boolean load) {
        AudioCacheMap selectedCache = getCacheMap(fileName);
        if(selectedCache == null) {
            cacheMap = new AudioCacheMap(this.cacheDeleteListener);
            cacheMap.stateListener = this.cacheMapStateListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        }
        else {
            selectedCache.deleteListener = this.cacheDeleteListener;
            selectedCache.stateListener = this.cacheMapStateListener;
            if(load && this.cacheMap != null && selectedCache != cacheMap)
                selectedCache.merge(cacheMap);
            cacheMap = selectedCache;
        }
        // Set in both branches so that the later LOADED broadcast for this name matches
        // currentFileName and reaches the selectCache(fileName, true) path.
        this.currentFileName = fileName;
    }



    /**
     * Every broadcast and receiver in this class goes through this manager, so no broadcast method
     * can run before onCreate has assigned it.
     */
    LocalBroadcastManager localBroadcastManager;


    private NotificationManager notificationManager;
    /**
     * Created once and reused, so each progress update changes the same builder and re-posts it
     * under the notification id used by startForeground.
     */
    private  NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads started by enqueueDownload that have not yet ended. Every decrement is
     * clamped at 0, and reaching 0 triggers a save if needed and stopForeground(true).
     */
    private int activeDownloads;


    /**
     * Posts on the "audio_cache" channel, which onCreate creates on Android O and later. The
     * notification is ongoing and only alerts once, so repeated progress notifies do not alert
     * again. enqueueDownload and the PROGRESS handler share this builder and set their own content
     * text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }


    /**
     * Saves the current in-memory map under the given name, whatever is registered for that name.
     * setCurrentFile calls it before switching maps, so the outgoing map is written under the
     * outgoing name.
     */
    private void requestSave(String fileName) {
        this.startSaver(fileName, cacheMap);
    }





    /**
     * Attached to every map the service adopts. A successful delete becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.EntryDeleteListener cacheDeleteListener = new AudioCacheMap.EntryDeleteListener() {

        @Override
        public void onEntryDeleted(String uri, String path, boolean deleted) {
            if(deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Java runs instance initializers in textual order, so cacheDeleteListener must stay declared
     * above this line or the map would receive null. onCreate then attaches the state listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);



    /**
     * Uris whose downloads this service started, or reported as DOWNLOADING, and that have not yet
     * ended. The set is created lazily and set back to null whenever it empties.
     */
    private Set<String> queuedUrls;
    /**
     * Set semantics make a repeated uri a no-op. The download count is not touched here; only
     * enqueueDownload raises it.
     */
    private void markQueued(String uri) {
        if(queuedUrls == null)
            this.queuedUrls = new ArraySet<>();
        queuedUrls.add(uri);
    }
    /**
     * Safe to call with a null uri or before any uri has been queued; both cases return false.
     */
    final boolean isQueued(String uri) {
        return queuedUrls != null && uri != null && queuedUrls.contains(uri);
    }


    /**
     * The order matters. Managers are fetched before anything broadcasts or notifies, the audio
     * directory and connectivity manager are set statically before any download path is built, and
     * the channel exists before startForeground posts on it. Each receiver is registered only
     * once, guarded by its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The audio files live in an "audio" folder under the app's internal files directory, set
        // through a static setter on AudioCacheMap.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());
        ConnectivityChecker.setConnectivityManager((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        // Notification channels exist only on API 26 and later. On older versions the builder's
        // channel id is ignored. The channel is low importance, hidden on the lock screen, and has
        // no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelDownloads = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channelDownloads.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channelDownloads.setShowBadge(false);
            channelDownloads.enableLights(false);
            channelDownloads.enableVibration(false);
            notificationManager.createNotificationChannel(channelDownloads);
        }
        // Replaces a missing map or the EMPTY sentinel so that the state listener set below is
        // never attached to the shared EMPTY instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        cacheMap.stateListener = cacheMapStateListener;

        //create the downloader broadcast receiver
        if(this.downloaderReceiver == null) {
            // Listens for all five downloader outcomes: downloaded, downloading, progress,
            // cancelled and error.
            IntentFilter filter = new IntentFilter("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //create the saver broadcast receiver
        if(this.saverReceiver == null) {
            // Saver outcomes: saved, cancelled and error. savingFileName is cleared here so that
            // no earlier name blocks the first save.
            IntentFilter filter = new IntentFilter("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, filter);
                this.savingFileName = "";
            }
        }

        //create the load broadcast receiver
        if(this.loaderReceiver == null) {
            // Loader outcomes, including FILE_NOT_FOUND, which mergeCache relies on to flag files
            // that no longer exist.
            IntentFilter filter = new IntentFilter("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        //create the updater broadcast receiver
        if(this.updaterReceiver == null) {
            // Updater outcomes for downloads that finished for a cache file other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder holding this service on every bind, so bound clients call the
        // public final methods below directly.
        return new ServiceBinder<>(this);
    }


    /**
     * A generic error. FILE is empty and no message is attached, so listeners cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for per-item failures: downloader errors that carry a message, and failed deletes.
     */
    final void broadcastErrorFor(String filename, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.ERROR_MESSAGE",  msg);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both for downloads finished in the current cache and for updater SAVED events.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for normal loads and for merge-and-delete loads. In the merge case the name is the
     * merged file, not the current one.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a normal load for the tracked name is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }




    private CacheStateCallback.CacheStateListener stateListener;

    /**
     * Every state change in an adopted map stamps changedAtMillis, which makes hasChanged true,
     * then broadcasts STATUS_CHANGE with the state's enum name and the item key. The optional
     * stateListener is called last.
     */
    private CacheStateCallback.CacheStateListener cacheMapStateListener = new CacheStateCallback.CacheStateListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            changedAtMillis = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if(stateListener != null)
                stateListener.onStateChanged(key, state);
        }
    };

    /**
     * After onDestroy clears the map, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        if(this.cacheMap != null)
            return this.cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Returns false once the map has been cleared by onDestroy.
     */
    public final boolean isDownloaded(String uri) {
        if(cacheMap != null)
            return cacheMap.isDownloaded(uri);
        return false;
    }

    /**
     * Receivers are unregistered first so that no broadcast arrives during teardown. saveIfChanged
     * must run while cacheMap is still set, because startSaver needs a non-null map, and it
     * registers the map statically so it stays reachable. The listeners are then detached so the
     * map, which may remain in the static registry, no longer calls back into this destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Dispatches on the intent action. START and SET_ITEM have no further effect beyond the
     * service being started. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name
     * is given; when both are empty, startSaver and startLoader ignore the request.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(action.equals("com.offlineapps.momolandofflinealbums.AudioCache.action.START")) {
        }
        else if(action.equals("com.offlineapps.momolandofflinealbums.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save runs only after an unsaved change; for example,
            // changedAtMillis 500 and savedAtMillis 800 skip it. Without the flag, the save always
            // runs.
            if(!onlyIfChanged || hasChanged())
                requestSave(fileName);
        }
        else if(action.equals("com.offlineapps.momolandofflinealbums.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        }
        else if(action.equals("com.offlineapps.momolandofflinealbums.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.offlineapps.momolandofflinealbums.AudioCache.action.DOWNLOAD")) {
            // The boolean result of enqueueDownload is discarded here. Offline or invalid requests
            // are dropped without a broadcast.
            enqueueDownload(intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI"),
                    intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY", false),
                    intent.<PendingIntent>getParcelableExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("com.offlineapps.momolandofflinealbums.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI");
            // The result is discarded. Offline or uncached uris are ignored, and the outcome of an
            // actual delete arrives later through the delete callback.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each downloader broadcast carries the cache file name that was current when the download was
     * started. sameCache is true when it matches the current file. Otherwise the event still
     * applies to the current map only if that map reports the uri as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //whether this broadcast is for a download of the current cache
            String downloaderCacheFileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // A null file name never counts as the same cache, even when currentFileName is empty.
            boolean sameCache = downloaderCacheFileName != null && downloaderCacheFileName.equals(currentFileName);

            if("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI");
                // Marks the uri as queued even when this service did not start the download, so a
                // later terminal event removes it. The download count is not raised here.
                if(fromUri != null && fromUri.length() > 0 && (sameCache || cacheMap.isDownloaded(fromUri))) {
                    String path = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markQueued(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI");
                if(downloadUri != null && downloadUri.length() > 0) {
                    // The state change stamps changedAtMillis, so the final save when the count
                    // reaches zero includes it. The autoplay PendingIntent is fired after that.
                    // CanceledException is ignored because a cancelled target only means nothing
                    // plays.
                    if(sameCache || cacheMap.isDownloaded(downloadUri)) {
                        String path = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH");
                        cacheMap.setDownloaded(downloadUri, true);
                        cacheMap.setState(downloadUri, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Computed before the uri is removed from the set, since removing it would
                        // make isQueued false.
                        boolean wasQueued = sameCache || isQueued(downloadUri);
                        if(queuedUrls != null) {
                            queuedUrls.remove(downloadUri);
                            if(queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(downloadUri, path);
                        // Example: two started downloads make the count 2. The first completion
                        // leaves 1 and stays in the foreground. The second reaches 0, saves if
                        // changed, and calls stopForeground(true), which also removes the
                        // notification. The clamp keeps the count at 0 when more terminal events
                        // arrive than starts.
                        if(wasQueued) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download started under another cache file, AudioCacheUpdater is asked
                    // to record it in that file's map. All three values must be non-empty. The
                    // original extras, including autoplay, are copied first, then the cache name,
                    // KEY and PATH are set. The updater's SAVED broadcast is handled by
                    // AudioCacheUpdaterReceiver.
                    if(!sameCache) {
                        String toPath = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH");

                        if(downloaderCacheFileName != null && !downloaderCacheFileName.isEmpty() &&
                                downloadUri != null && !downloadUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent intentSetDownloadedState = new Intent("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                intentSetDownloadedState.putExtras(intent.getExtras());
                            intentSetDownloadedState.putExtra("com.offlineapps.momolandofflinealbums.extra.AUDIO_CACHE_FILENAME", downloaderCacheFileName);
                            intentSetDownloadedState.putExtra("com.offlineapps.momolandofflinealbums.extra.KEY", downloadUri);
                            intentSetDownloadedState.putExtra("com.offlineapps.momolandofflinealbums.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentSetDownloadedState);
                        }
                    }
                }
            }

            // The notification text is the part of TO_PATH after the last '/', or failing that the
            // last '\\'. For example, "dir/track.mp3" gives "track.mp3", and a path without
            // separators is shown whole. Posting with the foreground notification id replaces that
            // notification.
            if("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (sameCache || cacheMap.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.offlineapps.momolandofflinealbums.extra.PROGRESS_BYTES", 0),
                            totalBytes = intent.getLongExtra("com.offlineapps.momolandofflinealbums.extra.TOTAL_BYTES", 0);
                    String itemName = "";
                    String toPath = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH");
                    if(toPath != null) {
                        itemName = toPath;
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0)
                            separatorIndex = toPath.lastIndexOf('\\');
                        if (separatorIndex >= 0)
                            itemName = toPath.substring(separatorIndex + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(itemName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if(sameCache || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                        (sameCache || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String msg = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.ERROR_MESSAGE");
                    if(msg != null && msg.length() > 0)
                        broadcastErrorFor(fromUri, msg);
                    else
                        broadcastError();
                    if(sameCache || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts for the name in savingFileName are acted on; others are dropped. Every
     * outcome clears savingFileName, which allows new saves, and then starts the pending loader,
     * so a pending load waits for the save in progress to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // The stamp is taken when SAVED is received, so hasChanged returns false until
                    // a later state change.
                    savedAtMillis = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra chooses between two modes. Merge loads come from mergeCache and
     * fold another file's map into the current cache. Normal loads adopt the map for the current
     * file through selectCache. Merge mode does not use loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.MERGE_AND_DELETE", false)) {
                        // The map registered under the merged file receives the current map's
                        // entries and then becomes current, registered under currentFileName. The
                        // old file is then deleted from the app's private files directory, flagged
                        // as not found so mergeCache never requests it again, and removed from the
                        // registry. The stamped change makes the next saveIfChanged write the
                        // combined map under the current name.
                        if (fileName != null  && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap mergeCache = getCacheMap(fileName);
                            if (mergeCache != null) {
                                if (mergeCache != null) {
                                    mergeCache.deleteListener = cacheDeleteListener;
                                    mergeCache.stateListener = cacheMapStateListener;
                                    if (mergeCache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                        mergeCache.merge(AudioCacheService.this.cacheMap);
                                    cacheMap = mergeCache;
                                    registerCacheMap(AudioCacheService.this.currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File fileToRemove = getFileStreamPath(fileName);
                                String local = fileToRemove.getAbsolutePath();
                                if (fileToRemove.exists())
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    }).execute(local);
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                changedAtMillis = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Passing load true lets the in-memory map be merged into the loaded one,
                        // and the stamp that follows makes that result count as unsaved.
                        selectCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName))
                            AudioCacheService.this.pendingFileName = "";
                        changedAtMillis = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                if (intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
                // Errors during merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.MERGE_AND_DELETE", false) &&
                        fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. A uri that the downloader receiver already unqueued is not counted down a
     * second time, because isQueued is then false.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.PATH");
                    // The autoplay extras come from the intent built in the DOWNLOADED handler,
                    // which copied the downloader's extras.
                    if (intent.getBooleanExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a queued uri also gives back
                    // its download count.
                    if (isQueued(fromUri)) {
                        boolean unqueued = false;
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                            unqueued = true;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (unqueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else
                        broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only queued uris are affected; nothing is broadcast for a cancelled update.
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.offlineapps.momolandofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same handling as a cancelled update: the uri is unqueued and the count lowered
                // without an error broadcast.
                String fromUri = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }




    /**
     * fileName must not be null, since length() is called on it, and an empty name is ignored. The
     * same name does nothing. When no file was chosen yet, load true lets the in-memory map be
     * merged into an existing map for that name. Otherwise the outgoing map is registered and
     * saved under its old name, then load false switches without merging. Example: switching from
     * "a" to "b" saves the map as "a", then selects or loads "b".
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                AudioCacheService.registerCacheMap(this.currentFileName, AudioCacheService.this.cacheMap);
                requestSave(this.currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * fileName must not be null. The merge is skipped for files flagged not found and for the
     * current file. The loader is started directly, without setting loadingFileName, so repeated
     * calls are not merged into one request and its LOADED broadcast takes the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String fileName) {
        if(fileName.length() > 0) {
            int len = fileName.length();
            if(len > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                boolean notFound = sharedPrefs != null && sharedPrefs.getBoolean("notfound_" + fileName, false);
                if (!notFound && !fileName.equals(currentFileName)) {
                    Intent loadIntentService = new Intent(this, AudioCacheLoader.class);
                    loadIntentService.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
                    loadIntentService.putExtra("com.offlineapps.momolandofflinealbums.extra.MERGE_AND_DELETE", true);
                    startService(loadIntentService);
                }
            }
        }
    }


    /**
     * Returns true when the uri is already queued (no second download starts), when it is cached
     * and its file exists (the item becomes READY and ALREADY_IN_CACHE is sent), or when a
     * download has started. Returns false for a missing map, a null or empty uri, or no
     * connectivity. overwriteExisting true skips the cache check, and a cached entry whose file is
     * gone also leads to a new download.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwriteExisting, final boolean autoplay, final PendingIntent autoplayIntent) {
        if(isQueued(fromUri))
            return true;
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if(!overwriteExisting && cacheMap.isInCache(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File finalFile = new File(path);
                if (finalFile.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            boolean connected = ConnectivityChecker.isConnected();
            if (connected) {
                // The download count and foreground state are taken only for a download that is
                // started. Each terminal downloader or updater event for a queued uri gives one
                // count back.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                //start download
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before the path is chosen. The new path is stored in
                // the map and then read back for TO_PATH.
                new File(cacheMap.getDirectory()).mkdirs();
                String filePath = cacheMap.newFilePath(fromUri);
                cacheMap.setFilePath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI", fromUri);
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY", autoplay);
                // This name is what the downloader echoes back as AUDIO_CACHE_FILENAME and what
                // the receiver compares to decide sameCache.
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.offlineapps.momolandofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.offlineapps.momolandofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                //start the downloader service
                startService(intent);
                // The uri is marked queued only after the downloader was started, so the isQueued
                // check at the top blocks a second download for it.
                markQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: it does not overwrite an existing file and has no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }



    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The result comes back as the downloader's
     * CANCELLED broadcast, whose handler updates the state and the download count.
     */
    public final void cancelDownload(String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.offlineapps.momolandofflinealbums.FileDownloader.action.CANCEL",null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI", fromUri);
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.offlineapps.momolandofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }



    /**
     * Like the accessors below, this falls back to a neutral value once onDestroy has cleared the
     * map.
     */
    public final boolean isInCache(String fromUri) {
        if(cacheMap != null)
            return cacheMap.isInCache(fromUri);
        return false;
    }


    public final String getFilePath(String fromUri) {
        if(cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        // The empty string stands for "no path" when no map exists.
        return "";
    }

    /**
     * Does nothing once the map has been cleared. The same holds for setState and setDownloaded
     * below.
     */
    public final void setItemValue(String key, int value) {
        if(cacheMap != null)
            cacheMap.setValue(key, value);
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if(cacheMap != null)
            cacheMap.setState(key, state);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Package-private. It is sent from the DOWNLOADING handler with the uri and target path.
     */
    void broadcastDownloading(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.offlineapps.momolandofflinealbums.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.offlineapps.momolandofflinealbums.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Requires connectivity, so offline calls return false even for local files. Returns true for
     * any cached uri, whether or not a file was deleted. An existing file is deleted
     * asynchronously and reported through onDeleteTaskFinished. A missing file only resets the
     * flags, which appears as STATUS_CHANGE. An empty path changes nothing.
     */
    public final boolean deleteCache(final String uri) {
        if(cacheMap != null && uri != null && uri.length() > 0) {
            if(ConnectivityChecker.isConnected()) {
                if (cacheMap.isInCache(uri)) {
                    final String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFinished(boolean success) {
                                    onDeleteTaskFinished(uri, path, success);
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses whichever map is current when the delete task finishes, none once the service is
     * destroyed.
     */
    private void onDeleteTaskFinished(String uri, String path, boolean success) {
        // On success the downloaded flag is cleared and the item returns to READY, which stamps a
        // change through the state listener, then DELETED is sent. On failure an ERROR with the
        // path in the message is sent. The broadcasts go out even when no map is left.
        if(success) {
            if(cacheMap != null) {
                cacheMap.setDownloaded(uri, false);
                cacheMap.setState(uri, CacheItem.CacheState.READY);
            }
            broadcastDeleted(uri, path);
        }
        else
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
    }
}
