/*
 * Lists a podcast's episodes from a Playlist and drives playback, downloads, ringtone setting and
 * track details for them through an audio service, a cache service and a playlist manager service.
 * An expandable playlist comes back from the manager as LOADED or EXPANDED broadcasts, which
 * replace the playlist field, hand it to the audio service and redraw the list; otherwise it is
 * built from resource arrays at once. onStart binds the two services and registers four receivers,
 * and onStop saves the playlist, unbinds and unregisters, so service fields can be null outside
 * that window. Context menu entries carry the track index as item id and the action as group id.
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

public class Podcast23614 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener,
													EpisodeListAdapter.ContextMenuCreator, ListenerHost.OnPlaylistChangeListener,
													ListenerHost.PlaylistEventListener
{
	/**
	 * Gates the download and download-and-play entries built in onCreateEpisodeContextMenu; being
	 * static, it is shared by every instance.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Helper whose isParentReachable answer, asked with the "material" key, is returned by
	 * isParentReachable below.
	 */
	private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, set in onCreateOptionsMenu only while refreshNeeded holds and null
	 * otherwise, which is why showRefreshAction can defer through progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * True when the resource arrays describe a playlist the manager must expand rather than one
	 * built in place; it also decides playlist saving in onStop and ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, refreshEpisodeList or the audio connection starts track 0 once both the reloaded
	 * playlist and the service are available, then clears it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * The list's playlist; replaced by manager broadcasts, and by the service's own instance when
	 * both describe the same playlist, so index and playback state are then shared with the
	 * service.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheListener cacheListener;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private Toast toast = null;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index carried across
	 * permission dialogs and result callbacks; -1 in both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Resource id whose name becomes the fallback share text when no track text can be built.
	 */
	int stationId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	private int positionUnset = -536870913;
	private int durationUnset = -536870913;
	private int toolbarSwatch;

	//-----------------------------------------------------------------------------------------------------------------
	// Settings
	//-----------------------------------------------------------------------------------------------------------------

	private boolean ringtoneMenuEnabled = false;
	/**
	 * With ringtoneMenuEnabled above and alarmMenuEnabled below, gates context menu groups 1 to 3
	 * in onContextItemSelected; a disabled group is still reported as handled but does nothing.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * shareEnabled adds the per-episode share entry (group 4); shareActionEnabled keeps the
	 * toolbar share item and forces it onto the bar.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True while the track info dialog is open; saved and restored, it lets onPrepareDialog refill
	 * the view and makes onCreate ask the manager for maxAge 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setStatusText, saved so onCreate can show it again.
	 */
	private String statusText;
	/**
	 * The bound flags are set by the connections and cleared in onStop; the pending flags stop a
	 * second bindService while a bind is still under way.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	private boolean cacheBound;
	private boolean cacheBindPending;
	private boolean timeVisible = false;
	/**
	 * Created during construction, so it posts to the main thread's looper; dialog work from the
	 * track info path goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds share text for one item: the title, then in parentheses whichever of album, artist
	 * and formatted date are non-empty, then a space and the URI, all passed through the
	 * listening_to format. For title "Ep 1", artist "Ann", no album and no date, the inner text is
	 * "Ep 1 (Ann) " followed by the URI. Without a title only the URI is used, and a null item
	 * formats an empty string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";

		if(item != null)
		{
			String itemTitle = item.title;

			// When sharing playlist item, use item's title, if present, with album, artist, and date, if present.
			if(itemTitle != null && itemTitle.length() > 0)
			{
				text = itemTitle;

				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if(hasAlbum || hasArtist || hasDate)
				{
					text += " (";

					if(hasAlbum)
					{
						text += album;

						if(hasArtist)
							text += ", " + artist;

						// Dates are parsed by DateParser and shown with abbreviated names and the
						// date only, no time of day.
						if(hasDate)
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if(hasArtist)
					{
						text += artist;

						if(hasDate)
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if(hasDate)
					{
						text += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					text += ")";
				}

				// text already holds the non-empty title here, so a space always separates it from
				// the URI.
				text = (text.length() > 0 ? text + " " : text) + item.uri;
			}
			// Otherwise, use the URL of the item.
			else if(item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Ringtone step run once system-settings access is confirmed: stores type and index, then asks
	 * for external-storage write permission or, when already granted, sets the sound at once. The
	 * ringtone type doubles as the permission request code, so onRequestPermissionsResult maps 1,
	 * 2 and 3 back to RingtoneManager types using the stored index.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored type as request code; it equals the argument
									// because it was stored just before the dialog opened.
									ActivityCompat.requestPermissions(Podcast23614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								// Cancel, and any other button, drops the pending pair so no later
								// callback acts on it.
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Maps the app's codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
			// any other code does nothing but still clears the pending pair.
			switch(ringtoneType)
			{
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One dialog whose OK and Cancel both go to the same listener, which tells them apart by its
	 * which argument; dismissing by back press or outside touch goes to cancelListener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
	 * item and, for TYPE_RINGTONE only, a device with a phone; each failure shows its own toast.
	 * On success the item, the playlist folder and the type go to SetRingtoneService, whose
	 * results come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// Counts as having a phone unless a TelephonyManager exists and reports
						// PHONE_TYPE_NONE, so a missing telephony service is treated as a phone.
						boolean hasPhone = !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

						if(!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

//-----------------------------------------------------------------------------------------------------------------
// Track Information
//-----------------------------------------------------------------------------------------------------------------

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// Clears the fetch bookkeeping first because the request that led here is finished; the
		// dialog work is posted to the handler and runs later on the main thread.
		currentTask = null;
		pendingItem = null;

		if(handler != null)
		{
			final Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// Removes progress dialog 3 before showing dialog 2, so a later request builds
					// a fresh progress dialog.
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// station takes the server's song title when usable data arrived; null, or the
					// shared ShoutcastInfo.empty() instance compared by identity, counts as no
					// server data.
					String station = null;

					// Shoutcast
					if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						// Show the server description in the title field, below the item's title, if there is one.
						station = shoutcastInfo.getSongTitle();

						if(station.length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + station;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; current and unique listeners, peak,
						// maximum and bitrate follow, one per line.
						trackInfoShoutcast = (shoutcastInfo.status != 0 ?
							getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
							newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
							newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
							newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Non-Shoutcast
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// three sections for info built by this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the scroll offset so a new description opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			};

			handler.post(r);
		}
	}

	/**
	 * True for a non-null URI that differs from lastErrorHtml, which is saved and restored with
	 * the instance; onPrepareDialog uses it to choose between fetching a live stream's server data
	 * and showing its info without that data.
	 */
	private boolean isNewErrorHtml(String uri)
	{
		return uri != null && !uri.equals(lastErrorHtml);
	}

	// Item for which info is being requested, and the task requesting it.
	AudioItem pendingItem;
	TrackInfoTask currentTask;

// -----------------------------------------------------------------------------------------------
// Track info dialog
// -----------------------------------------------------------------------------------------------

	volatile String lastErrorHtml;
	/**
	 * Inflated with dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, written by showTrackInfo, shown by onPrepareDialog and
	 * carried through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// -----------------------------------------------------------------------------------------------
	// Playlist Manager broadcast receiver
	// -----------------------------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED adopt the manager's current playlist with repeat OFF and the
			// current shuffle mode, hand it to the audio service and redraw; only LOADED also
			// saves it. NOT_LOADED falls back to expansion from resources, and an ERROR_EXPANDING
			// status stops the refresh progress.
			String action = intent.getAction();

			if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service holds no
				// playlist or the one this screen showed, and only then is the service given the
				// new instance below.
				boolean service = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast23614_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshEpisodeList();
					savePlaylistState();

					if(service)
					{
						// Hands the new instance over again and fixes player type 2, covering the
						// case where updateServicePlaylist returned early.
						audioService.setPlaylist(Podcast23614.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager had nothing to load, so the playlist is rebuilt by expansion; its
				// EXPANDED broadcast comes back to this receiver.
				reloadPlaylistFromResources();
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean service = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast23614_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshEpisodeList();

					if(service)
					{
						audioService.setPlaylist(Podcast23614.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Stops the refresh progress whether or not the manager returned a playlist.
				hideRefreshAction();
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");

				if(statusCode != null)
				{
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();

							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track if it is the same playlist.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until the audio service is bound. When the service holds no playlist the
		// new one is handed over as is; otherwise the service's current index is carried over,
		// found with indexOf and then indexOfUri on the service's current item, and its playback
		// state is copied. For example, an old index 4 whose item now sits at 6 becomes index 6 in
		// the new playlist.
		if(audioService != null && newPlaylist != null)
		{
			Playlist old = audioService.getPlaylist();

			if(old != null)
			{
				Playlist.prepare();

				// When the service's playlist equals this screen's playlist no index search is
				// done and only the state is copied.
				if(!old.isEqualTo(playlist))
				{
					// A different playlist in the service is left in place and nothing is handed
					// over.
					if(!old.isSamePlaylist(newPlaylist))
						return;

					// Start from the service's own index and search only when newPlaylist holds
					// another track at that index than the one the service is holding.
					int newIndex = old.getCurrentIndex();

					// If index of current track must be adjusted
					if(newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if(item != null)
						{
							newIndex = newPlaylist.indexOf(item);

							// Falls back to matching by URI when the item itself is not found in
							// the new playlist.
							if(newIndex == -1)
								newIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							newIndex = -1;
					}

					// An index still -1 or out of range leaves the new playlist's own current
					// index untouched.
					if(newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for saving and shows it in the track_title view, looking the view up lazily
	 * because playTrack and onStop set the cached reference to null.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if(trackTitleView == null)
			trackTitleView = (TextView)this.findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	// -----------------------------------------------------------------------------------------------

	private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage)
	{
		// Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in
		// the SoundBoardActivity preferences file, and shows toastMessage when it is non-empty;
		// the options menu callers pass null and so show no toast.
		if(audioService != null)
			audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

		// Save repeat mode shared preference for next run.
		SharedPreferences prefs = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			if(toastMessage != null && toastMessage.length() > 0)
			{
				// One Toast instance is reused, so repeated changes replace its text instead of
				// queuing new toasts.
				if(toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if(toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int type)
	{
		String name;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	// -----------------------------------------------------------------------------------------------
	// Audio Service broadcast receiver (sent by audio service) & methods to update current track info
	// -----------------------------------------------------------------------------------------------

	private static String analyticsEventName()
	{
		// Lower-cases the fixed type and appends "_event", giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void reloadPlaylistFromResources()
	{
		// Starts an EXPAND request: the manager builds the playlist from the four resource arrays,
		// saves it to Podcast23614_playlist.json because of SAVE_AFTER_EXPANDING, and answers with
		// PLAYLIST_EXPANDED or ERROR, both handled by PlaylistManagerReceiver.
		Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast23614_PlaylistManager.class);

		// Static factory & builder
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Podcast23614/podcast_playlist_630567_547916_23614";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614_Episode";

		// The shell published here has no items, since fromResources is not called; the resource
		// ids travel in the intent instead.
		Podcast23614_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23614_track_files);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23614_track_titles);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23614_track_descriptions);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23614_track_types);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23614_playlist.json");
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows progress now or, when the menu is not built yet, as soon as it is.
		showRefreshAction();
	}

	private void refreshEpisodeList()
	{
		// Creates the adapter on the first call and afterwards only swaps its playlist and cache
		// listener, then scrolls to the row saved by savePlaybackPosition. Nothing happens before
		// the RecyclerView exists.
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast23614));
			else
			{
				EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.setPlaylist(playlist);

					if(cacheService != null)
						adapter.setCacheListener(cacheService);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if(layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// If playlist was reloaded and service was same, then start new playlist
			if(refreshPending && playlist != null && audioService != null)
			{
				// After a reload, playback restarts at track 0 when the service is stopped, or
				// paused on a different playlist; a service paused on this playlist keeps its
				// place.
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean service = playlist.isSamePlaylist(servicePlaylist);

				if(audioService.isStopped() || (audioService.isPaused() && !service))
					playTrack(0);

				refreshPending = false;
			}
		}
	}

	/**
	 * Starts the item at index through the audio service, resuming from the cache service's saved
	 * progress. The item comes from the adapter, so when the adapter yields no item or the service
	 * is unbound, only the playlist's current index moves.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			// Explicit intent to the service's own class with its play action; the same intent is
			// reused for binding below.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);

			// Resume from the saved position, if any.
			if(cacheService != null)
			{
				int progress = cacheService.getProgress(item.uri);

				// A saved progress of 0 is still sent as SEEK_TO; only a negative value sends no
				// seek.
				if(progress >= 0)
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", progress);
			}

			startService(intent);
			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			if(!audioBound)
			{
				audioBindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Each run shows or hides the current-time view according to timeVisible and then flips the
	 * flag, so successive runs alternate visible and invisible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time view, then re-posts itself after 1000
	 * ms while the service is playing; it stops once playback stops or the service or seek bar is
	 * gone. A position of -1 shows "0:00".
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);

						if(currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);

						if(currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);

						if(currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);

						if(currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	private void savePlaylistState()
	{
		// Publishes the playlist through the manager's static holder before sending SAVE with the
		// file name; the LOADED broadcast and onStop call this.
		Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.SAVE", null, this,
			Podcast23614_PlaylistManager.class);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23614_playlist.json");
		Podcast23614_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// DOWNLOADED and ALREADY_IN_CACHE start playback only when the request carried
			// AUTOPLAY and the URI is in this playlist. Status changes redraw the list, LOADED for
			// this screen's cache file starts a sync, DELETED toasts for this playlist's files and
			// ERROR shows its message.
			String action = intent.getAction();

			// If a download completes with autoplay requested, then start its track.
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0)
				{
					int index = -1;

					if(playlist != null)
						index = playlist.indexOfUri(uri);

					if(index != -1)
					{
						if(intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false))
						{
							// The service may be unbound here; the PLAY intent below starts it
							// either way and bindAudioService then connects to it.
							if(audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}

							Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
								Podcast23614.this, AudioService.class);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
							// Player type 2 matches the playerType value this screen assigns
							// everywhere else.
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Same path as DOWNLOADED, for a file the cache already held.
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0)
				{
					int index = -1;

					if(playlist != null)
						index = playlist.indexOfUri(uri);

					if(index != -1)
					{
						if(intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false))
						{
							if(audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}

							Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
								Podcast23614.this, AudioService.class);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				boolean found = false;

				// The toast appears only when the deleted URI belongs to this playlist, so
				// deletions for other playlists stay silent.
				if(uri != null && uri.length() > 0 && playlist != null)
				{
					int index = playlist.indexOfUri(uri);

					if(index != -1)
						found = true;

					if(found)
					{
						Toast.makeText(Podcast23614.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

				// Cache files are per playlist, so a LOADED broadcast for another file is ignored.
				if(filename != null && filename.equals("Podcast23614_cache.dat"))
				{
					cacheSyncTask = new CacheSyncTask();

					if(cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

				if(msg != null && msg.length() > 0)
					Toast.makeText(Podcast23614.this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every action is ignored unless the service is on this screen's playlist, so another
			// playlist's playback never touches this list or seek bar.
			if(isCurrentPlaylistPlaying())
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
						// A missing SEEK_POSITION extra defaults to 0.
						int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						if(currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);

						if(currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action))
				{
					String msg = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

					// Errors replace the status line instead of showing a toast.
					if(msg != null)
						setStatusText(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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

	private boolean isCurrentPlaylistPlaying()
	{
		// Compares playlist identity only, so it is also true while that playlist is paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSystemSettings()
	{
		boolean canWrite = true;

		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check if the app has permission to write to the system settings
			if(!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}

		return canWrite;
	}

	private void showRefreshAction()
	{
		// Expanding the action view shows the refresh progress; without the menu item yet, the
		// request is remembered in progressPending.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideRefreshAction()
	{
		// Clears progressPending in both cases so a later menu build does not show stale progress.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service object; the cast expects the audio
			// service's binder to be a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; a service on the same playlist lends its
				// own instance to this screen so index and state match; a service on another
				// playlist is left untouched.
				boolean empty = servicePlaylist == null || servicePlaylist.size() == 0;

				if(empty)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Resyncs cache states now that the service's current item is known.
				cacheSyncTask = new CacheSyncTask();

				if(cacheSyncTask != null)
					cacheSyncTask.execute();

				// If playlist was reloaded when service was not connected, start playback now.
				if(refreshPending)
				{
					// A reload finished before the service connected, so its first track starts
					// now.
					playTrack(0);
					refreshPending = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Selects this playlist's cache file before anything reads from the cache.
			cacheService.switchCache("Podcast23614_cache.dat");

			if(audioService != null && playlist != null)
			{
				// Caching is enabled on the audio service only while it plays this playlist.
				if(playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setCacheEnabled(true);
				}
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

			if(adapter != null)
				adapter.setCacheListener(cacheService);

			cacheSyncTask = new CacheSyncTask();

			if(cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Detaches the adapter so its rows stop using a service that is gone.
			cacheBound = false;
			cacheListener = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

			if(adapter != null)
				adapter.setCacheListener(null);
		}
	};

	private void bindAudioService()
	{
		// Both flags guard against a second bind; this path only binds with START and player type
		// 2 and does not call startService.
		if(!audioBound && !audioBindPending)
		{
			audioBindPending = true;
			Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	// Brings the cache states of the playlist items in line with the audio service and the stored files.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Runs off the main thread and returns true when any item's cache state changed, so
			// onPostExecute redraws only then.
			boolean adapterChanged = false;

			// Nothing to do until both the playlist and the cache service exist.
			if(playlist == null || cacheService == null)
			{
				if(playlist != null)
				{
					AudioCacheService service = cacheService;
				}

				return new Boolean(adapterChanged);
			}

			// When storage is unavailable fileExists stays false below, so the saved flag is
			// cleared on every saved item of this playlist.
			boolean alwaysKeepDownloads = StorageUtils.isStorageAvailable();
			boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

			if(audioService != null)
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service is on another playlist the checks below already skip on
				// playlistIsPlaying, so the empty item only fills the variable.
				AudioItem watchItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();

				// isCancelled is checked per item so onStop's cancel ends the loop early.
				for(int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);

					if(item != null)
					{
						String uri = item.uri;
						boolean isSameItem = item.isSameAs(watchItem);

						if(cacheService.containsItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);

							// If the cached item was saved and alwaysKeepDownloads is active and the user has removed the file
							// from its storage location, clear its saved flag so a download can be requested again.
							if(cacheItem.saved)
							{
								boolean fileExists = false;

								if(alwaysKeepDownloads)
								{
									if(cacheService != null && uri != null && uri.length() > 0)
									{
										String path = cacheService.getFilePath(uri);
										File file = new File(path);
										fileExists = file.exists();
									}
								}

								if(!fileExists)
								{
									cacheService.setItemSaved(uri, false);
									adapterChanged = true;
								}
							}

							CacheItem.CacheState status = cacheItem.state;

							// A QUEUED, downloadable, non-live item is downloaded without autoplay
							// when auto-download is on; otherwise a PLAYING or STREAMING mark left
							// on any item but the service's current one is reset to STOPPED. For
							// example, item 2 marked PLAYING while the service plays item 5
							// becomes STOPPED here, and item 5 becomes PLAYING below.
							if(autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
									cacheService.download(item.uri, false, false);
							}
							else
							{
								if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if(!playlistIsPlaying || !isSameItem)
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										adapterChanged = true;
									}
								}
							}
						}

						// Only the service's current item reaches the live-state update; a service
						// neither playing nor paused leaves that item's state as is.
						if(!playlistIsPlaying || !isSameItem)
							continue;

						if(audioService.isPlaying())
						{
							if(audioService.isStreaming())
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								adapterChanged = true;
							}
							else
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								adapterChanged = true;
							}
						}
						else if(audioService.isPaused())
						{
							cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							adapterChanged = true;
						}
					}
				}
			}
			else
			{
				// Without the audio service only the saved-file check runs; play states are left
				// alone.
				int count = playlist.size();

				for(int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);

					if(item != null)
					{
						String uri = item.uri;

						if(cacheService.containsItem(uri))
						{
							if(cacheService.getItem(uri).saved)
							{
								boolean fileExists = false;

								if(alwaysKeepDownloads)
								{
									if(cacheService != null && uri != null && uri.length() > 0)
									{
										String path = cacheService.getFilePath(uri);
										File file = new File(path);
										fileExists = file.exists();
									}
								}

								if(!fileExists)
								{
									cacheService.setItemSaved(uri, false);
									adapterChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(adapterChanged);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// No redraw after a cancel or when nothing changed.
			if(!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}

//-----------------------------------------------------------------------------------------------------------------
// Options Menu methods
//-----------------------------------------------------------------------------------------------------------------

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void savePlaybackPosition()
	{
		// Stores the first fully visible row and, when a playlist exists, its playback state name
		// and current index in this activity's private preferences; refreshEpisodeList scrolls
		// back to listIndex. Nothing is saved before the layout manager exists.
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition() returns NO_POSITION (-1) if there are no items.
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	// Episode list callbacks --------------------------------------------------------------------------------------------------

	@Override
	public void onEpisodeClick(int index)
	{
		// Negative indexes are ignored. The playlist is published through the manager's static
		// holder, and the launch runs through AdManager.runAfterAd with the intent wrapped in an
		// EpisodeLaunchAction.
		if(index >= 0)
		{
			Intent intent = new Intent(this, Podcast23614_Episode.class);
			// CLEAR_TOP reuses an episode activity already in the task by finishing the activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast23614_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.runAfterAd(this, new EpisodeLaunchAction(this, intent));
		}
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id names its action and its item id is the track index, which
		// onContextItemSelected decodes. Track info (6) and, when enabled, share (4) are offered
		// for every valid index; the other entries need the cache service bound.
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if(item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			if(cacheService != null)
			{
				// Downloadable remote items not yet downloaded get download, cancel and stream
				// choices; local, non-downloadable or downloaded items go to the play branch
				// below.
				if(item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri))
				{
					if(downloadEnabled)
					{
						CacheItem.CacheState status = cacheService.getStatus(item.uri);

						// Download is offered only when nothing is queued, downloading or
						// downloaded and the item is not playing; download-and-play is further
						// hidden while it streams.
						if(status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING)
						{
							if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					if(cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheState status = cacheService.getStatus(item.uri);

					// Stream is hidden while streaming, downloading, downloaded or playing.
					if(status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING)
						menu.add(14, index, 0, R.string.audio_context_menu_stream);

					// Current means the service holds this playlist and index is its current
					// track; only then do pause and stop apply.
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if(isCurrent && audioService.isPlaying())
						menu.add(16, index, 0, R.string.audio_context_menu_pause);

					// Rewind needs a position past 0: the service's live position for the current
					// track, or the cache service's saved progress for any other.
					if(isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);

						if(audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if(cacheService.getProgress(item.uri) > 0)
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					// This branch reads the playlist's own playbackState, which
					// updateServicePlaylist copies from the service, instead of asking the
					// service.
					AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered unless this item is current and already Playing; pause
					// appears for Playing or Preparing, stop for any state but Stopped.
					if(!isCurrent || state != AudioService.PlaybackState.Playing)
						menu.add(15, index, 0, R.string.audio_context_menu_play);

					if(isCurrent)
					{
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, index, 0, R.string.audio_context_menu_pause);

						if(state != AudioService.PlaybackState.Stopped)
							menu.add(17, index, 0, R.string.audio_context_menu_stop);

						if(audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if(cacheService.getProgress(item.uri) > 0)
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);

					// Delete applies only to a file the cache service reports as downloaded.
					if(item != null && cacheService.isDownloaded(item.uri))
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}

			if(shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	// Activity configuration --------------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast23614_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return materialChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Lifecycle events --------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast23614_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring itself again when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredInstanceState = false;

		// Restores the track info dialog contents, status text and menu flags; a saved pendingItem
		// marks a track info fetch that was under way.
		if(savedInstanceState != null)    // in case previous process was killed
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if(pendingItem != null)
				restoredInstanceState = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// When the manager is already loading, the request started earlier and its broadcast
		// reaches this instance's receiver; otherwise loading starts here.
		boolean isLoading = Podcast23614_PlaylistManager.isLoading(this);

		if(!isLoading)  // On configuration change, loading may have already started
		{
			// Expandable playlists go through the manager's LOAD request; others are built from
			// the resource arrays at once and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23614_track_types, R.array.Podcast23614_track_files);

			if(playlistExpandable)
			{
				refreshNeeded = true;
				boolean allowCache = showingTrackInfo || restoredInstanceState;

				// Ask playlist manager to load playlist; the broadcast handler updates the display.
				// The maximum age is 1 day (86400 sec), or none while track info is being shown.
				long maxAge = allowCache ? 0 : 1000 * 60 * 60 * 24;

				Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.LOAD", null, this,
					Podcast23614_PlaylistManager.class);
				intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23614_playlist.json");
				intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				// Static factory & builder
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Podcast23614/podcast_playlist_630567_547916_23614";
				expander = expander.fromResources(this, R.array.Podcast23614_track_files, R.array.Podcast23614_track_titles, R.array.Podcast23614_track_descriptions,
					R.array.Podcast23614_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614_Episode";

				// Built synchronously, so the list appears without any broadcast and no refresh
				// item is needed.
				playlist = expander.build();
				refreshEpisodeList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// A restored instance keeps its saved flags; a fresh start during loading
				// recomputes them.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23614_track_types, R.array.Podcast23614_track_files);
				refreshNeeded = playlistExpandable;
			}

			boolean expanding = Podcast23614_PlaylistManager.isExpanding(this);

			if(expanding)
				showRefreshAction();
		}

		// Set hardware volume keys to control music audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.initialize();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
			lastRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown while info is
		// fetched; other ids go to the superclass.
		switch(id)
		{
			case 2: // Track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag stops onPrepareDialog from refilling the view and
							// is what onSaveInstanceState records.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3: // Getting track info
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel aborts the running fetch and removes the dialog; with no task
						// running the dialog is only dismissed.
						if(currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced onto the bar with its icon; when disabled it is removed.
		if(shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when refreshNeeded holds, and progress requested before
		// the menu existed is shown now that the item does.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(progressPending)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels an unfinished info fetch and drops the service reference.
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		int itemId = item.getItemId();

		switch(itemId)
		{
			// Opens the episode screen only when the service is on this playlist and it has a
			// current index; otherwise shows no_current_track.
			case R.id.goto_current_track:
			{
				handled = true;

				if(playlist != null && audioService != null)
				{
					boolean service = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();

					if(!service || index == -1)
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, Podcast23614_Episode.class);

						// Replace any stale task if player activity has been destroyed (or not started for some other reason)
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast23614_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.preferences:
			{
				handled = true;
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			break;

			// Saves the scroll position first so the rebuilt list returns to it, then starts a
			// fresh expansion.
			case R.id.refresh:
				handled = true;
				savePlaybackPosition();
				reloadPlaylistFromResources();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				handled = true;

				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.shuffle_mode_on:
			{
				handled = false;
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				handled = false;
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Each repeat item needs a playlist; without one it is left unhandled for the
				// superclass.
				handled = true;

				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				handled = true;

				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_all:
			{
				handled = true;

				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;

				break;
			}

			case R.id.share:
			{
				handled = true;
				String nowPlayingText = "";

				// Prefers the service's now-playing text plus the current URI once the service is
				// prepared, dropping the no_track placeholder; otherwise the playlist's current
				// item is formatted by getNowPlayingText, and with no text at all the station name
				// is shared.
				if(audioService != null && audioService.isPrepared())
				{
					// Generate the same text that the service uses for a notification.
					String itemTitle = audioService.getNowPlayingText();

					if(itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, itemTitle);

					AudioItem audioItem = audioService.getCurrentItem();

					if(audioItem != null)
					{
						if(nowPlayingText.length() > 0)
							nowPlayingText += " ";

						nowPlayingText += audioItem.uri;
					}
				}
				else if(playlist != null)
				{
					if(playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = getNowPlayingText(audioItem);
					}
				}

				if(nowPlayingText.length() == 0)
				{
					String stationName = ResourceUtils.getResourceName(this, stationId);
					nowPlayingText = getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				break;
			}

			default:
				handled = false;
				break;
		}

		// Unhandled ids, including both shuffle items, fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// The result code is not used; access is checked directly, and when granted the stored
		// type and index continue into the storage permission step, otherwise they are dropped.
		if(requestCode == 50)
		{
			if(canWriteSystemSettings())
			{
				// For ringtone, alarm, and notification
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only with a bound service holding this playlist and a
		// current index, the same test onOptionsItemSelected applies.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if(item != null)
		{
			boolean visible = true;

			// Hide item if there is no current track.
			if(playlist == null || audioService == null)
				visible = false;
			else
			{
				boolean service = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if(!service || index == -1)
					visible = false;
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the ringtone types sent by requestRingtonePermission, so 1, 2 and 3
		// map to ringtone, notification and alarm with the stored track index.
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not, and only after setRingtoneFromItem has read
		// the index.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		AudioItem audioItem;

		// The item id carries the track index set in onCreateEpisodeContextMenu, and the group id
		// selects the action. An id of -1 goes to the superclass.
		int itemIndex = item.getItemId();

		if(itemIndex != -1)
		{
			// Groups 1 to 3 first secure system-settings access, through
			// requestWriteSettingsPermission when missing, and then storage permission.
			int groupId = item.getGroupId();

			switch(groupId)
			{
				case 1: // Ringtone
				{
					if(ringtoneMenuEnabled)
					{
						// Ensure permission to write system settings and save audio file to external storage.
						if(canWriteSystemSettings())
							requestRingtonePermission(1, itemIndex);
						else
							requestWriteSettingsPermission(1, itemIndex);
					}

					break;
				}

				case 2: // Notification
				{
					if(notificationMenuEnabled)
					{
						// Ensure permission to write system settings and save audio file to external storage.
						if(canWriteSystemSettings())
							requestRingtonePermission(2, itemIndex);
						else
							requestWriteSettingsPermission(2, itemIndex);
					}

					break;
				}

				case 3: // Alarm
				{
					if(alarmMenuEnabled)
					{
						// Ensure permission to write system settings and save audio file to external storage.
						if(canWriteSystemSettings())
							requestRingtonePermission(3, itemIndex);
						else
							requestWriteSettingsPermission(3, itemIndex);
					}

					break;
				}

				case 4: // Share
				{
					if(shareEnabled)
					{
						Intent shareIntent = null;

						if(playlist != null)
						{
							audioItem = playlist.getItem(itemIndex);

							if(audioItem != null)
							{
								// getNowPlayingText formats this single item; an empty result
								// falls back to the station name.
								String text = getNowPlayingText(audioItem);

								if(text.length() == 0)
								{
									String stationName = ResourceUtils.getResourceName(this, stationId);
									text = getString(R.string.listening_to, stationName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

						if(shareIntent != null)
							startActivity(shareIntent);
					}

					break;
				}

				case 6: // Track info
				{
					// Only records the item and opens progress dialog 3; onPrepareDialog starts
					// the fetch and showTrackInfo replaces the dialog with the result.
					if(playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if(audioItem != null)
						{
							final boolean isLive = audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}

					break;
				}

				case 11: // Download & play file
				{
					if(playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						// Only downloadable, non-live items are fetched. With the cache service
						// bound the request goes straight to it with the third argument true;
						// otherwise a DOWNLOAD intent with AUTOPLAY set starts the service, and
						// its DOWNLOADED or ALREADY_IN_CACHE broadcast then starts playback.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Encode URI of current item into request intent & start AudioCache service.
								Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case 12: // Download file
				{
					if(playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Same as download-and-play, with autoplay off in both paths.
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								// Encode URI of current item into request intent & start AudioCache service.
								Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					break;
				}

				case 13: // Cancel download
				{
					if(playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case 14: // Start streaming
				{
					// Streaming uses the same playTrack path as play.
					playTrack(itemIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: // Play
				{
					playTrack(itemIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: // Pause
				{
					// Pause and stop act only on the service's current track of this playlist;
					// other indexes are ignored but still reported as handled.
					if(audioService != null && playlist != null)
					{
						boolean service = playlist.isSamePlaylist(audioService.getPlaylist());

						if(service && playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case 17: // Stop
				{
					if(audioService != null && playlist != null)
					{
						boolean service = playlist.isSamePlaylist(audioService.getPlaylist());

						if(service && playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case 18: // Rewind
				{
					if(audioService != null && playlist != null)
					{
						boolean service = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = service && playlist.isCurrentIndex(itemIndex);
						boolean changed = false;

						// The current track seeks to 0 in the service and its saved progress is
						// zeroed; any other track only has its saved progress zeroed, which needs
						// the cache service. The list is redrawn so rows reflect the change.
						if(isCurrent)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if(cacheService != null)
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);

							changed = true;
						}
						else
						{
							if(cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
								changed = true;
							}
						}

						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case 19: // Delete downloaded file
				{
					// Deletes through the bound cache service or, when unbound, by starting it
					// with a DELETE intent; its DELETED broadcast shows the toast.
					if(playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if(audioItem != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}

					break;
				}

				default:
					// Unknown groups return the superclass result directly instead of being marked
					// handled.
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		// Store ringtone type and track index for callback.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// There is no constant defined to check permission to write settings, so can
							// only make the request. If the request is canceled, there is no callback.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens this app's own entry in the write-settings
							// screen; the result returns to onActivityResult with request code 50.
							intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
							startActivityForResult(intent, 50);

							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();
		// Reset here; onRetainCustomNonConfigurationInstance sets it during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields; each section is a heading, divider line
		// and text shown only when its value is non-empty and set to GONE otherwise. Dialog 3
		// starts the fetch for pendingItem.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(txt != null)
				{
					// An empty or missing title shows the track_has_no_title string.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						txt.setText(trackInfoTitle);
					else
						txt.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txt = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(txt != null)
					{
						txt.setText(trackInfoArtist);
						txt.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(txt != null)
						txt.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txt = (TextView)trackInfoView.findViewById(R.id.album_text);

				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(txt != null)
					{
						txt.setText(trackInfoAlbum);
						txt.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(txt != null)
						txt.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txt = (TextView)trackInfoView.findViewById(R.id.year_text);

				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(txt != null)
					{
						txt.setText(trackInfoYear);
						txt.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(txt != null)
						txt.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(txt != null)
					{
						txt.setText(trackInfoShoutcast);
						txt.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(txt != null)
						txt.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txt = (TextView)trackInfoView.findViewById(R.id.description_text);

				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);

					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(txt != null)
					{
						txt.setText(trackInfoDescription);
						txt.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);

					if(line != null)
						line.setVisibility(View.GONE);

					if(txt != null)
						txt.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// Live streams fetch server data only when their URI differs from lastErrorHtml;
			// otherwise info shows at once with empty server data. Files use AssetInfoTask for
			// bundled assets and RemoteInfoTask for other URIs.
			final AudioItem item = pendingItem;

			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(isNewErrorHtml(item.uri))
					{
						pendingItem = item;
						// Kept in currentTask so cancelling dialog 3 or destroying the activity
						// can stop it.
						DownloadTask task = new DownloadTask(new Podcast23614$15(this, item));
						currentTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else    // podcast or audio file
				{
					pendingItem = item;
					TrackInfoListener listener = new Podcast23614$16(this, item);

					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;

						try
						{
							String filename = item.uri;
							String audioFolder = (playlist != null ? playlist.folder : null);

							// Prefixes a non-empty playlist folder: folder "audio" and URI "a.mp3"
							// open "audio/a.mp3" from the assets.
							if(audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;

							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						}
						catch(IOException e)
						{
							// A missing or unreadable asset still shows the dialog, with title and
							// description but no server data.
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;

							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch, so the progress dialog is removed.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keys mirror those read in onCreate; the scroll offset is read from the live dialog only
		// while it is shown.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);

			if(v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get option for local music audio source, if any.
		playbackSource = PodcastPreferences.getPlayMode(this);

		// Binds both services without starting them; the guards keep repeated onStart calls from
		// binding twice.
		bindAudioService();

		if(!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once here and unregistered in onStop, which resets the field
		// to null so the next onStart registers again.
		if(cacheReceiver == null)
		{
			// Create intent filter and register broadcast receiver for audio file downloads.
			IntentFilter cacheIf = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			cacheIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			cacheIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			cacheIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			cacheIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			cacheIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			cacheIf.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if(cacheReceiver != null)
				this.registerReceiver(cacheReceiver, cacheIf);
		}

		if(audioReceiver == null)
		{
			// Create intent filter and register broadcast receiver for interface updates from audio service.
			IntentFilter audioIf = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			audioIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			audioIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			audioIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			audioIf.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
				this.registerReceiver(audioReceiver, audioIf);
		}

		if(ringtoneReceiver == null)
		{
			// Create intent filter and register broadcast receiver for setting ringtone, alarm, and notification.
			IntentFilter ringtoneIf = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
			ringtoneIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
			ringtoneIf.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
				this.registerReceiver(ringtoneReceiver, ringtoneIf);
		}

		if(playlistReceiver == null)
		{
			// Create intent filter and register broadcast receiver for playlist manager broadcasts.
			IntentFilter playlistIf = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIf.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.ERROR");
			playlistIf.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
				this.registerReceiver(playlistReceiver, playlistIf);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving.
		if(playlistExpandable && !Podcast23614_PlaylistManager.isSaving(this))
		{
			savePlaylistState();
		}

		// Cancels the background sync before unbinding, so its loop stops at the next isCancelled
		// check.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}

		// Detaches the cache listener from the adapter before the cache service is unbound.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

		if(adapter != null)
			adapter.setCacheListener(null);

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}

		if(cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped; setStatusText and the progress code look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		// A color of -1 leaves toolbarSwatch unchanged.
		if(color != -1)
		{
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Other methods -----------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			final int id = view.getId();

			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if(id == R.id.prev)
			{
				// With the service on this playlist, prev and next are sent to it; otherwise only
				// the local current index moves and the list is redrawn, without starting
				// playback.
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if(id == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = currentShuffleMode();
				Playlist.ShuffleMode newMode = null;
				String shuffleToast = null;

				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleToast = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleToast = getString(R.string.audio_shuffle_is_off);
				}
			}

			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.RepeatMode changeTo;
				String repeatToast;

				// The switch maps each mode to the next in the cycle OFF, ONE_TRACK, ALL_TRACKS,
				// back to OFF, applying and announcing it through setRepeatMode.
				switch(mode)
				{
					case OFF:
					{
						changeTo = Playlist.RepeatMode.ONE_TRACK;
						repeatToast = getString(R.string.repeating_current_song);
						setRepeatMode(changeTo, repeatToast);
						break;
					}

					case ONE_TRACK:
					{
						changeTo = Playlist.RepeatMode.ALL_TRACKS;
						repeatToast = getString(R.string.repeating_all_songs);
						setRepeatMode(changeTo, repeatToast);
						break;
					}

					case ALL_TRACKS:
					{
						changeTo = Playlist.RepeatMode.OFF;
						repeatToast = getString(R.string.repeat_is_off);
						setRepeatMode(changeTo, repeatToast);
						break;
					}

					default:
						break;
				}
			}
		}
	}
}
