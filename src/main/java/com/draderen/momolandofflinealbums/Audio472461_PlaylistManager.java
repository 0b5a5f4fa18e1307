/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request sets a PlaylistStatus that is
 * kept in a volatile field and committed to shared preferences, so other components can poll it
 * through readStatus and the is... helpers, while the sender learns the result from the broadcast.
 * A loaded or expanded playlist becomes the static current playlist, which expand and save take as
 * their input, so a load or setCurrentPlaylist has to come first. Cancel requests are acted on in
 * onStartCommand on the main thread by flagging the work the worker thread checks.
 */
package com.draderen.momolandofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    private static final String PACKAGE_NAME = "com.example.momolandofflinealbums.Audio472461.";
    /**
     * Shared-preferences file that holds the single STATUS key written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "PlaylistManager";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist; load and expand replace it, expand and save read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent changes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; onHandleIntent checks it after a load and before an expansion
     * starts reading resources.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD =
        PACKAGE_NAME + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        PACKAGE_NAME + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        PACKAGE_NAME + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        PACKAGE_NAME + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        PACKAGE_NAME + "PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.example.momolandofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.example.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.example.momolandofflinealbums.PlaylistManager.extra.STATUS";

    // load parameters
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // expand parameters
    private static final String EXTRA_FILES_RES_ID =
        "com.example.momolandofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.example.momolandofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.example.momolandofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.example.momolandofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.example.momolandofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any successful read counts as FRESH; without this extra onHandleIntent
     * would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i =
            new Intent(
                Audio472461_PlaylistManager.ACTION_LOAD,
                null,context,
                Audio472461_PlaylistManager.class);
        i.putExtra(
            Audio472461_PlaylistManager.EXTRA_FILENAME,
            fileName);
        i.putExtra(
            Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L);
        return i;
    }

    /**
     * Writes list to fileName and broadcasts PLAYLIST_SAVED with the name; a null list, a null or
     * empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist list, String fileName) {
    	if (list != null && fileName != null && !"".equals(fileName)) {
        setStatus(PlaylistStatus.SAVING);

        // save playlist
        playlistStore = new Playlist.PlaylistLoader(list);
        if (playlistStore == null) {
          return;
        }

        try {
          playlistStore.save(this, fileName);

          // SAVED is committed before the broadcast, so a receiver calling readStatus already sees
          // it.
          setStatus(PlaylistStatus.SAVED);
          // fire intent with file name
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(i);
          return;
        }
        catch (IOException ioEx) {
      	  ioEx.printStackTrace();
        }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(fileName, null);
    }

    /**
     * Stores the status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;

      // commit() writes synchronously, so the new value is stored before any broadcast that
      // follows.
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString("STATUS", status.name());
          editor.commit();
        }
      }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise valueOf maps the stored name back to
     * its constant, so renaming a PlaylistStatus constant makes a value stored under the old name
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
            PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }

    /**
     * The STATUS extra carries the current status name, such as ERROR_SAVING or CANCELLED_LOADING,
     * which tells receivers which step failed; the file name and playlist id are added only when
     * non-null.
     */
    private void sendError(String fileName, String playlistId) {

      // fire intent with error code
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // status
      i.putExtra(EXTRA_STATUS, status.name());
      // optionally, the file we tried to load
      if (fileName != null) {
        i.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null) {
        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    /**
     * These read the stored status rather than the field, so they work from any context without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || 
              status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || 
              status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the read is neither cancelled nor failed and, if maxAgeMillis
     * is positive, its timestamp is no older than that. Example: maxAgeMillis 3600000 with a
     * timestamp 7200000 ms before the load started gives ageMillis 7200000, so the status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        playlistStore = new Playlist.PlaylistLoader();
        Playlist list = null;

        if (playlistStore != null) {

          try {
            // Taken before reading, so the time the read takes does not count towards the age.
            long currentMillis = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            // A cancelled or failed load leaves the list null; a failed one sets ERROR_LOADING.
            // onHandleIntent then tells the two cases apart.
            if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
              long ageMillis = currentMillis - playlistStore.timestamp;
              
              // a negative age counts as stale too
              if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
              }

              // build the playlist
              else {
                list = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
              }
            }
            else if (playlistStore.isFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
          }
          catch (FileNotFoundException fnfEx) {
            // A missing file gets its own status, separate from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch (IOException ioEx) {
        	ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }

        return list;
      }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // a playlist being saved is not cancelled
        if (status != PlaylistStatus.SAVING && playlistStore != null && 
            (playlistStore.isReading() || playlistStore.isWriting())) {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The builder is cancelled only while it is running or pending, so a finished builder
        // keeps its state.
        if (playlistBuilder != null && 
            (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
          playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * builder while onHandleIntent is still busy with an earlier request.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
          this.cancelled = true;
          if (playlistStore != null) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          }
          if (playlistBuilder != null) {
            playlistBuilder.cancel();
          }
          stopSelf();
        }
      }
      // The cancel intent is still passed on and queued; onHandleIntent does nothing when it comes
      // up.
      return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Each action commits its in-progress status first, so pollers see that work has started.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
          final String action = intent.getAction();

          if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is 86400000 ms, which is one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
              86400000L);

            if (fileName != null && !"".equals(fileName)) {

              Playlist list = null;

              list = loadPlaylist(fileName, maxAgeMillis);

              // Cancellation is checked before the result, so a cancelled load is reported as
              // CANCELLED_LOADING even when a list was read.
              if (cancelled ||
                  (playlistStore != null && playlistStore.isCancelled()) ||
                  (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(fileName, null);
              }
              else if (list != null) {
                handleActionLoad(list, fileName);
              }
              else {
                // broadcast error
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // status
                i.putExtra(EXTRA_STATUS, status.name());
                // optionally, the file we tried to load
                if (fileName != null) {
                  i.putExtra(EXTRA_FILENAME, fileName);
                }
                broadcastManager.sendBroadcast(i);
              }
              return;
            }

            // Reached only for a null or empty file name.
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendError(fileName, null);
          }

          else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the expansion works on one playlist even if the static
            // field is replaced meanwhile.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendError(null, null);
              return;
            }
            String playlistId = playlist.id;

            Playlist expanded = null;
            // Resource ids of the string arrays holding the tracks to add; each is 0 when its
            // extra is absent.
            int expandId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int expandId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int expandId_description = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                0);
            int expandId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveExpanded = false;
            // A null file name also passes this check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(fileName)) {
              saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                saveExpanded);
            }

            // A cancel that arrived earlier skips the resource reads entirely.
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendError(null, playlist.id);
              return;
            }

            else if (playlist != null) {
              Resources res = this.getResources();
              if (res != null) {
                // Stored in the field before the work starts, so a cancel from onStartCommand or
                // onDestroy can reach the builder.
                playlistBuilder = new Playlist.PlaylistExpander
                    (playlist.id, 
                     playlist.title);
                if (playlistBuilder != null) {
                  String[] files =
                    res.getStringArray(expandId_files);
                  String[] titles =
                    res.getStringArray(expandId_titles);
                  String[] descriptions =
                    res.getStringArray(expandId_description);
                  String[] trackTypes =
                    res.getStringArray(expandId_trackTypes);

                  playlistBuilder.description = playlist.description;
                  playlistBuilder.artwork = playlist.artwork;
                  playlistBuilder.author = playlist.author;
                  playlistBuilder.category = playlist.category;
                  // The builder starts from the current playlist's tracks before the resource
                  // arrays are passed to addTracks.
                  playlistBuilder.files = playlist.files;
                  playlistBuilder.titles = playlist.titles;
                  playlistBuilder.descriptions = playlist.descriptions;
                  playlistBuilder.trackTypes = playlist.trackTypes;

                  expanded = playlistBuilder.addTracks(files, titles,
                      descriptions, trackTypes).build();
                }
              }
            }

            // A builder cancelled during addTracks or build takes precedence over any result.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendError(null, playlistId);
            }
            else if (expanded != null) {
              // Status, AudioService notice, current playlist and broadcast are all updated before
              // the optional save, so after a save the stored status reads SAVED or ERROR_SAVING
              // rather than EXPANDED.
              setStatus(PlaylistStatus.EXPANDED);

              AudioService.onPlaylistExpanded(expanded);

              // set the expanded playlist as current
              if (expanded != null) {
                // fire intent with playlist id
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                broadcastManager.sendBroadcast(i);
              }

              // save after expanding if requested
              if (saveExpanded) {
                savePlaylist(expanded, fileName);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendError(null, playlistId);
            }
          }

          else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and reports a missing current playlist or file name
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist list = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(list, fileName);
          }
          else if (ACTION_CANCEL.equals(action)) {
            // nothing to do, cancelling is handled in onStartCommand()
          }
        }
    }

    /**
     * Sets the loaded playlist as current and broadcasts its id
     * and file name.
     */
    private void handleActionLoad(Playlist list, String fileName) {

        if (list != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // set the loaded playlist as current
            currentPlaylist = list;
            // AudioService is told about the new playlist before PLAYLIST_LOADED is broadcast.
            AudioService.onPlaylistLoaded(list);
            // the file we loaded
            i.putExtra(EXTRA_FILENAME, fileName);
            i.putExtra(EXTRA_PLAYLIST_ID, list.id);

            broadcastManager.sendBroadcast(i);
        }
    }


    /**
     * PREFS_NAME plus a dot is the shared prefix of every ACTION_ and BROADCAST_ string, so
     * appending "broadcast.ERROR" gives BROADCAST_ERROR; the EXTRA_ keys use a different prefix.
     */
    static public String getActionPrefix() {
    	
    	return PREFS_NAME + ".";
    }
}
