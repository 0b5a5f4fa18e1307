/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the latest PlaylistStatus is kept in private
 * shared preferences, where other components poll it through readStatus and its helpers.
 * onStartCommand sees cancel intents on the main thread before they are queued: it sets the
 * cancelled flag and cancels the active loader or expander, and onHandleIntent checks these after
 * the long-running work. The loaded or expanded playlist is held in the static currentPlaylist,
 * which expand and save read; AudioService is told of each new playlist before the success
 * broadcast.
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

public class Audio472457_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate; every result and error is sent through it, so only receivers in this
	 * app process hear them.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread replaces it on each load and save while onStartCommand
	 * and onDestroy on the main thread mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created per expand request on the worker thread; cancelled from the main thread in the same
	 * way as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last setStatus value; broadcasts read it for EXTRA_STATUS and
	 * onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_LOAD
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR
		= "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent, one
	 * day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS
		= "com.draderen.momolandofflinealbums.PlaylistManager.extra.STATUS";

	/**
	 * Status is persisted here so the static readers can see it without a reference to the running
	 * service.
	 */
	private static final String PREFS_FILE =
		"com.draderen.momolandofflinealbums.Audio472457.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance within the process and is shared by the expand
	 * and save requests that follow a load.
	 */
	private static Playlist currentPlaylist;

	public Audio472457_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio472457_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancel is caught here because onHandleIntent would only reach it after the current
			// request finished.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (loader != null)
				{
					loader.state =
						Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// expander is still active.
				stopSelf();
			}
		}

		// The cancel intent is still queued through super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving, so a file write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isReading() || loader.isWriting())
			{
				loader.state =
					Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty name reports ERROR_LOADING; with null, the error broadcast
				// carries no filename extra.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns null for every outcome except FRESH.
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// See if a cancel intent was received while the playlist was
					// being loaded.

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loader == null || !loader.isCancelled())
					{
						// A cancel can also be seen through the loader or expander states set by
						// onStartCommand; any of the three signs gives CANCELLED_LOADING.
						if (expander == null || !expander.isCancelled())
						{
							if (playlist != null)
							{
								if (playlist != null)
								{
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// The playlist is stored before AudioService and the receivers
									// are told, so getCurrentPlaylist already returns it when they
									// react.
									currentPlaylist = playlist;
									AudioService.onPlaylistLoaded(playlist);
									broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

									broadcaster.sendBroadcast(broadcastIntent);
								}
							}
							else
							{
								// The NOT_LOADED broadcast carries the status left by
								// loadPlaylist, e.g. STALE or NOT_FOUND, so receivers can tell why
								// nothing loaded.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so a concurrent setCurrentPlaylist cannot change the playlist during
				// expansion.
				final Playlist oldPlaylist = currentPlaylist;

				String id = null;
				Playlist newPlaylist = null;

				if (oldPlaylist != null)
				{
					id = oldPlaylist.id;

					// Missing ids default to 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty name forces false; with a null name the flag is still read,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						final Resources res = this.getResources();

						if (res != null)
						{
							// The expander takes the old id and title; author, category,
							// description and artwork are copied below so the built playlist keeps
							// them.
							expander =
								new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.title);

							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs =
									res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.author = oldPlaylist.author;

								expander.category = oldPlaylist.category;

								expander.description = oldPlaylist.description;

								expander.artwork = oldPlaylist.artwork;

								newPlaylist =
									expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Checked after addTracks() because a cancel can arrive during it. Returning here
					// keeps the old playlist current.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (newPlaylist != null)
					{
						// The status changes to EXPANDED before AudioService hears of the new
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the new playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced only after AudioService has the new
							// playlist, and before the broadcast goes out.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING with its own broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName);
						}
					}
					else
					{
						// Reached when resources were null or build() returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// No playlist has been loaded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Whatever is current is saved; a null playlist ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. If load()
	 * reports cancelled, the status stays LOADING; if it reports failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field so onStartCommand can cancel it while load() is still reading.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus newStatus;

			try
			{
				// The time is read before load(), so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if (loader.isCancelled() || loader.isFailed())
				{
					playlist = null;

					// A cancelled load leaves the status unchanged, so it stays LOADING until
					// onHandleIntent records CANCELLED_LOADING.
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: timestamp 1000 ms before now with the 86400000 default gives age
					// 1000, which is fresh; a timestamp in the future makes age negative, and that
					// is treated as stale.
					final long age = now - loader.timestamp;

					if (maxAgeMillis > 0)
					{
						if (age < 0 || age > maxAgeMillis)
						{
							playlist = null;

							setStatus(PlaylistStatus.STALE);

							return playlist;
						}
					}

					playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					return playlist;
				}

				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			playlist = null;

			setStatus(newStatus);
		}

		return playlist;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
    private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist and a null or empty file name each fall through to ERROR_SAVING below.
		if (playlist != null)
		{
			if (fileName != null)
			{
				if (!"".equals(fileName))
				{
					setStatus(PlaylistStatus.SAVING);
					// The field now wraps the playlist being saved, so cancel and onDestroy act on
					// this save rather than on an earlier load.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null)
					{
						try
						{
							loader.save(this, fileName);

							setStatus(PlaylistStatus.SAVED);

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);

							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Reached only when nothing was written or save() threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// already sees the new value.
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * maxAge 0 turns off the staleness check, so a saved file loads however old it is.
	 */
	static Intent loadIntent(Context context, String fileName)
	{
		final Intent intent =
			new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, context,
				Audio472457_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, as an expand request can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by all ACTION_ and BROADCAST_ constants; the EXTRA_ names use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.draderen.momolandofflinealbums.Audio472457.PlaylistManager.";
	}

}
