/*
 * Lists a podcast's episodes and lets the user play, stream, download, rewind, delete, share or
 * inspect each one, or set it as a ringtone, notification or alarm sound. onStart binds
 * AudioService for playback and AudioCacheService for downloads and registers four broadcast
 * receivers, and onStop undoes it all. The playlist comes from resource arrays or from
 * Podcast23608_PlaylistManager, which loads, expands and saves a JSON copy and answers by
 * broadcast. applyPlaylist keeps it matched to what the service plays. Ringtone requests go
 * through a write-settings screen and a storage permission request, tracked by pendingRequestCode
 * and pendingTrackIndex.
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

public class Podcast23608 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator, ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener { 
	/**
	 * Static, so one value serves every instance of this screen. When false,
	 * onCreateEpisodeContextMenu leaves out the Download and Download-and-play entries. Cancel
	 * download, Stream and the playback entries are still decided on their own.
	 */
	private static boolean downloadEnabled = true; 
	/**
	 * Shared helper that isParentReachable asks, with the key "material", whether an up-navigation
	 * parent exists for this screen.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Passed to ResourceUtils.getResourceName to build the fallback share text when neither the
	 * service nor the playlist yields anything to share.
	 */
	int listingIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheConnection once bound. Together with cacheBinding it keeps onStart from binding
	 * the cache service twice, and onStop resets both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The last CacheStatusTask started. onStop cancels it and clears the field.
	 */
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
	 * ScrollView and onPrepareDialog reapplies it. It is reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These track info strings are filled by setTrackInfo and the TrackInfoListener, drawn by
	 * onPrepareDialog for dialog 2, and carried across recreation in the saved instance state. An
	 * empty or null string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching, and the task doing it. pendingTask lets the
	 * progress dialog's cancel listener and onDestroy cancel the fetch. pendingItem survives
	 * recreation under the GettingTrackInfo key, so onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of a stream whose status fetch failed with code -1 or -3. isNewHtml reports that uri as
	 * not new, so onPrepareDialog shows empty stream info for it without starting another
	 * DownloadTask. It is volatile because a task callback writes it while the UI thread reads it.
	 */
	volatile String lastHtml;
	/**
	 * True when Playlist.isExpandable accepts the resource arrays. It decides whether onCreate
	 * asks the playlist manager to LOAD or builds the list directly, whether onStop saves it, and
	 * whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateEpisodeList or audio service connection starts episode 0 and
	 * clears the flag. onCreate sets it false.
	 */
	private boolean pendingRefresh;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, kept only while needRefreshAction holds. startRefreshAnimation
	 * expands it and stopRefreshAnimation collapses it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the options menu existed, and
	 * onCreateOptionsMenu replays it. It is saved as StartProgressWhenActionReady so it survives
	 * recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists, which
	 * the manager can refresh.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheList;
	/**
	 * -1 means no ringtone request is in progress. 1, 2 and 3 select ringtone, notification and
	 * alarm, matching the switches in setRingtoneWithPermission and onRequestPermissionsResult.
	 */
	private int pendingRequestCode = -1;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private PlayMode repeatMode = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so a quick series of repeat changes replaces the shown
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int titleTextColor = -536870913;
	private int timeTextColor = -536870913;
	/**
	 * Last message put in the track title view by showStatusText. It is saved as StatusText and
	 * shown again after recreation.
	 */
	private String statusText;
	/**
	 * audioServiceBound is set by the connection callback. audioServiceBinding is set before
	 * bindService, so a second bind is not started while the first is pending. onStop clears both
	 * after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Feature switches. Each of the ringtone, notification and alarm groups 1 to 3 in
	 * onContextItemSelected acts only when its switch is true, and shareEnabled gates the Share
	 * entry and group 4.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Track index paired with pendingRequestCode. It is -1 when no request is pending.
	 */
	private int pendingTrackIndex = -1;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each blinkTask run, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean statusVisible = false;
	/**
	 * The Handler is created on the thread that builds the activity, so posted runnables run on
	 * the UI thread. showTrackInfo and onPrepareDialog use it to show and remove dialogs.
	 */
	private final Handler handler = new Handler(); 
	private int toolbarColor;
	/**
	 * Display rotation captured at the end of onCreate. It is -1 until then.
	 */
	private int lastRotation = -1;

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Applies the current statusVisible value first and only then flips it. With
			// statusVisible false, the first run hides the view and the next run shows it.
			if (timeCurrentView != null) {
				if (statusVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	// Updates the progress bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition gives -1 when there is no position. The bar still
					// receives -1, but the text resets to 0:00 instead of formatting a negative
					// time.
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					// Reposts itself every 1000 ms only while the service is playing. The loop
					// therefore ends on its own once playback pauses or stops, and also once
					// onStop nulls progressBar.
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Stores the request first, so the rationale dialog, onRequestPermissionsResult and
	 * onActivityResult can finish it later. If WRITE_EXTERNAL_STORAGE is already granted, it calls
	 * setAsRingtone at once, mapping codes 1, 2 and 3 to ringtone, notification and alarm, then
	 * clears the pair. A code outside 1 to 3 only clears the pair. Otherwise it shows a rationale
	 * dialog or asks directly, and the pair stays set until the answer comes back.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter; both hold the same code
							// here. The grant returns to onRequestPermissionsResult under this
							// code.
							ActivityCompat.requestPermissions(Podcast23608.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel and any other button drop the pending request, so
							// onActivityResult later finds nothing to resume.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt appears directly. Its result
				// arrives in onRequestPermissionsResult with this request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing with the back key or by touching outside reaches only the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Clears the pending request first, then posts the UI work to the handler. That work removes
	 * progress dialog 3, fills the fields through setTrackInfo, resets the scroll and shows dialog
	 * 2. It is used when a stream status download succeeds, and with ShoutcastInfo.empty() when
	 * the stream is not fetched again. The asset error path in onPrepareDialog repeats the same
	 * steps inline.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the managed progress dialog instead of only dismissing
					// it, so the next showDialog(3) builds a fresh one through onCreateDialog.
					removeDialog(3);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when three things hold: the service is bound, the activity has a playlist, and
	 * isSamePlaylist matches it to the service's playlist. Previous, next and AudioServiceReceiver
	 * use this to decide whether service commands and events concern this list.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Applies the mode to the service and to the displayed playlist. It then stores
	 * repeatMode.name() under REPEAT_MODE in a named preferences file; commit writes before
	 * returning. A toast shows only for non-empty text, and the options menu passes null, so menu
	 * changes are silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences sharedPreferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * With real stream info, the title becomes the item title, two line separators, then the song
	 * title. For example, "Morning" and "Track A" give "Morning", a blank line, then "Track A". An
	 * empty song title leaves just the item title. The status block has five lines: online or
	 * offline, current and unique listeners, peak, maximum and bitrate. Without stream info the
	 * status block is empty. Artist, album and year are cleared either way, and the description
	 * comes from the item.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// The != test compares references, so only the very object that ShoutcastInfo.empty()
		// returns counts as empty here.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");

			// Append the stream title if available
			String title = shoutcastInfo.getSongTitle();
			// getSongTitle() must not return null here, because length() is called on it.
			if (title.length() > 0)
				trackInfoTitle = item.title + newline + newline + title;
			else
				trackInfoTitle = item.title;

			// Set Shoutcast info text
			StringBuilder sb = new StringBuilder();
			// Any non-zero status reads as online; 0 reads as offline.
			sb.append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			sb.append(newline).append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
			sb.append(newline).append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
			sb.append(newline).append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
			sb.append(newline).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// No artist, album or year info
		trackInfoArtist = "";
		// The TrackInfoListener calls this method before it assigns artist, album and year. These
		// blanks are therefore replaced only by the tags of local and remote files.
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	// Returns true if the new content differs from the saved content
	private boolean isNewHtml(String newHtml) {
		// A null uri is never new, and a uri equal to lastHtml is not new. Only a true result
		// makes onPrepareDialog start a DownloadTask for the stream.
		if (newHtml == null || newHtml.equals(lastHtml))
			return false;
		else
			return true;
	}

	/**
	 * Maps the uri to its cache file with getFilePath and reports whether that file exists. The
	 * result is false when the cache service is not bound or the uri is null or empty.
	 * CacheStatusTask calls this on its background thread.
	 */
	private boolean isFileAvailable(String audioUri) {
		boolean fileExists = false;

		// Check if file saved
		if (audioCacheService != null && audioUri != null && audioUri.length() > 0) {
			File cacheFile = new File(audioCacheService.getFilePath(audioUri));
			if (cacheFile.exists())
				fileExists = true;
		}
		return fileExists;
	}

	/**
	 * Stores the request and shows a dialog. OK opens the system write-settings screen for this
	 * package with request code 50. onActivityResult then resumes through
	 * setRingtoneWithPermission if the permission was granted. Cancel or dismissal clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app whose
					// toggle should be shown.
					intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Keeps the text in statusText for onSaveInstanceState. The view is looked up again when
	 * needed, because playEpisode and onStop drop the cached reference.
	 */
	private void showStatusText(String statusText) {
		this.statusText = statusText; 
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Hands displayedPlaylist to the service while keeping the service's place in it. If the
	 * service's list is the same playlist by isSamePlaylist but not equal to the field, for
	 * example after a reload with new objects, the current track is looked up in the displayed
	 * list. The lookup tries the service's index if the item there is the one playing, then the
	 * object, then the uri. A different playlist makes the method return early, and the service
	 * keeps its own list. Otherwise the playback state is copied and the service receives the
	 * displayed list, including when it had no playlist.
	 */
	private void applyPlaylist(Playlist displayedPlaylist) {

		if (audioService != null && displayedPlaylist != null) {
			Playlist actualPlaylist = audioService.getPlaylist();
			if (actualPlaylist != null) {

				Playlist.prepare();
				if (!actualPlaylist.isEqualTo(playlist)) {
					if (!actualPlaylist.isSamePlaylist(displayedPlaylist)) 
						return;

					// The playlist has probably been reloaded and contains different objects
					int actualIndex = actualPlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at that index in the
					// displayed list is the item it is actually playing.
					if (actualIndex == -1 || !AudioItem.areSame(displayedPlaylist.getItem(actualIndex), audioService.getCurrentItem())) {

						// Corresponding track not found (probably full reload or live stream)
						AudioItem item = audioService.getCurrentItem();
						// Example: the service plays index 3. After a reload a new episode sits at
						// index 0, so index 3 now holds another item. indexOf then finds the
						// playing item at 4, and 4 becomes current.
						if (item != null) {
							actualIndex = displayedPlaylist.indexOf(item);

							// Index not found, try to match by URI
							if (actualIndex == -1) {
								actualIndex = displayedPlaylist.indexOfUri(item.uri);
							}
						}
						else
							actualIndex = -1;   // No current item, don't select anything
					}
					// A search that ends at -1 leaves the displayed list's current index as it
					// was.
					if (displayedPlaylist.isValidIndex(actualIndex))
						displayedPlaylist.setCurrentIndex(actualIndex);
				}
				displayedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist yet, which then takes the displayed
			// one.
			audioService.setPlaylist(displayedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks the position current and takes the item from the adapter. It gives the playlist to the
	 * service with caching on, then starts playback with a play intent. The intent carries
	 * TRACK_INDEX and, when the cache has a saved position, SEEK_TO. Nothing is sent when the
	 * adapter has no item or the service is not bound. recyclerView must be set, because it is
	 * dereferenced without a check.
	 */
	private void playEpisode(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(position);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			// Start playing
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", position); 
			if (audioCacheService != null) {
				// The cache keeps a saved position per uri, so playback resumes there. 0 is sent
				// too; only a negative value means no saved position.
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0)
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", progress);
			}

			startService(intent);

			// Forget current UI controls
			trackTitleView = null;

			// Bind to audio service (if not already bound, just in case)
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// Set the ringtone, notification or alarm sound
	private void setAsRingtone(int trackIndex, int type) {

		// Checks, in order, that external storage is mounted, a playlist exists, the index is
		// valid with an item, and the item is not a live stream. For the ringtone type only, it
		// also checks that the device has phone telephony. Each failure shows a long toast. On
		// success it starts SetRingtoneService with the item, the playlist folder and the type,
		// and the service reports back by broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();						
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// PHONE_TYPE_NONE marks a device without a phone radio. Notification and
						// alarm sounds are still allowed there; only ringtones are refused.
						boolean phone = (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!phone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();							
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();		
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();					
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value. Every call in this class passes one of the
	 * three.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name =  getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}


	/**
	 * Builds the share text for one item: listening_to applied to the title, optional details in
	 * brackets, a space and the uri. Example: title "Ep 1" and artist "Ann", with no album or
	 * year, give "Ep 1 (Ann) " followed by the uri. A blank title falls back to the uri alone. A
	 * null item, or one with neither title nor uri, gives listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackInfo = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Album comes first when present, then artist, then the date, each later part
				// preceded by ", ". The year string goes through DateParser.parse and is shown as
				// an abbreviated date.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					title += ")";
				}
				// title is non-empty here, so this adds the space between the text and the uri.
				if (title.length() > 0)
					title += " ";
				trackInfo = title + item.uri;
			} else {
				// No title - use the URI if specified
				String audioUri = item.uri;
				if (audioUri != null && audioUri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Builds "podcast_event" by lowercasing the type name and adding a suffix.
	 */
	private static String getAnalyticsEventName() {
		return (("Podcast").toLowerCase() + "_event"); 
	}

	/**
	 * Looks up R.id.time_current lazily and caches it. If the layout has no such view, the text is
	 * skipped.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Builds a playlist with this podcast's fixed id, manual source, current play order, repeat
	 * off and the episode screen's class name. It publishes that playlist through the manager's
	 * static setter, then sends EXPAND with the resource array ids and the JSON file name.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result. The reply, PLAYLIST_EXPANDED or
	 * ERROR, reaches PlaylistManagerReceiver, which ends the refresh animation started here.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23608_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast23608/podcast_playlist_630567_547916_23608";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608_Episode";
		Playlist expandingPlaylist = expander.build();
		// Published before the service is started, so the manager finds this playlist when it
		// handles the EXPAND intent.
		Podcast23608_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23608_track_files);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23608_track_titles);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23608_track_descriptions);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23608_track_types);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23608_playlist.json");
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on the first call, passing this activity for its listener roles. Later
	 * calls only swap in the current playlist and cache service. It then scrolls to the listIndex
	 * saved by saveListPosition, default 0. With pendingRefresh set, it starts episode 0 when the
	 * service is stopped, or paused on another playlist, so a paused episode of this list keeps
	 * its place. The flag is cleared either way once both a playlist and a service exist.
	 */
	private void updateEpisodeList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new EpisodeListAdapter(
						this, 

						this, 
						this, 
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast23608));
			} else {
				EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheListener(audioCacheService);
				}
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int savedIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playEpisode(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Returns SEQUENTIAL. This is the order given to each playlist built in this class and the
	 * value the shuffle indicator tests.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

		if (order == null) {
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Expanding the refresh item shows its action view. Before the options menu exists refreshItem
	 * is null, so the request is kept in refreshPending and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	/**
	 * Clears refreshPending even without a menu item, so a later onCreateOptionsMenu does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	/**
	 * Binds only once: the binding flag is set before bindService, so repeated calls while a bind
	 * is pending do nothing. The START intent carries PLAYER_TYPE 2. BIND_AUTO_CREATE creates the
	 * service if it is not running, and audioConnection sets audioServiceBound on connect.
	 */
	private void bindAudioService() {

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Runs the check on AsyncTask's default executor. The field lets onStop cancel it.
	 */
	private void startCacheStatusTask() {
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null)
			cacheStatusTask.execute();
	}

	/**
	 * Publishes the current playlist through the manager's static setter, then asks the manager to
	 * SAVE it to the JSON file. The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.SAVE", null, this, Podcast23608_PlaylistManager.class);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23608_playlist.json");
		Podcast23608_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the result is true. From
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) 
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and
	 * findFirstCompletelyVisibleItemPosition returns -1. It also stores the playlist's playback
	 * state name and current index, and commit writes before returning. onPause and a refresh call
	 * this, so updateEpisodeList can scroll back to the same row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			// Save the list position for next time
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Takes the service from the binder's reference. If the service has no playlist, it receives
	 * this list. If it already plays the same playlist, the activity adopts the service's instance
	 * so its current index and state match what is playing, and the adapter is pointed at it. A
	 * different playlist is left alone. The callback then starts the cache status check, runs a
	 * pending refresh, and rebuilds the menu so goto_current_track reflects the connection.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist actualPlaylist = audioService.getPlaylist();

				// An empty list counts as no playlist, so the service takes this one.
				if (actualPlaylist == null || actualPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					// An existing playlist is present, check if it is displayed
					if (playlist.isSamePlaylist(actualPlaylist)) {
						// From here the field and the service share one Playlist object, so index
						// changes made by either are seen by both.
						playlist = actualPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						// Update the list
						EpisodeListAdapter adapter = (EpisodeListAdapter)Podcast23608.this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(actualPlaylist);
					}
				}

				// Start checking status of downloaded files (to delete ones that were deleted by the user)
				startCacheStatusTask();

				if (pendingRefresh) {
					playEpisode(0);
					pendingRefresh = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
			// it.
			audioServiceBound = false;
		}
	};

	/**
	 * Points the cache service at this podcast's file, Podcast23608_cache.dat. It enables caching
	 * on the audio service if that service plays this playlist, gives the adapter the cache
	 * listener, and starts a status check. A LOADED broadcast for the same file name starts
	 * another check, and disconnecting detaches the adapter's listener. recyclerView is
	 * dereferenced, so it must exist before the bind completes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCache("Podcast23608_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// Update the list
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(audioCacheService);
			}

			// Start checking status of downloaded files (to delete ones that were deleted by the user)
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheList = null;

			// Update the list
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(null);
			}
		}
	};

	/**
	 * A negative position is ignored. Otherwise the playlist is published through the manager's
	 * static setter, and the episode screen opens with TRACK_INDEX once AdManager.runAfterAd runs
	 * the launch. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and clears
	 * the activities above it.
	 */
	@Override
	public void onEpisodeClick(int position) {

		if (position >= 0) {

			Intent intent = new Intent(this, Podcast23608_Episode.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast23608_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.runAfterAd(this, new EpisodeLaunchAction(this, intent));
		}
	}

	/**
	 * Builds the long-press menu for one episode. Each group id matches a case in
	 * onContextItemSelected: 0x00b is 11, download and play; 0x00c is 12, download; 0x00d is 13,
	 * cancel; 0x00e is 14, stream; 0x00f is 15, play; 0x010 is 16, pause; 0x011 is 17, stop; 0x012
	 * is 18, rewind; 0x013 is 19, delete; 0x004 is 4, share. The item id carries the list
	 * position, which onContextItemSelected reads back as the position. Group 6 is track info.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {

		// Without a playlist, or with an invalid position, the menu stays empty. Track info is
		// offered for any valid item, and the entries after it, except Share, need the cache
		// service. The first branch covers downloadable remote items not yet downloaded and judges
		// pause and stop by the service. The second branch covers all other items and judges play,
		// pause and stop by playlist.playbackState.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			// Set the title
			if (item != null) 
				contextMenu.setHeaderTitle(item.title);
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

			// Set the context menu items
			if (audioCacheService != null) {

				// Download options
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {

						String audioUri = item.uri;
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getStatus(audioUri);

							// Download is offered unless the item is queued, downloading,
							// downloaded or playing. A streaming item passes this test, but the
							// check below hides Download and play, so only Download remains.
							if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
									&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING)
								canDownload = true;
						}

						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								contextMenu.add(0x00b, position, 0, R.string.audio_context_menu_download_and_play);

							contextMenu.add(0x00c, position, 0, R.string.audio_context_menu_download);
						}
					}
					String audioUri = item.uri;					
					boolean isDownloading = false;
					if (audioCacheService != null) {
						isDownloading = (audioCacheService.getStatus(audioUri) == CacheItem.CacheState.DOWNLOADING);
					}
					if (isDownloading)
						contextMenu.add(0x00d, position, 0, R.string.audio_context_menu_cancel_download);

					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing, so a queued item can still be streamed.
					boolean canStream = false;
					String audioUri2 = item.uri;

					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(audioUri2);
						if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING)
							canStream = true;
					}
					if (canStream)
						contextMenu.add(0x00e, position, 0, R.string.audio_context_menu_stream);

					// Pause/stop/rewind options
					boolean isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					// isCurrent is false whenever audioService is null, so the service calls
					// guarded by it below are not reached with a null service.
					boolean isCurrent = isPlaylistPlaying && playlist.isCurrentIndex(position);
					// Pause appears only while playing. Stop appears while playing or paused,
					// along with Rewind when the position is past 0. A non-current item gets
					// Rewind only when the cache holds saved progress above 0.
					if (isCurrent && audioService.isPlaying())
						contextMenu.add(0x010, position, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(0x011, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							contextMenu.add(0x012, position, 0, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(item.uri) > 0)
						contextMenu.add(0x012, position, 0, R.string.audio_context_menu_rewind);
				} else {

					// Play/pause options
					boolean isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrent = isPlaylistPlaying && playlist.isCurrentIndex(position);
					// This branch reads the state that applyPlaylist copied into the playlist, not
					// the service's state. Play shows unless this is the current item and it is
					// Playing. Pause shows for Playing or Preparing, and Stop for any state but
					// Stopped. Delete shows when the cache holds a downloaded copy.
					AudioService.PlaybackState state = playlist.playbackState;

					if (!isCurrent || state != AudioService.PlaybackState.Playing)
						contextMenu.add(0x00f, position, 0, R.string.audio_context_menu_play);
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							contextMenu.add(0x010, position, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							contextMenu.add(0x011, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							contextMenu.add(0x012, position, 0, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(item.uri) > 0)
						contextMenu.add(0x012, position, 0, R.string.audio_context_menu_rewind);

					// Delete
					if (item != null && audioCacheService.isDownloaded(item.uri))
						contextMenu.add(0x013, position, 0, R.string.audio_context_menu_delete);
				}
			}

			// Added even when the cache service is unbound, as long as the playlist and position
			// are valid.
			if (shareEnabled)
				contextMenu.add(0x004, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23608_activity_title);
	}	

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}	

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Request code 50 comes back from the write-settings screen. resultCode is not read;
	 * canWriteSettings is checked again instead. On success, setRingtoneWithPermission continues
	 * to the storage permission step with the stored pair; otherwise the pair is cleared. Every
	 * result also goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called after returning from the write settings screen
		switch (requestCode) {
		case 50: 
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Play, pause and stop send the matching action to the service. Previous and next go to the
	 * service when it plays this list. Otherwise they move the displayed playlist's current index
	 * and redraw the rows, or toast when there is no playlist. The repeat indicator maps a mode to
	 * its successor in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and toasts the new mode.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) { 
			switch (v.getId()) { 
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); 
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics(); 
				}
				break;
			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.prev:
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
				break;
			case R.id.next: 
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else { 
					getString(R.string.audio_shuffle_is_off);
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				switch (repeatMode) {

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id holds the list position set in onCreateEpisodeContextMenu, and the group id
	 * picks the action. A known group marks the event handled even when its action cannot run, for
	 * example with no playlist. Only unknown groups, or an id of -1, fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int position = menuItem.getItemId();

		// Get selected position
		if (position != -1) { 
			int groupId = menuItem.getGroupId();
			handled = true;
			switch (groupId) { 
			case 1:
				if (ringtoneEnabled) {
					// Without the write-settings grant, the settings screen comes first and
					// onActivityResult later resumes through setRingtoneWithPermission. With the
					// grant, the storage permission step follows directly.
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					String text = "";
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Share text for the chosen item. The fallback built from the resource
							// name is used only for an empty result.
							text = buildNowPlayingText(item);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ResourceUtils.getResourceName(this, listingIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();							
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
			// for pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							// The third argument matches the AUTOPLAY extra of the fallback
							// intent: true here, false for Download only.
							// AudioCacheServiceReceiver starts playback when a DOWNLOADED or
							// ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
							audioCacheService.download(item.uri, false, true);
						} else {
							// When the cache service is not bound, it is started with a DOWNLOAD
							// intent instead, using the application context.
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item.uri);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();

					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item.uri);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Stream and Play both go through playEpisode; how the audio is fetched is left to the
			// service.
			case 14:
				playEpisode(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playEpisode(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and Stop act only on the current item of the playlist the service is
				// playing. A menu opened before the track changed therefore does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Needs a bound audio service even to clear saved progress. For the playing item
				// it seeks to 0 and zeroes the cached progress. For another item it zeroes the
				// progress only when the cache service is bound. The rows are redrawn only when
				// one of these ran.
				if (audioService != null && playlist != null) {
					boolean currentPlaylistItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					boolean doRefresh = false;										
					if (currentPlaylistItem) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						doRefresh = true;
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							doRefresh = true;
						}
					}
					if (doRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		if (!handled)
			handled = super.onContextItemSelected(menuItem);
		return handled;
	}

	/**
	 * Reads the saved dialog, refresh and status state, then picks the playlist source. If the
	 * manager is idle, an expandable playlist is requested with LOAD and arrives later by
	 * broadcast, while a plain one is built from the resource arrays at once and shown. If the
	 * manager is busy, the refresh flags are recomputed on a fresh start, and a running expansion
	 * shows the refresh animation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast23608_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean listShouldRefresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending fetch or an open info dialog means the list should refresh; this
			// makes maxAge 0 below.
			listShouldRefresh = (pendingItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;

		if (!Podcast23608_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23608_track_types, R.array.Podcast23608_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// If track info is not being shown or fetched, refresh if older than 24 hours
				long maxAge = (!showingTrackInfo && !listShouldRefresh ? 86400000L : 0);
				// maxAge is 24 hours, 24 × 60 × 60 × 1000 = 86,400,000 ms, while no track info is
				// pending or shown, and 0 otherwise. The manager receives it as MAX_AGE_MILLISECS.
				Intent loadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.action.LOAD", null, this, Podcast23608_PlaylistManager.class);
				loadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23608_playlist.json");
				loadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast23608/podcast_playlist_630567_547916_23608";		
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Podcast23608_track_files, R.array.Podcast23608_track_titles, R.array.Podcast23608_track_descriptions, R.array.Podcast23608_track_types);
				loadedExpander.source = Playlist.PlaylistSource.MANUAL;
				loadedExpander.shuffleMode = getPlayOrder();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608_Episode";
				playlist = loadedExpander.build();
				updateEpisodeList();
			}
		} else {
			// Playlist manager is already working
			if (savedInstanceState == null) {				
				// On recreation these flags come from the bundle, so they are recomputed only on a
				// fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23608_track_types, R.array.Podcast23608_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast23608_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}		

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.initialize();

		// Save the screen rotation 
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Kept in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();

	}

	/**
	 * Dialog 2 is the track info alert. Its view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops pendingTask. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater;

		switch (id) {
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			})
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a pending task, the cancel only dismisses the dialog. It stays
					// managed and is reused by the next showDialog(3).
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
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

	/**
	 * Share is shown as an always-visible action with its icon, or removed when shareMenuEnabled
	 * is false. The refresh item is kept only while needRefreshAction holds, and a refresh
	 * requested earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		MenuItem shareMenuItem;
		if (shareMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshPending)
				startRefreshAnimation();		
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	/**
	 * Repeat items act only with a playlist and pass null text, so no toast appears.
	 * goto_current_track opens the episode screen for the current index only when the service
	 * plays this list. Share takes the first available of the service's now-playing text and uri,
	 * the playlist's current item, or the resource name. Items not marked handled go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		Intent intent;

		switch (menuItem.getItemId()) {

		case R.id.shuffle_mode_off:
			@SuppressWarnings("unused")
			Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			break;
		case R.id.shuffle_mode_on:
			currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); 
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlaylistPlaying && currentTrack != -1) {
					intent = new Intent(this, Podcast23608_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast23608_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();					
			} else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();					
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		// The row position is saved first, so updateEpisodeList can scroll back once the refreshed
		// list arrives.
		case R.id.refresh:
			saveListPosition(); 

			startPlaylistExpansion();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title, but the uri is still appended
				// when the service has a current item.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) 
				text = getString(R.string.listening_to, ResourceUtils.getResourceName(this, listingIndex));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		return (handled || super.onOptionsItemSelected(menuItem));
	}

	/**
	 * Saving on every pause keeps the scroll row and playback index current for the next
	 * updateEpisodeList.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * For dialog 2, fills in the title. Artist, album, year, stream status and description each
	 * show with their heading and divider only when their text is non-empty; otherwise all three
	 * views are hidden. For dialog 3, starts fetching info for pendingItem. Live streams use a
	 * stream status download, assets use AssetInfoTask, and other uris use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// The views are refilled only while showingTrackInfo is set and the view was inflated.
			if (showingTrackInfo && trackInfoView != null) {

				// Set track title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Set artist
				View trackLabelView = trackInfoView.findViewById(R.id.artist_heading);
				View trackView = trackInfoView.findViewById(R.id.artist_line);
				TextView detailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.VISIBLE);
					if (trackView != null)
						trackView.setVisibility(View.VISIBLE);
					if (detailView != null) {
						detailView.setText(trackInfoArtist);
						detailView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
					if (detailView != null)
						detailView.setVisibility(View.GONE);
				}

				// Set album
				trackLabelView = trackInfoView.findViewById(R.id.album_heading);
				trackView = trackInfoView.findViewById(R.id.album_line);
				detailView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.VISIBLE);
					if (trackView != null)
						trackView.setVisibility(View.VISIBLE);
					if (detailView != null) {
						detailView.setText(trackInfoAlbum);
						detailView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
					if (detailView != null)
						detailView.setVisibility(View.GONE);
				}

				// Set year
				trackLabelView = trackInfoView.findViewById(R.id.year_heading);
				trackView = trackInfoView.findViewById(R.id.year_line);
				detailView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.VISIBLE);
					if (trackView != null)
						trackView.setVisibility(View.VISIBLE);
					if (detailView != null) {
						detailView.setText(trackInfoYear);
						detailView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
					if (detailView != null)
						detailView.setVisibility(View.GONE);
				}

				// Set Shoutcast info
				trackLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.VISIBLE);
					if (trackView != null)
						trackView.setVisibility(View.VISIBLE);
					if (detailView != null) {
						detailView.setText(trackInfoShoutcast);
						detailView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
					if (detailView != null)
						detailView.setVisibility(View.GONE);
				}

				// Set description
				trackLabelView = trackInfoView.findViewById(R.id.description_heading);
				trackView = trackInfoView.findViewById(R.id.description_line);
				detailView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.VISIBLE);
					if (trackView != null)
						trackView.setVisibility(View.VISIBLE);
					if (detailView != null) {
						detailView.setText(trackInfoDescription);
						detailView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackLabelView != null)
						trackLabelView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
					if (detailView != null)
						detailView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) { 

				if (item.type.isLiveStream()) { 

					// The item stays pending while the stream status downloads; on success it goes
					// to showTrackInfo.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						DownloadTask htmlTask = new DownloadTask(new DownloadTask.DownloadCallback() {
							@Override
							public void onError(String uri, int code) {
								// A page that is not the status (-1) or a refused one (-3) is
								// remembered, so that stream is not asked again.
								if (code == -1 || code == -3)
									lastHtml = uri;
							}

							@Override
							public void onSuccess(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
						});
						// Stored so that cancelling dialog 3, or onDestroy, can cancel the
						// download.
						pendingTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else { 
					pendingItem = item;
					// setTrackInfo is called first because it blanks artist, album and year. The
					// tags from info are written after it, and a null info leaves them blank.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Runs on the UI thread: the dialog shows the item with its tags.
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
							setTrackInfo(item, null);
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String audioUri = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + audioUri : audioUri;

							// openFd throws IOException when the asset is missing or stored
							// compressed. The catch then shows the dialog with only the item's
							// title and description.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewHtml(item.uri);
									}
								});
							}
						}

					} else {
						// Remote items are read from their uri, and the same listener shows the
						// result.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}

				}
			} else {
				// Track info not available, remove the progress dialog
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index. This is the same test onOptionsItemSelected applies before opening the episode
	 * screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemHome = menu.findItem(R.id.goto_current_track);
		if (itemHome != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				itemHome.setVisible(isPlaylistPlaying && currentTrack != -1);
			} else {
				itemHome.setVisible(false);
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * A grant for code 1, 2 or 3 sets the tone for pendingTrackIndex; a denial does nothing more.
	 * The pending pair is cleared afterwards for every code, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the refresh state and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		// Saved even when null, so a restored screen gets the same lastHtml.
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Get scroll position of track info dialog if open
		if (showingTrackInfo && trackInfoView != null) {
			// Read from the live view, so the dialog reopens at the same place after recreation.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the audio and cache services, and registers the four receivers.
	 * Each bind and registration is guarded by its bound flag or a null receiver, so a second
	 * onStart without onStop does not bind or register twice. Broadcasts are received only between
	 * onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read the play mode from preferences
		repeatMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service, starting it if not already started
		bindAudioService();

		// cacheBinding blocks a second bind while the first is still pending; onStop resets it.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for audio cache events
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Register broadcast receiver for audio service events
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Register broadcast receiver for set ringtone events
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		// Register broadcast receiver for playlist manager events
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist, cancels the status task, unbinds both services and unregisters
	 * every receiver. It then drops the cached views and ends the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// isSaving avoids sending a second SAVE while the manager is still writing.
		if (playlistExpandable && !Podcast23608_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (audioServiceBound) {
			// unbindService does not call onServiceDisconnected, so the flags are reset here by
			// hand.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// Remove the list adapter's listener (call before unbinding)
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheListener(null);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		// With progressBar null, the progress updater stops rescheduling and no longer touches the
		// bar.
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means no swatch, so the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		if (swatchColor != -1)
			toolbarColor = swatchColor;
	}

	/**
	 * The audio_main layout must contain R.id.recycler, because onCreate uses it without a check.
	 * track_title and time_current are looked up lazily and may be absent.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main); 
	}

	/**
	 * Walks the playlist in the background and brings the cache records in line with the files and
	 * with playback. Saved entries whose file is gone, or whose storage is unavailable, are
	 * unmarked. Queued items start downloading when auto-download is on. Stale PLAYING or
	 * STREAMING marks become STOPPED, and the playing item is marked streaming, playing or paused.
	 * Each loop checks isCancelled between items, and the Boolean is true when the task wrote a
	 * saved flag or a status, which makes onPostExecute redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean deletedFile = false;

			if (playlist != null && audioCacheService != null) {

				// Check if storage is available, and whether downloads are allowed
				boolean externalStorage = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					// Get playlist item currently playing
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist plays, items are compared with AudioItem.empty()
					// rather than with the service's current item.
					AudioItem currentItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					// Check the saved status of all items
					int items = playlist.size();
					for (int i = 0; i < items && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							// Check if this the item that's currently playing
							boolean playingItem = item.isSameAs(currentItem);
							if (audioCacheService.containsItem(itemUri)) {
								CacheItem cItem = audioCacheService.getItem(itemUri);
								if (cItem.saved) {
									// Example: the user removed a downloaded file, so exists() is
									// false, the saved flag is cleared and the list redraws.
									boolean saved = (externalStorage && isFileAvailable(itemUri));
									if (!saved) {
										audioCacheService.setItemSaved(itemUri, false);
										deletedFile = true;
									}
								}

								// Check if any new items are waiting to be downloaded
								CacheItem.CacheState status = cItem.state;
								// Items that are not downloadable, or are live streams, fall into
								// the empty branch and stay queued.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (!item.isDownloadable() || item.type.isLiveStream())
										;
									else {
										// Start the download
										audioCacheService.download(item.uri, false, false);
									}
								} else {
									// Only the item the service is actually playing from this
									// playlist may keep a PLAYING or STREAMING mark.
									if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
										if (!isCurrentPlaylist || !playingItem) {
											audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
											deletedFile = true;
										}
									}
								}
							}

							// If this item is currently playing the update the cache with the status
							if (isCurrentPlaylist && playingItem) {
								// The playing item is rewritten on every pass, even when its
								// status is already right. The task therefore reports a change
								// whenever it finds this playlist's playing or paused item.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									deletedFile = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									deletedFile = true;
								}
							}
						}
					}
				} else {
					// No audio service, just check the saved status of all items
					int items = playlist.size();
					// Without a service, only the saved flags are checked.
					for (int i = 0; i < items && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (audioCacheService.containsItem(itemUri)) {
								CacheItem cItem = audioCacheService.getItem(itemUri);
								if (cItem.saved) {
									boolean saved = (externalStorage && isFileAvailable(itemUri));
									if (!saved) {
										audioCacheService.setItemSaved(itemUri, false);
										deletedFile = true;
									}
								}
							}
						}
					}		
				}
			}

			return new Boolean(deletedFile);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task skips the redraw, and a false result also leaves the list as it is.
			if (!isCancelled()) {
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the field with the manager's playlist, set repeat OFF and
	 * the current play order, and reconcile it with the service. They then refresh the list and
	 * menu, and give the playlist to the service when it was playing the old list or had none.
	 * LOADED also saves the list, and EXPANDED ends the refresh animation. NOT_LOADED starts an
	 * expansion instead, and an ERROR with status ERROR_EXPANDING ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
				// Computed before the field is replaced, so it compares against the old list.
				// Example: no service gives false, and a service with no playlist gives true.
				boolean playlistIsPlaying = (audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist newList = Podcast23608_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					applyPlaylist(playlist);
					updateEpisodeList();

					// A list loaded from the file is written back. The EXPANDED branch does not
					// save, because the expansion request sent by this class already carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// If the playlist is being shown, update the menu items 						
					supportInvalidateOptionsMenu();					
				}

			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
				// No saved file could be loaded, so the list is built by expanding it.
				startPlaylistExpansion();

			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {

			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {

				boolean playlistIsPlaying = (audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist newList = Podcast23608_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					applyPlaylist(playlist);
					updateEpisodeList();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// If the playlist is being shown, update the menu items 
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String statusName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Redraws the rows on status changes. For DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY, it
	 * finds the item's position in this playlist by uri and plays it. DELETED toasts only for uris
	 * in this playlist, LOADED reacts only to this podcast's cache file, and ERROR toasts a
	 * non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(intentName)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentName) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(intentName)) {

				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				// An empty or missing uri is ignored, and a uri not in this playlist gives -1, so
				// nothing plays.
				if (uri != null && uri.length() > 0) {
					int position = -1;
					if (playlist != null)
						position = playlist.indexOfUri(uri);
					if (position != -1) { 
						if (intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false)) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}
							// Sent even when the service is not bound; bindAudioService then
							// connects so the screen gets the service reference.
							Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, Podcast23608.this, AudioService.class);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", position); 
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(intentName)) {

				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int position = playlist.indexOfUri(uri);
						if (position != -1)
							Toast.makeText(Podcast23608.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();							
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(intentName)) {
				String name = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
				// The cache service may load files for other screens; only this podcast's file
				// restarts the status check.
				if (name != null && name.equals("Podcast23608_cache.dat")) {	
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();		
				}		
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(intentName)) {
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(intentName)) {
				String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast23608.this, message, Toast.LENGTH_LONG).show();	
			}
		}
	}

	/**
	 * Ignores every event unless the service plays this activity's playlist. STATE_CHANGED redraws
	 * the rows, POSITION_CHANGED moves the progress bar and time text to SEEK_POSITION, and ERROR
	 * puts the message in the track title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(intentName)) {
					@SuppressWarnings("unused")
					String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE"); 
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(intentName)) {

					if (progressBar != null) {
						// A missing SEEK_POSITION extra reads as 0.
						int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

						progressBar.setProgress(position);

						setTimeCurrentText(TimeFormatter.formatTime(position));
					}
				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(intentName)) {

				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(intentName)) {
					String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
					if (message != null) {
						showStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(intentName)) {
			}
		}
	}

}
