/*
 * Holds one album's properties and four parallel track arrays, plus two helpers built around them.
 * PlaylistLoader writes a playlist to a private JSON file stamped with its save time and parses it
 * back. It tracks its progress in a volatile state that another thread may set to CANCELLED.
 * PlaylistExpander collects tracks in batches and builds a new Playlist that shares its arrays.
 */
package com.draderen.momolandofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An album's playlist: its properties, and its tracks as parallel arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description, artwork, author, category;
    /**
     * Index i of each of the four arrays describes the same track.
     */
    public String[] files, titles, descriptions, trackTypes;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A null array becomes an empty JSON array, so a playlist saved with null tracks loads back
     * with empty arrays rather than null.
     */
    private static JSONArray toJson(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null)
            for (String value : values)
                array.put(value);
        return array;
    }

    /**
     * Reads each element as a string, keeping the order.
     */
    private static String[] fromJson(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = array.getString(i);
        return values;
    }

    /**
     * Reads a playlist from, or writes it to, the app's private files as JSON, stamped with the
     * time it was saved. Its state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread writes CANCELLED directly while load or save runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Ends in its state: DONE, FAILED for a malformed file, or CANCELLED. */
        public void load(Context context, String fileName) throws IOException {
            // This overwrites any earlier state, so only a cancel set after this line stops the
            // read.
            state = LoadState.READING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Reading stops at the end of the stream or once the state is CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; )
                    text.write(buffer, 0, n);
            }
            // A cancelled read leaves playlist and timestamp as they were.
            if (state == LoadState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                // The four optional properties fall back to null when absent; a missing id, title,
                // track array or timestamp throws JSONException and ends in FAILED.
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.files = fromJson(json.getJSONArray("files"));
                loaded.titles = fromJson(json.getJSONArray("titles"));
                loaded.descriptions = fromJson(json.getJSONArray("descriptions"));
                loaded.trackTypes = fromJson(json.getJSONArray("trackTypes"));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field parsed, so a parse failure never leaves a
                // half-built playlist.
                playlist = loaded;
                // Only READING becomes DONE; a CANCELLED set during parsing is kept, even though
                // playlist has already been replaced.
                if (state == LoadState.READING)
                    state = LoadState.DONE;
            } catch (JSONException e) {
                // JSON errors end in FAILED instead of throwing; only I/O errors from opening or
                // reading the file reach the caller.
                state = LoadState.FAILED;
            }
        }

        /**
         * Returns the playlist given to the constructor or the one last loaded, or null if there
         * is neither.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier load; the saved timestamp is taken
         * at the start of the call.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.WRITING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // put with a null value leaves the key out, which load reads back as null through
                // optString.
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("files", toJson(playlist.files))
                        .put("titles", toJson(playlist.titles))
                        .put("descriptions", toJson(playlist.descriptions))
                        .put("trackTypes", toJson(playlist.trackTypes))
                        .toString();
            } catch (JSONException e) {
                // Only a failure to build the JSON sets FAILED; an I/O error from the write leaves
                // the state at WRITING.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // A CANCELLED set during the write is kept, although the file has already been
            // written.
            if (state == LoadState.WRITING)
                state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }

    /**
     * Builds a playlist from its properties and the tracks added to it.
     */
    public static class PlaylistExpander {
        private final String id, title;
        public String description, artwork, author, category;
        public String[] files, titles, descriptions, trackTypes;
        /**
         * addTracks sets running and build clears it; done stays true after the first build;
         * cancelled is only read by the status methods.
         */
        private volatile boolean cancelled, running, done;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A null held array takes a copy of the first batch, and later batches are joined after
         * it. Example: 2 held plus 3 added gives 5, in order. A null batch throws
         * NullPointerException.
         */
        private static String[] append(String[] tracks, String[] more) {
            if (tracks == null)
                return more.clone();
            String[] all = new String[tracks.length + more.length];
            System.arraycopy(tracks, 0, all, 0, tracks.length);
            System.arraycopy(more, 0, all, tracks.length, more.length);
            return all;
        }

        /** Appends the tracks to those it holds. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each of the four arrays grows on its own, so batches need matching lengths to keep
            // the arrays parallel.
            running = true;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * The playlist shares the expander's arrays, but a later addTracks makes new arrays and
         * leaves a built playlist unchanged.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            running = false;
            done = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before any addTracks or build, and only while not cancelled.
         */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        /**
         * After cancel this is false, even while tracks are still being added.
         */
        public boolean isRunning() {
            return running && !cancelled;
        }
    }
}
