/*
 * Runs the same checks against each of six AlbumActivity subclasses, each picked by class name and
 * run as a case of its own. Before each test a Host binds the audio cache and serves audio on the
 * port written in the download_address string, and after it the host is stopped. Each test starts
 * its screen with no playlist, waits until the rows and the cache service are there, then clicks
 * or long-clicks rows and checks the texts, the downloaded files, the dialogs and the toasts.
 * Expected texts come from string and array resources named after the lower-cased class name, so
 * each screen needs its own title, author, description, titles, descriptions and files entries.
 */
package com.draderen.momolandofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The jobs of each of the six album screens, with the host's part played by {@link Host}. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * The name pattern labels each run with its class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio471013"}, {"Audio472452"}, {"Audio472455"}, {"Audio472457"}, {"Audio472459"}, {"Audio472461"}});
    }

    private final Class<? extends AlbumActivity> screen;
    private Host host;
    private AlbumActivity activity;
    private ListView tracks;

    public AlbumScreenTest(String screen) throws ClassNotFoundException {
        // A listed name with no class throws ClassNotFoundException, and a class that is not an
        // AlbumActivity throws ClassCastException, so a wrong entry fails every test of that run.
        this.screen = Class.forName("com.draderen.momolandofflinealbums." + screen).asSubclass(AlbumActivity.class);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.bindCache();
        // The pattern keeps the digits after the last colon that is followed by digits and a
        // slash, so an address ending in ":8471/audio/" gives 8471; with no such part replaceAll
        // returns the whole string and parseInt throws NumberFormatException.
        host.serveAudio(Integer.parseInt(host.app.getString(R.string.download_address).replaceAll(".*:(\\d+)/.*", "$1")));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the screen as the first time, with no playlist in memory, and waits for its tracks. */
    private ActivityController<? extends AlbumActivity> start() throws Exception {
        ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(screen);
        // This must come before setup(), which runs create, start and resume.
        controller.get().setCurrentPlaylist(null);
        activity = controller.setup().get();
        tracks = activity.findViewById(R.id.tracks);
        // Tests that download read activity.cacheService, so the wait needs it bound as well as
        // the rows filled.
        host.until(() -> tracks.getAdapter().getCount() > 0 && activity.cacheService != null);
        return controller;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String row(int position, int line) {
        // Passing no view to reuse builds a fresh row on each call, so the text reflects the
        // adapter's current data.
        return ((TextView) tracks.getAdapter().getView(position, null, tracks).findViewById(line)).getText().toString();
    }

    private String album(String name) {
        // For Audio471013 and "title" this looks up the string audio471013_title; a name that is
        // not there gives id 0, and getString then throws Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier(
                screen.getSimpleName().toLowerCase() + "_" + name, "string", activity.getPackageName()));
    }

    private String[] tracks(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName().toLowerCase() + "_" + name, "array", activity.getPackageName()));
    }

    /** A long click on the track, then the message of the dialog that follows dialog 3. */
    private String trackInfo(int position) throws Exception {
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, 0);
        // Robolectric's removeDialog leaves dialog 3 showing: wait for the dialog after it.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls until a dialog newer than the progress one has appeared.
        host.until(() -> ShadowDialog.getLatestDialog() != progress);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private String download(int position) throws Exception {
        tracks.performItemClick(null, position, 0);
        // The files array must line up with the adapter's rows, since position indexes both.
        String uri = host.app.getString(R.string.download_address) + tracks("files")[position];
        // Waits for the cache service to report the uri downloaded, then returns the local path it
        // recorded.
        host.until(() -> activity.cacheService.isDownloaded(uri));
        return activity.cacheService.getFilePath(uri);
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        ActivityController<? extends AlbumActivity> first = start();
        assertEquals(album("title"), text(R.id.title));
        assertEquals(album("author"), text(R.id.author));
        assertEquals(album("description"), text(R.id.description));
        String[] titles = tracks("titles");
        assertEquals(titles.length, tracks.getAdapter().getCount());
        assertEquals(titles[1], row(1, android.R.id.text1));
        assertEquals(tracks("descriptions")[1], row(1, android.R.id.text2));
        String saved = screen.getSimpleName().toLowerCase() + "_playlist.json";
        // For Audio471013 the saved file is audio471013_playlist.json; the first screen is
        // destroyed only once it exists, so the second start has a file to load.
        host.until(() -> host.app.getFileStreamPath(saved).exists());
        first.pause().stop().destroy();

        // The listeners go in before the second start so its broadcasts are caught.
        List<Intent> loaded = host.listen(activity.actionPrefix() + "broadcast.PLAYLIST_LOADED");
        List<Intent> notLoaded = host.listen(activity.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        start();
        assertEquals(1, loaded.size());
        assertTrue(notLoaded.isEmpty());
        assertEquals(album("title"), text(R.id.title));
        assertEquals(titles[0], row(0, android.R.id.text1));
    }

    @Test
    public void aClickDownloadsTheTrackAndItsRowShowsIt() throws Exception {
        start();
        String path = download(0);
        // The downloaded file must be exactly as long as the served one under stubs/audio.
        assertEquals(new File("stubs/audio/" + tracks("files")[0]).length(), new File(path).length());
        // A downloaded row shows DOWNLOADED in place of its description, while row 1, not
        // downloaded, keeps its own.
        assertEquals("DOWNLOADED", row(0, android.R.id.text2));
        assertEquals(tracks("descriptions")[1], row(1, android.R.id.text2));
    }

    @Test
    public void aLongClickShowsTheTracksTagsOrWhatItsListingTells() throws Exception {
        start();
        String path = download(0);
        // The retriever shadow answers these tags for this path, so a lookup of the downloaded
        // track finds them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        String tagged = trackInfo(0);
        assertTrue(tagged, tagged.contains("Tag Artist") && tagged.contains("Tag Album"));

        // Row 1 is not downloaded, so its dialog shows what the listing holds rather than file
        // tags.
        String listed = trackInfo(1);
        assertFalse(listed.contains("Tag Artist"));
        assertTrue(listed, listed.contains(tracks("titles")[1]) || listed.contains(tracks("files")[1]));
    }

    @Test
    public void aFailedLookupShowsAToastAndACancelledOneNothing() throws Exception {
        start();
        // Deleting the file leaves the cache holding the track as downloaded while a lookup finds
        // no file.
        assertTrue(new File(download(0)).delete());
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
        host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog after a failed lookup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Clears the toast so that only one from the cancelled lookup could show below.
        ShadowToast.reset();
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 1, 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        // A fixed 300 ms of wall time for the lookup thread to answer after the cancel.
        long end = System.currentTimeMillis() + 300;
        host.until(() -> System.currentTimeMillis() > end);
        // Neither a dialog nor a toast follows a cancelled lookup.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
