/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file with a
 * PlaylistLoader, EXPAND builds a larger playlist from resource string arrays with a
 * PlaylistExpander, and SAVE writes the current playlist. Each result goes out as a local
 * broadcast. Each phase is stored both in the status field and in shared preferences, so the
 * static helpers can read it without a service instance. The loaded or expanded playlist is kept
 * in a static field that later EXPAND and SAVE requests take as input, so a LOAD or
 * setCurrentPlaylist must come first.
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

public class Audio472459_PlaylistManager extends IntentService {

	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast report
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with every caller of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sets a max age of 0, which makes loadPlaylist skip the staleness check; without this extra,
	 * onHandleIntent would use 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistFileName) {
		final Intent i = new Intent(
				"com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.action.LOAD",
				null, context, Audio472459_PlaylistManager.class);
		i.putExtra(
				"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME",
				playlistFileName);
		i.putExtra(
				"com.draderen.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error in this class is sent through this broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a reading or writing loader is marked
		// cancelled, and so is a pending or running expander.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// onStartCommand runs on the main thread, so these flags take effect while
				// onHandleIntent is still busy; the queued CANCEL intent would only be reached
				// after the current job ends.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(
						"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME");
				final long playlistMaxAge = intent
						.getLongExtra(
								"com.draderen.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null or empty name fails before any loader is created, and the error broadcast
				// then carries no file name.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(playlistFileName,
						playlistMaxAge);
				// A cancel takes precedence over any result, even a playlist that finished
				// loading.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent bi = new Intent();
						bi.setAction("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bi.addCategory("android.intent.category.DEFAULT");
						// The current playlist is set before AudioService is told, so later EXPAND
						// and SAVE requests work on this playlist.
						setCurrentPlaylist(loadedPlaylist);
						AudioService.onPlaylistLoaded(loadedPlaylist);
						bi.putExtra(
								"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME",
								playlistFileName);
						bi.putExtra(
								"com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylist.id);
						broadcaster.sendBroadcast(bi);
					}
					return;
				}
				final Intent qi = new Intent();
				qi.setAction("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				qi.addCategory("android.intent.category.DEFAULT");
				// Here the status is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
				// ERROR_LOADING when the loader reported failure.
				qi.putExtra(
						"com.draderen.momolandofflinealbums.PlaylistManager.extra.STATUS",
						status.name());
				qi.putExtra(
						"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME",
						playlistFileName);
				broadcaster.sendBroadcast(qi);
				return;
			}
			if ("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				String sourcePlaylistId = null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					sourcePlaylistId = currentPlaylist.id;
					// Resource-ID extras that are missing default to 0.
					final int filesResId = intent
							.getIntExtra(
									"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.draderen.momolandofflinealbums.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.draderen.momolandofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.draderen.momolandofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String expandedPlaylistFileName = intent
							.getStringExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a file name that is not
					// empty; a null name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = !""
							.equals(expandedPlaylistFileName)
							&& (intent
									.getBooleanExtra(
											"com.draderen.momolandofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources rs = getResources();
						if (rs != null) {
							// Starts from the source playlist's id and title, then copies its
							// description, artwork, author and category before the four parallel
							// arrays are added as tracks.
							this.expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] fileNames = rs
										.getStringArray(filesResId);
								final String[] titles = rs
										.getStringArray(titlesResId);
								final String[] descriptions = rs
										.getStringArray(descriptionsResId);
								final String[] trackTypes = rs
										.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expandedPlaylist = expander
										.addTracks(fileNames, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// A CANCEL that arrived while build ran is reported as cancelled rather than
					// as a result.
					if (this.expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						// If a save follows, the status then moves through SAVING to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which then replaces the source one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent bi = new Intent();
							bi.setAction("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bi.addCategory("android.intent.category.DEFAULT");
							setCurrentPlaylist(expandedPlaylist);
							bi.putExtra(
									"com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(bi);
						}
						if (!shouldSaveAfterExpanding) {
							return;
						}
						savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				// Reached when there is no current playlist, e.g. EXPAND sent before any LOAD;
				// sourcePlaylistId is then null, so the error carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;

			} else {
				if ("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.action.SAVE"
						.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// A null current playlist or a missing name ends in ERROR_SAVING inside
					// savePlaylist.
					savePlaylist(
							getCurrentPlaylist(),
							intent.getStringExtra("com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME"));
					return;
				}
				if ("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.action.CANCEL"
						.equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}
	}

	private Playlist loadPlaylist(final String playlistFileName, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so that a cancel from the main thread can reach it during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so time spent loading does not count toward the age.
				final long timeBefore = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled load returns null without changing status; onHandleIntent then
				// reports it as cancelled.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// A maxAge of 0 or less disables the staleness check.
				long age = (timeBefore - loader.timestamp);
				// Example: timeBefore 100000 and timestamp 40000 give an age of 60000, which is
				// fresh under 86400000; a timestamp later than timeBefore gives a negative age and
				// is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
			final String playlistFileName) {
		// Only success returns early; any missing input or IOException falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && playlistFileName != null
				&& !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL reaches this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent bi = new Intent();
				bi.setAction("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bi.addCategory("android.intent.category.DEFAULT");
				bi.putExtra(
						"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME",
						playlistFileName);
				broadcaster.sendBroadcast(bi);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * These static checks read the persisted status, so they work from any ContextWrapper without
	 * a service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name is mapped back with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
				"com.draderen.momolandofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(final PlaylistStatus stat) {
		this.status = stat;
		final SharedPreferences prefs = getSharedPreferences(
				"com.draderen.momolandofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", stat.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * This is the shared start of every action and broadcast string here; the extra keys use a
	 * different prefix without Audio472459.
	 */
	public static String getPrefix() {
		return "com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.";
	}

	/**
	 * Either argument may be null, and its extra is then left out; STATUS always carries the
	 * current status field.
	 */
	private void broadcastError(final String playlistFileName,
			final String sourcePlaylistId) {
		final Intent ei = new Intent();
		ei.setAction("com.draderen.momolandofflinealbums.Audio472459.PlaylistManager.broadcast.ERROR");
		ei.addCategory("android.intent.category.DEFAULT");
		ei.putExtra(
				"com.draderen.momolandofflinealbums.PlaylistManager.extra.STATUS",
				status.name());
		if (playlistFileName != null) {
			ei.putExtra(
					"com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME",
					playlistFileName);
		}
		if (sourcePlaylistId != null) {
			ei.putExtra(
					"com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
					sourcePlaylistId);
		}
		broadcaster.sendBroadcast(ei);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
