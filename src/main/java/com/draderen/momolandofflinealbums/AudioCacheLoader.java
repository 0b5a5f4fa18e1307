/*
 * Loads an audio cache map from a named file on the IntentService worker thread, registers it with
 * AudioCacheService and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR through local
 * broadcasts that copy the request's extras. A cancel intent is acted on in onStartCommand on the
 * main thread by cancelling the Cancellation of the load in progress; onDestroy does the same, and
 * the worker checks that flag once the load returns.
 */
package com.draderen.momolandofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader  extends IntentService {
	
    /**
     * Volatile because it is set on the worker thread and cancelled from the main thread; it holds
     * the flag of the latest request only.
     */
    private volatile Cancellation  cancellation;
    private LocalBroadcastManager broadcastManager;
	
    public AudioCacheLoader() {
    	
        super("AudioCacheLoader");
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {

    	if (cancellation != null) {
    		cancellation.cancel();
    		cancellation = null;
        }

        super.onDestroy();
    }
    protected void onHandleIntent(Intent intent) {
    	// A cancel was acted on in onStartCommand and has nothing left to do here.
    	if ("com.offlineapps.momolandofflinealbums.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
    		return;
    	String fileName = intent.getStringExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME");

        // A null or empty name skips loading and falls through to the ERROR broadcast.
        if (fileName != null && fileName.length() > 0) {
            // A new flag for each request, so that a cancel of an earlier request does not affect
            // this one. Read through a local, as onDestroy clears the field while a load runs.
            Cancellation cancellation = new CancellationFlag();
            this.cancellation = cancellation;

            try {
              AudioCacheMap cacheMap = new AudioCacheMap(null);
              cacheMap.load(this, fileName, cancellation);
              // Checked after load returns, so the map is registered only for a complete load.
              if (cancellation.isCancelled()) {
                // fire intent with the original extras and file name
                Intent i = new Intent();
                i.setAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request extras lets a receiver match the reply to its request.
                if (intent != null) i.putExtras(intent.getExtras());
                i.putExtra("com.offlineapps.momolandofflinealbums.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(i);
              }
              else {
                AudioCacheService.registerCacheMap(fileName, cacheMap);

                // fire intent with the original extras
                Intent i = new Intent();
                i.setAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) i.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(i);
              }
              return;
            }
            catch (FileNotFoundException fnfEx) {
              // A missing file gets its own broadcast instead of ERROR.
              Intent i = new Intent();
              i.setAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              if (intent != null) {
                i.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(i);
                return;
              }
              broadcastManager.sendBroadcast(i);
              return;
            }
            catch (IOException ioEx) {
              // Other read errors fall through to the ERROR broadcast below.
              ioEx.printStackTrace();
            }
        }

        // Reached for a null or empty file name or after an IOException.
        Intent i = new Intent();
        i.setAction("com.offlineapps.momolandofflinealbums.AudioCacheLoader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          i.putExtras(intent.getExtras());
        }
        else {
          broadcastManager.sendBroadcast(i);
          return;
        }
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load still
     * running in onHandleIntent; super then queues the cancel intent, which onHandleIntent returns
     * from at once.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
          final String action = intent.getAction();
          if (action != null && action.equals(
                  "com.offlineapps.momolandofflinealbums.AudioCacheLoader.action.CANCEL")) {
            if (cancellation != null) {
              cancellation.cancel();
            }

            stopSelf();
          }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
