/*
 * Runs playlist work on the background thread of an IntentService: LOAD reads a saved playlist and
 * checks its age, EXPAND builds a full playlist from string array resources, SAVE writes the
 * current playlist to a file. The loaded or expanded playlist is held in static storage so that
 * EXPAND and SAVE can act on it. Each step writes its status both to a field and to private shared
 * preferences, and the static queries read it back from the preferences. Results go out as
 * broadcasts in the default category. CANCEL is handled on the main thread in onStartCommand,
 * which flags the loader or expander that is running on the worker thread.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23613_PlaylistManager extends IntentService {
	private static final String TAG = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager";
	private static final String EXTRA_PREFIX = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager";
	/**
	 * Status is stored under the same name as the tag, so isLoading, isSaving and isExpanding read
	 * the file that setStatus writes.
	 */
	private static final String PLAYLISTMANAGER_PREFS_NAME = TAG;

    // Action names
	public static final String ACTION_LOAD = TAG + ".action.LOAD";
	public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	public static final String ACTION_SAVE = TAG + ".action.SAVE";
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	
	// Broadcast action names
	public static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	
	// Action extra names
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	// Static storage to hold current loaded playlist
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Action extra names for EXPAND action
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	// Action extra names
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set when a cancel request arrives
	private volatile boolean cancelled;
	
	// Status queries, read from shared preferences
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean isLoading;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case LOADING:
		case EXPANDING:
			isLoading = true;
			break;
		default:
			isLoading = false;
		}
		return isLoading;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean isSaving;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case SAVING:
		case EXPANDING:
			isSaving = true;
			break;
		default:
			isSaving = false;
		}
		return isSaving;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case EXPANDING:
			isExpanding = true;
			break;
		default:
			isExpanding = false;
		}
		return isExpanding;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; any stored value must be the name
	 * of a PlaylistStatus constant for valueOf to accept it.
	 */
	static private PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!= null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	
	// Shared preferences
	private final static String PREF_STATUS = "STATUS";
	
	public Podcast23613_PlaylistManager() {
		super("Podcast23613_PlaylistManager");
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		// A new loader is made for each load and kept in the volatile field, so onStartCommand and
		// onDestroy can flag it as cancelled from the main thread while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// Get current time
				long nowMillis = System.currentTimeMillis();

				// Reading happens in two steps: load supplies the timestamp and the cancel and
				// failure state, and readPlaylist is called only once the age check passes.
				playlistStore.load(this, filename);

				// On cancel or failure no status is set, so the status stays LOADING as set by the
				// caller.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Cancelled or failed
					loadedPlaylist = null;
				} else {
					// With the default maxAge of 86,400,000 ms, a list expanded 25 hours ago has
					// age 90,000,000, so it is STALE. A negative age means an expansion time in
					// the future. A maxAge of 0 or less disables the check.
					long playlistAgeMillis = nowMillis - playlistStore.timestamp;

					// If the expansion time is in the future
					// or older than max age then discard it
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) { 
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				// A missing file is ok
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Sends the current status field, so callers must call setStatus first; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!= null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!= null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	// Loader used for the current load or save
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist being saved and is stored in the field; onDestroy does
			// not cancel it while the status is SAVING, so a save in progress runs to completion.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					// Send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
			    	sendBroadcast(broadcast);
					
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread builds it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    /**
     * The field is set first so that broadcasts can report the status, and commit writes
     * synchronously, so the status queries see the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREF_STATUS,status.name());
        		editor.commit();
        	}
    	}
    }

    //** Service lifecycle events
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// Cancel long-running operations
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isRunning() || playlistStore.isPending())) {
			
			playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		// Wrap up
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 1 day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// Only use valid filename
				if (filename!= null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename,maxAgeMillis);

					// Check cancelled flag
					if (cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}

					// If load successful 
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Send broadcast and set playlist static storage
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast23613_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
					    	sendBroadcast(broadcast);
						}
					} 
					// If load unsuccessful
					else {
						// Send broadcast with the status
						Intent broadcast = new Intent();
						// EXTRA_STATUS explains the miss, for example STALE, NOT_FOUND or
						// ERROR_LOADING as set in loadPlaylist.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
				    	sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works only on a playlist already held in static storage from a load or an
				// earlier expansion; with none, it reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = Podcast23613_PlaylistManager.getCurrentPlaylist();
				
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					
					// Expanded playlist
					Playlist expandedPlaylist = null;
					
					// Retrieve expand parameters
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false; 
					// A null filename also passes this check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						// reported as CANCELLED_EXPANDING below
					} else {

						// Expand from the string array resources
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes its id and title from the current playlist,
								// and the lines below copy the other metadata, so the expanded
								// playlist keeps them and only its tracks come from the four
								// arrays.
								playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = playlistToExpand.description;
									expander.link = playlistToExpand.link;
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.source = playlistToExpand.source;
									expander.shuffleMode = playlistToExpand.shuffleMode;
									expander.repeatMode = playlistToExpand.repeatMode;
									expander.activityClassName = playlistToExpand.activityClassName;
									// Resource ids default to 0 when an extra is absent, so the
									// caller must pass all four array ids.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Status
					if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (expandedPlaylist != null) {
						// Fully expanded
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Send broadcast and set playlist static storage
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded tracks.
							Podcast23613_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						// Save if requested
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so receivers get the
							// expansion even if the save then fails.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static current playlist; a null one ends in ERROR_SAVING.
				Playlist playlistToSave = Podcast23613_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * that is still running on the worker thread, which checks the volatile cancelled flag and the
	 * cancel states. The cancel intent is still queued through super, and onHandleIntent then does
	 * nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handle cancel in main thread
		if (intent!= null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}    
}
