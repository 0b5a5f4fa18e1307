/*
 * Drives AudioCacheService, bound through a Host that also serves audio at the address used as the
 * prefix of every uri, and AudioCacheLoader, started directly. Results are read from broadcasts
 * collected by host.listen, from item states and files on disk, and from Robolectric's shadows of
 * notifications, connectivity, started services and sent broadcasts. The helpers write and read
 * cache files through separate AudioCacheMap instances, so a test can check a file's contents
 * apart from the service's own map. Most tests register their listeners before the step they
 * observe and wait with host.until, since downloads, deletes and loads finish later.
 */
package com.draderen.momolandofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names are built on these prefixes; extras use the same prefix that
     * AudioCacheUpdater adds "extra." to.
     */
    private static final String CACHE = "com.offlineapps.momolandofflinealbums.AudioCache.";
    private static final String EXTRA = "com.offlineapps.momolandofflinealbums.extra.";

    private Host host;
    private AudioCacheService cache;
    private String address;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.bindCache();
        // Every uri below is this address followed by a path the server answers.
        address = host.serveAudio(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private CacheItem.CacheState state(String uri) {
        return cache.getItem(uri).state;
    }

    private void downloadAndWait(String uri) throws Exception {
        // download returns false when it refuses the request up front, as it does below with no
        // network.
        assertTrue(cache.download(uri));
        host.until(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
    }

    /** A cache file written by a map of its own, holding one downloaded uri. */
    private void writeCacheFile(String fileName, String uri) throws Exception {
        // A map of its own, so writing the file leaves the service's map untouched; the file path
        // is only recorded, never opened.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(uri, true);
        map.setFilePath(uri, "/somewhere/" + uri);
        // A fresh flag is never cancelled, so the save runs to the end.
        map.save(host.app, fileName, new CancellationFlag());
    }

    private AudioCacheMap readCacheFile(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // load throws FileNotFoundException for a missing file, which fails the test.
        map.load(host.app, fileName, new CancellationFlag());
        return map;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndShowsItsProgress() throws Exception {
        // Registered before the download so its one broadcast is caught.
        List<Intent> downloaded = host.listen(CACHE + "broadcast.DOWNLOADED");
        String uri = address + "471013/track1.wav";
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-slot array, since the anonymous receiver cannot assign a local variable.
        Notification[] shown = new Notification[1];
        // Read while the download runs: the notification goes with the foreground state.
        IntentFilter progress = new IntentFilter("com.offlineapps.momolandofflinealbums.FileDownloader.broadcast.PROGRESS");
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // with the default category through.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }, progress);
        assertTrue(cache.download(uri));
        host.until(() -> !downloaded.isEmpty());

        // Album folder and file name are joined with an underscore: 471013/track1.wav is kept as
        // audio/471013_track1.wav under the files dir.
        File file = new File(host.app.getFilesDir(), "audio/471013_track1.wav");
        assertEquals(file.getPath(), cache.getFilePath(uri));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The last progress notification read carries that same file name as its text.
        assertEquals("471013_track1.wav", shown[0].extras.getString(Notification.EXTRA_TEXT));
        // The foreground state ends once the download is over.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Another album's track of the same name keeps a file of its own.
        String other = address + "472452/track1.wav";
        downloadAndWait(other);
        // The paths differ, and each file holds the bytes of its own served track.
        assertNotEquals(cache.getFilePath(uri), cache.getFilePath(other));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/471013/track1.wav")), Files.readAllBytes(file.toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/472452/track1.wav")), Files.readAllBytes(Paths.get(cache.getFilePath(other))));
    }

    @Test
    public void aCachedUriIsNotFetchedAgainAndRefusedOrUnreachableDownloadsFail() throws Exception {
        String uri = address + "471013/track2.wav";
        downloadAndWait(uri);
        // The number of requests the server has seen so far.
        int requests = host.requests.get();
        List<Intent> already = host.listen(CACHE + "broadcast.ALREADY_IN_CACHE");
        // A second request for a cached uri answers ALREADY_IN_CACHE with no new request to the
        // server and no service started.
        assertTrue(cache.enqueueDownload(uri, false, false, null));
        host.until(() -> !already.isEmpty());
        assertEquals(requests, host.requests.get());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The stand-in answers a track it lacks with an HTML page, which is refused.
        String page = address + "471013/missing.wav";
        assertTrue(cache.download(page));
        // The refused download ends in ERROR and leaves no file at its recorded path.
        host.until(() -> state(page) == CacheItem.CacheState.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is refused at once and the foreground state stays
        // stopped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(address + "471013/track1.wav"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancellingAQueuedDownloadEndsItCancelled() throws Exception {
        // The slow path is held until host.slow is counted down, so the item is still QUEUED when
        // it is cancelled.
        String uri = address + "slow/472452/track1.wav";
        assertTrue(cache.download(uri));
        assertEquals(CacheItem.CacheState.QUEUED, state(uri));
        cache.cancelDownload(uri);
        // A condition that is already true, letting the cancel be handled before the response is
        // released.
        host.until(() -> true);
        host.slow.countDown();
        host.until(() -> state(uri) == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteCacheDeletesTheFileOrReportsWhyNot() throws Exception {
        String uri = address + "472455/track1.wav";
        downloadAndWait(uri);
        String path = cache.getFilePath(uri);
        List<Intent> deleted = host.listen(CACHE + "broadcast.DELETED");
        List<Intent> errors = host.listen(CACHE + "broadcast.ERROR");
        // The DELETED broadcast names the removed path in TO_PATH, and the uri is no longer
        // downloaded.
        assertTrue(cache.deleteCache(uri));
        host.until(() -> !deleted.isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A folder that holds a file can't be deleted.
        File folder = new File(host.app.getFilesDir(), "audio/folder");
        assertTrue(new File(folder, "inside").mkdirs());
        // Any key works here: the path is set straight in the service's map, with no download.
        cache.cacheMap.setFilePath("other", folder.getPath());
        assertTrue(cache.deleteCache("other"));
        host.until(() -> !errors.isEmpty());
        // The error text is unable_to_delete_file formatted with the folder's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A delete that ends after the service is gone is still reported.
        File late = new File(host.app.getFilesDir(), "audio/late.wav");
        assertTrue(late.createNewFile());
        cache.cacheMap.setFilePath("late", late.getPath());
        assertTrue(cache.deleteCache("late"));
        // The service is destroyed while the delete may still run; the second DELETED broadcast
        // must still arrive.
        cache.onDestroy();
        host.until(() -> deleted.size() == 2);
        assertFalse(late.exists());
    }

    @Test
    public void aCancelEndsTheRunningLoadCancelledAndIsNoLoadOfItsOwn() throws Exception {
        String loader = "com.offlineapps.momolandofflinealbums.AudioCacheLoader.";
        // One list gathers all three end broadcasts, in the order they arrive.
        List<Intent> ends = host.listen(loader + "broadcast.CANCELLED", loader + "broadcast.FILE_NOT_FOUND", loader + "broadcast.ERROR");
        AudioCacheLoader service = host.service(AudioCacheLoader.class);
        // A CANCEL before any load must end nothing and not carry over: the next load, of a file
        // that does not exist, ends FILE_NOT_FOUND.
        service.onStartCommand(new Intent(loader + "action.CANCEL"), 0, 1);
        // An intent with no action and a FILENAME extra is a load.
        service.onStartCommand(new Intent().putExtra(EXTRA + "FILENAME", "nothing"), 0, 2);
        host.until(() -> !ends.isEmpty());
        assertEquals(loader + "broadcast.FILE_NOT_FOUND", ends.get(0).getAction());

        // A pipe holds the load open until the service is destroyed.
        File pipe = host.app.getFileStreamPath("pipe");
        // mkfifo makes a named pipe, so this needs a system with that command; exit code 0 means
        // it was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        service.onStartCommand(new Intent().putExtra(EXTRA + "FILENAME", "pipe"), 0, 3);
        // Opening a named pipe for writing blocks until a reader opens it, so this returns only
        // once the load is reading; onDestroy then runs while the load waits for data, and the
        // write lets the read finish, after which the load ends CANCELLED.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            service.onDestroy();
            out.write("{}".getBytes());
        }
        host.until(() -> ends.size() == 2);
        assertEquals(loader + "broadcast.CANCELLED", ends.get(1).getAction());
    }

    @Test
    public void cacheFilesAreSavedLoadedSwitchedAndMergedOnce() throws Exception {
        List<Intent> saved = host.listen(CACHE + "broadcast.SAVED");
        List<Intent> loaded = host.listen(CACHE + "broadcast.LOADED");
        List<Intent> errors = host.listen(CACHE + "broadcast.ERROR");
        cache.setCurrentFile("first");
        // No "first" file exists yet, so switching to it gives one ERROR.
        host.until(() -> errors.size() == 1);
        cache.setDownloaded("u", true);
        cache.setState("u", CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE writes the map in memory, now holding u, to "first".
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "first"), 0, 1);
        host.until(() -> saved.size() == 1);
        assertTrue(readCacheFile("first").isDownloaded("u"));

        // Overwrites "first" with a file that holds only v; the LOAD_CACHE below names no file, so
        // the current one is loaded.
        writeCacheFile("first", "v");
        cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 2);
        host.until(() -> loaded.size() == 1);
        assertTrue(cache.isDownloaded("v"));

        writeCacheFile("second", "w");
        cache.setCurrentFile("second");
        // Switching saves the current file and then loads the new one, so u stays in "first" but
        // leaves memory.
        host.until(() -> loaded.size() == 2 && saved.size() == 2);
        assertTrue(cache.isDownloaded("w"));
        assertFalse(cache.isDownloaded("u"));
        assertTrue(readCacheFile("first").isDownloaded("u"));

        writeCacheFile("third", "x");
        cache.mergeCache("third");
        // A merge adds the file's entries to those in memory and then deletes the file.
        host.until(() -> loaded.size() == 3 && !host.app.getFileStreamPath("third").exists());
        assertTrue(cache.isDownloaded("x"));
        assertTrue(cache.isDownloaded("w"));
        // A new "third" file is written, yet the second merge starts no service, so a name is
        // merged only once.
        writeCacheFile("third", "y");
        cache.mergeCache("third");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsWrittenIntoThatFile() throws Exception {
        List<Intent> downloaded = host.listen(CACHE + "broadcast.DOWNLOADED");
        List<Intent> errors = host.listen(CACHE + "broadcast.ERROR");
        cache.setCurrentFile("before");
        // Switching to a file that does not exist gives one ERROR.
        host.until(() -> errors.size() == 1);
        String uri = address + "472457/track1.wav";
        assertTrue(cache.download(uri));
        // The current file changes while the download runs, yet the result is written into
        // "before", and the map now in memory does not gain the uri.
        cache.setCurrentFile("after");
        host.until(() -> !downloaded.isEmpty());
        AudioCacheMap before = readCacheFile("before");
        assertTrue(before.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, before.getState(uri));
        assertTrue(new File(before.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void autoplaySendsTheCallersIntentWhenTheDownloadEnds() throws Exception {
        // The pending intent the cache should send once the download ends.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String uri = address + "472459/track1.wav";
        assertTrue(cache.enqueueDownload(uri, false, true, play));
        host.until(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        // Once the download is DOWNLOADED, the first broadcast the app has sent must be this play
        // intent.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aMissingOrMalformedCacheFileIsReportedAsAnError() throws Exception {
        List<Intent> errors = host.listen(CACHE + "broadcast.ERROR");
        cache.setCurrentFile("nothing");
        host.until(() -> errors.size() == 1);
        // Writes text that is not valid JSON into the files dir under the name "bad".
        try (FileOutputStream out = host.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        // LOAD_CACHE naming the bad file gives a second ERROR, as the missing file did.
        cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad"), 0, 1);
        host.until(() -> errors.size() == 2);
    }
}
