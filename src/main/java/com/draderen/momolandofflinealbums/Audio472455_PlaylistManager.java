/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in the volatile status field and
 * mirrored to a private shared-preferences file, so the static readers can check it without a
 * service instance. The static currentPlaylist is set by a successful load or expand (or by
 * setCurrentPlaylist), and expand and save read it, so one of those must come first. A cancel
 * request is caught in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels whatever loader or expander the worker is using.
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

/**
 * IntentService that handles asynchronous playlist requests:
 * LOAD, EXPAND, SAVE, CANCEL
 */
public class Audio472455_PlaylistManager extends IntentService {

	// Static value
	private static final String ACTION_PREFIX = "com.example.momolandofflinealbums.Audio472455.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.momolandofflinealbums.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preference file and key under which updateStatus stores the enum constant's name and
	 * readStatus reads it back.
	 */
	private static final String STATUS_SHARED_PREF = "com.example.momolandofflinealbums.Audio472455.PlaylistManager";
	private static final String STATUS_KEY_STRING = "STATUS";
	private static final String EMPTY = "";

	/**
	 * Static, so the playlist outlives a single service instance and is seen by the static getters
	 * and by later requests.
	 */
	private static Playlist currentPlaylist;	// set by onHandleIntent, see setCurrentPlaylist()

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

    /**
     * Returns null for a stale file, a failed or cancelled load, a missing file or an I/O error;
     * each case except cancellation records its own status, and the caller checks for cancellation
     * afterwards.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMillis ) {

		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( loader != null ) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example with the one-day default of 86400000: a file written 25 hours ago
					// gives an age of 90000000, which is over the limit, so the result is STALE
					// and no playlist is returned. A timestamp later than now gives a negative age
					// and is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist( this );
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if ( loader.isFailed() ) {
					updateStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
			    updateStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
	  			e.printStackTrace();
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so other components can ask this before starting a new request.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
	    PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences( STATUS_SHARED_PREF,
    			Context.MODE_PRIVATE );
    	if ( statusPreferences != null ) {
			if ( statusPreferences.contains( STATUS_KEY_STRING ) ) {
	   	  		String statusString = statusPreferences.getString( STATUS_KEY_STRING,
	   	  				PlaylistStatus.UNKNOWN.name() );
	  	        status = PlaylistStatus.valueOf( statusString );
	   	  	}
	    }
	    return status;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
	  	return status == PlaylistStatus.EXPANDING;
	}

	public Audio472455_PlaylistManager() {
		super( "Audio472455_PlaylistManager" );
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
	    currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty file name with ERROR_SAVING before anything is
	 * written. The loader is kept in the field so that onDestroy and onStartCommand can see it.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {

		if ( playlist == null || fileName == null || EMPTY.equals(fileName) ) {
			updateStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}

		updateStatus( PlaylistStatus.SAVING );
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null ) return;
		try {
			loader.save(this, fileName);

			updateStatus( PlaylistStatus.SAVED );
			Intent intent = new Intent();
			intent.setAction( PLAYLIST_SAVED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
	  		intent.putExtra( FILENAME_EXTRA, fileName );
	  		broadcaster.sendBroadcast( intent );

		} catch ( IOException e ) {
			e.printStackTrace();
			updateStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}

	/**
	 * commit writes synchronously before returning, so a readStatus call made after this returns
	 * sees the new value.
	 */
	private void updateStatus( PlaylistStatus newStatus ) {
		status = newStatus;
	  	SharedPreferences statusPreferences = getSharedPreferences(STATUS_SHARED_PREF, Context.MODE_PRIVATE );
	    if ( statusPreferences != null ) {
	    	SharedPreferences.Editor statusEditor = statusPreferences.edit();
	  	  	if ( statusEditor != null ) {
	  	  		statusEditor.putString( STATUS_KEY_STRING, newStatus.name() );
 	  	  	  	statusEditor.commit();
	  	  	}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred. The file name and id extras are added only when they are non-null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( STATUS_EXTRA, status.name() );
		if ( fileName != null ) {
			intent.putExtra( FILENAME_EXTRA, fileName );
		}
		if ( playlistId != null ) {
			intent.putExtra( PLAYLIST_ID_EXTRA, playlistId );
		}
		broadcaster.sendBroadcast( intent );
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, because every result is reported through it.
		broadcaster = LocalBroadcastManager.getInstance( this );
    }

	@Override
	public void onDestroy() {
        // During a save the loader is left alone so the write can finish; otherwise a read or
        // write still in progress is marked cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && ( loader.isReading() || loader.isWriting() ) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( expander != null ) {
            if ( expander.isPending() || expander.isRunning() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		// load existing playlist
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra( FILENAME_EXTRA );
			// The one-day default applies only when the extra is missing; createLoadIntent always
			// sets it to 0.
			long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
			if ( fileName == null || EMPTY.equals(fileName) ) {
				updateStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fileName, null );
			} else {
				Playlist playlist = loadPlaylist( fileName, maxAgeMillis );

				// Cancellation takes precedence over a loaded result. An expander left over from
				// an earlier expand request also counts if it was cancelled.
				if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
					updateStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fileName, null );
				} else {
					if ( playlist != null ) {
						if ( playlist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( PLAYLIST_LOADED );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // Stored before AudioService is notified and the broadcast is sent, so both see the
              // new playlist through getCurrentPlaylist.
              currentPlaylist = playlist;
              AudioService.onPlaylistLoaded(playlist);
							loadedIntent.putExtra( FILENAME_EXTRA, fileName );
              				loadedIntent.putExtra( PLAYLIST_ID_EXTRA, playlist.id );
							broadcaster.sendBroadcast( loadedIntent );
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( PLAYLIST_NOT_LOADED );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
		// expand existing playlist
		} else if ( ACTION_EXPAND.equals( action ) ) {
			updateStatus( PlaylistStatus.EXPANDING );
			// Expansion works on the playlist left by the last load or expand.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if ( playlist == null ) {
				updateStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			} else {
				playlistId = playlist.id;
				int filesResId = intent.getIntExtra( FILES_RES_ID_EXTRA, 0 );
				int titlesResId = intent.getIntExtra( TITLES_RES_ID_EXTRA, 0 );
				int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0 );
				int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA, 0 );
				String fileName = intent.getStringExtra( FILENAME_EXTRA );
				// EMPTY.equals(null) is false, so a missing file name with the flag set still asks
				// for a save, which savePlaylist then rejects as ERROR_SAVING.
				boolean saveAfterExpanding = ! EMPTY.equals( fileName )
											 && intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false );
				if ( cancelled ) {
					updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				} else {
					Resources resources = null;
					if ( playlist != null ) {
						resources = getResources();
						if ( resources != null ) {
							// A new expander is made for each request and kept in the field so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						}
					}
					if ( resources != null && expander != null ) {
						String[] files = resources.getStringArray( filesResId );
						String[] titles = resources.getStringArray( titlesResId );
						String[] descriptions = resources.getStringArray( descriptionsResId );
						String[] trackTypes = resources.getStringArray( trackTypesResId );
						// Copies the current playlist's metadata and track arrays into the
						// expander before the resource arrays are passed to addTracks.
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.files = playlist.files;
						expander.descriptions = playlist.descriptions;
						expander.titles = playlist.titles;
						expander.trackTypes = playlist.trackTypes;
						playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
					} else {
						playlist = null;
					}
				}

				// A cancelled expander is reported even if build produced a playlist.
				if ( expander != null && expander.isCancelled() ) {
					updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if ( playlist == null ) {
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				} else {
					updateStatus( PlaylistStatus.EXPANDED );
					// AudioService gets the built result, not the playlist as it was before
					// expanding.
					AudioService.onPlaylistExpanded(playlist);
					if ( playlist != null ) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( PLAYLIST_EXPANDED );
						expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            currentPlaylist = playlist;
						expandedIntent.putExtra( PLAYLIST_ID_EXTRA, playlist.id );
						broadcaster.sendBroadcast( expandedIntent );
					}
					// The save runs on the same worker thread after the expanded broadcast, so the
					// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						savePlaylist( playlist, fileName );
					}
				}
			}

		// save expanded playlist
		} else if ( ACTION_SAVE.equals( action ) ) {
			updateStatus( PlaylistStatus.SAVING );
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra( FILENAME_EXTRA );
			savePlaylist( playlist, fileName );

		// stop current expand operation
		} else if ( ACTION_CANCEL.equals( action ) ) {
			// cancellation is handled in onStartCommand()
		}
	}

    // Run when service starts
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The cancel intent is still queued and does
		// nothing in onHandleIntent.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
	  		cancelled = true;
            if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if ( expander != null ) expander.cancel();
            stopSelf();
	  	}
		return super.onStartCommand(intent,flags,startId);
	}
}
