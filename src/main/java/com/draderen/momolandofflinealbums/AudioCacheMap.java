/*
 * Keeps per-uri download records in a concurrent map. Writes create an entry on first use, while
 * reads of an unknown uri get an empty item that is not stored. A state change notifies
 * stateListener only when the state really differs, and a new file path deletes the previous file
 * and notifies deleteListener. load and save move the whole map to and from a private JSON file
 * and check the Cancellation between steps; the static directory is shared by every map.
 */
package com.draderen.momolandofflinealbums;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: for each uri, a CacheItem telling where its file is kept and how far its
 * download got. It is kept in the app's private files as a JSON object keyed by uri.
 */
public class AudioCacheMap {
    public interface EntryDeleteListener {
        void onEntryDeleted(String uri, String path, boolean deleted);
    }

    /**
     * A shared instance that starts with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloaded files are kept; AudioCacheService sets it when it is created. */
    private static String directory = "";

    static void setDirectory(String path) {
        directory = path;
    }

    public volatile CacheStateCallback.CacheStateListener stateListener;
    public volatile EntryDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Writers change the stored object returned here; a null uri throws NullPointerException
     * because ConcurrentHashMap rejects null keys.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A null or unknown uri yields a new empty item that is not put in the map, so changing it
     * leaves the map as it was.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        // Only a real change fires the listener, so setting DOWNLOADED twice notifies once.
        if (item.state != state) {
            item.state = state;
            // The volatile field is read once into a local, so the null check and the call see the
            // same listener.
            CacheStateCallback.CacheStateListener listener = stateListener;
            if (listener != null)
                listener.onStateChanged(uri, state);
        }
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public boolean isInCache(String uri) {
        // An empty path, the default of a new item, counts as not cached.
        return getFilePath(uri).length() > 0;
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * An earlier file of the entry that is not the new one is deleted, and the listener is told.
     */
    public void setFilePath(String uri, String path) {
        CacheItem item = entry(uri);
        String oldPath = item.filePath;
        item.filePath = path;
        // Only a non-empty earlier path that differs from the new one and still exists is deleted.
        // Example: old a.mp3 and new b.mp3 deletes a.mp3 and reports whether the delete succeeded;
        // setting a.mp3 again keeps the file.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            EntryDeleteListener listener = deleteListener;
            if (listener != null)
                listener.onEntryDeleted(uri, oldPath, deleted);
        }
    }

    /** A path in the cache directory named after the uri's whole path, its segments joined with '_'. */
    public String newFilePath(String uri) {
        return new File(directory, TextUtils.join("_", Uri.parse(uri).getPathSegments())).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public void setValue(String uri, int value) {
        entry(uri).value = value;
    }

    /** The other map's entries replace this map's for the same uri. */
    public void merge(AudioCacheMap other) {
        // Only references are copied, so both maps then hold the same CacheItem objects.
        items.putAll(other.items);
    }

    public void load(Context context, String fileName, Cancellation cancellation) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Reading stops at the end of the stream or as soon as the cancellation is set.
            for (int n; (n = in.read(buffer)) > 0 && !cancellation.isCancelled(); )
                text.write(buffer, 0, n);
        }
        // A cancel during reading returns before parsing, so the map is left as it was.
        if (cancellation.isCancelled())
            return;
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // Each entry is stored as soon as it is parsed, so a cancel or a parse error partway
            // keeps the entries read before it.
            for (Iterator<String> uris = json.keys(); uris.hasNext() && !cancellation.isCancelled(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = CacheItem.empty();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.filePath = entry.getString("filePath");
                item.downloaded = entry.getBoolean("downloaded");
                item.value = entry.getInt("value");
                items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed cache file " + fileName, e);
        }
    }

    public void save(Context context, String fileName, Cancellation cancellation) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("filePath", item.filePath)
                        .put("downloaded", item.downloaded)
                        .put("value", item.value));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The check comes after the JSON is built; a cancel skips the write and leaves the old
        // file in place.
        if (cancellation.isCancelled())
            return;
        // MODE_PRIVATE replaces the file's earlier contents.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
