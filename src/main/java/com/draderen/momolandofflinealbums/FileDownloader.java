/*
 * onStartCommand runs on the main thread as each intent arrives and records CANCEL times before
 * the intent is queued. A cancel therefore reaches a download that is running or still waiting.
 * The request's TIMESTAMP is compared with cancelledAt to decide whether it is skipped at once,
 * stops mid-stream or ends as CANCELLED. A download that starts broadcasts DOWNLOADING, PROGRESS
 * for each chunk, then exactly one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.draderen.momolandofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per queued intent over HTTP, straight to its TO_PATH, and reports each step as
 * a local broadcast carrying the request's extras. A CANCEL for a uri, caught in onStartCommand,
 * stops that uri's running or queued download started before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.offlineapps.momolandofflinealbums.";

    /** Uri to the TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent so the cancel is recorded at once instead of
        // waiting in the queue behind the download it targets.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, so every request for that uri
            // counts as cancelled until another CANCEL replaces the entry.
            if (fromUri != null)
                cancelledAt.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download counts as cancelled when the latest cancel for its uri is at or after its own
     * timestamp. Example: a cancel at 500 stops requests stamped 400 or 500 but not 600.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelledAt.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String what, String errorMessage) {
        Intent i = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match the broadcast to its uri
        // and path.
        i.putExtras(request.getExtras());
        if (errorMessage != null)
            i.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also reach the queue after onStartCommand, and any intent with an action
        // is skipped here, so only intents without an action are downloads.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, so any recorded cancel with a non-negative time applies.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        String error = null;
        boolean written = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Any code outside 200 to 299 is an error. Otherwise the media type is compared
            // without its parameters and lowercased, so "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg".
            if (code < 200 || code > 299)
                error = "HTTP " + code + " for " + fromUri;
            else if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
                error = "Unacceptable content type " + contentType + " for " + fromUri;
            else {
                // total is -1 when the server sends no length and is passed on unchanged in every
                // PROGRESS broadcast.
                long total = connection.getContentLengthLong(), progress = 0;
                // Set before the file is opened, so any failure or cancel from here on deletes the
                // possibly partial file.
                written = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    // Cancellation is checked before each chunk of up to 64 KB is written; the
                    // chunks already written are deleted below.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(fromUri, timestamp))
                            break;
                        out.write(buffer, 0, n);
                        progress += n;
                        // The request is copied so progress extras don't pile up on the original
                        // intent, which is still used for the final broadcast.
                        Intent progressIntent = new Intent(intent);
                        progressIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcast(progressIntent, "PROGRESS", null);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A uri that is not HTTP fails the cast with a ClassCastException; it is a
            // RuntimeException, so it is reported as an ERROR like I/O failures.
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Checked again so a cancel that arrives after the last chunk still turns a finished
        // download into CANCELLED and deletes it; an error wins over a cancel.
        if (error != null || isCancelled(fromUri, timestamp)) {
            if (written)
                file.delete();
            broadcast(intent, error != null ? "ERROR" : "CANCELLED", error);
        } else
            broadcast(intent, "DOWNLOADED", null);
    }
}
