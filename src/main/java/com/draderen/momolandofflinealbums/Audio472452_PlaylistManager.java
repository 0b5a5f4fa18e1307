/*
 * Loads, expands and saves a playlist on the service's worker thread, keeping a single static
 * current playlist that LOAD and EXPAND replace and EXPAND and SAVE read. Load, expand and save
 * write their progress through setStatus into SharedPreferences, so the static readStatus helpers
 * can poll it from any ContextWrapper, and they report outcomes as local broadcasts. LOAD reads a
 * file through a PlaylistLoader and rejects results outside the allowed age. EXPAND builds a new
 * playlist from the current one plus four string-array resources and can save it afterwards.
 * CANCEL is caught in onStartCommand on the main thread, and the worker checks the flags it sets
 * once loading or expanding returns.
 */
package com.draderen.momolandofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names share this prefix, but the extra keys use a different one, so
	 * this prefix alone does not rebuild an extra key.
	 */
	public static String getPrefix() {
		return "com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.";
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and outlives it; LOAD, EXPAND and
	 * setCurrentPlaylist assign it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in the class sets this back to false, so once a CANCEL arrives it stays true for
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.action.LOAD", 
				null, context, Audio472452_PlaylistManager.class);
		intent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness test in loadPlaylist; a LOAD intent without this
		// extra gets 86400000 ms instead.
		intent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the age passes;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, and a cancelled
	 * load leaves the status at LOADING for the caller to check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The clock is read before loading, so age is measured from the start of the
	    		// request.
	    		long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTimeMillis - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
					// limit and the result is STALE; a timestamp in the future gives a negative
					// age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means a CANCEL arriving now marks this writer, not the
			// earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes before returning, so a component calling readStatus right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The STATUS extra comes from the field at call time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, while isSavingOrExpanding does not count LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so nothing may broadcast before onCreate has
		// run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// A loader is left alone while SAVING so a write in progress is not cut short; otherwise
    	// it is cancelled only while reading or writing.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isReading() || loader.isWriting()) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if (expander != null && 
    			(expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// A cancelled expander left from an earlier EXPAND in this instance also makes
		    		// this load report CANCELLED_LOADING.
		    		if (cancelled || 
		    				loader != null && loader.isCancelled() || 
		    				expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        		return;
		        	}
		    		if (playlist != null) {
		    			if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before AudioService is told, so code it calls
							// sees the new playlist; the FRESH status was already set by
							// loadPlaylist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    		} else {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
		    			broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.STATUS", status.name());
		    			broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME", filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    	}
			} else if ("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
				// The expanded playlist copies description, artwork, author and category from the
				// current one, keeps its id and title, and gets its tracks from the four resource
				// arrays.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy of the static, so the id, properties and tracks all come from one
				// playlist even if it is replaced meanwhile.
				Playlist loadedPlaylist = currentPlaylist;
				String loadedPlaylistId = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
					// The ids default to 0, which names no resource, so getStringArray would throw
					// Resources.NotFoundException if an extra is missing.
					int filesResId = intent.getIntExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Checked before any resources are read, so a CANCEL that already arrived
					// skips the expansion entirely.
					if (cancelled) {
						playlist = null;
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, loadedPlaylist.id);
		        		return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.title);
				    		if (expander != null) {
					    		String[] files = res.getStringArray(filesResId);
					    		String[] titles = res.getStringArray(titlesResId);
					    		String[] descrs = res.getStringArray(descrsResId);
					    		String[] types = res.getStringArray(typesResId);
					    		expander.description = loadedPlaylist.description;
					    		expander.artwork = loadedPlaylist.artwork;
					    		expander.author = loadedPlaylist.author;
					    		expander.category = loadedPlaylist.category;
					    		playlist = expander.addTracks(files, titles, descrs, types).build();
				    		}
						}
					}
					// A cancel during addTracks or build is caught here, before a partial playlist
					// can replace currentPlaylist.
					if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, loadedPlaylistId);
		        		return;
		        	}
					if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// The service is handed the expanded playlist, which also becomes
		        		// currentPlaylist.
		        		AudioService.onPlaylistExpanded(playlist);
		    			if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		        		// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
		        		// ERROR_SAVING.
		        		if (saveAfterExpanding) {
		        			savePlaylist(playlist, filename);
		        		}
					} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, loadedPlaylistId);
		        		return;
		        	}
				} else {
		    		// Without a current playlist there is nothing to expand, so the error carries
		    		// no playlist id.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
				}
			} else if ("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.appauthor.momolandofflinealbums.PlaylistManager.extra.FILENAME");
				// Passes whatever currentPlaylist holds now; a null one ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as CANCEL arrives, so the flags are set
        // while earlier work still runs rather than after it in the queue.
        if (intent != null && "com.appauthor.momolandofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (expander != null) {
    			expander.cancel();
        	}
        	stopSelf();
        }
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
