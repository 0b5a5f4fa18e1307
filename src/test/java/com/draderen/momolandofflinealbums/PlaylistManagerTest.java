/*
 * Runs one set of service tests against each Audio<album>_PlaylistManager class, reaching its
 * static methods by reflection because the managers name their load-intent, status and prefix
 * methods differently. The parameter table supplies those names and each manager's extras prefix,
 * and the constructor resolves the class and asks it for its action prefix. Each test starts
 * intents through a Host and waits on the broadcast lists that setUp registers, so setUp must run
 * before any await. The current playlist is cleared before each test so that one test's playlist
 * is not seen by the next.
 */
package com.draderen.momolandofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/** The same jobs through each of the six playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The "{0}" name labels each run with its album number, so a failure shows which manager it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Album, then the names its manager gives its load intent, status and action prefix, and
        // the prefix of its extras.
        return Arrays.asList(new Object[][] {
                {"471013", "createLoadIntent", "getStoredStatus", "getActionPrefix", "com.draderen.momolandofflinealbums.PlaylistManager."},
                {"472452", "buildLoadIntent", "readStatus", "getPrefix", "com.appauthor.momolandofflinealbums.PlaylistManager."},
                {"472455", "createLoadIntent", "readStatus", "getActionPrefix", "com.example.momolandofflinealbums.PlaylistManager."},
                {"472457", "loadIntent", "readStatus", "getActionPrefix", "com.draderen.momolandofflinealbums.PlaylistManager."},
                {"472459", "createLoadIntent", "readStatus", "getPrefix", "com.draderen.momolandofflinealbums.PlaylistManager."},
                {"472461", "createLoadIntent", "readStatus", "getActionPrefix", "com.example.momolandofflinealbums.PlaylistManager."},
        });
    }

    /**
     * The extras field holds the full key prefix, already ending in "extra.", so keys are built by
     * appending names such as "FILENAME".
     */
    private final String album, loadIntent, readStatus, extras;
    private final Class<?> manager;
    private final String prefix;
    private Host host;
    private List<Intent> loaded, notLoaded, expanded, saved, errors;

    /**
     * The prefix argument names a method, not a value: the manager's own static, argument-free
     * prefix method is called here and its result is kept.
     */
    public PlaylistManagerTest(String album, String loadIntent, String readStatus, String prefix, String extras) throws Exception {
        this.album = album;
        this.loadIntent = loadIntent;
        this.readStatus = readStatus;
        this.extras = extras + "extra.";
        this.manager = Class.forName("com.draderen.momolandofflinealbums.Audio" + album + "_PlaylistManager");
        this.prefix = (String) call(prefix);
    }

    /**
     * Takes the first declared static method with the name, whatever its parameter types, so an
     * overloaded name would be ambiguous; setAccessible lets private methods be called, and a
     * missing name raises NoSuchMethodException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods())
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /**
     * Looks a resource up by name, e.g. album 471013 and "files" give "audio471013_files";
     * getIdentifier gives 0 when no such array exists.
     */
    private int array(String name) {
        return host.app.getResources().getIdentifier("audio" + album + "_" + name, "array", host.app.getPackageName());
    }

    /**
     * An explicit intent aimed at the manager class, with an action such as prefix +
     * "action.LOAD".
     */
    private Intent action(String name) {
        return new Intent(prefix + "action." + name).setClass(host.app, manager);
    }

    /**
     * maxAgeMillis is the age limit the manager is asked to enforce; the stale test relies on a
     * file older than it being refused.
     */
    private Intent load(String fileName, long maxAgeMillis) {
        return action("LOAD").putExtra(extras + "FILENAME", fileName).putExtra(extras + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private String status(Intent intent) {
        return intent.getStringExtra(extras + "STATUS");
    }

    /** Starts the intent and waits for the list to grow. */
    private Intent await(Intent request, List<Intent> answers) throws Exception {
        // The size is read before starting the service so that an answer arriving at once is still
        // counted, and the first new answer is returned rather than the latest.
        int before = answers.size();
        host.app.startService(request);
        host.until(() -> answers.size() > before);
        return answers.get(before);
    }

    /**
     * Builds a new playlist on every call so that comparisons never rest on the instance the
     * manager holds.
     */
    private Playlist source() {
        Playlist playlist = new Playlist("audio" + album, "Album " + album);
        playlist.description = "About it";
        playlist.artwork = "audio" + album + "_artwork";
        playlist.author = "Someone";
        playlist.category = "Pop";
        return playlist;
    }

    /**
     * Saving after expanding means waiting on the saved broadcast also covers the expand step,
     * which the first test checks through the expanded list.
     */
    private void expandAndSave(String fileName) throws Exception {
        call("setCurrentPlaylist", source());
        await(action("EXPAND")
                .putExtra(extras + "FILES_RES_ID", array("files"))
                .putExtra(extras + "TITLES_RES_ID", array("titles"))
                .putExtra(extras + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(extras + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(extras + "FILENAME", fileName)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true), saved);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Every answer the tests wait for is a broadcast named prefix + "broadcast." + a result
        // name.
        String broadcast = prefix + "broadcast.";
        loaded = host.listen(broadcast + "PLAYLIST_LOADED");
        notLoaded = host.listen(broadcast + "PLAYLIST_NOT_LOADED");
        expanded = host.listen(broadcast + "PLAYLIST_EXPANDED");
        saved = host.listen(broadcast + "PLAYLIST_SAVED");
        errors = host.listen(broadcast + "ERROR");
        // The cast makes the varargs hold one null element; a bare null would pass a null argument
        // array instead.
        call("setCurrentPlaylist", (Playlist) null);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        expandAndSave("album.json");
        assertEquals(1, expanded.size());
        assertTrue(host.app.getFileStreamPath("album.json").exists());
        Playlist playlist = current();
        // Setting the current playlist is expected to publish the same instance to AudioService.
        assertSame(playlist, AudioService.playlist);
        Playlist source = source();
        assertEquals(source.id, playlist.id);
        assertEquals(source.title, playlist.title);
        assertEquals(source.description, playlist.description);
        assertEquals(source.artwork, playlist.artwork);
        assertEquals(source.author, playlist.author);
        assertEquals(source.category, playlist.category);
        assertArrayEquals(host.app.getResources().getStringArray(array("titles")), playlist.titles);
        assertArrayEquals(host.app.getResources().getStringArray(array("files")), playlist.files);

        // Clearing the playlist first forces the load below to rebuild it from the saved file.
        call("setCurrentPlaylist", (Playlist) null);
        Intent answer = await((Intent) call(loadIntent, host.app, "album.json"), loaded);
        assertEquals(source.id, answer.getStringExtra(extras + "PLAYLIST_ID"));
        assertEquals(source.id, current().id);
        assertEquals(source.author, current().author);
        assertArrayEquals(playlist.trackTypes, current().trackTypes);
        // A successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, call(readStatus, (ContextWrapper) host.app));
    }

    @Test
    public void aStaleMissingMalformedOrUnnamedFileIsNotLoaded() throws Exception {
        expandAndSave("album.json");
        // Sleeping 20 ms makes the file older than the 10 ms limit used next, so the load is
        // answered STALE.
        Thread.sleep(20);
        assertEquals("STALE", status(await(load("album.json", 10), notLoaded)));
        assertEquals("NOT_FOUND", status(await(load("none.json", 0), notLoaded)));
        try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        assertEquals("ERROR_LOADING", status(await(load("bad.json", 0), notLoaded)));
        assertEquals(PlaylistStatus.ERROR_LOADING, call(readStatus, (ContextWrapper) host.app));
        // An empty file name is answered on the error broadcast, not the not-loaded one, and
        // leaves the loaded list empty.
        assertEquals("ERROR_LOADING", status(await(load("", 0), errors)));
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void savingOrExpandingWithoutAPlaylistOrFileFails() throws Exception {
        // Saving fails both with a file name but no playlist and, below, with a playlist but no
        // file name.
        assertEquals("ERROR_SAVING", status(await(action("SAVE").putExtra(extras + "FILENAME", "album.json"), errors)));
        call("setCurrentPlaylist", source());
        assertEquals("ERROR_SAVING", status(await(action("SAVE"), errors)));
        call("setCurrentPlaylist", (Playlist) null);
        // An EXPAND with no extras and no current playlist fails and leaves the current playlist
        // null.
        assertEquals("ERROR_EXPANDING", status(await(action("EXPAND"), errors)));
        assertNull(current());
    }

    @Test
    public void aCancelBeforeALoadCancelsIt() throws Exception {
        expandAndSave("album.json");
        // The cancel is started without waiting so it is queued before the load, which is then
        // answered CANCELLED_LOADING.
        host.app.startService(action("CANCEL"));
        assertEquals("CANCELLED_LOADING", status(await(load("album.json", 0), errors)));
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void theStatusQueriesAnswerFromTheStoredStatus() throws Exception {
        // The preferences file is named by the prefix without its trailing dot, and commit writes
        // synchronously so the status read below sees the new value.
        String preferences = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, call(readStatus, (ContextWrapper) host.app));
            for (Method query : manager.getDeclaredMethods()) {
                String name = query.getName();
                // Every one-parameter method whose name starts with "is" is treated as a status
                // query taking a context.
                if (!name.startsWith("is") || query.getParameterCount() != 1)
                    continue;
                // EXPANDING makes every query true; otherwise only the query named after the
                // stored state is true, e.g. SAVING gives true for a "Saving" query and false for
                // a "Loading" one.
                boolean expected = stored == PlaylistStatus.EXPANDING
                        || name.contains("Loading") && stored == PlaylistStatus.LOADING
                        || name.contains("Saving") && stored == PlaylistStatus.SAVING;
                assertEquals(name + " at " + stored, expected, call(name, (ContextWrapper) host.app));
            }
        }
    }
}
