package com.draderen.momolandofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in a cache file that is not the current one: the map registered under
 * AUDIO_CACHE_FILENAME, else that file loaded, else a new map. The file is saved, and SAVED,
 * CANCELLED or ERROR is answered with the extras of the request. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.offlineapps.momolandofflinealbums.";

    private volatile Cancellation cancellation;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        if (cancellation != null)
            cancellation.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        cancellation = new CancellationFlag();
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.load(this, fileName, cancellation);
                } catch (FileNotFoundException ignored) {
                }
            }
            cacheMap.setFilePath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, fileName, cancellation);
            result = cancellation.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }
}
