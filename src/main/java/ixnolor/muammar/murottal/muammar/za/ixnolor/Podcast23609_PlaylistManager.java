/*
 * Runs playlist work on one background worker: LOAD reads a saved playlist if it is fresh enough,
 * EXPAND builds a new playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. A successful load or expand replaces the process-wide
 * current playlist, which other classes read through getCurrentPlaylist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding can answer from any context without a service instance. Results go out
 * as broadcasts for loaded, not loaded, expanded and saved, or as an error broadcast carrying the
 * status name. CANCEL is intercepted in onStartCommand on the main thread, because queued intents
 * wait behind running work; the worker then checks the flag and the tasks' cancel state after each
 * load or expand.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23609_PlaylistManager extends IntentService {
	/**
	 * Replaced only after a successful load or expand; EXPAND uses it as its base and SAVE writes
	 * it.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because the worker assigns these tasks while onStartCommand and onDestroy on the
     * main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    
    private volatile boolean cancelled;
    
    /**
     * broadcastError reads this field for its STATUS extra, so every caller sets the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Podcast23609_PlaylistManager() {
		super("Podcast23609_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when loading finishes uncancelled and unfailed and the file is
	 * fresh; otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		if ((fileTask = new Playlist.PlaylistLoader()) != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// its age.
				long current = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// With the default one-day maximum of 86400000 ms, a file saved 90000000 ms
					// ago has an age above the maximum and is reported STALE; a negative age, from
					// a timestamp after now, is also stale.
					long age = current - fileTask.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age
					if ((maxAgeMilliSecs <= 0) || 
							((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(reply);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, null filename or empty filename fails at once with ERROR_SAVING; only a
	 * completed save broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent reply;
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces fileTask, and onDestroy leaves it uncancelled while the
			// status is SAVING.
			if ((fileTask = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					fileTask.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
					reply = new Intent();
					reply.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_SAVED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(reply);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// An expansion counts as loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// An expansion counts as saving too, since it may end by saving the result.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Loading is cancelled on teardown but saving is not; any pending or running expansion is
		// always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename;
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.LOAD".equals(action)) {
	        	// LOADING is stored before the filename is checked, so observers see the request
	        	// as started even if it fails right away.
	        	setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
				// A missing MAX_AGE extra means one day, 86400000 ms.
				long maxAge = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation takes precedence over any loaded result; a null playlist
					// without cancellation becomes PLAYLIST_NOT_LOADED, carrying whichever status
					// loadPlaylist left.
					if (cancelled || 
							((fileTask != null) && fileTask.isCancelled()) || 
							((expandTask != null) && expandTask.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent reply = new Intent();
								reply.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_LOADED");
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so receivers calling getCurrentPlaylist already get the new one.
								currentPlaylist = playlist;
								reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(reply);
							}
						} else {
							Intent reply = new Intent();
							reply.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
							reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(reply);
						}
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// A local copy keeps the base fixed even if setCurrentPlaylist is called during
	        	// the expansion.
	        	Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					
					// Resource ids default to 0 when the extras are absent; the four arrays are
					// passed to the expander together.
					int resIdFiles = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDesc = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTypes = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not the empty string.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		
					if (cancelled) {
			        	// reported as CANCELLED_EXPANDING below
					} else {
						playlist = null;
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the base's id and title, and the metadata
								// copied below carries over into the built playlist.
								if ((expandTask = new Playlist.PlaylistExpander(current.id, current.title)) != null) {
									String[] files = res.getStringArray(resIdFiles);
									String[] titles = res.getStringArray(resIdTitles);
									String[] descriptions = res.getStringArray(resIdDesc);
									String[] trackTypes = res.getStringArray(resIdTypes);
									expandTask.author = current.author;
									expandTask.link = current.link;
									expandTask.description = current.description;
									expandTask.imageUrl = current.imageUrl;
									expandTask.source = current.source;
									expandTask.shuffleMode = current.shuffleMode;
									expandTask.repeatMode = current.repeatMode;
									expandTask.activityClassName = current.activityClassName;
									playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Both error broadcasts here carry the base playlist's id, since no expanded
					// playlist is available.
					if (cancelled || (expandTask != null) && expandTask.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast and
							// before the optional save, which writes this same object.
							currentPlaylist = playlist;
							reply.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(reply);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.SAVE".equals(action)) {
	        	// SAVE always writes whatever playlist is current at the moment it is handled.
	        	setStatus(PlaylistStatus.SAVING);
	        	filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL arrives, so it can stop work already in
        // progress; the intent still goes to super, which queues it for onHandleIntent, where it
        // does nothing.
        if ((intent != null) && "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	
        	if (fileTask != null) fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        	if (expandTask != null) expandTask.cancel();
        	
        	stopSelf();
        }
		
		return super.onStartCommand(intent, flags, startId);
	}
}
