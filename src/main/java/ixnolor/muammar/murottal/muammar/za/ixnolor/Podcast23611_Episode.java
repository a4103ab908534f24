package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import ixnolor.muammar.murottal.muammar.za.ixnolor.AudioService.PlaybackState;
import ixnolor.muammar.murottal.muammar.za.ixnolor.CacheItem.CacheState;

/**
 * Detail screen for one episode. It binds to AudioService and AudioCacheService in onStart and
 * unbinds in onStop, and it registers its three receivers over the same span. Every service field
 * may be null outside that span.
 */
public class Podcast23611_Episode extends AndromoActivity {
	int resourceId = -1;

	/**
	 * Static, so it is shared by every instance. It gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Reference to the {@link AudioService} service instance.
	 */
	private AudioService audioService;

	/**
	 * Broadcast receiver for state changes from {@link AudioService}.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Broadcast receiver for file downloader events.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Reference to the {@link AudioCacheService} service instance.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Broadcast receiver for state changes from {@link AudioCacheService}.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Status text view.
	 */
	private TextView statusView;

	/**
	 * The seekbar view for the current track.
	 */
	private SeekBar seekBar;

	/**
	 * Toolbar swatch color used as the background of the controls.
	 */
	private int swatchColor;

	/**
	 * Index of the shown track in the playlist.
	 */
	private int trackIndex = -1;

	/**
	 * Handler for posting callbacks to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The current audio playlist.
	 */
	private Playlist playlist;

	/**
	 * View that displays the current playback time.
	 */
	private TextView currentTimeView;

	/**
	 * View that displays the duration of the currently playing file.
	 */
	private TextView totalTimeView;

	/**
	 * The "go to current item" menu item.
	 */
	private MenuItem goToCurrentItem;

	/**
	 * The "download" menu item.
	 */
	private MenuItem downloadItem;

	/**
	 * The "cancel download" menu item.
	 */
	private MenuItem cancelDownloadItem;

	/**
	 * The "delete" menu item.
	 */
	private MenuItem deleteItem;

	/**
	 * Indicates whether the "share" menu item is shown.
	 */
	private boolean showShareItem = true;

	/**
	 * The preferred play mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Download progress bar.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Color to tint the play and pause buttons.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * The play button view.
	 */
	private ImageButton playButton;

	/**
	 * The pause button view.
	 */
	private ImageButton pauseButton;

	/**
	 * View containing the play and pause buttons.
	 */
	private View buttonsView;

	/**
	 * Listener for clicks on the play button.
	 */
	private final PlayClickListener playListener = new PlayClickListener();

	/**
	 * Listener for clicks on the pause button.
	 */
	private final PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Indicates whether the activity is bound to the service.
	 */
	private boolean audioBound;

	/**
	 * Indicates whether the service binding is pending.
	 */
	private boolean audioBindPending;

	/**
	 * Indicates whether the activity is bound to the service.
	 */
	private boolean cacheBound;

	/**
	 * Indicates whether the service binding is pending.
	 */
	private boolean cacheBindPending;

	/**
	 * Indicates whether the current time text is shown on the next blink.
	 */
	private boolean blinkOn;

	/**
	 * Handles binding and unbinding from and to the {@link AudioService} service.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if(audioService != null) {
				// flags that the service is bound
				audioBound = true;

				// update controls
				syncPlaybackUi();

				// The two playlists are reconciled as follows. If the service holds none, it takes
				// this one. If it holds an equal one, the activity adopts the service's instance
				// so both share one object. If it holds a different one that is not preparing,
				// playing or paused, it is replaced. Otherwise the service keeps playing its own
				// playlist untouched.
				if(playlist != null) {
					// get the audio service's playlist
					Playlist servicePlaylist = audioService.getPlaylist();

					if(servicePlaylist == null || servicePlaylist.size() == 0) {
						// using the activity's playlist because the audio service has not
						// loaded a playlist yet
						audioService.setPlaylist(playlist);
						// playerType has to be set to 2 whenever this activity's playlist is
						// handed over. AudioServiceReceiver only treats a state change as this
						// track when the PLAYER_TYPE extra is 2. The PLAY intents also carry 2.
						audioService.playerType = 2;
					}
					else {
						if(playlist.isSamePlaylist(servicePlaylist) == true) {
							// use the audio service's playlist because it is already loaded
							playlist = servicePlaylist;
						}
						else if(
							servicePlaylist.playbackState != PlaybackState.Preparing &&
							servicePlaylist.playbackState != PlaybackState.Playing &&
							servicePlaylist.playbackState != PlaybackState.Paused) {
							// using the activity's playlist because the audio service is wrapping up
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					supportInvalidateOptionsMenu();

					if(audioService != null && playlist.getCurrentIndex() == trackIndex) {
						// track is the this one
						if(audioService.getPlaybackState() == PlaybackState.Paused) {
							// grab the audio file
							AudioItem audioFile = playlist.getCurrentItem();

							if(audioFile != null &&
								audioFile.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
				else {
					// playlist is null
					Playlist servicePlaylist = audioService.getPlaylist();

					// With no playlist of its own yet, the activity adopts the service's playlist
					// only if that playlist was loaded by player type 2. It must also belong to
					// this activity, either by exact class name or by the playlist's class name
					// suffix.
					if(servicePlaylist != null &&
						servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
						// grab the class name of this activity
						String className = Podcast23611_Episode.this.getClass().getName();

						// grab the class name from the service
						String serviceClassName = servicePlaylist.activityClassName;

						// get the class name suffix from the playlist
						String suffix = servicePlaylist.shortClassName;

						if(className.equals(serviceClassName) || className.contains(suffix)) {
							// assign the playlist
							playlist = servicePlaylist;

							// show the track details
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Handles binding and unbinding to the {@link AudioCacheService} service.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		// cacheBound is set before the null check. That way onStop still unbinds the connection
		// even when the binder's reference yields null.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

			// flag that the cache service is bound
			cacheBound = true;

			if(audioCacheService != null) {
				// change the cache
				audioCacheService.switchCache("Podcast23611_cache.dat");

				if(playlist != null) {
					// get the active channel
					AudioItem channel = playlist.getItem(trackIndex);

					// the cache manager is ready
					if(channel != null) {
						// update the cache status
						updateCacheStatus(channel.uri);

						// the audio service is bound
						if(audioService != null) {
							// the playlist is the current one and this track is currently loaded
							boolean trackLoaded =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrack == trackIndex;

							// When the service already has this track loaded, the live position
							// comes from syncPlaybackUi and progressUpdater. The saved cache
							// progress is applied only when the track is not loaded, so it never
							// overwrites the playing position.
							if(trackLoaded == false) {
								// update the channel progress
								updateDownloadProgress(channel.uri);
							}
						}
						else {
							// the audio service is null

							// update the channel progress
							updateDownloadProgress(channel.uri);
						}
					}

					// update the download menu items
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Timer that makes the current time text blink to get the users' attention.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies blinkOn and then flips it, so the time text alternates between visible
		// and invisible. startBlink forces it visible.
		public final void run() {
			if(currentTimeView != null) {
				if(blinkOn == true) {
					// set the current time text visibility
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					// set the current time text visibility
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// flip the blink state
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seekbar while the track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		// The loop reschedules itself every 1000 ms only while the service is playing. Pausing or
		// stopping ends it, and the next syncPlaybackUi call restarts it. The seekbar moves only
		// when the service's current index in the same playlist equals the shown trackIndex.
		public final void run() {
			if(seekBar != null && audioService != null) {
				if(audioService.isPlaying() == true || audioService.isPaused() == true) {
					// reference to the current playlist in the service
					boolean isCurrentPlaylist =
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

					// reference to the current file
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrack == trackIndex;

					// check the current file
					if(isCurrentTrack == true) {
						// get the audio service's position
						int pos = audioService.getCurrentPosition();

						if(pos > 0) {
							// update the progress
							seekBar.setProgress(pos);

							// update the timecode
							setCurrentTime(TimeFormatter.formatTime(pos));
						}
						else {
							// reset the progress
							seekBar.setProgress(0);

							// reset the timecode
							setCurrentTime("0:00");
						}
					}

					if(audioService.isPlaying() == true) {
						// check the current position every 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns the {@link SeekBar} that displays the current track progress.
	 * @return The {@link SeekBar} that displays the current track progress.
	 */
	private SeekBar getSeekBar() {
		// Looked up lazily. onStop clears it, so after a restart it is resolved again from the new
		// view state.
		if(seekBar == null) {
			// reference to the seekbar view
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Resolves the cache status for the specified URI, falling back to the given status
	 * if the status is {@link CacheState#NONE}.
	 * @param uri The URI to resolve the status for.
	 * @param status The status to return if the cache status is NONE.
	 * @return The status for the specified URI if it is anything other than {@link CacheState#NONE} or the
	 * value of <b>status</b> if it is {@link CacheState#NONE}.
	 */
	private CacheState resolveStatus(final String uri, final CacheState status) {
		// resolve the status to NONE if the cache service is not bound
		CacheState newStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;

		// the file was not found
		if(newStatus == CacheState.NONE) {
			// return the original status hint
			return status;
		}
		else {
			// return the cache status
			return newStatus;
		}
	}

	/**
	 * Tints the play and pause controls and the texts with the specified color.
	 * @param color The color to tint the controls with, or -1 to use the toolbar theme's color.
	 */
	private void applyToolbarColor(final int color) {
		// no color given?
		if(color == -1) {
			// grab the toolbar theme attribute
			int themeAttrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			// get the text color
			if(themeAttrResId != 0) {
				// If the theme has no toolbar attribute, the previous tintColor stays in effect.
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrResId));
			}
		}
		else {
			// -1 is the "use the theme" marker, so the int 0xFFFFFFFF, which equals -1, can never
			// be passed through as a tint.
			tintColor = color;
		}

		// get the play button
		ImageView playButton = (ImageView)findViewById(R.id.play);

		// the play button exists
		if(playButton != null) {
			// tint the play button
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// get the pause button
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		// the pause button exists
		if(pauseButton != null) {
			// tint the pause button
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// The time and info texts share the tint so they match the buttons on the swatch
		// background.
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);

		if(currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);

		if(totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);

		if(trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);

		if(dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

    /**
     * Starts and binds to the specified service.
     * @param serviceIntent The intent used to start and bind the service.
     */
    private void startAndBind(final Intent serviceIntent) {
        // start the service
        startService(serviceIntent);

        // startService comes first, so the service keeps running after this activity unbinds in
        // onStop. If the service is already bound, onServiceConnected will not fire again, so the
        // controls are synced directly.
        if(audioBound == false) {
            // flag that the service is in the process of binding
            audioBindPending = true;

            // bind the service to this activity
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // update controls
            syncPlaybackUi();
        }
    }

	/**
	 * Adds a menu item to the context menu if it does not already exist.
	 * @param menu The context menu.
	 * @param itemId The ID of the item.
	 * @param titleId The resource ID for the title of the item.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleId) {
		// findItem keeps an ID from being added twice to the same context menu.
		MenuItem menuItem = menu.findItem(itemId);

		if(menuItem == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Shows the specified status.
	 * @param status The status to show.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if(statusView != null) {
			// the cache status indicates that there is no current file
			if(status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Plays the shown track.
	 * @param mode The play mode used when the track is remote and not downloaded.
	 */
	private void playTrack(final PlayMode mode) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX
			// extra indexes into it. If the service is not bound yet, only the intent carries the
			// track.
			if(audioService != null) {
				// load the activity's playlist into the audio service
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem track = playlist.getItem(trackIndex);

			if(track != null) {
				if(track.isLocalFile() == false && track.isAsset() == false) {
					// only remote files that are not streams go through the cache
					if(track.isLiveStream() == false && track.isRemote() == true) {
						if(audioCacheService != null) {
							if(audioCacheService.isDownloaded(track.uri) == true) {
								// play the downloaded file
								Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

								// The seekbar position is in milliseconds (90 seconds in gives
								// 90000). It is written to the cache before starting, so the saved
								// position matches where playback resumes.
								int seekPosition = getSeekPosition();
								playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);
								audioCacheService.setItemProgress(track.uri, seekPosition);

								// If the service is already streaming this same file, the status
								// reads STREAMING rather than PLAYING.
								if(audioService != null && matchesCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									showCacheStatus(CacheState.STREAMING);
								}
								else {
									showCacheStatus(CacheState.PLAYING);
								}

								startAndBind(playIntent);
							}
							else if(mode == PlayMode.STREAM) {
								// stream the remote file
								Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);
								audioCacheService.setItemProgress(track.uri, seekPosition);

								// If the service is already playing the cached copy of this file,
								// the status reads PLAYING rather than STREAMING.
								if(audioService != null && matchesCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
									showCacheStatus(CacheState.PLAYING);
								}
								else {
									showCacheStatus(CacheState.STREAMING);
								}

								startAndBind(playIntent);
							}
							else if(canDownload(track.uri) == true) {
								// download the file and play it afterwards
								String uri = track.uri;

								// An empty or null URI is skipped silently; neither a download nor
								// a toast follows.
								if(uri != null && uri.length() > 0) {
									if(StorageUtils.isStorageAvailable()) {
										// The position is saved before the download, so playback
										// after it finishes can resume there.
										audioCacheService.setItemProgress(track.uri, getSeekPosition());

										// These arguments match the "download and play" context
										// entry. A false return means the download did not start
										// and is reported to the user.
										if(!audioCacheService.download(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							// Without the cache service it cannot be known whether the file is
							// downloaded, so nothing plays.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// play the local file
					Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);

					// Local files and resources still record their start position when the cache
					// service is bound.
					if(audioCacheService != null) {
						audioCacheService.setItemProgress(track.uri, seekPosition);
					}

					showCacheStatus(CacheState.PLAYING);

					startAndBind(playIntent);
				}
			}
		}
	}

	/**
	 * Toggles the activity between playback states.
	 * @param playing The playback state of the activity; <b>true</b> if the activity is playing and <b>false</b> otherwise.
	 */
	private void setPlaybackButtons(final boolean playing) {
		// Exactly one of play and pause is visible. The container's click listener is swapped so
		// tapping it does the visible button's action.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			if(playing == true) {
				buttonsView.setOnClickListener(pauseListener);
			}
			else {
				buttonsView.setOnClickListener(playListener);
			}
		}

		if(playButton != null) {
			playButton.setVisibility(playing == true ? View.GONE : View.VISIBLE);
		}

		if(pauseButton != null) {
			pauseButton.setVisibility(playing == false ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Indicates whether the download option can be enabled.
	 * @param uri The file to test.
	 * @return <b>True</b> if the download option can be enabled and <b>false</b> otherwise.
	 */
	private boolean canDownload(final String uri) {
		// This returns false while the cache service is unbound. Otherwise it returns false only
		// for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; states such as NONE, CANCELLED and
		// ERROR allow a download.
		boolean flag = false;

		if(audioCacheService != null) {
			// grab the status of the file
			CacheItem.CacheState status = audioCacheService.getStatus(uri);

			// disable the download option if the file is queued, downloading, downloaded or playing
			if(status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING ||
				status == CacheItem.CacheState.DOWNLOADED ||
				status == CacheItem.CacheState.PLAYING) {
				flag = false;
			}
			else {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Shows the specified track.
	 * @param pos The position of the track in the playlist.
	 */
	private void showTrack(final int pos) {
		if(playlist != null) {
			final AudioItem channel = playlist.getItem(pos);

			if(channel != null) {
				// assign the track index
				trackIndex = pos;

				String title = channel.title;
				String description = channel.description;
				String relativeDate = "";

				// is there a date timestamp?
				if(channel.date != null && channel.date.length() > 0) {
					// parse the absolute date
					Date episodeDate = DateParser.parse(channel.date);

					// set the date timestamp to now
					Date now = new Date();

					// The span is measured against now, in whole minutes at the finest, and uses
					// abbreviated forms. A date DateParser cannot parse is shown as its raw
					// string.
					if(episodeDate != null) {
						// set the relative date timestamp
						relativeDate = DateUtils.getRelativeTimeSpanString(
							episodeDate.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						// set the date timestamp from the channel
						relativeDate = channel.date;
					}
				}

				// get the title text view
				TextView titleText = (TextView)findViewById(R.id.title_text);

				if(titleText != null) {
					// assign the title text
					titleText.setText(title);
				}

				// get the index text view
				TextView trackText = (TextView)findViewById(R.id.track_text);

				if(trackIndex != -1 && playlist != null) {
					// build the play list index
					String index = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if(trackText != null) {
						// assign the index text
						trackText.setText(index);
						// show the index
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null) {
						// hide the index
						trackText.setVisibility(View.GONE);
					}
				}

				// get the date text view
				TextView dateText = (TextView)findViewById(R.id.date_text);

				// the date string is valid
				if(relativeDate != null && relativeDate.length() > 0) {
					if(dateText != null) {
						// assign the date text
						dateText.setText(relativeDate);

						// show the date text
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(dateText != null) {
						// hide the date text
						dateText.setVisibility(View.GONE);
					}
				}

				// get the description view
				TextView descriptionText = (TextView)findViewById(R.id.description_text);

				if(descriptionText != null) {
					// the description text is valid
					if(description != null) {
						// assign the description text
						descriptionText.setText(description);
					}
					else {
						// assign a "no description" message
						descriptionText.setText(getString(R.string.no_description));
					}
				}


				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artist = "";

				if(artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// update the cache status
				updateCacheStatus(channel.uri);

				// update the saved playback position
				updateDownloadProgress(channel.uri);

				// update the total time
				if(channel.duration > 0) {
					// update the total time
					setTotalTime(TimeFormatter.formatSeconds(channel.duration));

					// is the seekbar bound?
					if(getSeekBar() != null) {
						// set the seekbar range in milliseconds
						this.seekBar.setMax(channel.duration * 1000);
					}
				}

				// update the "goto current track" menu item
				updateGotoMenuItem();

				// enable or disable the "download" and "cancel download" menu items
				updateDownloadMenuItems();

				// This mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a freshly
				// shown track starts in the same UI state a broadcast would produce.
				if(audioService != null) {
					// update the playback buttons
					setPlaybackButtons(audioService.isPlaying());

					// reference to the service's state
					PlaybackState state = audioService.getPlaybackState();

					if(state == PlaybackState.Playing) {
						// synchronize the controls if playing
						syncPlaybackUi();

						// Blinking runs while playing, stopped or preparing, and stops only when
						// paused. startBlink needs currentTimeView, which is looked up lazily by
						// setCurrentTime. Blinking therefore cannot start before a time has been
						// shown once.
						startBlink();

						// update the status
						showCacheStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if(state == PlaybackState.Paused) {
						stopBlink();

						// update the status
						showCacheStatus(CacheState.PAUSED);
					}
					else if(state == PlaybackState.Stopped) {
						// reset the seekbar
						resetSeekBar();

						startBlink();

						// update the status
						showCacheStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
					}
					else if(state == PlaybackState.Preparing) {
						startBlink();

						// "Buffering" is shown only for a remote track that is not known to be
						// downloaded. An unbound cache service counts as not downloaded.
						if(playlist != null) {
							// grab the current track
							AudioItem track = playlist.getItem(trackIndex);

							// update the status
							if(track != null && track.isRemote() == true) {
								// is the track downloaded?
								if(audioCacheService == null ||
									audioCacheService.isDownloaded(track.uri) == false) {
									// update the status
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();

				String className = "Podcast (" + ResourceUtils.getResourceName(this, resourceId) + ")";

			}
		}
	}

	/**
	 * Indicates whether the current playlist is loaded into the service.
	 * @return <b>True</b> if the current playlist is loaded into the service and <b>false</b> otherwise.
	 */
	private boolean isCurrentPlaylistLoaded() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) == true;
	}

	/**
	 * Indicates whether the specified file is in the queue to be downloaded or is in the process of being downloaded.
	 * @param uri The file to test.
	 * @return <b>True</b> if the specified file is in the queue to be downloaded or is in the process of being downloaded and <b>false</b> otherwise.
	 */
	private boolean isDownloading(final String uri) {
		// This is narrower than the opposite of canDownload: only QUEUED and DOWNLOADING count.
		boolean flag = false;

		if(audioCacheService != null) {
			// grab the status of the file
			CacheState status = audioCacheService.getStatus(uri);

			// the file is queued or downloading
			if(status == CacheState.QUEUED ||
				status == CacheState.DOWNLOADING) {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Indicates whether the current track is loaded into the service.
	 * @return <b>True</b> if the current track is loaded into the service and <b>false</b> otherwise.
	 */
	private boolean isCurrentTrack() {
		// This compares the service's index with the shown trackIndex, not with the playlist's
		// current index.
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
			audioService.currentTrack == trackIndex;
	}

	/**
	 * Indicates whether the specified file is the currently selected file.
	 * @param uri The file to test.
	 * @return <b>True</b> if the specified file is the currently selected file and <b>false</b> otherwise.
	 */
	private boolean matchesCurrentFile(final String uri) {
		// Null or empty URIs never match, because getCurrentUri returns "" when there is no
		// playlist.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Pauses the currently playing file.
	 */
	private void pauseTrack() {
		// is the activity's playlist loaded in the service?
		boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		// is the shown track loaded in the service?
		boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrack == trackIndex;

		// can complete the request if the service is bound
		if(audioService != null && isCurrentTrack == true) {
			// The pause is recorded in the cache before the PAUSE intent. When the shown track is
			// not the one loaded in the service, the whole call does nothing.
			if(audioCacheService != null) {
				// update the cache status
				audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
			}

			// build the intent
			Intent pauseIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

			// start the audio service to pause the file
			startService(pauseIntent);
		}
	}

	/**
	 * Sets the status message to the specified text.
	 * @param text The text to show in the status message.
	 */
	private void setStatusMessage(final String text) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if(statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Returns the current position of the seekbar.
	 * @return The current position of the seekbar.
	 */
	private int getSeekPosition() {
		// The result is in milliseconds, and 0 when there is no seekbar.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Updates the cache status message.
	 * @param uri The file URI.
	 */
	private void updateCacheStatus(final String uri) {
		if(audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Returns the URI of the file at the currently selected track.
	 * @return The URI of the file at the currently selected track.
	 */
	private String getCurrentUri() {
		// Returns "" when there is no playlist or no shown track. Broadcast URIs are compared
		// against this with equals.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

		return item != null ? item.uri : "";
	}

	/**
	 * Shows the saved playback position of the specified file on the seekbar.
	 * @param uri The file to show the position of.
	 */
	private void updateDownloadProgress(final String uri) {
		// Only a positive saved position is applied. A zero leaves the seekbar as it is rather
		// than resetting it.
		if(audioCacheService != null) {
			// track the position
			int pos = audioCacheService.getProgress(uri);

			// is there a saved position?
			if(pos > 0) {
				// is the seekbar bound?
				if(getSeekBar() != null) {
					if(pos > 0) {
						// update the progress
						seekBar.setProgress(pos);

						// update the timecode
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
				}
			}
		}
	}

	/**
	 * Updates the "goto current file" menu item's visibility.
	 */
	private void updateGotoMenuItem() {
		// The item must show only when the service holds this playlist and is on a different track
		// than the one shown. The menu is invalidated only when visibility actually changes.
		// Invalidation re-inflates the menu and reassigns goToCurrentItem.
		if(goToCurrentItem != null) {
			// reference to current visibility
			boolean isVisible = goToCurrentItem.isVisible();

			// enable or disable the "goto current file" menu item
			boolean flag =
				audioService != null &&
				trackIndex != -1 &&
				isCurrentPlaylistLoaded() &&
				(playlist == null || playlist.getCurrentIndex() != trackIndex);

			// has the visibility changed?
			if(isVisible != flag) {
				// change the visibility of the goto current file menu item
				goToCurrentItem.setVisible(flag);

				// invalidate the options menu to cause onCreateOptionsMenu to fire
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the total time of the currently playing file.
	 * @param text The text to display as the total time.
	 */
	private void setTotalTime(final String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			// display the total time
			totalTimeView.setText(text);
		}
	}

	/**
	 * Updates the "download", "cancel download" and "delete" menu items' visibilities.
	 */
	private void updateDownloadMenuItems() {
		// flags that at least one menu item changed visibility
		boolean change = false;

		// is the cache service bound?
		if(audioCacheService != null && playlist != null) {
			// grab the current track's URI
			String uri = getCurrentUri();

			// grab the channel at the current position
			AudioItem item = playlist.getItem(trackIndex);

			// the file is remote and not downloaded
			boolean isRemote = item != null && item.isRemote() == true && audioCacheService.isDownloaded(uri) == false;

			// Each item is compared with its previous visibility. The menu is invalidated once at
			// the end, and only if at least one item changed.
			if(downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isRemote == true && canDownload(uri) == true;

				if(oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);

					change = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Cancel shows only for DOWNLOADING. The context menu's cancel entry also accepts
				// QUEUED through isDownloading.
				boolean newVisible = isRemote == true && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

				if(oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);

					change = true;
				}
			}

			if(deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() == true && audioCacheService.isDownloaded(getCurrentUri()) == true;

				if(oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);

					change = true;
				}
			}
		}
		else {
			// Without a bound cache service or a playlist, no download-related item can be
			// evaluated, so all three are hidden.
			if(downloadItem != null && downloadItem.isVisible() == true) {
				downloadItem.setVisible(false);

				change = true;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible() == true) {
				cancelDownloadItem.setVisible(false);

				change = true;
			}

			if(deleteItem != null && deleteItem.isVisible() == true) {
				deleteItem.setVisible(false);

				change = true;
			}
		}

		if(change == true) {
			// invalidate the options menu to cause onCreateOptionsMenu to fire
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Sets the current time text to the specified text.
	 * @param text The text to show.
	 */
	private void setCurrentTime(final String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			// display the current time text
			currentTimeView.setText(text);
		}
	}

	/**
	 * Resets the seekbar.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null) {
			// reset the progress
			seekBar.setProgress(0);
		}

		// reset the timecode
		setCurrentTime("0:00");
	}

	/**
	 * Synchronizes the controls with the audio service.
	 */
	private void syncPlaybackUi() {
		// reference to the seekbar view
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// seekbar is bound
		if(seekBar != null && audioService != null) {
			// reference to the current playlist in the service
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

			// reference to the current file
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrack == trackIndex;

			// check the current file
			if(audioService.isPrepared() == true && isCurrentTrack == true) {
				// get the audio service's duration
				seekBar.setMax(audioService.getDuration());

				// get the audio service's position
				int pos = audioService.getCurrentPosition();

				// Service positions are in milliseconds; zero or less shows "0:00".
				if(pos > 0) {
					// update the progress
					seekBar.setProgress(pos);

					// update the timecode
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
				else { 
					// reset the progress
					seekBar.setProgress(0);

					// reset the timecode
					setCurrentTime("0:00");
				}

				// update the audio duration
				int duration = audioService.getDuration();

				// A duration that is not positive shows "0:00" as the total.
				if(duration > 0) {
					// update the total time timecode
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}

				if(audioService.isPlaying()) {
					// start the progress updater if playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// get the file at the current position
				AudioItem audioFile = playlist != null ? playlist.getItem(trackIndex) : null;

				// show the saved position
				if(audioCacheService != null && audioFile != null) {
					// track the position
					int pos = audioCacheService.getProgress(audioFile.uri);

					// A track that is not loaded shows its saved cache position instead of a live
					// one.
					if(pos > 0) {
						// update the progress
						seekBar.setProgress(pos);

						// update the timecode
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else {
						// reset the progress
						seekBar.setProgress(0);

						// reset the timecode
						setCurrentTime("0:00");
					}
				}
				else {
					// reset the progress
					seekBar.setProgress(0);
				}
			}

			/**
			 * Listens for changes to the playback position
			 */
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only changes made by the user act. Programmatic setProgress calls from the
				// updater and the broadcasts arrive with fromUser false, so they never trigger a
				// seek back into the service. If the shown track is not loaded, only the saved
				// progress changes. playTrack later reads the seekbar, so playback starts from the
				// dragged point.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// the track button is being dragged
					if(fromUser == true) {
						// the audio service is bound
						if(audioService != null) {
							// reference to the current playlist in the service
							boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

							// reference to the current file
							boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrack == trackIndex;

							// check whether the current track is loaded
							if(isCurrentTrack == true) {
								// seek to the new position
								audioService.seekTo(progress);
							}

							// update the timecode
							setCurrentTime(TimeFormatter.formatTime(progress));

							// the audio cache manager is bound
							if(audioCacheService != null) {
								// update the progress
								audioCacheService.setItemProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// toggle the playback buttons appropriately
			setPlaybackButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Stops the blink timer.
	 */
	private void stopBlink() {
		if(blinkTimer != null) {
			// stop the blink timer
			blinkTimer.stop();
		}
	}

	/**
	 * Starts the blink timer.
	 */
	private void startBlink() {
		if(blinkTimer != null && currentTimeView != null) {
			// start the blink timer
			blinkTimer.start();
			// make sure the current time is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * BroadcastReceiver handler indicating that {@link AudioService} has sent a message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * A state change counts as this track only when all of these hold: the player type is 2,
		 * the playlist's current index is the shown index, and the broadcast item is the same item
		 * as the playlist's current one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// grab the action
			String action = intent.getAction();

			// is this a state change?
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
				// grab the state
				String stateName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");

				// get the player type
				int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);

				// get the current item
				AudioItem currentItem = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

				// determine whether the file is loaded
				boolean isCurrentTrack =
					playerType == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem());

				// check whether the current track is loaded
				if(isCurrentTrack == true) {
					// switch between the play and pause buttons
					setPlaybackButtons(PlaybackState.valueOf(stateName) == PlaybackState.Playing);

					// grab the state
					PlaybackState state = PlaybackState.valueOf(stateName);

					// The per-state mapping is the same as in showTrack. Playing resyncs and
					// blinks, Paused stops the blink, Stopped resets and blinks, and Preparing may
					// show "buffering".
					if(state == PlaybackState.Playing) {
						// update the controls to the service's state
						syncPlaybackUi();

						startBlink();

						// update the status
						showCacheStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if(state == PlaybackState.Paused) {
						stopBlink();

						// update the status
						showCacheStatus(CacheState.PAUSED);
					}
					else if(state == PlaybackState.Stopped) {
						// reset the seekbar
						resetSeekBar();

						startBlink();

						// update the status
						showCacheStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
					}
					else if(state == PlaybackState.Preparing) {
						startBlink();

						// assume that the file has not been downloaded
						boolean isDownloaded = false;

						if(playlist != null) {
							// grab the current track
							AudioItem track = playlist.getItem(trackIndex);

							// update the status
							if(track != null && track.isRemote() == true) {
								// is the track downloaded
								isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(track.uri) == true;

								// file is not downloaded
								if(isDownloaded == false) {
									// update the status
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// should the menu be reset?
					if(PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						// update the "goto current file" menu item
						updateGotoMenuItem();
					}
				}
				else {
					// reset the seek bar
					resetSeekBar();

					// switch the pause button to the play button
					setPlaybackButtons(false);

					// Any state change for another track or player leaves this screen idle. The
					// seekbar is at zero, the play button is shown and the time blinks.
					startBlink();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
				// grab the file that reported its seek position
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

				// check whether the broadcast message was sent for this file
				if(matchesCurrentFile(uri) == true) {
					// grab the current seek position
					int seekPosition = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

					// The seek position is in milliseconds. It is written to both the seekbar and
					// the cache so that a later playTrack resumes from it.
					if(getSeekBar() != null) {
						// update the seek bar
						seekBar.setProgress(seekPosition);

						// update the timecode
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// is caching enabled?
					if(audioCacheService != null) {
						// update the progress
						audioCacheService.setItemProgress(uri, seekPosition);
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
				// grab the current track
				int currentTrack = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);

				// determine whether the new track index has changed
				if(currentTrack != trackIndex) {
					// show the specified track
					showTrack(currentTrack);
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
				// audio service is bound
				if(audioService != null) {
					// show the error
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * BroadcastReceiver handler indicating that {@link AudioCacheService} has sent a message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every per-file branch acts only when the broadcast URI equals the shown track's URI.
		 * Null or empty URIs are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// grab the action
			String action = intent.getAction();

			// has a cache been loaded?
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
				// grab the loaded cache filename
				String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

				// is this the correct cache file?
				if(filename != null && filename.equals("Podcast23611_cache.dat")) {
					// enable or disable the menu items
					updateDownloadMenuItems();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// update the menu
					updateDownloadMenuItems();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An already cached file is handled exactly like a finished download.
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// flag whether to start playing the file
					boolean autoplay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

					// The progress bar is looked up lazily because it may not have been resolved
					// yet.
					if(downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if(downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					// update the menu items
					updateDownloadMenuItems();

					// play the file
					if(autoplay == true) {
						// build the intent to play the file
						Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						// set the status to playing
						showCacheStatus(CacheState.PLAYING);

						// is caching enabled?
						if(audioCacheService != null && playlist != null) {
							// no seek position unless the audio service holds this track
							int seekPosition = -1;

							// this track is loaded in the audio service
							if(isCurrentTrack()) {
								// get the current seek position
								seekPosition = audioService.getCurrentPosition();
							}

							// valid seek position?
							if(seekPosition != -1) {
								// update the status
								audioCacheService.setItemStatusWithProgress(uri, seekPosition, CacheState.PLAYING);
							}
							else {
								// update the status
								audioCacheService.setItemStatus(uri, CacheState.PLAYING);
							}
						}

						// put the track position in the intent
						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
						// put the player type in the intent
						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

						// start the service
						startAndBind(playIntent);
					}
					else {
						// set the status to downloaded
						showCacheStatus(CacheState.DOWNLOADED);

						// is the cache service bound?
						if(audioCacheService != null && playlist != null) {
							// no seek position unless the audio service holds this track
							int seekPosition = -1;

							// this track is loaded in the audio service
							if(isCurrentTrack()) {
								// get the current seek position
								seekPosition = audioService.getCurrentPosition();
							}

							// valid seek position?
							if(seekPosition != -1) {
								// update the status
								audioCacheService.setItemStatusWithProgress(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								// update the status
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
				// grab the deleted URI
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				// "Deleted" stays visible for 4500 ms. After that, the status is recomputed from
				// the service, or from the cache when the service is neither playing nor paused.
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// update the status message
					setStatusMessage(context.getString(R.string.status_deleted));

					if(handler != null) {
						// update the status message after 4.5 seconds
						handler.postDelayed(new Runnable() {
							public void run() {
								if(audioService != null) {
									if(audioService.isPlaying() == true) {
										// update the status to playing
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if(audioService.isPaused() == true) {
										// update the status to paused
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else {
										// audio cache manager is valid
										if(audioCacheService != null) {
											// update the status
											showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									}
								}
								else {
									// audio cache manager is valid
									if(audioCacheService != null) {
										// update the status
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}

								// update the download menu items
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					// tell the user that the file was deleted
					Toast.makeText(Podcast23611_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// update the status message
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					// update the menu items
					updateDownloadMenuItems();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

					if(errorMessage != null && errorMessage.length() > 0) {
						// update the status message
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						// update the status message
						showCacheStatus(CacheState.ERROR);
					}

					// update the menu items
					updateDownloadMenuItems();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra, not in FROM_URI like the other
				// cache broadcasts.
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String status = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");

					if(status != null) {
						// The status extra is a CacheState constant name.
						CacheState state = CacheState.valueOf(status);

						// display the status
						showCacheStatus(state);

						// update the menu items
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver handler for messages from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// grab the action
			String action = intent.getAction();

			// is this a download progress update?
			if("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// grab the progress bytes
					long progressBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
					// grab the total bytes
					long totalBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown. In that case only the downloaded
					// byte count is shown and the progress bar is left untouched.
					if(totalBytes > 0) {
						// build the message
						String message = TimeFormatter.formatByteProgress(
							context,
							progressBytes,
							totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));

						// display the message telling the user how much has downloaded out of the total size
						setStatusMessage(message);

						// scale the byte counts down because the progress bar only takes ints
						int progressInt = TimeFormatter.toKilobytes(progressBytes);

						// scale the byte counts down because the progress bar only takes ints
						int totalInt = TimeFormatter.toKilobytes(totalBytes);

						if(downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if(downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							// The bar hides itself once the scaled progress reaches the scaled
							// total.
							downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// build the message
						String message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));

						// display the message telling the user how much has downloaded
						setStatusMessage(message);
					}

					// enable or disable the menu items
					updateDownloadMenuItems();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// update the status message
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					if(downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if(downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					// update the menu items
					updateDownloadMenuItems();
				}
			}
			else if("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

					if(errorMessage != null && errorMessage.length() > 0) {
						// update the status message
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						// update the status message
						showCacheStatus(CacheState.ERROR);
					}

					if(downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if(downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					// update the menu items
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Listener for clicks on the play button.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		/**
		 * The button uses the play mode preference read in onStart. The "stream" context entry
		 * forces STREAM instead.
		 */
		@Override
		public final void onClick(View v) {
			// play the current track
			playTrack(playMode);

			// update the analytics
			getActivityTitleForAnalytics();
		}

	}

	/**
	 * Listener for clicks on the pause button.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// pause the current track
			pauseTrack();
		}
	}



    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

	/**
	 * The IDs 11 to 19 handled here are the ones added with addMenuItem in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// flags that the event has been handled
		boolean handled = true;

		// handles the context menu options
		switch(item.getItemId()) {
		case 14:
			// stream the current track
			playTrack(PlayMode.STREAM);

			// update the analytics
			getActivityTitleForAnalytics();
			break;
		case 15:
			// play the current track
			playTrack(playMode);

			// update the analytics
			getActivityTitleForAnalytics();
			break;
		// Rewind seeks whenever the service holds this playlist. The cache progress reset goes to
		// the playlist's current item. The seekbar is reset only if the shown track is the loaded
		// one.
		case 18:
			if(isCurrentPlaylistLoaded() == true) {
				// seek to the beginning of the track
				audioService.seekTo(0);

				// the audio cache service is bound
				if(audioCacheService != null && playlist != null) {
					// get the current item in the play list
					AudioItem audioFile = playlist.getCurrentItem();

					if(audioFile != null) {
						// update the cache progress
						audioCacheService.setItemProgress(audioFile.uri, 0);
					}
				}

				// is the current track loaded?
				if(getSeekBar() != null && isCurrentTrack() == true) {
					// reset the seek bar
					seekBar.setProgress(0);

					// reset the timecode
					setCurrentTime("0:00");
				}
			}
			break;
		case 16:
			if(isCurrentTrack() == true) {
				// pause the current track
				pauseTrack();
			}
			break;
		// Stop is sent whenever the service holds this playlist, whichever track is current.
		case 17:
			if(isCurrentPlaylistLoaded() == true) {
				// build the intent
				Intent stopIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);

				// start the service
				startService(stopIntent);
			}
			break;
		// When the cache service is unbound, the intent carries AUTOPLAY true so the service plays
		// the file after downloading, like the direct call's arguments.
		case 11:
			// audio cache manager is bound
			if(audioCacheService != null) {
				// force the download to begin
				audioCacheService.download(getCurrentUri(), false, true);
			}
			else {
				// build the intent
				Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				// put the current file
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUri());

				// enable autoplay
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);

				// start the caching service
				startService(downloadIntent);
			}

			// update the analytics
			getActivityTitleForAnalytics();
			break;
		// This is the same as download-and-play but with autoplay off, both in the direct call and
		// in the intent.
		case 12:
			// audio cache manager is bound
			if(audioCacheService != null) {
				// force the download to begin
				audioCacheService.download(getCurrentUri(), false, false);
			}
			else {
				// build the intent
				Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				// put the current file
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUri());

				// disable autoplay
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

				// start the caching service
				startService(downloadIntent);
			}
			break;
		// Cancelling needs a bound cache service; there is no intent fallback.
		case 13:
			// audio cache manager is bound
			if(audioCacheService != null) {
				// cancel the download
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 19:
			// audio cache manager is bound
			if(audioCacheService != null) {
				// delete the downloaded file
				audioCacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				// build the intent
				Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

				// put the current file
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUri());

				// start the caching service
				startService(downloadIntent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// update the activity title
		setToolbarTitle(R.string.Podcast23611_activity_title);

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing play, pause or the button container opens the audio context menu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Stays -1 until first resolved, so it is looked up only once per instance.
		if(resourceId == -1) {
			// assign the resource ID
			resourceId = ResourceUtils.getResourceId(this, "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611");
		}

		// the activity is being restarted from a saved state
		if(savedInstanceState != null) {
			// assign the saved track index
			trackIndex = savedInstanceState.getInt("Track");

			// the active channel is valid
			if(playlist != null && trackIndex != -1) {
				// show the track info
				showTrack(trackIndex);
			}
		}

		// track index is not set
		if(playlist != null && trackIndex == -1) {
			// the user was launching the activity from another activity
			Intent launchIntent = getIntent();

			// the intent is valid
			if(launchIntent != null) {
				// get the chosen track
				int pos = launchIntent.getIntExtra("TRACK_INDEX", -1);

			    // assign the playlist
                playlist = Podcast23611_PlaylistManager.getCurrentPlaylist();

			    // show the track
				showTrack(pos);
			}
		}

		// look up the content ad layout
		findViewById(R.id.contentAdLayout);

		// load the ad
		AdManager.initialize();

		// set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// This first tint uses the theme color. onToolbarSwatchReady applies the swatch title
		// color later.
		applyToolbarColor(-1);
	}



	/**
	 * A remote file that is not downloaded gets download, cancel and stream entries. Any other
	 * file gets play. Pause and stop appear only when the shown track is the one loaded in the
	 * service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu != null) {
			// assign the header title
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// audio cache manager is valid
			if(audioCacheService != null && playlist != null) {
				// get the item at the shown position in the play list
				AudioItem audioFile = playlist.getItem(trackIndex);

				// file is remote and not downloaded?
				if(audioFile != null && audioFile.isRemote() == true && audioCacheService.isDownloaded(getCurrentUri()) == false) {
					// file can be downloaded
					if(downloadEnabled == true && canDownload(getCurrentUri()) == true) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					// file can be canceled
					if(isDownloading(getCurrentUri()) == true) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// grab the current file
					String uri = getCurrentUri();

					// grab the file's status
					CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : null;

					// enable the stream option when the file is not streaming, downloading, downloaded, playing or paused
					boolean playEnabled =
						status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;

					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					if(playEnabled == true) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// service is loaded and is playing
					if(isCurrentTrack() == true && audioService.isPlaying() == true) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// service is loaded and is playing/paused
					if(isCurrentTrack() == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// audio service is bound
					if(audioService != null) {
						// audio is not playing
						if(isCurrentTrack() == false || audioService.isPlaying() == false) {
							// This plays with the preferred mode, unlike entry 14, which always
							// streams.
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						// audio is playing
						if(isCurrentTrack() == true && audioService.isPlaying() == true) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						// audio is playing/paused
						if(isCurrentTrack() == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else {
						// audio is not playing
						if(isCurrentTrack() == false || audioService.isPlaying() == false) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}

				// get the seekbar
				if(seekBar != null) {
					// offer rewinding when the position is past the start
					if(seekBar.getProgress() > 0) {
						// Rewind is offered only when the position is past the start.
						addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
					}
				}

				if(audioCacheService.isDownloaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The fields are reassigned on every inflate. Each supportInvalidateOptionsMenu call
        // rebuilds the menu, so the visibility actually shown is decided afterwards in
        // onPrepareOptionsMenu.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem == true) {
        	// get a reference to the share menu item
        	MenuItem item = menu.findItem(R.id.share);

        	if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                	// always show the action item
                	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                	// set the sharing icon
                	item.setIcon(R.drawable.ic_share_black_24dp);
                }
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * setIntent keeps getIntent current for later onStart calls. The current playlist is kept if
	 * the manager has none. A missing TRACK_INDEX (-1) leaves the shown track unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    if(intent != null) {
	        setIntent(intent);

	        // reference to the playlist
            Playlist savedPlaylist = Podcast23611_PlaylistManager.getCurrentPlaylist();

            if(savedPlaylist != null) {
                playlist = savedPlaylist;
            }

            // grab the track index
            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if(index != -1) {
                showTrack(index);
            }
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;

		int id = item.getItemId();

		if(id == R.id.rewind) {
			if(isCurrentPlaylistLoaded() == true) {
				// seek to the beginning of the track
				audioService.seekTo(0);

				// the audio cache service is bound
				if(audioCacheService != null && playlist != null) {
					// get the current item in the play list
					AudioItem audioFile = playlist.getCurrentItem();

					if(audioFile != null) {
						// update the cache progress
						audioCacheService.setItemProgress(audioFile.uri, 0);
					}
				}

				// is the current track loaded?
				if(getSeekBar() != null && isCurrentTrack() == true) {
					// reset the seek bar
					seekBar.setProgress(0);

					// reset the timecode
					setCurrentTime("0:00");
				}
			}

			// flag the menu item as handled
		    flag = true;
		}
		else if(id == R.id.stop) {
            if(isCurrentPlaylistLoaded() == true) {
                // build the intent
                Intent stopIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                // start the service
                startService(stopIntent);
            }

            // flag the menu item as handled
            flag = true;
		}
		else if(id == R.id.download) {
			// can download?
			if(audioCacheService != null) {
				// download the current track now
				audioCacheService.download(getCurrentUri(), false, false);
			}
			else {
				// build the download intent
				Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				// add the URI
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUri());
				// disable autoplay
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

				// start the service to begin this download
				startService(downloadIntent);
			}

			// flag the menu item as handled
		    flag = true;
		}
		else if(id == R.id.cancel_download) {
			// can cancel download?
			if(audioCacheService != null) {
				// cancel the download
				audioCacheService.cancelDownload(getCurrentUri());
			}

			// flag the menu item as handled
		    flag = true;
		}
		else if(id == R.id.delete) {
			// is the cache service bound?
			if(audioCacheService != null) {
				// delete the current track
				audioCacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				// build the delete intent
				Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				// add the URI
				downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUri());

				// start the service to delete this file
				startService(downloadIntent);
			}

			// flag the menu item as handled
		    flag = true;
		}
		else if(id == R.id.goto_current_track) {
			if(playlist != null) {
				// grab the current track of the playlist
				int currentTrack = playlist.getCurrentIndex();

				if(currentTrack != -1) {
					// go to the current track
					showTrack(currentTrack);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			// flag the menu item as handled
			flag = true;
		}
		else if(id == R.id.share) {
			// text to share
			String subject = "";

			// title of the activity
		    String title = getTitle().toString();

			// get the track
			if(playlist != null) {
				// get the current track
				AudioItem currentTrack = playlist.getItem(trackIndex);

				// is this a valid item?
				if(currentTrack != null) {
					// grab the title
					subject = currentTrack.title;

					// grab the artist, album and date
					String artist = currentTrack.artist;
					String album = currentTrack.album;
					String date = currentTrack.date;

					// determine whether the artist, album and date are populated
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					// does this track have any metadata?
					if(hasArtist == true || hasAlbum == true || hasDate == true) {
						// Example: title "Ep", artist "A", album "B" and a parseable date give "Ep
						// (A, B, <date>) <uri>". A date DateParser cannot parse is left out.
						subject += " (";

						// does this track have artist information?
						if(hasArtist == true) {
							// add the artist
							subject += artist;

							// does this track also have album information?
							if(hasAlbum == true) {
								// add the album
								subject += ", " + album;
							}

							// does this track also have a date?
							if(hasDate == true) {
								// parse the date
								Date theDate = DateParser.parse(date);

								if(theDate != null) {
									// add the date
									subject += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						// does this track have album information?
						else if(hasAlbum == true) {
							// add the album
							subject += album;

							// does this track also have a date?
							if(hasDate == true) {
								// parse the date
								Date theDate = DateParser.parse(date);

								if(theDate != null) {
									// add the date
									subject += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						// does this track have only a date?
						else if(hasDate == true) {
							// parse the date
							Date theDate = DateParser.parse(date);

							if(theDate != null) {
								// add the date
								subject += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						// add the closing parenthesis
						subject += ")";
					}

					subject += " ";

					subject += currentTrack.uri;
				}
			}
			else {
				// Without a playlist, the activity title is shared on its own, with no URI.
				subject = title;
			}

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			startActivity(sharingIntent);

			// flag the menu item as handled
			flag = true;
		}
		else if(id == R.id.preferences) {
            // The play mode preference is read again in onStart when this activity returns to the
            // front.
            Intent preferenceIntent = new Intent(this, PodcastPreferences.class);

            startActivity(preferenceIntent);

		    flag = true;
		}
		else {
            // event was not handled
			flag = super.onOptionsItemSelected(item);
		}

		return flag;
	}

    @Override
    protected void onPause() {
    	super.onPause();
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is visible only when the service holds this playlist, its current index is
		// known (not -1), and that index differs from the shown track.
		if(goToCurrentItem != null) {
			// enable or disable the "goto current file" menu item
			if(playlist != null && audioService != null) {
				// reference to the current playlist in the service
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// grab the current track index
				int currentIndex = playlist.getCurrentIndex();

				// set the options menu visibility
				goToCurrentItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				// set the options menu visibility
				goToCurrentItem.setVisible(false);
			}
		}

		// enable or disable the "download" and "cancel download" menu items
		if(downloadEnabled == true && audioCacheService != null && playlist != null) {
			// grab the current track's URI
			String uri = getCurrentUri();

			// grab the channel at the current position
			AudioItem item = playlist.getItem(trackIndex);

			// remote file and not downloaded?
			boolean showItem = item != null && item.isRemote() == true && audioCacheService.isDownloaded(uri) == false;

			// enable or disable the "download" menu item
			if(downloadItem != null) {
				// These mirror updateDownloadMenuItems but are also gated by the static
				// downloadEnabled flag.
				downloadItem.setVisible(showItem == true && canDownload(uri) == true);
			}

			// enable or disable the "cancel download" menu item
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showItem == true && isDownloading(uri) == true);
			}

			// enable or disable the "delete" menu item
			if(deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() == true && audioCacheService.isDownloaded(getCurrentUri()) == true);
			}
		}
		else {
			// enable or disable the "download" menu item
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}

			// enable or disable the "cancel download" menu item
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			// enable or disable the "delete" menu item
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The "Track" key is read back in onCreate. onStart then shows that index once the
		// playlist is loaded. After recreation, the launch intent's TRACK_INDEX is only used while
		// trackIndex is still -1.
		super.onSaveInstanceState(outState);

		// save the track index into the state
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist comes from the playlist manager. The shown track is trackIndex if already set,
	 * otherwise the launch intent's TRACK_INDEX. A value of -1 shows nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if(playlist == null) {
			// playlist manager is valid
			playlist = Podcast23611_PlaylistManager.getCurrentPlaylist();

			// grab the playlist
			playlist = Podcast23611_PlaylistManager.getCurrentPlaylist();
		}

		// the activity does have a playlist
		if(playlist != null) {
			// the track index is set
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				// the user was launching the activity from another activity
				Intent activityIntent = this.getIntent();

				// the intent is valid
				if(activityIntent != null) {
					// get the chosen track
					int pos = activityIntent.getIntExtra("TRACK_INDEX", -1);

					if(pos != -1) {
						showTrack(pos);
					}
				}
			}
		}

		// determine the play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// audio service is not bound
		if(audioBound == false && audioBindPending == false) {
			// flag that the service is in the process of binding
			audioBindPending = true;

			// build the start intent
			Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, getApplicationContext(), AudioService.class);

			// put the player type
			startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

			// bind the service to this activity
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// the cache service is not bound
		if(cacheBound == false && cacheBindPending == false) {
			// flag that the service is in the process of binding
			cacheBindPending = true;

			// build the start intent
			Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// bind the service to this activity
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters it and nulls
		// the field, so the next onStart registers a new one.
		if(audioReceiver == null) {
			// create an intent filter for the broadcast receiver
			IntentFilter audioFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// allocate the broadcast receiver
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null) {
				// register the receiver for the filter
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if(downloaderReceiver == null) {
			// create an intent filter for the broadcast receiver
			IntentFilter downloaderFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// allocate the broadcast receiver
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null) {
				// register the receiver for the filter
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if(cacheReceiver == null) {
			// create an intent filter for the broadcast receiver
			IntentFilter cacheFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// allocate the broadcast receiver
			cacheReceiver = new AudioCacheServiceReceiver();

			if(cacheReceiver != null) {
				// register the receiver for the filter
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// update the controls
		syncPlaybackUi();
	}

	/**
	 * The cache is saved under the same filename switched to on connect. When the cache service is
	 * unbound, an intent starts it to do the save.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if(audioCacheService != null) {
            // save the cache
            audioCacheService.saveCache("Podcast23611_cache.dat");
        }
        else {
            // build the intent
            Intent saveCacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            // set the cache filename
            saveCacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23611_cache.dat");

            // start the service to save the cache
            startService(saveCacheIntent);
        }

		// Unbinding pairs with the bind made in onStart. The flags are cleared here, so the next
		// onStart binds again. Until onServiceConnected runs again, audioService stays null, and
		// every handler treats null as "not bound".
		if(audioBound == true) {
			// unbind the service from this activity
			unbindService(audioConnection);

			// flag that the service is no longer bound
			audioBound = false;
			audioBindPending = false;

			audioService = null;
		}

		if(cacheBound == true) {
			// unbind the service from this activity
			unbindService(cacheConnection);

			// flag that the service is no longer bound
			cacheBound = false;
			cacheBindPending = false;

			audioCacheService = null;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}

		// clear the status view
		statusView = null;
		// These views are nulled so they are looked up again through findViewById after the
		// activity restarts.
		seekBar = null;
	}

	/**
	 * -1 means no swatch body color, and then the backgrounds are left unchanged. A title color of
	 * -1 makes applyToolbarColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bodyTextColor, final int titleTextColor) {
		if(bodyTextColor != -1) {
			// remember the swatch color
			swatchColor = bodyTextColor;

			// get the play controls
			LinearLayout playControls = (LinearLayout)findViewById(R.id.music_controls);

			if(playControls != null) {
				// update the background color of the controls
				playControls.setBackgroundColor(swatchColor);
			}

			// get the episode header
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

			if(episodeHeader != null) {
				// update the background color of the header
				episodeHeader.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(titleTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
