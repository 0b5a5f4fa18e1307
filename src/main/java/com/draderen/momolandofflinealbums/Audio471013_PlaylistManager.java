/*
 * Runs playlist LOAD, EXPAND and SAVE requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static isLoading, isExpanding and isSavingOrExpanding checks can read
 * progress from other components without a service instance. A loaded or expanded playlist becomes
 * the static current playlist and is handed to AudioService before its broadcast goes out. EXPAND
 * and SAVE both work on that current playlist, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL arrives through onStartCommand on the main thread and flags the running loader and
 * expander.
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

public class Audio471013_PlaylistManager
  extends IntentService
{
  /**
   * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
   * onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and expander of the request in progress, replaced on each load, save or expand, so
   * onStartCommand and onDestroy can mark them cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent; LOAD and EXPAND check it and report cancellation instead of a result.
   */
  private volatile boolean cancelled;
  /**
   * Shared by every service instance and by callers through the static accessors; EXPAND and SAVE
   * read it, while LOAD and EXPAND replace it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  
  public Audio471013_PlaylistManager()
  {
    super("Audio471013_PlaylistManager");
  }
  
  /**
   * The maximum age of 0 turns off the staleness test in loadPlaylist, so a saved playlist is
   * accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
    intent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when loading finished without cancel or failure and passed the age
   * test. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
   * LOADING when the loader was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        // Age is measured from the moment loading started, so time spent reading does not add to
        // it.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.isFailed())) {
          // With the default 86400000 ms, a timestamp 25 hours old gives an age of 90000000 and is
          // STALE.
          long age = now - loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }
  
  /**
   * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the file name; a
   * null playlist, or a null or empty name, skips writing and broadcasts an error with
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Storing the loader in the field lets CANCEL reach it, while onDestroy leaves it running
      // because status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME", fileName);
          broadcaster.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }
  
  /**
   * Defaults to UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if
   * the stored text names no constant.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", storedStatus.name()));
    return storedStatus;
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so the stored status is current before any broadcast that
    // follows, and the static checks see it.
    SharedPreferences preferences = getSharedPreferences("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status name lets receivers tell which failure occurred; the file name and playlist id
   * extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  public static String getActionPrefix() {
    return "com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These checks read shared preferences rather than the field; isLoading also counts EXPANDING,
   * and isSavingOrExpanding counts SAVING or EXPANDING.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running read or write is cancelled unless a save is in progress, which is left to finish;
    // a pending or running expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isWriting()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here on the main thread because onHandleIntent would see it only after the current
    // request ends; the intent is still queued by the superclass, and its branch there does
    // nothing.
    if ((intent != null) && ("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age defaults to 86400000 ms, that is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // A cancel by flag, loader or expander overrides the load result and is reported as
          // CANCELLED_LOADING.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The current playlist and AudioService are updated before broadcasting, so
              // receivers calling getCurrentPlaylist get the new playlist.
              currentPlaylist = playlist;
              AudioService.onPlaylistLoaded(playlist);
              loadedIntent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
            } else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME", fileName);
              broadcaster.sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      } else if ("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist, ERROR_EXPANDING is broadcast with neither file name nor id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four array resource ids must be supplied; the 0 default names no resource, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before tracks are added, so a CANCEL arriving
              // during addTracks can reach it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Build the expanded playlist from the track resources, keeping the current playlist's properties
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expander.category = playlist.category;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            }
            else {
              expandedPlaylist = null;
            }
          }
          else {
            expandedPlaylist = null;
          }
          // Cancellation is checked before the result, so a built playlist is discarded when the
          // expander was cancelled.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // On success AudioService gets the expanded playlist, it replaces the current one,
            // PLAYLIST_EXPANDED is broadcast, and only then does the optional save run on it.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
        // SAVING is set before savePlaylist checks its input, which then moves the status to SAVED
        // or ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      } else if ("com.draderen.momolandofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action));
    }
  }
}
