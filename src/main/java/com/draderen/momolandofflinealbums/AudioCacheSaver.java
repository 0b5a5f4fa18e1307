/*
 * Handles one save request at a time on the IntentService worker thread. It looks up the live
 * cache map registered under the request's file name, writes it with a new cancellation flag and
 * broadcasts the outcome locally. onDestroy sets that flag, so a save still running skips its
 * write.
 */
package com.draderen.momolandofflinealbums;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME, one queued intent at a time, and answers SAVED,
 * CANCELLED or ERROR with that file name. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Replaced for each request; volatile because onDestroy reads it on the main thread while the
     * worker thread sets it.
     */
    private volatile Cancellation cancellation;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's background services show while they run. */
    static Notification foregroundNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Keeps the service in the foreground with the shared notification for as long as it
        // lives.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        if (cancellation != null)
            cancellation.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered under the name or when the save throws.
        String result = "ERROR";
        if (cacheMap != null) {
            cancellation = new CancellationFlag();
            try {
                cacheMap.save(this, fileName, cancellation);
                result = cancellation.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is the action's suffix, so receivers filter on the broadcast action ending in
        // SAVED, CANCELLED or ERROR.
        Intent i = new Intent("com.offlineapps.momolandofflinealbums.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }
}
