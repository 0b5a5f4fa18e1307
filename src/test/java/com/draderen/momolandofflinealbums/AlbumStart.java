/*
 * Runs the audio script as a child process and destroys it in a finally block, so it ends whether
 * the run passes or throws. In between, the screen runs as a normal Robolectric test, with waits
 * on a TCP connect, on the rows and bound cache service, and on the first track's download, and
 * the screen's texts go to standard output twice.
 */
package com.draderen.momolandofflinealbums;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;

/**
 * The start (see README): starts the audio stand-in, runs one album screen (the album property,
 * Audio471013 unless given) under Robolectric with {@link Host} playing the host's part, and
 * prints what the screen shows, before and after a click on its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // bash must be on the PATH; the script's output is discarded, so no unread pipe can fill
        // and stall it.
        Process server = new ProcessBuilder("bash", "stubs/audio-server.sh")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Host host = new Host();
            // Each pass tries a TCP connect to port 8471 and closes the socket at once; an
            // IOException means the server is not listening yet.
            host.until(() -> {
                try (Socket socket = new Socket("127.0.0.1", 8471)) {
                    return true;
                } catch (IOException notYet) {
                    return false;
                }
            });
            host.bindCache();
            // Set with -Dalbum=Audio472452, for example; a name with no class in the package makes
            // Class.forName throw.
            String album = System.getProperty("album", "Audio471013");
            AlbumActivity screen = Robolectric.buildActivity(
                    Class.forName("com.draderen.momolandofflinealbums." + album).asSubclass(AlbumActivity.class)).setup().get();
            ListView tracks = screen.findViewById(R.id.tracks);
            host.until(() -> tracks.getAdapter().getCount() > 0 && screen.cacheService != null);
            print(album, screen, tracks);
            tracks.performItemClick(null, 0, 0);
            // The cast assumes the adapter is an ArrayAdapter of AudioItem, hence the suppressed
            // unchecked warning; the uri is download_address followed by the first item's file.
            host.until(() -> screen.cacheService.isDownloaded(screen.getString(R.string.download_address)
                    + ((ArrayAdapter<AudioItem>) tracks.getAdapter()).getItem(0).file));
            System.out.println("\nAfter a click on the first track:");
            print(album, screen, tracks);
        } finally {
            server.destroy();
        }
    }

    private static void print(String album, AlbumActivity screen, ListView tracks) {
        System.out.println(album + ": " + ((TextView) screen.findViewById(R.id.title)).getText());
        System.out.println("  " + ((TextView) screen.findViewById(R.id.author)).getText());
        System.out.println("  " + ((TextView) screen.findViewById(R.id.description)).getText());
        ListAdapter adapter = tracks.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row for each index, numbered from 1 in the output.
            View row = adapter.getView(i, null, tracks);
            System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
