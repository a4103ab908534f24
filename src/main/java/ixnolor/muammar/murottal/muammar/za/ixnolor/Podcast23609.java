/*
 * Runs a podcast episode list. onCreate builds the playlist from resource arrays or asks
 * Podcast23609_PlaylistManager to load it, onStart binds AudioService and AudioCacheService and
 * registers four broadcast receivers, and onStop may save the playlist, then unbinds and
 * unregisters them. The playlist field is shared by reference with EpisodeListAdapter, the audio
 * service and the manager, and receivers swap in the new copies the manager broadcasts. Each
 * per-episode context menu item carries its action in the group id and the playlist index in the
 * item id. Ringtone saves pass through permission dialogs, and the pending permission fields hold
 * the target between the asynchronous results.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * refreshList hands this activity to the adapter both as context and as its callbacks, so row taps
 * reach onEpisodeClick and row context menus reach onCreateEpisodeContextMenu.
 */
public class Podcast23609 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator, ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener
{
	/**
	 * Passed to ResourceUtils.getResourceName to build the fallback share text, both in the
	 * toolbar share path and in the context-menu share path.
	 */
	int displayNameResId = -1;
	/**
	 * A value of -1 means no save is pending. Groups 1, 2 and 3 select ringtone, notification and
	 * alarm, and the same number is used as the permission request code. The matching item field
	 * holds the playlist index. Both survive the rationale dialog, the system settings screen and
	 * onRequestPermissionsResult, and each end of that flow resets them to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	private PlayMode playerMode = PlayMode.STREAM;

	private Toast toast = null;

	/**
	 * serviceBindRequested stops bindAudioService from issuing a second bindService while one is
	 * in flight. onStop clears both flags after unbinding so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These gate context menu groups 1, 2 and 3 in onContextItemSelected. While one is false,
	 * selecting its entry does nothing and still reports the item as handled.
	 */
	private boolean canSaveRingtone = false;
	private boolean canSaveNotification = false;
	private boolean canSaveAlarm = false;
	/**
	 * shareEnabled controls the share entry in the context menu and group 4 handling.
	 * shareMenuEnabled decides whether the toolbar share item is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by the blinkTimer runnable on every run to alternate the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that constructs the activity. showTrackInfo and the
	 * asset-lookup error path post through it so their dialog calls run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the default display's rotation, and keeps -1 if no display is
	 * returned.
	 */
	private int rotation = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName cls, IBinder binder)
		{
			// Bind to the service already running using the ServiceBinder
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			isControlBarEnabled();

			// If the service is already playing this playlist, take over its copy, otherwise hand ours to it.
			if(playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is a different one,
				// neither branch runs. The service keeps its list until a play action hands it
				// this one.
				if(audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// On a match the activity adopts the service's instance, so the current index
					// and playback state are shared. The adapter is then repointed at that
					// instance.
					if(playlist.isSamePlaylist(audioServicePlaylist) == true)
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(isCacheEnabled());
						isCacheEnabled();
						EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if(episodeListAdapter != null)
							episodeListAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(isCacheEnabled());
				}

				isCacheEnabled();
				// A sync also starts when the cache service connects. Whichever connection arrives
				// second runs the sync with both services present, so the playing-state checks in
				// CacheSyncTask apply.
				startCacheSync();

				// If playback is being synchronized, start playback of the first episode.
				if(pendingPlaybackSync == true)
				{
					playEpisode(0);
					pendingPlaybackSync = false;
				}
			}

			// Rebuilding the menu lets onPrepareOptionsMenu reevaluate the go-to-current-track
			// item now that audioService is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cls)
		{
			// Only the flag is cleared here. audioService keeps its reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * These follow the same bound and requested pattern as the audio service flags, and onStop
	 * resets both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private AudioCacheService audioCacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName cls, IBinder binder)
		{
			// Bind to the service using the ServiceBinder
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The LOADED broadcast handler reacts only to this exact file name, so both strings
			// must stay equal.
			audioCacheService.switchCache("Podcast23609_cache.dat");
			isCacheEnabled();
			// Caching in the player is switched on only when the service is playing this
			// activity's playlist.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setCacheEnabled(true);
			}
			// An adapter exists only after refreshList has run. A connection that arrives earlier
			// is picked up when refreshList passes audioCacheService to the new adapter.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheListener(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cls)
		{
			// The adapter is detached so rows stop reading states from the disconnected service.
			// audioCacheService itself is not cleared here.
			cacheBound = false;
			listDataSource = null;
			isCacheEnabled();
			EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if(episodeListAdapter != null)
				episodeListAdapter.setCacheListener((CacheListener) null);
		}
	};

	/**
	 * The label is shown when blinkVisible was true and hidden otherwise, then the flag is
	 * inverted, so two runs make one full blink. Nothing happens before currentTimeView has been
	 * looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(Podcast23609.this.blinkVisible == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				Podcast23609.this.blinkVisible = !Podcast23609.this.blinkVisible;
			}
		}
	});

	private AudioService audioService;

	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself after
	 * 1000 ms while the service reports playing. Once isPlaying is false the chain stops, and it
	 * runs again only if it is posted anew.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// A position of -1 writes "0:00" to the label instead of a formatted time.
					int currentSeekPos = audioService.getCurrentPosition();
					if(currentSeekPos != -1)
					{
						seekBar.setProgress(currentSeekPos);

						if(currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if(currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(currentSeekPos));
					}
					else
					{
						seekBar.setProgress(currentSeekPos);

						if(currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if(currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					// After onStop sets seekBar to null, the next run takes the else branch and
					// stops reposting.
					if(audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					isControlBarEnabled();
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the refresh menu item
	 * existed. onCreateOptionsMenu replays it, and both refresh helpers clear it.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the options menu keeps the refresh item. onCreate sets it from playlist
	 * expandability or restores it from saved state.
	 */
	private boolean needRefreshAction;

	private TextView titleView;
	/**
	 * Kept so onSaveInstanceState can store the last error text and onCreate can put it back on
	 * the title view after recreation.
	 */
	private String statusText;
	private int toolbarSwatch;
	/**
	 * True selects loading through the playlist manager, saving in onStop and refreshing ads in
	 * onRestart. False means the playlist is built directly from the packed resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaybackSync;
	private boolean retainingInstance;
	/**
	 * Shared by reference with the adapter, the audio service and the playlist manager. When a
	 * receiver swaps in a new instance, each of them is handed the new one.
	 */
	private Playlist playlist;
	private CacheListener listDataSource;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private int savedSeekPositionDefault = -536870913;
	private int savedPlaybackPositionDefault = -536870913;

	/**
	 * The base-class helper that answers isParentReachable for this screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * While true, onCreateEpisodeContextMenu may offer download and download-and-play entries for
	 * remote items that are not yet downloaded.
	 */
	private static boolean showDownloadActions = true;

	/** Handle to an asynchronous task that gets metadata as track information. */
	TrackInfoTask metadataTask;
	/** Last HTML text that couldn't be parsed, used to avoid repeatedly parsing it. */
	volatile String lastErrorHtml;
	/** AudioItem that we're attempting to download track information for. */
	AudioItem pendingTrackItem;
	/** Displayed track information. */
	String trackInfoTitle;
	/**
	 * setTrackInfo resets artist, album and year to empty, which hides those sections in the
	 * dialog. Only restored state can bring values back into them.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Whether we're currently displaying the track information dialog to the user. */
	boolean showingTrackInfo;
	/** Current scroll position of the track info display. */
	int trackInfoScrollY;
	/** Current view for the track info display (lazy initialized). */
	private View trackInfoView;

	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop. The null checks prevent registering the same receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * startCacheSync overwrites this field with each new task, and onStop cancels the one held
	 * here.
	 */
	CacheSyncTask cacheSyncTask;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Fixed switches for this screen: control bar, now-playing text and list highlight are off,
	 * caching is on, and currentRepeatMode gives OFF.
	 */
	private static boolean isControlBarEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return false;
	}

	/**
	 * Its true result is the value passed to setCacheEnabled in the service connection and in the
	 * autoplay path of the cache receiver.
	 */
	private static boolean isCacheEnabled()
	{
		return true;
	}

	private static boolean isListHighlightEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode currentRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * When the storage write permission is already granted, calls saveAsRingtone at once and
	 * clears the pending pair. Otherwise it requests the permission, after a rationale dialog if
	 * Android asks for one, and leaves the pair for onRequestPermissionsResult. Example: group 2
	 * and index 5 with permission granted call saveAsRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestSaveRingtone(int permissionGroup, int index)
	{
		// Save the arguments in local variables for access below if the result is asynchronous.
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = index;

		// ContextCompat and ActivityCompat give the same permission checks on API levels below 23.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted, if we should show the user a rationale for the request, do so,
			// otherwise simply request the permission from the user.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							// Positive button: Continue and request the permission from the user.
							case DialogInterface.BUTTON_POSITIVE:
								// The field is read instead of the parameter because the click
								// arrives later, after this method has returned.
								ActivityCompat.requestPermissions(Podcast23609.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								break;

							// Negative button: Abort the operation (user chose not to grant permission).
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
			}
			else
			{
				// The group is used as the request code so onRequestPermissionsResult can tell
				// which sound type the grant was for.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
			}
		}
		else
		{
			// We already have permission. Note the permission groups are the same
			// value as the menu groups used in the context menu.
			switch(permissionGroup)
			{
				case 1:
					saveAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					saveAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					saveAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				// An unknown group saves nothing, but the pending pair is still cleared below.
				default:
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/** Displays a permission dialog with OK and Cancel buttons. */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by which. A back press or
		// an outside tap goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds the title, then album, artist and formatted date in parentheses where present, then
	 * the URI, and wraps the result in the listening_to string. Example: title "Ep 1", artist
	 * "Ann", no album or date, uri "e1.mp3" give "Ep 1 (Ann) e1.mp3" inside the template. Only an
	 * item with neither title nor URI yields an empty postfix.
	 */
	private String buildListeningText(AudioItem item)
	{
		String textPostfix;
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				textPostfix = item.title;
				// With album and date but no artist the result is "title (album, date)". Only the
				// first present field has no leading comma.
				if(hasAlbum == true || hasArtist == true || hasDate == true)
				{
					textPostfix = textPostfix + " (";
					if(hasAlbum == true)
					{
						textPostfix = textPostfix + album;
						if(hasArtist == true)
						{
							textPostfix = textPostfix + ", " + artist;
						}
						if(hasDate == true)
						{
							textPostfix = textPostfix + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasArtist == true)
					{
						textPostfix = textPostfix + artist;
						if(hasDate == true)
						{
							textPostfix = textPostfix + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasDate == true)
					{
						textPostfix = textPostfix + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					textPostfix = textPostfix + ")";
				}

				if(textPostfix.length() > 0)
					textPostfix = textPostfix + " ";
				textPostfix = textPostfix + item.uri;
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
				textPostfix = item.uri;
			}
			else
			{
				textPostfix = "";
			}
		}
		else
		{
			textPostfix = "";
		}

		// The template is applied even to an empty postfix.
		String text = getString(R.string.listening_to, textPostfix);
		return text;
	}

	/**
	 * False when either the service or the local playlist is missing. Receivers and the prev and
	 * next buttons use it to decide whether to drive the service or only the local list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if(audioService != null && playlist != null)
		{
			boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
			return result;
		}
		return false;
	}

	/**
	 * A null argument counts as not new, as does a value equal to lastErrorHtml.
	 */
	private boolean isNewErrorHtml(String html)
	{
		// If some HTML was passed and it doesn't match the HTML that we last
		// attempted (and failed) to parse, we assume that it's new HTML.
		if(html != null && html.equals(lastErrorHtml) == false)
			return true;

		return false;
	}

	/** Returns whether the cached file for the given URI exists on disk. */
	private boolean isCachedFilePresent(String uri)
	{
		// Checks the path that the cache service maps the URI to. CacheSyncTask calls this from
		// its background thread, and only after it has checked audioCacheService.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/** Forgets the finished track info lookup, so that neither a cancel nor a saved state refers to it. */
	void cancelTrackInfoListener()
	{
		// Unlike the progress dialog's cancel listener, this drops the references without
		// cancelling the task.
		metadataTask = null;
		pendingTrackItem = null;
	}

	/** Called when the setup retrieves track (and/or related) information. */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
	{
		// Clear the metadata task reference and the pending track item, then show the result.
		metadataTask = null;
		// The work is posted, so callers may run on any thread while the dialogs are handled on
		// the handler's thread.
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// If we previously displayed a dialog telling the user we're getting track info, remove it now.
					removeDialog(3);

					setTrackInfo(item, result);
					// The scroll resets to 0 so a new lookup opens at the top, not at a position
					// saved for an earlier track.
					Podcast23609.this.trackInfoScrollY = 0;

					// The flag must be set before showDialog(2), because onPrepareDialog fills the
					// views only while showingTrackInfo is true.
					Podcast23609.this.showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/** Fills in the displayed track information from the item and the retrieved metadata. */
	private void setTrackInfo(AudioItem item, ShoutcastInfo result)
	{
		// The empty marker is compared by reference, so only the instance returned by
		// ShoutcastInfo.empty() is treated as empty.
		if(result != null && result != ShoutcastInfo.empty())
		{
			// With a song title present, the track title becomes the item title, a blank line,
			// then the stream's song title.
			String separator = System.getProperty("line.separator");
			if(result.getSongTitle().length() > 0)
				this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			else
				this.trackInfoTitle = item.title;
			// A non-zero status selects the online text. The block then lists current and unique
			// listeners, peak, max and bitrate, one per line.
			this.trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			// Without usable stream data, the title is the item's title and an empty shoutcast
			// text hides that dialog section.
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the running service, the local playlist and the shared preferences under
	 * REPEAT_MODE as the enum name, then shows a toast if a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode type, String message)
	{
		// If the audio service is running, notify it of the new repeat mode.
		if(audioService != null)
			audioService.setRepeatMode(type);

		// Update local copy.
		if(playlist != null)
			playlist.repeatMode = type;

		// Save the changed repeat mode to the shared preferences.
		SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", 0);
		if(preferences != null)
		{
			// commit writes synchronously, so the stored mode is on disk when this method returns.
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", type.name());
				editor.commit();
			}
		}

		// If we have a text string to display, pop up the specified toast.
		if(message != null && message.length() > 0)
		{
			if(message != null && message.length() > 0)
			{
				// One Toast instance is reused, so repeated changes replace its text.
				if(toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if(toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The text is also kept in statusText for onSaveInstanceState. The title view is looked up
	 * again whenever onStop or playEpisode has dropped it.
	 */
	private void setStatusText(String errorText)
	{
		statusText = errorText;
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(errorText);
	}

	/**
	 * Stores the pending pair, explains the need, and on OK opens the system write-settings screen
	 * with request code 50. onActivityResult resumes the save once canWriteSettings becomes true.
	 */
	private void requestWriteSettings(int permissionGroup, int index)
	{
		// Save the arguments in local variables for access below if the result is asynchronous.
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = index;

		// Show a dialog which explains why the write settings permission is needed.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					// Positive button: Open the system screen where the user can grant the permission.
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package: URI points the settings screen at this app's own entry.
						Intent showPermissionScreen = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						showPermissionScreen.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
						startActivityForResult(showPermissionScreen, 50);
						break;
					}

					// Negative button: Abort the operation (user chose not to grant permission).
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/** Hands the given playlist to the audio service, keeping the service's current track position. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. With a service that holds no
		// playlist, the new one is handed over directly.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Playlist.prepare() runs before the comparisons below.
				Playlist.prepare();
				// When the service's playlist equals the current local one, nothing is
				// repositioned. When it is another playlist altogether, the method returns and the
				// service is left untouched.
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Normally the service playlist's own current index is used. It is looked up
					// again when that index is -1 or newPlaylist holds another item there than the
					// one the service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service reports index 3, but newPlaylist holds another item at
					// 3. The current item is then looked up by identity, then by URI. If it sits
					// at 5, the new copy's current index becomes 5; if it is not found, the index
					// stays unset.
					if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service has a playlist, so the context
				// menu built from playlist.playbackState agrees with the player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service is given the new copy in all cases that pass the checks above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Request code 50 comes from requestWriteSettings. A granted settings permission continues
	 * through requestSaveRingtone, which may still need the storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			// Check the resulting state of the write settings permission.
			if(canWriteSettings() == true)
			{
				// If there's a save pending, act on it.
				if(pendingPermissionGroup != -1 && pendingPermissionItem != -1)
				{
					requestSaveRingtone(pendingPermissionGroup, pendingPermissionItem);
				}
			}
			else
			{
				// If we were still denied, block any pending settings operation.
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the permission groups. An empty grantResults, which Android returns
	 * when the request is interrupted, saves nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending fields are cleared whatever the outcome, including for codes that super
		// handled.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Restores track-info and refresh state, then loads or builds the playlist, sets the media
	 * volume stream and reads the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast23609_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a lookup was in progress or the track info dialog was showing when the state
		// was saved. It limits reuse of a saved playlist below.
		boolean gettingTrackInfo;
		if(savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			boolean wasShowingTrackInfo = this.showingTrackInfo;
			this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setStatusText also looks up the title view, so the restored text reappears on
			// screen.
			if(statusText != null)
				setStatusText(statusText);
			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		pendingPlaybackSync = false;
		// When a load is already running, its broadcast will deliver the playlist, so nothing new
		// is started. Otherwise this branch either asks the manager to load or builds the playlist
		// here.
		if(Podcast23609_PlaylistManager.isLoading(this) == false)
		{
			// See whether the playlist can be expanded from the packed track lists.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23609_track_types, R.array.Podcast23609_track_files);
			if(playlistExpandable == true)
			{
				this.needRefreshAction = true;

				// Ask the playlist manager to load the playlist. A saved copy is accepted for one day
				// unless track information is being shown.
				long validAgeMillisecs = (this.showingTrackInfo == false && gettingTrackInfo == false) ? 86400000L : 0L;
				// A validAgeMillisecs of 86400000 is 24 × 60 × 60 × 1000 ms. When track info is
				// involved, the limit is 0 instead.
				Intent loadPlaylist = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.LOAD", null, this, Podcast23609_PlaylistManager.class);
				loadPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23609_playlist.json");
				loadPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", validAgeMillisecs);
				startService(loadPlaylist);
			}
			else
			{
				// Create a manual playlist for media files that were packed into the app.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id string is used by expandPlaylist, so playlists built either way
				// carry one identity.
				expander.id = "Podcast23609/podcast_playlist_630567_547916_23609";
				expander = expander.fromResources(this, R.array.Podcast23609_track_files, R.array.Podcast23609_track_titles, R.array.Podcast23609_track_descriptions, R.array.Podcast23609_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = this.currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609_Episode";
				playlist = expander.build();
				// No load broadcast follows this path, so the adapter is created here.
				refreshList();
			}
		}
		else
		{
			// The playlist is being loaded in the background.
			if(savedInstanceState == null)
			{
				// After recreation the saved flags are kept instead of recomputed.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23609_track_types, R.array.Podcast23609_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// If the menu item does not exist yet, showRefreshAction only records the request for
			// onCreateOptionsMenu.
			if(Podcast23609_PlaylistManager.isExpanding(this) == true)
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		// Retrieve the rotation of the default display
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Cancels an in-flight metadata lookup and drops the service reference. The bindings
	 * themselves were released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// cancel(true) may interrupt the lookup's background thread.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// onStart binds again and sets audioService anew if the activity is still in use.
		audioService = null;
	}

	/**
	 * Every step is guarded by a flag or a null field, so it runs only once between onStart and
	 * onStop. onStop undoes each one.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerMode = PodcastPreferences.getPlayMode(this);

		// playerMode is refreshed from preferences on every start, so changes made in the
		// preferences screen apply on return.
		bindAudioService();
		// BIND_AUTO_CREATE creates the cache service if it is not running.
		if(cacheBound == false && cacheBindRequested == false)
		{
			cacheBindRequested = true;
			bindService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receiver for messages sent from audio cache service.
		if(audioCacheReceiver == null)
		{
			// These seven cache actions are the ones AudioCacheServiceReceiver handles. An action
			// added there must be added here too.
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Create receiver for messages sent from audio service.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to receive notifications from the SetRingtoneService when the ringtone is set.
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for playlist manager notifications.
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * The requested flag stops a repeated call from binding again before onServiceConnected has
	 * set serviceBound.
	 */
	private void bindAudioService()
	{
		if(serviceBound == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 2 matches the playerType value this class sets on the service in every
			// place it assigns it.
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The list position and playback state are saved on every pause, so refreshList can restore
	 * the row when the list is rebuilt.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if(result == null)
		{
			if(playlist != null)
				result = playlist.shuffleMode;
			else if(audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
	 * private preferences. refreshList scrolls back to it.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
				index = 0;

			// Save the new list index to the shared preferences.
			SharedPreferences preferences = getPreferences(0);
			// Example: a list scrolled so row 7 is the first complete one stores listIndex 7.
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					// Persist both the index and the current playback state.
					editor.putInt("listIndex", index);
					// The playback state name and the current index are stored only when a
					// playlist exists.
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving, cancels the cache sync,
	 * and unbinds both services. Unbinding resets only the flags, so audioService and
	 * audioCacheService keep their references until the next connection replaces them.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it's a dynamic one and the playlist manager isn't already saving.
		if(playlistExpandable && !Podcast23609_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancelling lets the sync loop stop between items and keeps onPostExecute from redrawing.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release our connection to the audio service.
		if(serviceBound == true)
		{
			// Both flags are reset so onStart's guard binds again on the next start.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter is detached from the cache before the cache connection is released.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if(adapter != null)
			adapter.setCacheListener((CacheListener) null);

		// Release our connection to the audio cache service.
		if(cacheBound == true)
		{
			// Same reset pattern as the audio service, so onStart can bind again.
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		// Clean up the local receivers.
		if(audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drop view references.
		titleView = null;
		// Views are looked up again the next time they are needed.
		seekBar = null;

		// Also clears startProgressPending, so a spinner request is not replayed after the
		// restart.
		hideRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable == true)
			AdManager.refresh();
	}

	/**
	 * Each key written here is read back in onCreate under the same name. A key renamed on one
	 * side silently reads back as null or false.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only when a lookup is pending, so onCreate gets null otherwise.
		if(pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If the track info dialog is currently visible, get the current scroll position.
		if(showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is saved only while the dialog shows. Otherwise onCreate falls
			// back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast23609_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A value of -1 leaves toolbarSwatch unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor)
	{
		// Only the action bar colour is kept. The status bar colour is not stored.
		if(actionBarColor != -1)
			this.toolbarSwatch = actionBarColor;
	}

	/**
	 * The refresh item stays only when needRefreshAction is true. Holding it in refreshMenuItem
	 * lets the refresh helpers expand or collapse its action view later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu XML file; this adds options to the action bar
		// if it's available on the device's OS version.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show the share item in the action bar if sharing from the menu is enabled.
		if(shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// If we need to display the refresh action, prepare it now.
		if(this.needRefreshAction == true)
		{
			// A progress request made before the menu existed is replayed once the item is found.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressPending == true)
				showRefreshAction();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Called before the menu is shown and after supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only show the "go to current track" item if the service is playing a track of the displayed playlist.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		// Example: the service plays this playlist at index 2, so the item shows. With index -1 or
		// with another playlist in the service, it is hidden.
		if(gotoCurrentTrackItem != null)
		{
			boolean gotoTrackEnabled = false;

			if(playlist != null && audioService != null)
			{
				boolean playlistContainsCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackEnabled = (playlistContainsCurrentTrack == true && currentTrack != -1);
			}
			gotoCurrentTrackItem.setVisible(gotoTrackEnabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result stays false for unknown items and for repeat choices without a playlist, which then
	 * fall to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle the recognized menu options; anything else is passed to the parent class.
		boolean result = false;
		switch(item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;

			case R.id.refresh:
				// The scroll row is saved first, so refreshList returns to it when the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.goto_current_track:
			{
				if(playlist != null && audioService != null)
				{
					boolean playlistContainsCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if(playlistContainsCurrentTrack == true && currentTrack != -1)
					{
						// CLEAR_TOP brings an existing episode screen forward instead of stacking
						// a new one. Only the index travels in the intent.
						Intent intent = new Intent(this, Podcast23609_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						// The episode screen gets the playlist itself through
						// Podcast23609_PlaylistManager.setCurrentPlaylist.
						Podcast23609_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			// Stop is sent as a service intent with the service's own stop action. Without a
			// service it still counts as handled.
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;

			case R.id.share:
			{
				// The text is built from the service's now-playing text if a track is prepared,
				// else from the playlist's current item, else from the fallback text.
				String textToShare = "";

				// Use the now playing text of the audio service if it has a track, otherwise the playlist's current item.
				if(audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// A now-playing text equal to the no_track string counts as no text.
					if(nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false)
						textToShare = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						// The item URI is appended after a space, or stands alone when there is no
						// now-playing text.
						if(textToShare.length() > 0)
							textToShare = textToShare + " ";
						textToShare = textToShare + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					textToShare = buildListeningText(playlist.getCurrentItem());
				}

				// If the text is blank, replace it with the default text.
				if(textToShare.length() == 0)
				{
					// Reached when neither source produced text.
					textToShare = getString(R.string.listening_to, ResourceUtils.getResourceName(this, displayNameResId));
				}

				// Create an intent describing the sharing operation, then execute it.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);

				startActivity(intent);
				result = true;
				break;
			}

			default:
				break;
		}

		// Unhandled items go to the base class.
		return result ? result : super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Creates the adapter on the first call, with whatever cache service is bound, possibly null.
	 * Later calls repoint it at the current playlist, and the saved row is then restored.
	 */
	private void refreshList()
	{
		int index = 0;

		if(recyclerView != null)
		{
			// An adapter created before the cache service connects gets it later through
			// cacheServiceConnection.
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23609));
			}
			else
			{
				EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
				if(episodeListAdapter != null)
				{
					episodeListAdapter.setPlaylist(playlist);
					if(audioCacheService != null)
						episodeListAdapter.setCacheListener(audioCacheService);
				}
			}

			// The row comes from saveListPosition. An index beyond the new list's size is passed
			// to scrollToPosition unchanged.
			SharedPreferences preferences = getPreferences(0);
			if(preferences != null)
			{
				index = preferences.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			// Episode 0 starts only if the service is stopped, or paused on another playlist, so a
			// running session of this list is not restarted.
			if(pendingPlaybackSync == true && playlist != null && audioService != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() == true || (audioService.isPaused() == true && isPlayingThisPlaylist == false))
					playEpisode(0);
				pendingPlaybackSync = false;
			}
		}
	}

	/**
	 * Hands the manager an empty playlist with this screen's id and modes via setCurrentPlaylist,
	 * then sends EXPAND with the resource array ids. PlaylistManagerReceiver receives the result
	 * through the PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager service to expand the playlist and save it afterwards.
		Intent expandPlaylist = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast23609_PlaylistManager.class);
		// The same id and activity class name as in onCreate keep the expanded list matched to
		// this screen.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast23609/podcast_playlist_630567_547916_23609";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609_Episode";
		Podcast23609_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23609_track_files);
		expandPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23609_track_titles);
		expandPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23609_track_descriptions);
		expandPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23609_track_types);
		expandPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23609_playlist.json");
		// Asks the manager to write the expanded list to Podcast23609_playlist.json, the same file
		// the load in onCreate reads.
		expandPlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);
		// Shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	private void savePlaylist()
	{
		Intent savePlaylist = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.action.SAVE", null, this, Podcast23609_PlaylistManager.class);
		savePlaylist.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23609_playlist.json");
		// The manager receives the playlist through setCurrentPlaylist before the SAVE intent is
		// sent.
		Podcast23609_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	private void startCacheSync()
	{
		// A new task is needed on each call, because an AsyncTask instance can be executed only
		// once.
		cacheSyncTask = new CacheSyncTask();
		if(cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag stops onCreateOptionsMenu from showing progress again.
		startProgressPending = false;
	}

	private void showRefreshAction()
	{
		// Without the menu item the request is deferred through startProgressPending.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
			startProgressPending = true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Podcast23609.activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	/**
	 * The group id selects the action and the item id is the playlist index given in
	 * onCreateEpisodeContextMenu. Handled groups return true even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no index, so it goes straight to super.
		int itemId = item.getItemId();
		if(itemId == -1)
			return super.onContextItemSelected(item);

		// The menu group identifies the action, the item id is the playlist index.
		switch(item.getGroupId())
		{
			case 1:
				if(canSaveRingtone == true)
				{
					// With write-settings allowed, the save moves on to the storage-permission
					// step. Otherwise the system settings screen comes first and onActivityResult
					// continues.
					if(canWriteSettings() == true)
						requestSaveRingtone(1, itemId);
					else
						requestWriteSettings(1, itemId);
				}
				break;

			case 2:
				if(canSaveNotification == true)
				{
					if(canWriteSettings() == true)
						requestSaveRingtone(2, itemId);
					else
						requestWriteSettings(2, itemId);
				}
				break;

			case 3:
				if(canSaveAlarm == true)
				{
					if(canWriteSettings() == true)
						requestSaveRingtone(3, itemId);
					else
						requestWriteSettings(3, itemId);
				}
				break;

			case 4:
				if(shareEnabled)
				{
					Intent intent2 = null;
					if(playlist != null)
					{
						AudioItem item3 = playlist.getItem(itemId);
						if(item3 != null)
						{
							String textToShare = buildListeningText(item3);
							// Falls back to the display-name text when buildListeningText returns
							// an empty string.
							if(textToShare.length() == 0)
							{
								textToShare = getString(R.string.listening_to, ResourceUtils.getResourceName(this, displayNameResId));
							}

							intent2 = new Intent(Intent.ACTION_SEND);
							intent2.setType("text/plain");
							intent2.putExtra(Intent.EXTRA_TEXT, textToShare);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if(intent2 != null)
						startActivity(intent2);
				}
				break;

			case 6:
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(itemId);
					if(item2 != null)
					{
						item2.type.isLiveStream();

						// Track the item we're trying to get track information for.
						pendingTrackItem = item2;
						// The item is stored first because onPrepareDialog for dialog 3 reads
						// pendingTrackItem to choose and start the lookup.
						showDialog(3);
					}
				}
				break;

			// Download-and-play is offered only for remote, non-live items. The DOWNLOADED
			// broadcast handler starts playback when the AUTOPLAY extra is true.
			case 11:
				if(playlist != null)
				{
					AudioItem item5 = playlist.getItem(itemId);
					if(item5 != null && item5.isRemote() && !item5.type.isLiveStream())
					{
						// With no bound cache service, the same request goes as a DOWNLOAD intent
						// that starts the service.
						if(audioCacheService != null)
						{
							audioCacheService.download(item5.uri, false, true);
						}
						else
						{
							Intent intent2 = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item5.uri);
							intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
							startService(intent2);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// The same as group 11 but without autoplay, so the DOWNLOADED broadcast only updates
			// state.
			case 12:
				if(playlist != null)
				{
					AudioItem item6 = playlist.getItem(itemId);
					if(item6 != null && item6.isRemote() && !item6.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(item6.uri, false, false);
						}
						else
						{
							Intent intent2 = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item6.uri);
							intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
							startService(intent2);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service, and no intent fallback exists here.
			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem item7 = playlist.getItem(itemId);
					if(item7 != null)
					{
						audioCacheService.cancelDownload(item7.uri);
					}
				}
				break;

			// Stream (14) and play (15) take the same path. playEpisode resumes from any saved
			// cache progress.
			case 14:
				playEpisode(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playEpisode(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause (16) and stop (17) act only on the service's current item of this playlist.
			case 16:
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// For the playing item, seeks the service to 0 and clears its saved progress. For any
			// other item only the cached progress is reset. The list then redraws its progress
			// display.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean needRefresh;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						// seekTo acts on the service's current track, which the guard above has
						// matched to this index.
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					else
					{
						needRefresh = false;
					}
					// Nothing redraws when there is no cache service and the item is not current.
					if(needRefresh == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes through the bound cache service or a DELETE intent. The DELETED broadcast
			// then shows a toast.
			case 19:
				if(playlist != null)
				{
					AudioItem item8 = playlist.getItem(itemId);
					if(item8 != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item8.uri);
						}
						else
						{
							Intent intent2 = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item8.uri);
							startService(intent2);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public final void onEpisodeClick(int index)
	{
		// Negative indexes are ignored.
		if(index >= 0)
		{
			Intent intent = new Intent(this, Podcast23609_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			// The playlist goes to the episode screen through the manager, and only the index
			// travels in the intent.
			Podcast23609_PlaylistManager.setCurrentPlaylist(playlist);
			// The launch runs through AdManager.runAfterAd, so the episode screen opens after its
			// ad step.
			AdManager.runAfterAd(this, new EpisodeLaunchAction(this, intent));
		}
	}

	/**
	 * Sets the local current index and reads the item through the adapter. Only with an item and a
	 * bound service does it send PLAY with TRACK_INDEX, plus SEEK_TO when the cache has progress
	 * of 0 or more. Example: index 4 with cached progress 90000 sends TRACK_INDEX 4 and SEEK_TO
	 * 90000.
	 */
	private void playEpisode(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		// Without an adapter no item is found and nothing plays.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if(adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		if(item != null && audioService != null)
		{
			// Point the audio service to the displayed playlist and start playback.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
			if(audioCacheService != null)
			{
				// A negative progress omits SEEK_TO, and playback starts where the service
				// chooses.
				int seekPosition = audioCacheService.getProgress(item.uri);
				if(seekPosition >= 0)
				{
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);

			// Dropping the view forces setStatusText to look it up again.
			titleView = null;

			// Bind to the audio service if we haven't already done so.
			if(serviceBound == false)
			{
				// Binds with the play intent itself when no connection is up yet.
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones, the device has telephony. Each failure shows
	 * a toast and stops. On success SetRingtoneService receives the item, folder and type.
	 */
	private void saveAsRingtone(int contextMenuItemIndex, int ringtoneManagerType)
	{
		// Make sure the external storage is mounted right now and the current playlist is available.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item;
			if(playlist != null)
			{
				if(playlist.isValidIndex(contextMenuItemIndex) == true)
					item = playlist.getItem(contextMenuItemIndex);
				else
					item = null;

				if(item != null)
				{
					// A live stream can't be saved as a ringtone.
					boolean canSave = true;
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
						canSave = false;
					}

					if(canSave == true)
					{
						// A ringtone can't be set on a device without telephony.
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as able to ring. PHONE_TYPE_NONE
						// blocks only the ringtone type, so notification and alarm still go
						// through.
						boolean canSetPermanent = (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
						if(canSetPermanent == false && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							canSave = false;
						}

						// Send the request off to the service, which broadcasts the result.
						if(canSave == true)
						{
							// The service reports back through broadcasts that SetRingtoneReceiver
							// listens for.
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneManagerType)
	{
		String result;
		switch(ringtoneManagerType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			// Only the three RingtoneManager types are passed by the callers in this class.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
		}
		return result;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String analyticsEventName()
	{
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Play, pause and stop are sent to the bound service as intents with its own actions. Prev and
	 * next drive the service only when it plays this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 when there is no playlist.
					int trackIndex = 0;
					if(playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

			}
			else if(id == R.id.prev)
			{
				// The service is non-null here, because isPlayingThisPlaylist returns true only
				// with a service.
				RecyclerView.Adapter adapter;
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					// Without the service, the buttons only move the local current index and
					// redraw the list, and no audio starts.
					if(playlist != null)
					{
						playlist.previous();
						adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				RecyclerView.Adapter adapter;
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode;
				switch(Playlist.RepeatMode.OFF)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Managed dialogs are created once per id and cached. onPrepareDialog fills in their content
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			// Track information dialog.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				android.support.v7.app.AlertDialog.Builder builder2 = builder.setTitle(R.string.audio_context_menu_track_info);

				android.support.v7.app.AlertDialog.Builder builder3 = builder2.setView(trackInfoView);

				android.support.v7.app.AlertDialog.Builder builder4 = builder3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog clears the flag, so the next saved state records it
						// as closed.
						showingTrackInfo = false;
					}
				});

				android.support.v7.app.AlertDialog.Builder builder5 = builder4.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder5.create();
			}
			break;

			// Progress dialog shown while track information is retrieved.
			case 3:
			{
				// Indeterminate because the lookups report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling has an effect only while a lookup task exists. removeDialog
						// then discards the cached instance.
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the stored track-info strings, or starts the lookup for dialog 3 from
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Without the flag or the inflated view, the dialog keeps the content it already had.
			if(showingTrackInfo == true && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// An empty title shows the track_has_no_title text.
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						textView.setText(this.trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when its string is
				// non-empty, and otherwise all three are GONE. The album, year, shoutcast and
				// description sections below follow the same rule.
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if(albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if(albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if(albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if(yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if(yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if(yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the description has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is restored only when the description section is shown.
						if(scrollView != null)
						{
							// Posting delays the scroll until the description has been laid out,
							// so scrollTo can reach the saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// The local copy is captured for the runnables below, which may run after the field
			// has changed.
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				// Live streams fetch the stream's page through DownloadTask, unless the URI
				// matches lastErrorHtml, in which case empty info is shown at once.
				if(item.type.isLiveStream())
				{
					if(isNewErrorHtml(item.uri) == true)
					{
						pendingTrackItem = item;

						// Callback used to complete the result once the metadata has been retrieved.
						DownloadTask task = new DownloadTask(new TrackInfoDownloadCallback(this, item));
						metadataTask = task;
						// The task is stored in metadataTask so the dialog's cancel listener and
						// onDestroy can cancel it.
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;

					// Callback used to complete the result once the metadata has been read.
					TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
					// Asset items are read from the packaged asset file, and other items from
					// their remote URI.
					if(item.isAsset() == true)
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try
						{
							String uri = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
							// or empty folder leaves the URI as the path.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException ex)
						{
							// When the asset cannot be opened, the lookup state is cleared and the
							// dialog shows the item's own fields with empty stream data.
							ex.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Remote items share the same callback as assets and only read from the
						// URI instead.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if(handler != null)
			{
				// With no pending item, the progress dialog is removed in a post that runs after
				// the current show completes.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Receiver for handling playlist manager actions. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both take the manager's playlist, apply this screen's repeat and
		 * shuffle modes, sync the service's position and redraw. LOADED also saves again, and
		 * EXPANDED also hides the spinner. NOT_LOADED falls back to expanding from the resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist, before the swap: false without a service or
				// when the service holds another non-null playlist. A service with no playlist
				// counts as this one.
				boolean thisPlaylist = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					thisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Podcast23609.currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// A null manager playlist leaves the screen unchanged.
				Playlist updatedPlaylist = Podcast23609_PlaylistManager.getCurrentPlaylist();
				if(updatedPlaylist != null)
				{
					Podcast23609.this.playlist = updatedPlaylist;
					Podcast23609.this.playlist.repeatMode = repeatMode;
					Podcast23609.this.playlist.shuffleMode = shuffleMode;
					// The sync runs before refreshList so the list shows the service's current
					// index.
					syncServicePlaylist(Podcast23609.this.playlist);
					Podcast23609.this.refreshList();
					// The loaded copy is saved again through the manager with the modes just
					// applied.
					savePlaylist();
					if(thisPlaylist)
					{
						// audioService is non-null here, because thisPlaylist is true only with a
						// service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isListHighlightEnabled();
					isControlBarEnabled();
					isCacheEnabled();
					Podcast23609.this.supportInvalidateOptionsMenu();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it from scratch.
				Podcast23609.this.expandPlaylist();
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as the LOADED branch, again checked before the playlist is replaced.
				boolean thisPlaylist = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					thisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Podcast23609.currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist updatedPlaylist = Podcast23609_PlaylistManager.getCurrentPlaylist();
				if(updatedPlaylist != null)
				{
					Podcast23609.this.playlist = updatedPlaylist;
					Podcast23609.this.playlist.repeatMode = repeatMode;
					Podcast23609.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Podcast23609.this.playlist);
					Podcast23609.this.refreshList();
					if(thisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					Podcast23609.this.supportInvalidateOptionsMenu();
				}

				// The expansion is finished, so remove the progress indicator.
				Podcast23609.this.hideRefreshAction();
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the status information from the intent and process it.
				String statusText = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
				// A status name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				if(statusText != null)
				{
					// Only ERROR_EXPANDING hides the spinner. Other statuses leave it as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
						case ERROR_EXPANDING:
							Podcast23609.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Receiver for results from the SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both actions are received and no further step follows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/** Receiver for broadcasts from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts about another playlist are ignored entirely, so two list screens sharing the
		 * service do not update each other.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react if the audio service is playing the playlist displayed by this activity.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			// Decided at the moment of each broadcast, so a list swap in progress can briefly
			// ignore events.
			if(playingThisPlaylist)
			{
				if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
					int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// A missing extra reads as position 0.
						int seekPosition = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						if(currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if(currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						isControlBarEnabled();
					}
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action))
				{
					// Errors appear on the title view and survive recreation through statusText.
					String error = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
					if(error != null)
						setStatusText(error);
				}
			}
		}
	}

	/** Receiver for broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * STATUS_CHANGE and LOADED redraw the list. DOWNLOADED and ALREADY_IN_CACHE may start
		 * playback, DELETED and ERROR show toasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
			String action = intent.getAction();
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				// The URI is matched to this playlist's items. URIs from other playlists give -1
				// and are ignored.
				if(fromUri != null && fromUri.length() > 0)
				{
					int index = -1;
					if(playlist != null)
						index = playlist.indexOfUri(fromUri);
					if(index != -1)
					{
						// Example: download-and-play from group 11 on the item at index 2 leads to
						// DOWNLOADED with AUTOPLAY true, then PLAY with TRACK_INDEX 2.
						boolean autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
						if(autoPlay == true)
						{
							if(audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(isCacheEnabled());
							}

							// Construct an audio service intent and send it off to start playback.
							Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, Podcast23609.this, AudioService.class);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
							Podcast23609.this.startService(playIntent);
							// Binding after the start lets the activity follow the playback that
							// was just started.
							bindAudioService();
						}
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only react if the loaded cache file is the one used by this activity.
				String cacheFilename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
				// The name must match the one passed to switchCache.
				if(cacheFilename != null && cacheFilename.equals("Podcast23609_cache.dat"))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					// Only deletions of this playlist's items show the toast.
					if(playlist != null && playlist.indexOfUri(fromUri) != -1)
					{
						Toast.makeText(Podcast23609.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action))
			{

			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty messages are skipped.
				String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
				{
					Toast.makeText(Podcast23609.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** Brings the cache states of the playlist items in line with the files on disk and the playback state. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * An instance runs once. startCacheSync creates a fresh one per call.
		 */
		public CacheSyncTask()
		{
		}

		/**
		 * Runs off the UI thread and calls the services and the playlist directly. Returns true
		 * when any item's cache state was changed, and onPostExecute redraws only then.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean found;

			// Without a playlist or a cache service, nothing is checked and the result is false.
			if(playlist != null && audioCacheService != null)
			{
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean autoDownloadActive = StorageUtils.isAutoDownloadEnabled();
				// With the audio service present, the loop also corrects playing flags and mirrors
				// the current state. Without it, only saved flags for missing files are cleared.
				if(audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// A placeholder item stands in when another playlist plays. Each use of
					// isCurrentItem is also guarded by playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					found = false;
					// isCancelled is checked per item, so the cancel in onStop stops the loop
					// between items.
					for(int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(audioCacheService.containsItem(uri))
							{
								// Example: an item marked saved whose file is gone, or whose
								// storage is unavailable, is marked not saved.
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// Mark items whose downloaded file is no longer available as not downloaded.
								if(cacheItem.saved && !(storageAvailable && isCachedFilePresent(uri)))
								{
									audioCacheService.setItemSaved(uri, false);
									found = true;
								}

								// Queued items are resumed only while auto-download is active and
								// only for remote, non-live items.
								CacheItem.CacheState state = cacheItem.state;
								if(autoDownloadActive && state == CacheItem.CacheState.QUEUED)
								{
									// Resume queued downloads.
									if(item.isRemote() && !item.type.isLiveStream())
										audioCacheService.download(item.uri, false, false);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
								{
									// Flagged as playing but not actually the current track.
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									found = true;
								}
							}

							// Reflect the current playback state of the playing item.
							if(playingThisPlaylist && isCurrentItem)
							{
								// Streaming playback is marked STREAMING and local playback
								// PLAYING, while a paused current item is marked PAUSED.
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										found = true;
									}
									else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										found = true;
									}
								}
								else if(audioService.isPaused())
								{
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									found = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only saved flags are checked, and playing flags
					// stay as they are.
					int count = playlist.size();
					found = false;
					for(int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(audioCacheService.containsItem(uri) && audioCacheService.getItem(uri).saved
									&& !(storageAvailable && isCachedFilePresent(uri)))
							{
								audioCacheService.setItemSaved(uri, false);
								found = true;
							}
						}
					}
				}
			}
			else
			{
				if(playlist != null)
				{
					AudioCacheService service = audioCacheService;
				}
				found = false;
			}

			return new Boolean(found);
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Redraws only when not cancelled and at least one state changed.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// recyclerView is checked because the task may finish after the view setup has
			// changed.
			if(!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each entry's group id is the action handled in onContextItemSelected, and its item id is the
	 * playlist index. Track info comes first and share last. Entries in between depend on whether
	 * the item still needs downloading.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null)
				menu.setHeaderTitle(audioItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The track info entry appears for every valid index, even when the item is null.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			// Without a bound cache service only track info and share are offered.
			if(audioCacheService != null)
			{
				if(audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri))
				{
					if(showDownloadActions)
					{
						// canDownload excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
						// Example: a STREAMING item may be downloaded, but download-and-play is
						// withheld.
						CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);
						boolean canDownload = audioCacheService != null && status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
						if(canDownload)
						{
							if(audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while the cache reports DOWNLOADING.
					boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if(isDownloading)
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheState streamStatus = audioCacheService.getStatus(audioItem.uri);
					// canStream excludes STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so an
					// item already in use or downloaded is not streamed again.
					boolean canStream = audioCacheService != null && streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
							&& streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
					if(canStream)
						menu.add(14, index, 0, R.string.audio_context_menu_stream);

					// Pause, stop and rewind for a remote item need it to be the service's current
					// item of this playlist.
					boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if(isCurrentItem && audioService.isPlaying())
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					if(isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						// Rewind appears for the current item when the service position is above
						// 0. Otherwise it appears when saved cache progress is above 0.
						if(audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Downloaded, local or non-remote items are handled through
					// playlist.playbackState, which syncServicePlaylist copies from the service.
					boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this is the current item and it is already playing.
					if(!isCurrentItem || state != AudioService.PlaybackState.Playing)
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					if(isCurrentItem)
					{
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						if(state != AudioService.PlaybackState.Stopped)
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items the cache reports as downloaded.
					if(audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}
			// Share is added last whenever shareEnabled is true.
			if(shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

}
