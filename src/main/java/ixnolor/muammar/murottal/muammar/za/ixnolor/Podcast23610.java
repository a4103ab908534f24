/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService downloads them and tracks their
 * cache state. The playlist is built straight from resource arrays, or it is loaded or expanded by
 * Podcast23610_PlaylistManager, which hands it back through a static slot and a broadcast.
 * syncPlaylist and updateList then align it with the player and the adapter. The fields playlist,
 * audioService and audioCacheService are shared by every callback and may be null until the
 * bindings made in onStart connect. onStop unbinds the services and unregisters the four
 * receivers. CacheStatusTask reconciles each item's cache state in the background after either
 * service connects.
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

import ixnolor.muammar.murottal.muammar.za.ixnolor.CacheItem.CacheState;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.AdvanceReason;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.PlaylistExpander;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.PlaylistSource;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.RepeatMode;
import ixnolor.muammar.murottal.muammar.za.ixnolor.Playlist.ShuffleMode;

public class Podcast23610 extends AndromoActivity
		implements View.OnClickListener,
		EpisodeListAdapter.EpisodeClickListener,
		EpisodeListAdapter.ContextMenuCreator,
		ListenerHost.OnPlaylistChangeListener,
		ListenerHost.PlaylistEventListener {
	/**
	 * Static, so every instance shares it. When false, the context menu leaves out the Download
	 * and Download-and-play entries, but Cancel and Stream are still offered.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared helper whose only use here is the parent-reachability check in isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set by cacheServiceConnection when it connects; the reference is kept until the activity is
	 * garbage collected, so code that uses it checks for null rather than relying on
	 * cacheServiceBound.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Set true in onStart just before bindService, so a second onStart while the first bind is
	 * still pending does not bind twice; onStop clears it together with cacheServiceBound.
	 */
	private boolean cacheServiceBinding;

	/**
	 * Created and registered in onStart only while null, then unregistered and set back to null in
	 * onStop, so each start/stop pair registers it exactly once.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Holds only the most recently started reconciliation task; onStop cancels this one reference.
	 */
	private CacheStatusTask cacheStatusTask;
	private Playlist playlist;

	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand. It
	 * then decides whether onStop saves the playlist and onRestart refreshes ads, and it is
	 * carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first of updateList or the audio service connection to run starts index 0 and
	 * clears the flag; onCreate always resets it to false.
	 */
	private boolean pendingStartTrack;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Captured in onCreateOptionsMenu only when refreshing is enabled; the refresh animation
	 * expands and collapses this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that an animation was requested before the menu item existed, so onCreateOptionsMenu
	 * starts it later; it is also saved in the instance state.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set in onCreate
	 * from playlist expandability or restored from saved state.
	 */
	private boolean refreshEnabled;

	private int swatchColor = -536870913;
	private int swatchTextColor = -536870913;

	/**
	 * Group ids passed to ContextMenu.add. onContextItemSelected switches on the same values
	 * written as literals (4 and 11 to 19), so a change here must be matched there. Groups 1 to 3
	 * and 6 have no constant.
	 */
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_STREAM = 14;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;
	private final static int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Runs a fresh reconciliation pass. It is called from both service connections and from the
	 * cache LOADED broadcast, so several tasks can exist one after another; only the last one
	 * stored is cancelled by onStop.
	 */
	private void startCacheStatusTask() {
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute();
		}
	}

	/**
	 * Brings the cache status of every playlist item in line with the
	 * files on disk and the state of the audio service.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the main thread and reads the activity's playlist and service fields directly.
		 * It returns true when any cache entry was changed so onPostExecute can redraw the list,
		 * and returns false at once unless both a playlist and the cache service are present.
		 */
		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean listChanged = false;

			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per pass, so a change during a long pass takes
				// effect only on the next one.
				boolean canCacheToFiles = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

				// With the player bound, the pass also corrects playing, streaming and paused
				// markers. Without it, only the saved flags are checked in the loop further down.
				if (audioService != null) {
					boolean servicePlaylistInSync = playlist.isSamePlaylist(audioService
							.getPlaylist());
					// When the player holds a different playlist, no item can be treated as its
					// current one, so the steps that mark live playback state are skipped for the
					// whole list.
					AudioItem currentItem = (servicePlaylistInSync ? audioService
							.getCurrentItem() : AudioItem.empty());
					int i = 0;
					for (int n = playlist.size(); i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							boolean matchesCurrentItem = item
									.isSameAs(currentItem);

							if (audioCacheService.containsItem(trackUrl)) {
								CacheItem cacheItem = audioCacheService
										.getItem(trackUrl);

								// A saved flag stays only while storage is available and the
								// cached file still exists. For example, a file deleted outside
								// the app has its flag cleared, and the list is redrawn.
								if (cacheItem.saved
										&& !(canCacheToFiles && isCachedFile(trackUrl))) {
									audioCacheService.setItemSaved(
											trackUrl, false);
									listChanged = true;
								}

								CacheState status = cacheItem.state;

								// With auto-download on, a queued, downloadable, non-live item is
								// started with the same arguments as the plain Download menu
								// action, so playback is not started when it completes.
								if (autoDownload
										&& status == CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										audioCacheService.download(
												item.uri,
												false, false);
									}
								} else if (status == CacheState.PLAYING
										|| status == CacheState.STREAMING) {
									if (!servicePlaylistInSync
											|| !matchesCurrentItem) {
										audioCacheService.setItemStatus(
												trackUrl,
												CacheState.STOPPED);
										listChanged = true;
									}
								}
							}

							// This step runs even when the cache has no entry for the url, so the
							// current item always gets its live state. A stopped player, neither
							// playing nor paused, leaves the stored state as it is.
							if (servicePlaylistInSync && matchesCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(
												trackUrl,
												CacheState.STREAMING);
										listChanged = true;
									} else {
										audioCacheService.setItemStatus(
												trackUrl,
												CacheState.PLAYING);
										listChanged = true;
									}
								} else if (audioService
										.isPaused()) {
									audioCacheService.setItemStatus(trackUrl,
											CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Same loop as above but only corrects saved flags, because without the player
					// there is no current item to compare against.
					int i = 0;
					int n = playlist.size();
					while (i < n) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							if (audioCacheService
									.containsItem(trackUrl)) {
								CacheItem cacheItem = audioCacheService
										.getItem(trackUrl);
								if (cacheItem.saved
										&& !(canCacheToFiles && isCachedFile(trackUrl))) {
									audioCacheService.setItemSaved(
											trackUrl, false);
									listChanged = true;
								}
							}
						}

						i += 1;
					}
				}
			}

			return listChanged;
		}

		/**
		 * Runs on the main thread. A cancelled task, for example one cancelled in onStop, does
		 * nothing here, and an unchanged list is not redrawn.
		 */
		@Override
		protected final void onPostExecute(Boolean listChanged) {
			if (!isCancelled() && listChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The two flags stop duplicate binds while one is connected or pending. BIND_AUTO_CREATE
	 * creates the service if it is not running. Called from onStart and after an autoplay download
	 * finishes.
	 */
	private void bindAudioService() {
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Prepares fromPlaylist before giving it to the player. If the player holds the same playlist
	 * in a different state, the player's current item and playback state are carried over. If it
	 * holds a different playlist, the method returns without handing anything over. If the player
	 * has no playlist, fromPlaylist is handed over unchanged.
	 */
	private void syncPlaylist(Playlist fromPlaylist) {
		if (audioService != null && fromPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				int index = -1;

				Playlist.prepare();
				// When the player's playlist equals the activity's field, the index work is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The early return leaves the player on its own playlist, so a freshly loaded
					// list never replaces one the player took from somewhere else.
					if (!servicePlaylist.isSamePlaylist(
							fromPlaylist))
						return;

					index = servicePlaylist.getCurrentIndex();
					// The service's stored index is used only while fromPlaylist holds the item
					// the service is playing at that index. Otherwise the item is looked up in
					// fromPlaylist, falling back to its uri when the item lookup returns -1.
					if (index == -1
							|| !AudioItem.areSame(
									fromPlaylist
											.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							index = fromPlaylist
									.indexOf(currentItem);
							if (index == -1) {
								index = fromPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// For example, the player is on the item at index 3, and a refreshed list has
					// a new episode at the top, so that item is now at index 4. getItem(3) no
					// longer matches, indexOf finds 4, and index 4 becomes current. A result of -1
					// leaves fromPlaylist's own index alone.
					if (fromPlaylist.isValidIndex(index)) {
						fromPlaylist.setCurrentIndex(index);
					}
				}

				fromPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(fromPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays one row. The playlist's current index is moved first, and the row's item is taken from
	 * the adapter, so the adapter must already be set. Nothing is started without a bound player.
	 * The play intent carries the track index and, when the cache knows a stored position, a
	 * SEEK_TO extra so playback resumes there.
	 */
	private void playEpisode(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
					trackIndex);
			if (audioCacheService != null) {
				int seekToPosition = audioCacheService
						.getProgress(item.uri);
				// A stored position of 0, for example after Rewind, is still sent and starts from
				// the top; a negative value means none is known, and the extra is left out.
				if (seekToPosition >= 0) {
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO",
							seekToPosition);
				}
			}
			startService(intent);

			// Clearing the cached view makes setStatusText look the title view up again.
			trackTitleView = null;

			// Binding after startService makes the player available to later controls even if
			// onStart's bind has not connected yet.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Supplies the shuffle mode that expandPlaylist, onCreate and the playlist receiver write onto
	 * new playlists; as written it returns SEQUENTIAL.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Puts the current playlist into the list. The adapter is created on first use, and later
	 * calls swap in the playlist and cache listener. The scroll position saved by saveListPosition
	 * is then restored, and a pending autostart is handled.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
						playlist, audioCacheService,
						R.layout.podcast_list_row_podcast23610));
			} else {
				EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheListener(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Reads the row written under "listIndex" in onPause, defaulting to the top.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingStartTrack && playlist != null && audioService != null) {
				boolean servicePlaylistInSync = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped OR (paused AND on another
				// playlist). For example, a player paused on this same playlist is left paused,
				// while one paused elsewhere is switched to index 0.
				if (audioService.isStopped()
						|| audioService.isPaused() && !servicePlaylistInSync) {
					playEpisode(0);
				}
				pendingStartTrack = false;
			}
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
	 * with the id, source, modes and episode activity is placed in the manager's static slot, and
	 * the EXPAND intent names the resources to fill it from. The reply comes as PLAYLIST_EXPANDED
	 * or ERROR, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast23610_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(
				this);
		expander.id = "Podcast23610/podcast_playlist_630567_547916_23610";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610_Episode";
		// The static slot must be filled before startService, because the manager reads the
		// playlist from there rather than from the intent.
		Podcast23610_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast23610_track_files);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast23610_track_titles);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast23610_track_descriptions);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast23610_track_types);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
				"Podcast23610_playlist.json");
		// With this extra set, the manager saves after expanding, which is why the EXPANDED branch
		// of the receiver does not call savePlaylist.
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Writes the playlist to the named JSON file by placing it in the manager's static slot and
	 * sending SAVE. The PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.SAVE", null,
				this, Podcast23610_PlaylistManager.class);
		intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
				"Podcast23610_playlist.json");
		Podcast23610_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before onCreateOptionsMenu has captured the item, the request is remembered in
	 * refreshPending so the menu can start the animation when it is built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a stop that arrives before the menu exists cancels an
	 * earlier start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Remember which ringtone action (1 ringtone, 2 notification, 3 alarm, as mapped in
	 * ensureStoragePermission) and which row it applies to while a settings screen or permission
	 * dialog is open; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the check only
	 * asks the system on newer releases.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Stores the pending action, then explains why the permission is needed. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult matches
	 * to continue. Cancel, any other button or dismissing the dialog drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int listIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = listIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Gives the localized name used in the storage and live-stream toasts. Any type other than the
	 * three RingtoneManager constants throws IllegalArgumentException, so callers pass one of
	 * those.
	 */
	private String ringtoneTypeName(int type) {
		String s = null;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + type);
		}

		return s;
	}

	/**
	 * Checks in this order before delegating to SetRingtoneService: external storage mounted,
	 * playlist present, valid row, not a live stream, and, for ringtones only, a device with phone
	 * hardware. Each failure ends with its own toast. The service receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(int listIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// hasPhone is also true when no TelephonyManager is returned. For example,
						// a tablet reporting PHONE_TYPE_NONE can still set a notification or alarm
						// sound but is refused a ringtone.
						boolean hasPhone = !(tMgr != null
								&& tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

						if (!hasPhone
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These three gate context groups 1, 2 and 3 in onContextItemSelected. showShareItem gates the
	 * per-row Share entry and its handling, and showShareMenuItem gates the toolbar share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean showShareItem = true;
	private boolean showShareMenuItem = true;

	/**
	 * True only when the player is bound and holds this activity's playlist. Prev/next use it to
	 * choose between sending player actions and moving the local cursor, and AudioServiceReceiver
	 * uses it to ignore broadcasts about other playlists.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean isServicePlayingPlaylist = false;

		if (audioService != null && playlist != null) {
			isServicePlayingPlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());
		}

		return isServicePlayingPlaylist;
	}

	/**
	 * Only checks that a file exists at the cache service's path for the url. It returns false
	 * when the cache service is unbound or the url is null or empty.
	 */
	private boolean isCachedFile(String url) {
		boolean isCachedFile = false;

		if (audioCacheService != null && url != null
				&& url.length() > 0) {
			File file = new File(
					audioCacheService.getFilePath(url));
			isCachedFile = file.exists();
		}

		return isCachedFile;
	}

	/**
	 * True from the moment the info dialog is shown until OK or cancel. It is saved and restored,
	 * and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by the info dialog. Each field is filled by setTrackInfo or a tag callback, saved
	 * across recreation, and shown only when non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a lookup is pending. It is saved in the instance state, so a recreated
	 * activity's onPrepareDialog starts the lookup again for it.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Fills the dialog fields for a live stream. When real Shoutcast details are present (compared
	 * by identity with ShoutcastInfo.empty()), the song title is appended after a blank line and a
	 * five-line status block is built. For example, "Station" and "Song" give "Station", two line
	 * separators, then "Song". Streams carry no artist, album or year, so those are blanked.
	 */
	private void setTrackInfo(AudioItem info,
			ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null
				&& shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System
					.getProperty("line.separator");

			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = info.title
						+ newLine
						+ newLine
						+ shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = info.title;
			}

			// A nonzero status counts as online; each later line is a formatted string resource
			// built from the listener and bitrate figures.
			trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ newLine
					+ getString(
							R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners)
					+ newLine
					+ getString(
							R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners)
					+ newLine
					+ getString(
							R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners)
					+ newLine
					+ getString(
							R.string.metadata_bitrate,
							shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = info.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";

		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = info.description;
	}

	private final static int TRACK_INFO_DIALOG_ID = 2;
	private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * The uri of the last live stream whose Shoutcast lookup returned nothing. It is restored from
	 * the saved state, and onPrepareDialog skips a new lookup for that same uri. It is volatile,
	 * so a write from any thread is visible to the main thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True only for a non-null uri that differs from the remembered one, so a null uri never
	 * triggers a lookup.
	 */
	private boolean differsFromLastBad(String uniqueId) {
		boolean differs = false;

		if (uniqueId != null && !uniqueId.equals(lastBadHtml)) {
			differs = true;
		}

		return differs;
	}

	/**
	 * The task and item references are cleared at once, so a cancel or a saved state no longer
	 * refers to the finished lookup. The dialog swap is posted to the handler so it runs on the
	 * main thread whichever thread the callback arrives on.
	 */
	void showTrackInfoDialog(final AudioItem info,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setTrackInfo(info, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					differsFromLastBad(info.uri);
				}
			});
		}
	}

	/**
	 * Receives the Shoutcast details of a live stream. (The lookups go through Podcast23610$15,
	 * which also remembers a refused page.)
	 */
	final class ShoutcastTaskCallback implements DownloadTask.DownloadCallback {
		private final AudioItem item;

		ShoutcastTaskCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onError(String uri, int code) {
			// a failed lookup ends with onSuccess and no details
		}

		@Override
		public void onSuccess(ShoutcastInfo shoutcastInfo) {
			// A null result is remembered by uri, so asking again for the same stream shows the
			// empty details without another network lookup.
			if (shoutcastInfo == null) {
				lastBadHtml = item.uri;
				shoutcastInfo = ShoutcastInfo.empty();
			}
			showTrackInfoDialog(item, shoutcastInfo);
		}
	}

	/**
	 * Receives the tags read from an asset or a remote file. (The lookups go through
	 * Podcast23610$16.)
	 */
	final class AssetInfoTaskCallback implements TrackInfoListener {
		private final AudioItem item;

		AssetInfoTaskCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// A null TrackInfo leaves every tag null. The title then falls back to the playlist's
			// title, and the null artist, album and year are hidden by onPrepareDialog.
			final String title = info != null ? info.title : null;
			final String artist = info != null ? info.artist : null;
			final String album = info != null ? info.album : null;
			final String year = info != null ? info.year : null;
			trackInfoTask = null;
			trackInfoItem = null;
			// As in showTrackInfoDialog, the dialog work is posted so it runs on the main thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						trackInfoTitle = (title != null && title.length() > 0) ? title
								: item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * audioServiceBound is set when the connection arrives and cleared on disconnect or unbind.
	 * audioServiceBinding blocks a second bind while one is pending. audioService stays set until
	 * onDestroy, so callers check it for null rather than checking the flag.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioService audioService;

	/**
	 * Links the activity and the player on connect. An empty player receives the activity's
	 * playlist. A player already holding the same playlist has its object adopted, so its index
	 * and state changes show directly in the list. A player holding another playlist is left
	 * alone. The cache pass and any pending autostart follow, and the menu is rebuilt so "go to
	 * current track" can appear.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference
					.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();

				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Replacing the field means later calls to isSamePlaylist and
						// isCurrentIndex read the player's own object.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				startCacheStatusTask();

				if (pendingStartTrack) {
					playEpisode(0);
					pendingStartTrack = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared here. The audioService reference is kept and
		// audioServiceBinding stays true, so bindAudioService does not bind again.
		@Override
		public final void onServiceDisconnected(
				ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache switches to this activity's own file and the adapter starts listening
	 * to it. Caching on the player is enabled only while the player holds this playlist. The
	 * LOADED broadcast for the same file name later triggers another status pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference
					.get();
			cacheServiceBound = true;
			audioCacheService
					.switchCache("Podcast23610_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(
						audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(audioCacheService);
			}

			startCacheStatusTask();
		}

		// The adapter is detached so it no longer refers to the lost service.
		@Override
		public final void onServiceDisconnected(
				ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener((CacheListener) null);
			}
		}
	};

	/**
	 * Reacts only while the player holds this playlist. A state change redraws the list, a
	 * position change moves the seek bar and the time label, and an error message replaces the
	 * track title text.
	 */
	public class AudioServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlayingPlaylist()) {
				if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED"
						.equals(action)) {
					intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
					intent.getIntExtra(
							"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
							0);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position updates are applied only while a seek bar reference exists; onStop
					// clears it.
					if (seekBar != null) {
						int currentPosition = intent
								.getIntExtra(
										"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter
								.formatTime(currentPosition));
					}
				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with the cache service. Status changes redraw it. A finished or
	 * already cached download with AUTOPLAY set starts playback. A deletion of one of this
	 * playlist's files shows a toast. Loading this activity's cache file triggers a status pass.
	 * Errors are shown as toasts. Unlike AudioServiceReceiver, it does not filter by the player's
	 * playlist.
	 */
	public class AudioCacheServiceReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}

					// Both the url must be in this playlist and AUTOPLAY must be set. For example,
					// Download and play sent while the cache was unbound (group 11) starts the
					// service with AUTOPLAY true, and that reply ends here.
					if (index != -1
							&& intent.getBooleanExtra(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY",
									false)) {
						// The playlist is handed over first so the TRACK_INDEX in the play intent
						// refers to this list.
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}

						Intent playIntent = new Intent(
								"ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY",
								null, Podcast23610.this, AudioService.class);
						playIntent.putExtra(
								"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
								index);
						playIntent.putExtra(
								"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
								2);
						startService(playIntent);
						// Binding after starting keeps the player reachable for later controls
						// even if it was not bound before.
						bindAudioService();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null
						&& playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast23610.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
				// The cache service can load other activities' files; only the name given to
				// switchCache is acted on here.
				if (filename != null
						&& filename.equals("Podcast23610_cache.dat")) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast23610.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the field, gets its
	 * modes, is synced with the player and shown in the list. A load that failed falls back to
	 * expansion. An expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the field is replaced, so it compares against the old playlist.
				// It reads "the player is bound and either has no playlist or holds the same one".
				// For example, a player with no playlist gives true, and one playing a different
				// playlist gives false.
				boolean changeService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast23610_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					// Only the loaded case saves here; the expanded case relies on the manager
					// saving after expanding.
					savePlaylist();

					if (changeService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager could not supply a stored playlist, so it is asked to build one from
				// the resource arrays.
				expandPlaylist();
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean changeService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast23610_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();

					if (changeService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String result = intent
						.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");

				if (result != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING needs action here.
					PlaylistStatus status = PlaylistStatus
							.valueOf(result);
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

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore it. The title view is
	 * looked up lazily because playEpisode and onStop clear the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Opens the episode screen for a row, with CLEAR_TOP so an existing instance is reused. The
	 * intent carries only the index, so the playlist itself goes through the manager's static
	 * slot. The launch is wrapped in an EpisodeLaunchAction and handed to AdManager.runAfterAd.
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onEpisodeClick(int listIndex) {
		if (listIndex >= 0) {
			Intent intent = new Intent(this,
					Podcast23610_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX",
					listIndex);
			Podcast23610_PlaylistManager
					.setCurrentPlaylist(playlist);
			AdManager
					.runAfterAd(this, new EpisodeLaunchAction(this, intent));
		}
	}

	/**
	 * Builds a row's context menu with the row index as the item id and the action as the group
	 * id, which is how onContextItemSelected reads each choice back. An invalid index leaves the
	 * menu empty.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);

			// Until the cache service is bound, track info and share are the only context actions
			// offered.
			if (audioCacheService != null) {
				// A remote, downloadable item not yet on disk gets download, stream and playback
				// actions. Every other item gets play controls driven by playlist.playbackState, plus
				// delete once downloaded.
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						String trackUrl = item.uri;
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheState status = audioCacheService
									.getStatus(trackUrl);
							// For example, a STREAMING item may still be downloaded but is not
							// offered Download and play; a QUEUED, DOWNLOADING, DOWNLOADED or
							// PLAYING item gets neither entry.
							canDownload = (status != CacheState.QUEUED
									&& status != CacheState.DOWNLOADING
									&& status != CacheState.DOWNLOADED
									&& status != CacheState.PLAYING);
						}

						if (canDownload) {
							if (audioCacheService
									.getStatus(item.uri) != CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
										listIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, listIndex, 0,
									R.string.audio_context_menu_download);
						}
					}

					String trackUrl = item.uri;
					boolean canCancel = false;
					if (audioCacheService != null) {
						canCancel = (audioCacheService
								.getStatus(trackUrl) == CacheState.DOWNLOADING);
					}

					// Cancel appears only while the cache reports DOWNLOADING.
					if (canCancel) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, listIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}

					String trackUrl2 = item.uri;
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheState status = audioCacheService
								.getStatus(trackUrl2);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheState.STREAMING
								&& status != CacheState.DOWNLOADING
								&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
					}

					if (canStream) {
						menu.add(MENU_GROUP_STREAM, listIndex, 0,
								R.string.audio_context_menu_stream);
					}

					// A row counts as current only when the player holds this playlist and the row
					// is its current index.
					boolean isCurrent = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex);

					if (isCurrent && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, listIndex, 0,
								R.string.audio_context_menu_pause);
					}

					// Stop needs the current row to be playing or paused, and Rewind also needs a
					// position past 0. A row that is not current is offered Rewind when the cache
					// stored a position for it.
					if (isCurrent
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(MENU_GROUP_STOP, listIndex, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, listIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService
							.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, listIndex, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex);
					// Local and downloaded items read the playback state copied onto the playlist
					// by syncPlaylist, rather than asking the player.
					AudioService.PlaybackState state = playlist.playbackState;

					// For example, a current row that is paused gets Play, Stop and, with a
					// position past 0, Rewind; a current row that is playing gets Pause, Stop and
					// Rewind but no Play.
					if (!isCurrent
							|| state != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, listIndex, 0,
								R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, listIndex, 0,
									R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, listIndex, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, listIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService
							.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, listIndex, 0,
								R.string.audio_context_menu_rewind);
					}

					if (item != null
							&& audioCacheService
									.isDownloaded(item.uri)) {
						menu.add(MENU_GROUP_DELETE_DOWNLOAD, listIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (showShareItem) {
				menu.add(MENU_GROUP_SHARE, listIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * OnClickListener (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Handles the transport buttons. Play hands the playlist to the player and starts its
		// current index. Pause and stop send the player's actions. Prev and next go to the player
		// when it holds this playlist, and otherwise only move the local playlist's cursor and
		// redraw the list.
		if (v != null) {
			int vId = v.getId();

			if (vId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
							2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (vId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (vId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (vId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (vId == R.id.indicator_shuffle) {
				int messageId = -1;

				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					messageId = R.string.audio_shuffle_is_on;
				} else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					messageId = R.string.audio_shuffle_is_off;
				}

				getString(messageId);
			} else if (vId == R.id.indicator_repeat) {
				RepeatMode repeatMode = RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the row index and the group id the action, as set by
	 * onCreateEpisodeContextMenu. An id of -1 and unknown groups go to super; every known group
	 * reports handled even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		if (itemId != -1) {
			int groupId = item.getGroupId();
			int listIndex = itemId;

			switch (groupId) {
			case 1:
				// The ringtone chain first needs write-settings access, then storage permission,
				// and only then calls setAsRingtone. The group number is passed as the request
				// code throughout, and ensureStoragePermission maps 1, 2 and 3 back to the
				// ringtone, notification and alarm types.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, listIndex);
					} else {
						requestWriteSettingsPermission(1, listIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, listIndex);
					} else {
						requestWriteSettingsPermission(2, listIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, listIndex);
					} else {
						requestWriteSettingsPermission(3, listIndex);
					}
				}
				break;
			case 4:
				// Shares the row's text with its uri through a plain-text ACTION_SEND. A missing
				// playlist or item ends with a toast and no intent.
				if (showShareItem) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String text = nowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										ResourceUtils.getResourceName(this, unknownTrackResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item must be stored before showDialog, because onPrepareDialog reads
						// trackInfoItem to decide which lookup to start.
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// With the cache bound, the call goes straight to the service. Otherwise a
						// DOWNLOAD intent starts it with AUTOPLAY true, and
						// AudioCacheServiceReceiver starts playback when the file arrives.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false,
									true);
						} else {
							Intent intent = new Intent(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Same routing as Download and play, but with autoplay off, so the file is
						// only stored.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false,
									false);
						} else {
							Intent intent = new Intent(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and Play both go through playEpisode, which enables caching on the player and
			// resumes from any stored position.
			case 14:
				playEpisode(listIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playEpisode(listIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and Stop act only on the player's current row in this playlist; for any
				// other row the choice is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean invalidate = false;

					// For the current row, the player seeks to 0 and the stored position is
					// zeroed. For any other row, only the stored position is zeroed, so a later
					// playEpisode sends SEEK_TO 0 and starts from the top.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(listIndex),
									0);
						}
						invalidate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(listIndex),
								0);
						invalidate = true;
					}

					if (invalidate) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// Deletes directly when bound, or starts the cache service with a DELETE
						// intent; either way the DELETED broadcast shows the toast.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Applies a repeat mode to the player and the playlist and writes its enum name under
	 * REPEAT_MODE in the preferences file named above, with commit writing it synchronously. The
	 * toast object is reused, so quick repeated taps replace its text instead of queuing new
	 * toasts. Menu callers pass null and show nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode,
			String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null
					&& toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "",
							Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	int unknownTrackResId = -1;
	/**
	 * Builds "Title (Artist, Album, Date) uri" and wraps it in the listening_to string, leaving
	 * out any missing part. For example, title "Ep 1", artist "A" and no album or date give "Ep 1
	 * (A)", followed by a space and the uri. With no title, only the uri is used; a null item
	 * gives empty inner text.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String artistName = item.artist;

				String albumName = item.album;

				String dateString = item.date;

				boolean haveArtist = artistName != null
						&& artistName.length() > 0;
				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveDate = dateString != null && dateString.length() > 0;

				if (haveArtist || haveAlbum || haveDate) {
					String details = trackName + " (";
					if (haveArtist) {
						details += artistName;
						if (haveAlbum) {
							details += ", " + albumName;
						}
						if (haveDate) {
							details += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(dateString).getTime(),
									DateUtils.FORMAT_ABBREV_MONTH
											| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveAlbum) {
						details += albumName;
						if (haveDate) {
							details += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(dateString).getTime(),
									DateUtils.FORMAT_ABBREV_MONTH
											| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveDate) {
						details += DateUtils.formatDateTime(this,
								DateParser.parse(dateString).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH
										| DateUtils.FORMAT_SHOW_DATE);
					}
					trackName = details + ")";
				}

				nowPlayingText = (trackName.length() > 0 ? trackName + " "
						: trackName) + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Lowercases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase()
				+ "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reachability is decided by the shared helper, which is given the TAG_MATERIAL tag.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable = true;
		reachable = activityHelper.isParentReachable(this,
				TAG_MATERIAL);
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast23610_activity_title);
		return title;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no swatch was found, in which case the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int index) {
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the list, restores the track-info and refresh state, then obtains a playlist. A
	 * non-expandable playlist is built straight from resources and shown at once. An expandable
	 * one is requested from the manager, whose reply reaches the receiver registered in onStart.
	 * If the manager is already loading, for example after recreation, no new request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast23610_activity_title);

		// The recycler lookup needs the layout from setContentView to be in place after
		// super.onCreate.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD_HTML);
			trackInfoItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshPending = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshEnabled = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingStartTrack = false;

		if (!Podcast23610_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast23610_track_types,
					R.array.Podcast23610_track_files);

			if (playlistExpandable) {
				refreshEnabled = true;
				// A stored playlist up to 86,400,000 ms (24 hours) old is accepted. While a
				// track-info dialog is showing or being restored, the age limit is 0.
				long maxAge = (showingTrackInfo
						|| restoredTrackInfo ? 0
							: 86400000L);
				Intent intent = new Intent(
						"ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.LOAD",
						null, this, Podcast23610_PlaylistManager.class);
				intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
						"Podcast23610_playlist.json");
				intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(intent);
			} else {
				PlaylistExpander expander = new PlaylistExpander(
						this);
				expander.id = "Podcast23610/podcast_playlist_630567_547916_23610";
				PlaylistExpander builder = expander.fromResources(this,
						R.array.Podcast23610_track_files,
						R.array.Podcast23610_track_titles,
						R.array.Podcast23610_track_descriptions,
						R.array.Podcast23610_track_types);
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610_Episode";
				playlist = builder.build();
				updateList();
			}
		} else {
			// A fresh start has no saved flags, so expandability is worked out again while the
			// manager is still busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast23610_track_types,
						R.array.Podcast23610_track_files);
				refreshEnabled = playlistExpandable;
			}

			// If the manager is still expanding, the refresh animation is restarted, or held as
			// pending until the menu exists.
			if (Podcast23610_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
	 * the same constant.
	 */
	protected final static String LAST_BAD_HTML = "LastBad7Html";

	private int displayRotation = -1;

	protected final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	protected final static String TRACK_INFO_TITLE = "TrackInfoTitle";

	protected final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	protected final static String TRACK_INFO_ARTIST = "TrackInfoArtist";

	protected final static String TRACK_INFO_YEAR = "TrackInfoYear";

	protected final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	protected final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	protected final static String GETTING_TRACK_INFO = "GettingTrackInfo";

	protected final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	protected final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	protected final static String NEED_REFRESH_ACTION = "NeedRefreshAction";

	protected final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	static final String TAG_MATERIAL = "material";

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
		// permission is checked again rather than trusting the result code. If granted, the
		// remembered action continues to the storage-permission step; otherwise it is dropped. The
		// result always goes on to super as well.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					ensureStoragePermission(
							pendingRequestCode,
							pendingTrackIndex);
				}
			} else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The pending lookup item is saved only when one exists. The scroll offset is read from the
	 * live dialog view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO,
					trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(
						TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE,
				trackInfoTitle);

		outState.putString(TRACK_INFO_ALBUM,
				trackInfoAlbum);

		outState.putString(
				TRACK_INFO_ARTIST,
				trackInfoArtist);

		outState.putString(TRACK_INFO_YEAR,
				trackInfoYear);

		outState.putString(
				TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);

		outState.putString(
				TRACK_INFO_DESCRIPTION,
				trackInfoDescription);

		outState.putBoolean(
				START_PROGRESS_WHEN_ACTION_READY,
				refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION,
				refreshEnabled);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The counterpart of onStop. It binds the player and the cache service and registers four
	 * receivers, each guarded by its null check or bind flags. Broadcasts sent between onStop and
	 * the next onStart are not received, which is why onCreate checks whether the manager is still
	 * loading or expanding.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);
		bindAudioService();

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			Intent intent = new Intent(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			AudioCacheServiceReceiver receiver = new AudioCacheServiceReceiver();
			audioCacheServiceReceiver = receiver;
			if (receiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			filter.addAction(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			filter.addAction(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			AudioServiceReceiver receiver = new AudioServiceReceiver();
			audioServiceReceiver = receiver;
			if (receiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			setRingtoneReceiver = receiver;
			if (receiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistManagerReceiver = receiver;
			if (receiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	private TextView currentTimeView;

	private final static int SEEK_BAR_UPDATE_FREQUENCY_MILLI = 1000;
	/**
	 * Moves the seek bar and the time label to the player's position, then schedules itself again
	 * 1000 ms later while the player is still playing, and stops once it is not. A position of -1
	 * is shown as "0:00".
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService
							.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter
								.formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater,
								SEEK_BAR_UPDATE_FREQUENCY_MILLI);
					}
				}
			}
		}
	};
	private SeekBar seekBar;

	private boolean statusBlinkOn = false;
	/**
	 * Each tick flips the current-time label between visible and invisible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (statusBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs on that thread.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	private final static String STATUS_TEXT = "StatusText";

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving it. It cancels the status
	 * pass, unbinds the player, detaches the adapter from the cache before unbinding the cache,
	 * unregisters every receiver and drops view references. unbindService does not call
	 * onServiceDisconnected, so the flags are reset here.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Podcast23610_PlaylistManager
						.isSaving(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheListener((CacheListener) null);
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A pending tag or Shoutcast lookup is cancelled so its callback does not show dialogs on a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	private CacheListener cacheListener;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// The scroll position is saved on every pause so updateList can restore it when the list
		// is rebuilt.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state name and current index. commit writes synchronously before the
	 * activity goes to the background.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) {
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",
							itemIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The info dialog is built once and reused. Its inflated view is kept in trackInfoView for
	 * onPrepareDialog and for saving the scroll offset. Both of its dismiss paths clear
	 * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(
					this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
	 * For the info dialog, each section's heading, rule and text are shown only when that field is
	 * non-empty. For the progress dialog, the lookup for trackInfoItem is started here. A live
	 * stream uses a Shoutcast download unless it matches the last failed uri. An asset has its
	 * tags read from the asset file, and anything else is read remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it is applied after the description has been
						// laid out, restoring the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView
											.scrollTo(
													0,
													trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream that already failed is shown at once with empty details and no
					// network lookup.
					if (differsFromLastBad(item.uri)) {
						trackInfoItem = item;
						Podcast23610$15 callback = new Podcast23610$15(this,
								item);
						DownloadTask downloadTask = new DownloadTask(
								callback);
						trackInfoTask = downloadTask;
						String url = item.uri;
						downloadTask.execute(url);
					} else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					Podcast23610$16 callback = new Podcast23610$16(this,
							item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								callback);
						trackInfoTask = assetInfoTask;
						try {
							String trackFile = item.uri;
							String localFolder = (playlist != null ? playlist.folder
									: null);
							String assetPath = trackFile;
							// The playlist folder is prefixed when present. For example, folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3" from the assets.
							if (localFolder != null
									&& !"".equals(localFolder)) {
								assetPath = localFolder + "/" + assetPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(assetPath) });
						} catch (IOException e) {
							// If openFd fails, the task never runs, so the references are cleared
							// here and the dialog is completed from the playlist's own data.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// Without readable tags, show what the playlist knows
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
								callback);
						trackInfoTask = remoteInfoTask;
						String trackFile = item.uri;
						remoteInfoTask.execute(trackFile);
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after a cancel or a recreation without a
				// lookup, the progress dialog is removed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * The share action is always shown in the toolbar when enabled. The refresh item is kept only
	 * when refreshEnabled is set, and it is stored so the animation methods can reach it. A
	 * refresh requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu,
				menu);

		if (showShareMenuItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshEnabled) {
			MenuItem refresh = menu.findItem(R.id.refresh);
			refreshMenuItem = refresh;
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handles the toolbar. The shuffle items and unknown ids return false, so super gets them.
	 * Repeat items need a playlist, and Refresh saves the list position first so updateList
	 * restores it after expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean servicePlaylistInSync = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				// The episode screen opens only when the player holds this playlist and it has a
				// current index; otherwise a toast says there is no current track.
				if (servicePlaylistInSync && index != -1) {
					Intent intent = new Intent(this,
							Podcast23610_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast23610_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String text = "";
			// A prepared player supplies its now-playing text, unless that text is the no_track
			// placeholder, followed by its current item's uri. Otherwise the playlist's current
			// item is formatted locally, and if the text is still empty the unknown-track name is
			// used.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = nowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ResourceUtils.getResourceName(this, unknownTrackResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the pending action, then acts at once if storage permission is granted and clears it.
	 * Otherwise it requests the permission, showing a rationale dialog first when the system
	 * advises one. The request code doubles as the permission request code, so
	 * onRequestPermissionsResult can tell ringtone (1), notification (2) and alarm (3) apart.
	 */
	private void ensureStoragePermission(int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Podcast23610.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								Podcast23610.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
	 * #onRequestPermissionsResult(int, java.lang.String[],
	 * int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// The permission callback carries no row, so the row remembered in pendingTrackIndex is
		// used. The pending pair is cleared after every result, including denials and codes passed
		// to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * "Go to current track" is visible only when the player holds this playlist and the playlist
	 * has a current index. The menu is invalidated after the player connects and after each
	 * playlist load, so this check runs again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrack = menu
				.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			if (playlist != null && audioService != null) {
				boolean servicePlaylistInSync = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (servicePlaylistInSync && index != -1) {
					gotoCurrentTrack.setVisible(true);
				} else {
					gotoCurrentTrack.setVisible(false);
				}
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

}
