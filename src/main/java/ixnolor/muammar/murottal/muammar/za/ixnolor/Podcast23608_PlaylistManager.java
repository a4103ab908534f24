package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.PlaylistExpander;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.PlaylistLoader;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.PlaylistLoader.CancelState;

/**
 * Helper service for loading, expanding and saving playlists in the background.
 *
 */
public class Podcast23608_PlaylistManager extends IntentService
{
	/** the current playlist. */
	private static Playlist currentPlaylist;
	/** loader. */
	private volatile PlaylistLoader loader;
	/** expander. */
	private volatile PlaylistExpander expander;
	/** flag indicating the service is being cancelled. */
	private volatile boolean cancelled;
	/** playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.
	 */
	public Podcast23608_PlaylistManager()
	{
		// The name labels the IntentService worker thread. Intents are handled one at a time on
		// that thread, while onStartCommand and onDestroy run on the main thread. That is why the
		// shared fields are volatile.
		super("Podcast23608_PlaylistManager");
	}

	/**
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist.
	 * 
	 * @param fileName the filename to load it from
	 * @param maxAgeMilliSecs maximum age of the playlist in milliseconds, or 0 for no limit
	 * 
	 * @return the loaded playlist, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
	{
		Playlist retval = null;
		loader = new PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The age is measured from when loading started. For example, a file stamped
				// 90,000,000 ms before now with the default limit of 86,400,000 ms is stale.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);

				// If the loader reports cancelled or failed without throwing, the result is null
				// and the status stays LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					final long age = now - loader.timestamp;
					
					// A negative age (a timestamp later than now) also counts as stale. A limit of
					// 0 or less turns the age check off.
					if ((maxAgeMilliSecs > 0) &&
					    ((age < 0) || (age >  maxAgeMilliSecs)))
					{
						// don't load a stale playlist
						setStatus(PlaylistStatus.STALE);
					} else
					{
						retval = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	/**
	 * Broadcast an error message carrying the current status.
	 * 
	 * @param fileName
	 *            the name of file associated with the error, or null
	 * @param playListId
	 *            the id of the playlist associated with error, or null
	 */
	private void sendErrorBroadcast(final String fileName, final String playListId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playListId != null)
		{
			broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playList the new playlist
	 */
	static void setCurrentPlaylist(final Playlist playList)
	{
		// This is static, so it lives for the whole process, outlives this service instance, and
		// is shared by every instance.
		currentPlaylist = playList;
	}
	
	/**
	 * Save the given playlist.
	 * 
	 * @param playList the playlist to save
	 * @param fileName the filename to save it as
	 */
	private void savePlaylist(final Playlist playList, final String fileName)
	{
		boolean ok = false;
		
		if ((playList != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
						
			loader = new PlaylistLoader(playList);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					ok = true;

					// broadcast a message to interested parties
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", fileName);

					sendBroadcast(broadcastIntent);
				} catch (final IOException e)
				{
					e.printStackTrace();
				}			
			}				
		}
		
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Set the current status.
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The status is also kept in private shared preferences, so the static isLoading, isSaving
		// and isExpanding can read it without a service instance. commit() writes it
		// synchronously, before any broadcast that follows.
		status = newStatus;	
		final SharedPreferences prefs = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager",
		                                                 Activity.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
		
	/** @return true if this class is currently expanding a playlist */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}	
	
	/** @return true if this class is currently loading or expanding a playlist */
	static boolean isLoading(final ContextWrapper context)
	{
		// LOADING and EXPANDING both count as loading.
		final PlaylistStatus value = getStatus(context);
		boolean retval;
		
		switch (value)
		{
			case LOADING:
			case EXPANDING:
				retval = true;
				break;
			
			default:
				retval = false;
				break;
		}
		
		return retval;
	}	
	
	/** @return true if this class is currently saving or expanding a playlist */
	static boolean isSaving(final ContextWrapper context)
	{
		// SAVING and EXPANDING both count as saving.
		final PlaylistStatus value = getStatus(context);
		boolean retval;
		
		switch (value)
		{
			case SAVING:
			case EXPANDING:
				retval = true;
				break;
			
			default:
				retval = false;
				break;
		}
		
		return retval;
	}
	
	/** @return the current status */
	private static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager",
	                                                                 Activity.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			retval = Enum.valueOf(PlaylistStatus.class,
			                      prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;	
	}

	/**
	 * Give the Service a chance to initialize properly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Give the Service a chance to shutdown cleanly.
	 */
	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is not cancelled, so the save is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && ((loader.isRunning()) || (loader.isPending())))
			{
				// abort the loader if it's still working
				loader.cancelState = CancelState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, but only if it is still loading or
		// expanding.
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			// abort the expander if it's still working
			expander.cancel();
		}
		
        super.onDestroy();
	}
	
	/**
	 * Handle an incoming intent.
	 * 
	 * @param intent
	 *            the intent
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
				// With no extra, the limit is 86,400,000 ms, which is 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                                                 86400000L);

				// A null or empty file name is reported as ERROR_LOADING without calling the
				// loader.
				if ((fileName != null) && (!"".equals(fileName)))
				{
					final Playlist playListToPlay = loadPlaylist(fileName, maxAgeMilliSecs);

					// The cancelled flag and the cancel states are set from onStartCommand on the
					// main thread while this runs on the worker, so they are checked only after
					// the load returns.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
					    ((expander == null) || (!expander.isCancelled())))
					{
						if (playListToPlay != null)
						{
							if (playListToPlay != null)
							{
								// broadcast a message to interested parties
								final Intent broadcastIntent = new Intent();
		
								broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The current playlist is replaced before the broadcast is sent,
								// so receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playListToPlay;
								
								broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", fileName);
		
								sendBroadcast(broadcastIntent);
							}
						} else
						{
							// broadcast a message to interested parties
							final Intent broadcastIntent = new Intent();
	
							broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without an
							// exception.
							broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", fileName);
	
							sendBroadcast(broadcastIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playList = currentPlaylist;
				boolean ok = false;
				
				if (playList != null)
				{
					final String playListId = playList.id;
					// All resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id of 0.
					final int fileIdsResourceId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeIcoResourceId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean alsoSave = (!"".equals(fileName));
					
					alsoSave = alsoSave && (intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlayList = null;
					
					// first make sure we haven't been cancelled already
					if (cancelled)
					{
						// reported as CANCELLED_EXPANDING below
					} else if (playList != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander is stored in a field so that onStartCommand and
							// onDestroy can cancel it.
							expander = new PlaylistExpander(playList.id, playList.title);
							
							if (expander != null)
							{
								final String fileIds[] = resources.getStringArray(fileIdsResourceId);
								final String titles[] = resources.getStringArray(titlesResourceId);
								final String descriptions[] = resources.getStringArray(descriptionsResourceId);
								final String trackTypes[] = resources.getStringArray(trackTypeIcoResourceId);
								
								expander.description = playList.description;
								expander.author = playList.author;
								expander.link = playList.link;
								expander.imageUrl = playList.imageUrl;
								expander.source = playList.source;
								expander.shuffleMode = playList.shuffleMode;
								expander.repeatMode = playList.repeatMode;
								expander.activityClassName = playList.activityClassName;
								expandedPlayList = expander.expand(fileIds, titles,
											descriptions,
											trackTypes).build();
							}
						}
					}

					if ((!cancelled) && ((expander == null) || (!expander.isCancelled())))
					{
						if (expandedPlayList != null)
						{
							ok = true;
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlayList != null)
							{
								// broadcast a message to interested parties
								final Intent broadcastIntent = new Intent();
	
								broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The current playlist is swapped before broadcasting, for the
								// same reason as after a load.
								currentPlaylist = expandedPlayList;
								
								broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", expandedPlayList.id);
		
								sendBroadcast(broadcastIntent);
							}
							
							if (alsoSave)
							{
								// Saving runs after the EXPANDED broadcast and overwrites the
								// status with SAVING, then SAVED or ERROR_SAVING. A failed save
								// still leaves ok true, so no ERROR_EXPANDING is sent.
								savePlaylist(expandedPlayList, fileName);
							}
						}

						if (!ok)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playListId);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playListId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or a missing or empty file name, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME"));
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.CANCEL".equals(action))
			{
				// nothing to do - onStartCommand will handle this
			}
		}
	}	
	
	/**
	 * Handle a start command.
	 * 
	 * @param intent the intent
	 * @param flags the flags
	 * @param startId an ID for this start request
	 * 
	 * @return one of the START_* flags for IntentService
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancel is handled here, before queueing, so it reaches the loader and expander while the
        // worker is still busy with an earlier intent.
        if ((intent != null) && ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
           	// if there's a cancel action then this will flag the
        	// work in progress that it should be cancelled
        	cancelled = true;
        	if (loader != null)
        	{
        		loader.cancelState = CancelState.CANCELLED;
        	}
        	
        	if (expander != null)
        	{
        		expander.cancel();
        	}
        	
			// as soon as we receive a cancel message we terminate this service
			stopSelf();
        }
        
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
