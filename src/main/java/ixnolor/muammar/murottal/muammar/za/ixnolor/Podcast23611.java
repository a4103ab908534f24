/*
 * Shows a podcast's episode list in a RecyclerView, plays episodes through a bound AudioService
 * and caches them through a bound AudioCacheService. In onCreate the playlist is either requested
 * from Podcast23611_PlaylistManager, which answers with load, expand or error broadcasts, or built
 * at once from four parallel resource arrays. The resulting Playlist is shared with the service
 * through connectPlaylist and with the adapter through refreshList. onStart binds both services
 * and registers four receivers, and onStop undoes all of it, so the service fields may be null at
 * almost any moment and most uses check them first. Context-menu group ids pick actions, and the
 * ringtone actions pass through the write-settings and storage-permission flows, carrying their
 * choice in pendingRequestType and pendingRequestIndex.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Lists the episodes of a podcast and controls their playback and caching.
 */
public class Podcast23611 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator, ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener {
	/**
	 * Static, so it is shared by all instances; only onCreateEpisodeContextMenu reads it, where it
	 * gates the download and download-and-play entries.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * Consulted by isParentReachable with the "material" argument; static, so one helper serves
	 * every instance.
	 */
	private static AndromoActivity.ActivityHelper activityChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays null
	 * until the bind completes, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound is set once the cache service connects, and cacheBindPending as soon as
	 * bindService is called; onStart binds only when both are false, and onStop clears both so the
	 * next start binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Cache service instance from the binder; the adapter receives it as its cache listener, and
	 * it is used to look up progress, status and file paths by uri.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Replaced by a new task on each service connection or cache LOADED broadcast; onStop cancels
	 * only the task held here, the most recent one.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved in the instance state and re-applied after
	 * layout by a runnable posted in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings hold what the track-info dialog shows, so the dialog can be refilled
	 * after the activity is recreated; an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The info-fetching task now running; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and set to null once showTrackInfo receives a result.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live stream uri in isNewBadHtml; declared volatile, so a value written on
	 * one thread is visible on the others.
	 */
	volatile String lastBadHtml;
	/**
	 * The playlist the list shows; it is replaced by the service's own instance when both describe
	 * the same playlist, and by the manager's result on a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheListener cacheSource;
	/**
	 * When true, refreshList or the audio connection starts track 0 and then clears it; onCreate
	 * sets it to false.
	 */
	private boolean refreshOnResume;
	/**
	 * Set to true when the framework asks for a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it survives recreation through the instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources;
	 * onStop saves the playlist and onRestart refreshes ads only when this is true.
	 */
	private boolean playlistExpandable;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;

	/**
	 * Passed to ResourceUtils.getResourceName to build share text when no track title is
	 * available.
	 */
	int selectedTypeIndex = -1;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and playlist index held across the
	 * permission dialogs; -1 in both means no request is waiting. The type code also serves as the
	 * permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	/**
	 * The play mode read from the podcast preferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created once and reused, so a new repeat-mode message replaces the text of the same toast
	 * instead of queuing another one.
	 */
	private Toast toast = null;

	private int defaultFlags = -536870913;
	private int savedFlags = -536870913;

	/**
	 * audioServiceBound is set on connection; audioBindPending is set when a bind is started,
	 * which keeps startAudioService from binding twice while a connection is still on its way.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindPending = false;

	/**
	 * These flags gate context-menu entries: ringtone, notification and alarm start false, share
	 * and the share action bar item start true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The visibility phase of the blinking time label, flipped on each blink run.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * A Handler built with no arguments uses the constructing thread's Looper, the main thread for
	 * an activity, so runnables posted here may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until it has been read.
	 */
	private int rotation = -1;

	// Blinks the current time display
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Flash the current time
			if (currentTimeView != null) {
				// Shows the label when the flag is true and hides it when false, then inverts the
				// flag, so successive runs alternate between visible and invisible.
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});


	/**
	 * Builds share text as "title (album, artist, date) uri" and wraps it in the listening_to
	 * string. For example, title "Ep 1", album "A", artist "B", no date and uri "u" give "Ep 1 (A,
	 * B) u". Without a title only the uri is used, and a null item or one with neither title nor
	 * uri passes an empty string to the format.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = (album != null && album.length() > 0); 
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String text = "";
				// The parenthesised part is added only when at least one of album, artist or date
				// is present; with a title alone the result is "title uri".
				if (hasAlbum || hasArtist || hasYear) {
					text = "";
					if (hasAlbum) {
						text += album;
						// The artist follows the album after a comma only when an album exists;
						// without an album it leads the text itself.
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and reformatted by DateUtils
							// as an abbreviated, locale-aware date, so the raw feed value never
							// appears.
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear) {
						text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					// The closing parenthesis goes on here and the opening one on the next line,
					// so "A, B" becomes " (A, B)" after the title.
					text += ")";
					trackTitle += " (" + text;
				}

				// trackTitle already holds the non-empty title at this point, so this space always
				// separates it from the uri.
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
			}
			else {
				// With no title the uri alone is used, and stays empty when the uri is missing as
				// well.
				String mediaUri = item.uri;
				if (mediaUri != null && mediaUri.length() > 0)
					trackTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Maps type codes 1, 2 and 3 to ringtone, notification and alarm sounds. The pending fields
	 * are written before the check so that, if the permission is missing,
	 * onRequestPermissionsResult can find the index again; when the permission is already granted
	 * the action runs at once and both fields return to -1.
	 */
	private void checkPermissionAndSetRingtone(final int ringtoneType, int index) {
		pendingRequestType = ringtoneType;
		pendingRequestIndex = index;

		// Check if we have permission to write (Android 6.0+)
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// WRITE_EXTERNAL_STORAGE is needed because setAsRingtone hands the item and its folder to
		// SetRingtoneService.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (pendingRequestType) {
			case 1:
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		} else {
			// The rationale is shown first when the system reports the user refused before; only
			// OK then issues the request, while Cancel, another button or dismissal returns both
			// pending fields to -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener requestWriteListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						// The request code is the pending type code, so onRequestPermissionsResult
						// switches on the same 1 to 3 values to pick the ringtone type.
						case DialogInterface.BUTTON_POSITIVE:
							// Already shown the rationale before; request the permission
							ActivityCompat.requestPermissions(Podcast23611.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				};

				// Cancelling with back or a touch outside the dialog reaches this listener rather
				// than the click listener, so it clears the pending request as well.
				DialogInterface.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				};

				String permissionRequestMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequestMessage, requestWriteListener, cancelListener);
			} else {
				// Show it directly
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
	}
	
	/**
	 * Puts the same click listener on both buttons; the listener tells them apart by button id,
	 * and cancelListener covers dismissal without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Receives the fetched info for a track and shows it. Clearing currentTask and pendingTrack
	 * first means a later onSaveInstanceState no longer stores a fetch in progress; the dialog
	 * work is posted to the handler so it runs on the main thread whatever thread the result
	 * arrives on.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		currentTask = null;
		pendingTrack = null;

		// handler is final and created with the activity, so this check is always true.
		if (handler != null) {
			handler.post(new Runnable()  {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String textInfo;
					// Comparing by reference to ShoutcastInfo.empty() marks the "no metadata"
					// result that onPrepareDialog passes for a repeated bad live stream uri.
					if (result != null && result != ShoutcastInfo.empty()) {
						// Uses the platform line separator; the song title goes after a blank
						// line, e.g. "Show" + "\n\n" + "Now Playing".
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status is shown as online, zero as offline, then one line
						// each for listeners, peak, maximum and bitrate, formatted through string
						// resources.
						textInfo = "";
						// A non-zero status is shown as online, and zero as offline.
						if (result.status != 0)
							textInfo += getString(R.string.metadata_status_online);
						else
							textInfo += getString(R.string.metadata_status_offline);

						textInfo += 
								newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = textInfo;
					}
					else {
						// Without usable stream metadata the dialog shows only the item title, and
						// the empty shoutcast text hides that section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those three
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// The description comes from the playlist item, not from the fetched info.
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top; a saved offset only applies when
					// the dialog is restored after recreation.
					trackInfoScrollY = 0;
					// Must be true before showDialog, because onPrepareDialog fills the view only
					// while showingTrackInfo is set.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true when the uri is non-null and differs from lastBadHtml, false for a null uri;
	 * with lastBadHtml null every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null) {
			return !html.equals(lastBadHtml);
		}
		return false;
	}

	/**
	 * Checks whether the cached file for the given uri exists on disk.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		// The short-circuit order keeps File from being built when the service is unbound or the
		// uri is null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Remembers the request, then asks the user to grant the system write-settings permission; OK
	 * opens the settings screen for this package and the answer comes back in onActivityResult
	 * under REQUEST_WRITE_SETTINGS, which continues with checkPermissionAndSetRingtone.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;

		DialogInterface.OnClickListener requestWriteListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestIndex = -1;
					break;
				// The pending fields are left set on this path so that onActivityResult can resume
				// the ringtone request after the settings screen closes.
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data uri names this app's package, so the settings screen opens on this
					// app's toggle.
					intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestType = -1;
					pendingRequestIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		};

		String permissionRequestMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequestMessage, requestWriteListener, cancelListener);
	}
	
	/**
	 * statusText is kept so onSaveInstanceState can restore it; the title view is looked up on
	 * demand and cached, and playTrack and onStop clear the cache so the next call finds the
	 * current view.
	 */
	private void setStatusText(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	/**
	 * Sets the repeat mode for the current playlist and fires an optional toast notification.
	 * @param mode The repeat mode.
	 * @param toastMessage A text message to display in a popup toast. If null, no toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// First set the audio service and current playlist (this affects playback right away)
		if (audioService != null) {
			// The service takes the new mode before the local playlist, so playback in progress
			// follows it right away.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Save the setting so the next playlist has the same repeat mode
		SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", Context.MODE_PRIVATE);
		// The mode is stored as the enum name under REPEAT_MODE in a shared preferences file, and
		// commit writes it synchronously before the method continues.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty message shows no toast, which is how the options-menu repeat items
		// change the mode silently.
		if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}


	/**
	 * Moves the playlist cursor to index, hands the playlist to the service with player type 2 and
	 * caching on, and starts it with a play intent that carries the track index and, when the
	 * cache knows one, a position to seek to. The item comes from the adapter, so nothing happens
	 * when the adapter has no item at that index or the service is unbound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
		
			// Resume a cached item from its last position
			if (audioCacheService != null) {
				// A saved position of zero or more is sent as SEEK_TO; a negative value adds
				// nothing. For example, a saved 65000 resumes there, and a saved 0 still sends
				// SEEK_TO 0.
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", position);
			}
		
			// Starting the service before binding keeps it running after onStop unbinds it.
			startService(intent);
			// Cleared so the next setStatusText looks the title view up again.
			titleView = null;
			
			// Binds with the same play intent when no connection exists yet; audioBindPending
			// blocks a second bind from startAudioService while this one is in flight.
			if (!audioServiceBound) {
				audioBindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream and, for the ringtone type, the device has a phone; the
	 * first failed check shows a toast. Otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type, and reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Don't set a ringtone on devices without a phone
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Only TYPE_RINGTONE is refused when the phone type is NONE; notification
						// and alarm sounds still go through on such devices.
						if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the display name for a RingtoneManager type and throws IllegalArgumentException for
	 * any other value; the callers in this class pass only the three RingtoneManager constants.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23611_activity_title);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Start the service to expand the playlist
		Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23611_PlaylistManager.class);
		// The built expander is stored as the manager's static current playlist before the service
		// starts, which is how the service receives the playlist settings; the intent carries only
		// resource ids and flags.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast23611/podcast_playlist_630567_547916_23611";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611_Episode";

		Podcast23611_PlaylistManager.setCurrentPlaylist(expander.build());
		// The four resource arrays are parallel, matched by position: files, titles, descriptions
		// and track types.
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23611_track_files);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23611_track_titles);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23611_track_descriptions);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23611_track_types);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23611_playlist.json");
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
		// PlaylistManagerReceiver, which stops the progress that the next line shows.
		startService(intent);
		// If the menu has not been built yet this only sets progressPending, and
		// onCreateOptionsMenu shows the progress later.
		showRefreshAction();
	}

	/**
	 * Updates the list to reflect changes in the data.
	 */
	private void refreshList() {
		// The first call creates the adapter; later calls only hand it the new playlist and, once
		// bound, the cache service.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23611)); 
			}
			else {
				EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheListener(audioCacheService);
					}
				}
			}
			// The saved position comes from getPreferences, the same activity-private file that
			// savePreferences writes listIndex into; 0 is used when nothing has been saved.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			// Playback of track 0 starts only when the service is stopped, or paused on a
			// different playlist. For example, paused on this same playlist leaves the track
			// alone, but the flag is cleared either way.
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean doPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !doPlay)) {
					playTrack(0);
				}
				refreshOnResume = false;
			}
			
		}
	}

	/**
	 * Gets the playback order for the current playlist. Defaults to sequential.
	 * @return The playback order.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		// The local starts as SEQUENTIAL, so the playlist and service lookups below are reached
		// only if that starting value is null, and the method returns SEQUENTIAL.
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Saves preferences such as the last scroll position and the player state.
	 */
	private void savePreferences() {
		// Nothing is written when the layout manager is missing, which leaves the previous values
		// in place.
		if (layoutManager != null) {
			// NO_POSITION (-1) is returned when no row is fully visible, for example a single row
			// taller than the screen; it is saved as 0 instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Last scroll position
			SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
			if (appPreferences != null) {
				SharedPreferences.Editor editor = appPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Player state and current track
					if (playlist != null) {
						// The playback state is stored by enum name and the current track by
						// index, next to the scroll position, in one commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen, as judged by
	 * isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); before that, write-settings permission is
	 * granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Shows the refresh progress on the refresh menu item, or remembers to do so once the item exists.
	 */
	private void showRefreshAction() {
		// Expanding the action view shows the item's progress layout; without the item only the
		// pending flag is set for onCreateOptionsMenu to act on.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Stops showing the refresh progress on the refresh menu item.
	 */
	private void hideRefreshAction() {
		// progressPending is cleared even when the item is missing, so a later menu build does not
		// show progress again.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Persists the playlist to permanent storage.
	 */
	private void savePlaylist() {
		// Like expandPlaylist, the playlist goes to the manager through its static current
		// playlist, and the intent carries only the file name.
		Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.SAVE", null, this, Podcast23611_PlaylistManager.class);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23611_playlist.json");
		Podcast23611_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ensures the audio service is started and bound
	 */
	private void startAudioService() {
		// Binds without starting the service, so the service lives only while bound unless
		// playTrack or a play intent also starts it; the two flags together keep a second bind
		// from being issued.
		if (!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			Intent audioIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping its current track if the service plays the same playlist.
	 */
	private void connectPlaylist(Playlist newPlaylist) {
		// Does nothing while the service is unbound or the new playlist is null.
		if (audioService != null && newPlaylist != null) {
			// With no playlist in the service, the new one is handed over as is; the index and
			// state matching below applies only when one is already loaded.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals the one this screen showed, only its playback
				// state is copied across before the hand-over.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// Don't replace the current playlist if they're not the same
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Now set the new current track, preferring a track index
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is kept when the new playlist holds the same item there;
					// otherwise the current item is searched for by item and then by uri. For
					// example, if the service is on index 3 with item X and a new episode was
					// added at the top, index 3 now holds another item, indexOf finds X at 4, and
					// the new playlist's cursor becomes 4.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						// The index of the current track has changed; point the new playlist to the current track.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Couldn't find the actual track; just make sure we are on the same URL
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 from a failed search leaves the new playlist's cursor where
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so the adapter and context menu show
				// whether this track is playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached with an empty service, an equal playlist, or the same playlist whose index
			// has been matched; a different playlist has already returned above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Found and connected to the audio service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Only the bound flag is set; audioBindPending stays true until onStop clears both.
			audioServiceBound = true;
			// Without a local playlist the connection only refreshes the options menu.
			if (playlist != null && audioService != null) {
				// Check if the audio service has a playlist loaded
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's playlist.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// When both describe the same playlist, the service's instance is adopted
						// so its cursor and playback state are the ones the list shows, and the
						// adapter is pointed at it.
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// A cache status pass starts after each connection so the rows reflect the
				// service's current item.
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null)
					cacheStatusTask.execute();
				
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show go-to-current-track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Found and connected to the cache service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// The cast assumes the binder is a ServiceBinder whose reference holds an
			// AudioCacheService.
			cacheBound = true;
			// Selects this podcast's cache file; the service's LOADED broadcast for the same file
			// name starts another status pass in AudioCacheServiceReceiver.
			audioCacheService.switchCache("Podcast23611_cache.dat");
			// Caching is switched on in the service only when it is playing this screen's
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// The adapter is created in onCreate or after a playlist arrives, so it may still be
			// missing here; the cache listener is then supplied by refreshList.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(audioCacheService);
			}

			// Update the cache status for all items
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null)
				cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The adapter loses its cache listener so rows stop reading from a service that is
			// gone.
			cacheBound = false;
			cacheSource = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener((CacheListener) null);
			}
		}
	};

	/**
	 * Reacts to player broadcasts only while the service plays this screen's playlist; state
	 * changes redraw the list, position changes move the seek bar and time label, and errors go to
	 * the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for another podcast's playlist are dropped here, so they never change
			// this list.
			if (isPlayingCurrentPlaylist()) {
				if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
					// The position is applied only while a seek bar exists; onStop clears seekBar,
					// so updates stop once the screen is stopped.
					if (seekBar != null) {
						int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
				}
				else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Nothing to update
				}
				else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update
				}
				else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
					// A missing message leaves the status text unchanged.
					String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist becomes the screen's
	 * playlist, a missing saved playlist triggers an expansion, and an expansion error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getAction may be null; the constant.equals(action) comparisons then simply fail.
			String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this is true when the service is bound and either
				// has no playlist or has the same playlist as the one being replaced. For example,
				// an unbound service gives false, and a service playing another podcast gives
				// false. It is computed before playlist is overwritten below.
				boolean restartPlayback = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaybackOrder();
				// The result comes through the manager's static current playlist, the same
				// hand-off used for requests; a null leaves the screen unchanged.
				Playlist loadedPlaylist = Podcast23611_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat is reset to OFF on every load, ignoring the REPEAT_MODE preference
					// that setRepeatMode saves.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					// Connect the player to the playlist
					connectPlaylist(playlist);

					// connectPlaylist runs before refreshList, so the adapter draws the playlist
					// after its cursor and playback state have been matched to the service.
					refreshList();
					// The loaded playlist is written back to the same file through the manager.
					savePlaylist();
					if (restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not loaded, expand it
				expandPlaylist();
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was expanded
				boolean restartPlayback = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as the loaded case except that the playlist is not saved here,
				// because expandPlaylist asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast23611_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					// Connect the player to the playlist
					connectPlaylist(playlist);

					refreshList();
					if (restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// Progress stops even when no expanded playlist could be read.
				hideRefreshAction();
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred
				String statusString = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING is acted on; other statuses are ignored.
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	/**
	 * Reconciles each playlist item's cache entry off the main thread: saved flags are cleared
	 * when storage is unavailable or the file is gone, queued items are resubmitted when
	 * auto-download is enabled, playing or streaming marks are set to STOPPED on items that are no
	 * longer current, and the current item gets its live state from the service. The return value
	 * says whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean dirty = false;
			// The fields are read from the background thread without locking, and onStop cancels
			// the task before the services are unbound.
			if (playlist != null && audioCacheService != null) {
				// Cache status relative to current play status

				boolean updateCache = StorageUtils.isStorageAvailable();
				// With auto-download off, queued entries stay queued and are not submitted.
				boolean updateQueue = StorageUtils.isAutoDownloadEnabled();

				// Without a bound audio service only the saved-file check runs, in the loop
				// further down.
				if (audioService != null) {
					// Find live state for the item
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// the comparisons below are made against it rather than the service's item.
					AudioItem currentItem = null;
					if (isCurrentTrack) {
						currentItem = audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked on every item so that cancel(true) from onStop ends the pass
						// promptly.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							// Only items the cache already knows are touched; unknown uris are
							// skipped.
							if (audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								if (cacheItem.saved) {
									// For example, with storage unavailable every saved item is
									// marked unsaved, even when its file exists.
									if (!updateCache || !isCachedFileOnDisk(itemUri)) {
										audioCacheService.setItemSaved(itemUri, false);
										// The file has been removed.
										dirty = true;
									}	
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Resubmitted downloads are limited to downloadable items that are
								// not live streams; the false arguments are the same ones used by
								// the Download-only menu action.
								if (updateQueue && cacheState == CacheItem.CacheState.QUEUED) {
									// Add item to queue
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark survives only on the item the
									// service is currently playing from this playlist.
									if (!isCurrentTrack || !itemIsCurrent) {
										// The item is no longer current, ensure that it is stopped
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// The current item's state is written on every pass while it plays or
							// is paused, so dirty becomes true and the list is redrawn each time.
							if (isCurrentTrack && itemIsCurrent) {
								// Streaming is checked before plain playing, so a streamed track
								// is marked STREAMING rather than PLAYING.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
										dirty = true;
									}
									else {
										// The item is current and playing
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								}
								else if (audioService.isPaused()) {
									// The item is current but is paused
									audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else {
					// Static cache status
					int trackCount = playlist.size();
					// Static variant: only the saved-file check runs, since without a service
					// nothing is known about playback.
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								if (cacheItem.saved) {
									if (!updateCache || !isCachedFileOnDisk(itemUri)) {
										// The file has been removed.
										audioCacheService.setItemSaved(itemUri, false);
										dirty = true;
									}	
								}
							}
						}
					}
				}
			}

			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean dirty) {
			// A task cancelled after its work finished does not redraw the list.
			if (!isCancelled() && dirty) {
				// Cache data needs updating
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ids passed to showDialog and removeDialog; both are handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * True while the track-info dialog is open; saved and restored through the instance state and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; saved under GettingTrackInfo so a fetch in progress
	 * survives recreation, and cleared when a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrack;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id and keeps the dialog until removeDialog, so later
		// showDialog calls go straight to onPrepareDialog.
		Dialog dialog = null;
		switch(id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can refill it each
			// time the dialog is shown.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
			});
			dialog = trackInfoBuilder.create();
			break;

		case GETTING_TRACK_INFO_DIALOG:
			// An indeterminate progress dialog shown while currentTask fetches the info.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling stops the task and removes the dialog, so the next request builds
					// a fresh progress dialog.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrack = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets the content view, presumably through setContentView(), before the
		// views below are looked up.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast23611_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so it skips relayout when the adapter
		// changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key is spelled "LastBad7Html" in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog changes the maximum age of the saved playlist
			// requested below.
			showTrackInfo = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown again in the title view straight away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so neither refreshList nor the service connection starts
		// playback on their own.
		refreshOnResume = false;
		// When the manager is already loading, for example after a rotation during a load, no new
		// request is sent; only the flags are set up and the result arrives through
		// PlaylistManagerReceiver.
		if (!Podcast23611_PlaylistManager.isLoading(this)) {
			// isExpandable inspects the track types and files arrays to decide whether the manager
			// must build the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23611_track_types, R.array.Podcast23611_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Show the refresh progress indicator at startup
				// Load the saved playlist; it expires after a day unless track info is being shown
				long cacheTime = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
				// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
				// expandPlaylist; 86400000 ms is 24 hours, and 0 is passed instead while track
				// info is being shown.
				Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.LOAD", null, this, Podcast23611_PlaylistManager.class);
				intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23611_playlist.json");
				intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
				startService(intent);
			}
			else {
				// A fixed playlist is built directly from the same four resource arrays with the
				// same id, settings and episode activity as expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast23611/podcast_playlist_630567_547916_23611";
				expander = expander.fromResources(
						this, 
						R.array.Podcast23611_track_files, 
						R.array.Podcast23611_track_titles, 
						R.array.Podcast23611_track_descriptions,
						R.array.Podcast23611_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611_Episode";
				playlist = expander.build();

				// The adapter is created right away here, because no broadcast will deliver this
				// playlist.
				refreshList();
			}
		}

		else {
			// After recreation the restored flags are kept; only a fresh start works them out
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23611_track_types, R.array.Podcast23611_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown again only while the manager is expanding, not during a plain
			// load.
			if (Podcast23611_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		// Volume control should always be for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		// Detect rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation returns a Surface.ROTATION_* constant.
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// -1 means no color was extracted, so the previous toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position, player state and current track are saved on every pause, before the
		// activity can be stopped or destroyed.
		savePreferences();
		
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Unbinding happens in onStop; here only the info task is cancelled and the service
		// reference dropped.
		super.onDestroy();

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is read again on each start, so changes made in PodcastPreferences apply
		// on return.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bound in onStart and unbound in onStop, so the service connection lasts only while the
		// screen is visible.
		startAudioService();

		// cacheBindPending stays true until onStop, so repeated onStart calls before the
		// connection arrives do not bind twice.
		if (!cacheBound && !cacheBindPending) {
			// Bind to cache service
			cacheBindPending = true;
			Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field to null, so register and unregister stay paired.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// The action list matches what AudioServiceReceiver handles, including two actions it
		// ignores.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Receives the ringtone service's result broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Receives the manager's replies to the LOAD, EXPAND and SAVE requests this screen sends.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it came from the manager and the manager is not already
		// saving.
		if (playlistExpandable && !Podcast23611_PlaylistManager.isSaving(this)) {
			// Save the playlist
			savePlaylist();
		}

		// The status task is cancelled before the services it reads are unbound.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// audioService itself stays set after unbinding; the bound flag is what tells the rest of
		// the class the connection is gone.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
		}
		// The adapter drops the cache service before it is unbound, so rows stop asking it for
		// status.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheListener((CacheListener) null);
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
		}

		// Unregistering every receiver stops broadcasts from reaching views while the screen is
		// stopped.
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so later lookups find the views that exist after the
		// restart.
		titleView = null;
		seekBar = null;
		
		// Progress is hidden on stop; a load or expansion still running is picked up again in
		// onCreate through isExpanding.
		hideRefreshAction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the write-settings screen, the permission is checked again because the
		// user may have left it off.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// The ringtone flow continues with the storage-permission step using the values
				// saved before the settings screen opened.
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					checkPermissionAndSetRingtone(pendingRequestType, pendingRequestIndex);
				}
			}
			else {
				// A refusal drops the request.
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles the player control buttons; play, pause and stop need the bound service, while
		// previous and next fall back to moving the local playlist cursor when the service plays
		// something else.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the cursor moves and the list is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playOrder = getPlaybackOrder();
				if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					playOrder = Playlist.ShuffleMode.SHUFFLE;
				}
				else {
					playOrder = Playlist.ShuffleMode.SEQUENTIAL;
				} 
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				switch (repeatMode) {
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The group id selects the action and the item id carries the playlist index, as set by
	 * menu.add in onCreateEpisodeContextMenu. The group numbers here and there must match. An item id of -1
	 * is handed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// item.getItemId() is the playlist index set by menu.add, and -1 means the item is not one
		// of this screen's episode entries.
		boolean handled;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// The delete request goes to the bound service directly, or through a DELETE intent to
			// AudioCacheService when it is not bound; the DELETED broadcast then shows a toast.
			case 19: // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// With autoplay requested, the DOWNLOADED broadcast to AudioCacheServiceReceiver
			// starts playback once the file is ready.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// The same as Download and play but without autoplay, so the DOWNLOADED broadcast only
			// refreshes the list.
			case 12: // Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Play and Stream both go through playTrack; the service has caching enabled, and
			// playTrack sends the same intent for both.
			case 15: // Play
				playTrack(index);
				break;
			// Stop and Pause act only when this index is the service's current track in the same
			// playlist; otherwise the entry does nothing but still counts as handled.
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Rewinding the live track seeks the service to 0 and clears its saved position; for
			// any other track only the saved position is reset, and only when the cache service is
			// bound. The list is redrawn only when one of these happened.
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean rewind = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						rewind = true;
					}
					else {
						// Reset the saved position of the item
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							rewind = true;
						}
					}
					if (rewind) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 14: // Stream
				playTrack(index);
				break;
			// Needs the bound cache service; without it the selection is quietly ignored.
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// pendingTrack must be set before showDialog, because onPrepareDialog reads it to
			// choose and start the fetch.
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// The write-settings permission is checked first; when granted, the break skips the
			// settings request and the storage-permission step follows. Notification, ringtone and
			// alarm use type codes 2, 1 and 3 and do the same thing.
			case 2: // Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, index);
						break;
					}
					requestWriteSettingsPermission(2, index);
				}
				break;
			case 1: // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, index);
						break;
					}
					requestWriteSettingsPermission(1, index);
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, index);
						break;
					}
					requestWriteSettingsPermission(3, index);
				}
				break;
			// Share builds the text with buildTrackTitle; the getResourceName fallback applies
			// only if that text is empty.
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildTrackTitle(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ResourceUtils.getResourceName(this, selectedTypeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);  
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Unknown group ids return the superclass result directly and never reach handled =
			// true.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public final void onEpisodeClick(int index) {
		// A negative index opens nothing.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast23611_Episode.class);
			// CLEAR_TOP brings an existing episode screen forward and clears the activities above
			// it instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			// The episode screen receives the playlist through the manager's static current
			// playlist, and the intent carries only the index.
			Podcast23611_PlaylistManager.setCurrentPlaylist(playlist);
			// The episode screen opens only after AdManager.runAfterAd runs the launch action.
			AdManager.runAfterAd(this, new EpisodeLaunchAction(this, intent));
		}
	}

	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
		// Each entry is added with the action as group id and the playlist index as item id, the
		// pair onContextItemSelected decodes. An invalid index or a missing playlist adds nothing,
		// not even Share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}

			// Without the cache service only the title, track info and share entries appear,
			// because every playback and download entry depends on cache status.
			if (audioCacheService != null) {
				// First branch: a downloadable remote item not yet downloaded, offering download,
				// cancel, stream and live controls. Otherwise the second branch offers play, live
				// controls and delete.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadAllowed) {
						boolean canRequest = false;
						if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
							// Requesting a download is allowed unless the item is queued,
							// downloading, downloaded or playing. For example, STREAMING passes
							// here, but the next check then hides download-and-play, leaving only
							// download.
							canRequest = (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
						}
						if (canRequest) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					boolean canCancel = false;
					if (audioCacheService != null) {
						// Cancel appears only while the item is downloading, not while it is
						// queued.
						canCancel = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					}
					if (canCancel) {
						menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// live means the service plays this screen's playlist and this index is its
					// current track.
					boolean live = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (live && audioService.isPlaying()) {
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Stop appears for the live track while it plays or is paused, and Rewind only
					// once its position has moved past 0.
					if (live && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						// Rewind to the start from the last stopped position
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// In this branch the state comes from playlist.playbackState, which
					// connectPlaylist copies from the service, rather than from the service's own
					// flags.
					boolean live = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					AudioService.PlaybackState state = playlist.playbackState;

					// Play is available except on the track that is playing
					if (!live || state != AudioService.PlaybackState.Playing) {
						// For example, a paused live track gets Play, Stop and, if its position is
						// past 0, Rewind, but no Pause.
						menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (live) {
						// Pause is also offered while the track is still preparing.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						// Rewind to the start from the last stopped position
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items whose download is complete.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added in both branches and even when the cache service is unbound.
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called before each showing of a managed dialog, including when the framework restores
		// one after recreation.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section below follows one pattern: a non-empty value shows heading, divider
			// line and text, and a null or empty value sets all three to GONE so they take no
			// space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title_text != null) {
					// An empty title falls back to the track_has_no_title string instead of hiding
					// the title row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title_text.setText(trackInfoTitle);
					else
						title_text.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album_text != null)
						album_text.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year_text != null)
						year_text.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast_text != null)
						shoutcast_text.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the text's height is
						// known and the saved offset can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description_text != null)
						description_text.setVisibility(View.GONE);
				}
			}
			break;

		case GETTING_TRACK_INFO_DIALOG:
			// Starts the fetch that fits the item: stream metadata for live streams, embedded info
			// for assets, and a remote read for other uris; each listener ends in showTrackInfo.
			final AudioItem  item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live uri equal to lastBadHtml skips the download and shows the dialog at
					// once with ShoutcastInfo.empty(), which showTrackInfo treats as no metadata.
					if (isNewBadHtml(item.uri)) {
						// pendingTrack is set again so that recreation while the fetch runs saves
						// the item and can restart the fetch.
						pendingTrack = item;
						// The listener is constructed with this activity and the item.
						DownloadTask.DownloadCallback infoListener = new Podcast23611$15(this, item);

						DownloadTask task = new DownloadTask(infoListener);
						// currentTask holds the running task so cancelling the progress dialog or
						// onDestroy can stop it.
						currentTask = task;
						task.execute(new String[]{ item.uri });
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrack = item;
					TrackInfoListener uriListener = new Podcast23611$16(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(uriListener);
						currentTask = task;
						try {
							String fileName = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Asset items are opened relative to the playlist folder when one is
							// set. For example, folder "audio" and uri "ep1.mp3" open
							// "audio/ep1.mp3".
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							// openFd throws IOException for a missing asset, and also for one
							// stored compressed in the package.
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the task and pending track are dropped, and the progress
							// dialog gives way to a no_track_info alert.
							currentTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable()  {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Podcast23611.this)
										.setTitle(R.string.audio_context_menu_track_info)
										.setMessage(getString(R.string.no_track_info))
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												showingTrackInfo = false;
											}
										})
										.setOnCancelListener(new Dialog.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface arg0) {
												showingTrackInfo = false;
											}
										});
										alertBuilder.create().show();
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(uriListener);
						currentTask = task;
						task.execute(new String[]{ item.uri });
					}
				}

			}
			else {
				// With no pending track, for example after a restore that lost it, the progress
				// dialog is swapped for the no_track_info alert.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Podcast23611.this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setMessage(getString(R.string.no_track_info))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new Dialog.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									showingTrackInfo = false;
								}
							});
							alertBuilder.create().show();
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The inflated menu is then trimmed according to the share and refresh flags.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Force the share item to show.
		if (shareMenuEnabled) {
			// Share is forced onto the action bar with a share icon when shareMenuEnabled, and
			// removed from the menu otherwise.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is captured only while a refresh action is needed; a pending progress
		// request is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			// With the item removed the field becomes null, so showRefreshAction only records a
			// pending request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		// The menu is passed on to the superclass overload along with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			break;

		case R.id.shuffle_mode_on:
			break;

		// The repeat items change the mode without a toast and count as handled only when a
		// playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the playlist, so
			// refreshList can restore it afterwards.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;

		case R.id.goto_current_track:

			boolean showCurrent = false;
			// Opens the episode screen for the current index only when the service plays this
			// screen's playlist and a track is current; otherwise a no_current_track toast
			// appears.
			if (playlist != null && audioService != null) {
				showCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (showCurrent && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast23611_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast23611_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.share:
			String shareLine = "";
			// While the service is prepared, the share text is the now-playing text, unless it
			// equals the no_track string, followed by the current item's uri.
			if (audioService != null && audioService.isPrepared()) {
				// Service is running
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareLine = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareLine.length() > 0) {
						shareLine += " ";
					}
					shareLine += currentItem.uri;
				}
			}
			else {
				// Without a prepared service the playlist's current item is described by
				// buildTrackTitle; with no current index the fallback below is used.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareLine = buildTrackTitle(playlist.getCurrentItem());
				}
			}

			if (shareLine.length() == 0) {
				shareLine = getString(R.string.listening_to, ResourceUtils.getResourceName(this, selectedTypeIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);  
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareLine);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			break;
		}

		// Unhandled items, including both shuffle items, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same condition as the go-to-current-track handler; the menu is invalidated on
		// service connection and playlist load so this re-runs.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean showCurrent = false;
			if (playlist != null && audioService != null) {
				showCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(showCurrent && currentIndex != -1);
			}
			else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone type codes passed by
		// checkPermissionAndSetRingtone; a grant applies the saved index and a denial does
		// nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared on every result, whatever the code or outcome.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// lastBadHtml and showingTrackInfo are always written; pendingTrack only when a fetch is
		// in progress.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View viewToScroll = trackInfoView.findViewById(R.id.scrollview);
			if (viewToScroll != null) {
				trackInfoScrollY = viewToScroll.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to cache service broadcasts: status changes redraw the list, finished
			// downloads may start playback, deletions and errors show toasts, and a load of this
			// podcast's cache file starts a status pass.
			String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Downloads whose uri is not in this playlist are ignored.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
						// Playback starts only when the download was requested with autoplay, as
						// the Download and play action does.
						if (autoPlay) {

							// When bound, the service first receives this playlist, so the index
							// in the play intent refers to it.
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}

							// The PLAY intent is sent even while the service is unbound;
							// startService creates the service if needed.
							Intent audioIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, Podcast23611.this, AudioService.class);
							audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
							audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
							startService(audioIntent);

							// Binds to the service if not already bound or binding, so this screen
							// gets its state broadcasts and reference.
							startAudioService();
						}
					}
				}
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// The deletion toast appears only for items that belong to this playlist.
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
							Toast.makeText(Podcast23611.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}				 
				}
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
				// Only a load of this podcast's cache file, the one selected by switchCache,
				// starts a status pass.
				if (filename != null && filename.equals("Podcast23611_cache.dat")) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null)
						cacheStatusTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Not used
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
				// An empty or missing message shows nothing.
				String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast23611.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; neither the success nor the error action
	 * changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			final String action = intent.getAction();
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Request code for the write-settings screen; it differs from the permission request codes 1
	 * to 3 handled in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Used to update the progress of the current item
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run() {
			// Copies the service's position to the seek bar and time label; it stops quietly when
			// the service reference or the seek bar is missing.
			if(audioService != null) {
				if ((seekBar != null)){
					int currentTime = audioService.getCurrentPosition();
					// A position of -1 means no position is available; the bar is then set to -1
					// and the label to "0:00".
					if(currentTime != -1){
						seekBar.setProgress(currentTime);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(currentTime));
						}
					}else{
						seekBar.setProgress(currentTime);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// Re-posts itself every 1000 ms only while the service is playing, so a pause
					// or stop ends the updates until something posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} 
			}
		 }
	};
}
