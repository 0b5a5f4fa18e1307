/*
 * onCreate registers one local receiver for the manager's playlist broadcasts and the cache's
 * broadcasts, binds the audio cache service and asks the subclass's playlist manager to load the
 * saved file. The receiver sends PLAYLIST_NOT_LOADED to expand, any other action with the
 * manager's prefix to show, and everything else, the cache events, to a list refresh. A long click
 * opens progress dialog 3 and starts a lookup. Its callback comes back through itemFetched on the
 * UI thread, which picks one of three subclass handlers; these fill the subclass's fields, call
 * applyAudioInfo and show dialog 2. cacheService is null until the binding connects, so every use
 * of it is guarded.
 */
package com.draderen.momolandofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An album screen: the album's artwork, title, author and description, and its tracks. The first
 * start expands the album's playlist from its resources and saves it; later starts load the saved
 * file. A click on a track downloads it into the audio cache; a long click shows its tags.
 * Each AudioNNNNNN screen adds its playlist manager, its track-info callbacks and fields.
 */
public abstract class AlbumActivity extends Activity {
    /**
     * Prefix of the cache's broadcasts; onCreate adds four actions built from it to the receiver's
     * filter.
     */
    private static final String CACHE_BROADCAST = "com.offlineapps.momolandofflinealbums.AudioCache.broadcast.";

    /**
     * Intent that starts the playlist manager loading the saved playlist named fileName; onCreate
     * passes playlistFile().
     */
    abstract Intent loadIntent(String fileName);

    /** The prefix of the manager's actions and broadcasts. */
    abstract String actionPrefix();

    /** The prefix of the manager's extras. */
    abstract String extrasPrefix();

    /**
     * Service class that the EXPAND intent built in expand is addressed to.
     */
    abstract Class<? extends Service> managerClass();

    /**
     * The manager's current playlist, which show reads after a playlist broadcast.
     */
    abstract Playlist getCurrentPlaylist();

    /**
     * expand stores the playlist it builds here before it sends EXPAND.
     */
    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Passed to AudioLookup.lookup in showTrackInfo for the long-clicked item.
     */
    abstract AudioLookup.ItemCallback itemCallback(AudioItem item);

    /**
     * Used by itemFetched when the result carries tags, which are passed on through
     * onExpandResult.
     */
    abstract ExpandListener expandListener(AudioItem item);

    /**
     * Run by itemFetched when a result arrives without tags.
     */
    abstract Runnable fallback(AudioItem item);

    /**
     * Run by itemFetched when the result is null.
     */
    abstract Runnable failure();

    /** Writes the screen's track-info fields into {@link #trackInfo}. */
    abstract void applyAudioInfo();

    /** The text dialog 2 shows. */
    String trackInfo = "";
    /**
     * Null until onServiceConnected and again after a disconnect, so each use checks it first.
     */
    AudioCacheService cacheService;
    /** The resources' prefix, such as audio471013. */
    private String album;
    /**
     * The adapter's backing list; show clears and rebuilds it from the current playlist.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Token of the lookup in progress, or null when none is running.
     */
    private Cancellation trackInfoLookup;
    /**
     * The dialog 3 instance, kept by onCreateDialog so itemFetched can test whether it is still
     * showing.
     */
    private Dialog trackInfoProgress;

    /** The fields given that are set, one a line. */
    static String lines(String... fields) {
        // Example: lines("A", null, "", "B") gives "A\nB"; if every field is null or empty the
        // result is "".
        StringBuilder text = new StringBuilder();
        for (String field : fields)
            if (field != null && field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        return text.toString();
    }

    /**
     * Looks up album + "_" + name, e.g. audio471013_title; getIdentifier returns 0 when no such
     * resource exists.
     */
    private int resource(String name, String type) {
        return getResources().getIdentifier(album + "_" + name, type, getPackageName());
    }

    /**
     * Example: audio471013_playlist.json; expand saves to this same name, so later starts find it.
     */
    private String playlistFile() {
        return album + "_playlist.json";
    }

    /**
     * Download address plus the track's file; this string is the cache key for downloads, row
     * states and the lookup's local path.
     */
    private String uri(AudioItem item) {
        return getString(R.string.download_address) + item.file;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works if the cache service returns a ServiceBinder from onBind.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each album keeps its own cache file, e.g. audio471013_cache.json.
            cacheService.setCurrentFile(album + "_cache.json");
            // Rows drawn before the binding showed every track as READY; this redraws them with
            // real states.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, rows fall back to READY and clicks are ignored until a new connection.
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first because PLAYLIST_NOT_LOADED also starts with the action prefix; tested
            // later, it would go to show instead of expand.
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
                expand();
            else if (action.startsWith(actionPrefix()))
                show(getCurrentPlaylist());
            else
                updateControls();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        // Example: class Audio471013 gives "audio471013"; Locale.ROOT keeps the result the same on
        // every device locale. Resource names depend on this.
        album = getClass().getSimpleName().toLowerCase(Locale.ROOT);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                // Without a bound service every row counts as READY and shows its description;
                // otherwise a track that is not READY shows its state's name in its place.
                CacheItem.CacheState state = cacheService != null ? cacheService.getItem(uri(item)).state : CacheItem.CacheState.READY;
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(state == CacheItem.CacheState.READY ? item.description : state.name());
                return row;
            }
        };
        ListView tracks = (ListView) findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks do nothing while the cache service is not bound.
                if (cacheService != null)
                    cacheService.download(uri(items.get(position)));
            }
        });
        tracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(items.get(position));
                // Returning true consumes the long click, so the ordinary click listener is not
                // fired as well.
                return true;
            }
        });
        IntentFilter filter = new IntentFilter();
        // Manager events, e.g. actionPrefix() + "broadcast.PLAYLIST_LOADED".
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(actionPrefix() + "broadcast." + event);
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"})
            filter.addAction(CACHE_BROADCAST + event);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load below is started, so the manager's reply has
        // a receiver waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the cache service if it is not already running.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // If no saved file exists, the manager answers with PLAYLIST_NOT_LOADED, which leads to
        // expand.
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled before the receiver and the service binding are
        // released.
        cancelTrackInfo();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** No saved playlist: the album's own is made from its resources, expanded and saved. */
    private void expand() {
        // Each of these names must exist for this album, since getString throws for resource id 0.
        Playlist playlist = new Playlist(album, getString(resource("title", "string")));
        playlist.description = getString(resource("description", "string"));
        // A drawable name, not an id; show resolves it with getIdentifier.
        playlist.artwork = album + "_artwork";
        playlist.author = getString(resource("author", "string"));
        playlist.category = getString(resource("category", "string"));
        // Set before EXPAND is sent, so the current playlist is the new one when the manager
        // handles it.
        setCurrentPlaylist(playlist);
        // Extras use extrasPrefix, while the action uses actionPrefix.
        String extra = extrasPrefix() + "extra.";
        // Arrays go by resource id, and the result is saved to playlistFile(), the file loadIntent
        // reads on the next start.
        startService(new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass())
                .putExtra(extra + "FILES_RES_ID", resource("files", "array"))
                .putExtra(extra + "TITLES_RES_ID", resource("titles", "array"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", resource("descriptions", "array"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", resource("track_types", "array"))
                .putExtra(extra + "FILENAME", playlistFile())
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Fills the header from the playlist and rebuilds the track list from its parallel arrays.
     */
    private void show(Playlist playlist) {
        ((TextView) findViewById(R.id.title)).setText(playlist.title);
        ((TextView) findViewById(R.id.author)).setText(playlist.author);
        ((TextView) findViewById(R.id.description)).setText(playlist.description);
        ((ImageView) findViewById(R.id.artwork)).setImageResource(getResources().getIdentifier(playlist.artwork, "drawable", getPackageName()));
        // One row per file; titles, descriptions and trackTypes must be at least as long as files,
        // or the loop throws.
        items.clear();
        for (int i = 0; i < playlist.files.length; i++)
            items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i], playlist.trackTypes[i]));
        // The adapter holds the same list object, so a notify is enough to redraw it.
        updateControls();
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 2 is made anew for each track, from the text applyAudioInfo wrote.
        removeDialog(2);
        // The progress dialog stays up while the lookup runs; cancelling it cancels the lookup
        // through onCreateDialog's listener.
        showDialog(3);
        String uri = uri(item);
        // Each lookup gets its own token; cancelTrackInfo acts on whichever token is current.
        trackInfoLookup = new CancellationFlag();
        // Only a downloaded track's local file path is passed; otherwise the lookup gets null.
        AudioLookup.lookup(cacheService != null && cacheService.isDownloaded(uri) ? cacheService.getFilePath(uri) : null,
                trackInfoLookup, itemCallback(item));
    }

    /** Called by the lookup's callback, on its worker thread. */
    final void itemFetched(final AudioItem item, final AudioResult result) {
        // Dialogs and views may only be touched on the UI thread, and the callback arrives on a
        // worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 was cancelled while the result was on its way.
                if (!trackInfoProgress.isShowing())
                    return;
                // A null result runs failure(), a result without tags runs fallback(item), and one
                // with tags goes to expandListener(item).
                if (result == null)
                    failure().run();
                else if (result.tags == null)
                    fallback(item).run();
                else
                    expandListener(item).onExpandResult(result.tags);
            }
        });
    }

    final void cancelTrackInfo() {
        // Repeated calls do nothing after the first, because the token is cleared.
        if (trackInfoLookup != null) {
            trackInfoLookup.cancel();
            trackInfoLookup = null;
        }
    }

    final void updateControls() {
        // Redraws every row, which rereads each track's cache state.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this once per id until that dialog is removed; the handlers remove dialog
        // 3, so the next long click gets a new one.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            trackInfoProgress = progress;
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfo();
                }
            });
            return progress;
        }
        // trackInfo is read only here, when the dialog is created, so applyAudioInfo must run
        // before showDialog(2).
        if (id == 2)
            return new AlertDialog.Builder(this).setMessage(trackInfo).setPositiveButton(android.R.string.ok, null).create();
        // Any other id gets the default, which creates no dialog.
        return super.onCreateDialog(id);
    }
}
