/*
 * Drives the detail screen for one podcast episode: it shows the selected playlist track and lets
 * the user play, pause, rewind, stream, download or delete it. Work is handed to two bound
 * services: AudioService plays the audio and AudioCacheService tracks downloads, saved positions
 * and per-item states. onStart binds both services and registers three broadcast receivers, and
 * onStop saves the cache file, unbinds the services and unregisters the receivers, so the two
 * methods must stay paired. Every receiver first checks that a broadcast concerns the displayed
 * track, by comparing its URI with getCurrentItemUri or its track index with trackIndex. A
 * receiver then refreshes the status text, the seek bar, the play and pause buttons and the
 * options-menu visibility. State lives in nullable fields that may be empty at any moment, so
 * nearly every method checks them for null first.
 */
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
import android.os.Parcelable;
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

/**
 * The activity shows the track at trackIndex within playlist, which is shared with the audio
 * service when both refer to the same playlist; audioService and cacheService are null outside the
 * window between a service connection and onStop.
 */
public class Podcast23614_Episode extends AndromoActivity {
	/**
	 * Shown as the listener on the pause button and, while playback of this track is shown, on the
	 * whole buttons area; see setPlayPauseVisibility.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Starts playback in the mode read from the preferences in onStart, so a tap follows the
	 * user's stream or download choice rather than always streaming.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reacts to cache service broadcasts, but only those about this podcast's cache file or about
	 * the URI of the displayed track; broadcasts about other items are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// LOADED carries the cache file name rather than a URI; only this podcast's file
			// changes which download, cancel and delete items should be shown.
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

				if (cacheFilename != null && cacheFilename.equals("Podcast23614_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				// The non-empty check matters because getCurrentItemUri returns an empty string
				// when no track is loaded, and an empty URI must not be taken as a match.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						// The progress bar is looked up lazily because this broadcast can arrive
						// before any download progress broadcast has cached the view.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateDownloadMenuItems();

						// Check if we should start playing
						if (intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false)) {
							final Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							// Download-and-play finished: the status is shown as PLAYING at once,
							// before the service has confirmed that playback started.
							setStatusText(CacheItem.CacheState.PLAYING);

							if (cacheService != null && playlist != null) {
								// -1 stands for "the service holds another track or none". In that
								// case the status is stored without a position, so the saved
								// position is left as it was.
								final int currentPositionMs = (isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1);
								if (currentPositionMs != -1) {
									cacheService.setItemStatusWithProgress(fromUri, currentPositionMs, CacheItem.CacheState.PLAYING);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
							}

							// Player type 2 is the same value that STATE_CHANGED handling and
							// onServiceConnected compare against, so the service's later
							// broadcasts are accepted by this screen.
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

							startAudioService(playIntent);
						} else {
							// Without the autoplay flag the file is only marked DOWNLOADED; the
							// saved position is kept the same way as in the autoplay branch.
							setStatusText(CacheItem.CacheState.DOWNLOADED);

							if (cacheService != null && playlist != null) {
								final int currentPositionMs = (isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1);
								if (currentPositionMs != -1) {
									cacheService.setItemStatusWithProgress(fromUri, currentPositionMs, CacheItem.CacheState.DOWNLOADED);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						// The deleted message replaces the status for a while before the runnable
						// below puts back the real state.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							// After 4500 ms the status is rebuilt. Playing or paused in the
							// service wins; otherwise the cache service's state for the current
							// URI is shown. If neither service is bound, only the menu is
							// refreshed.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentItemUri()));
										}
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentItemUri()));
									}

									updateDownloadMenuItems();
								}

							}, 4500);
						}

						// The toast is shown right away, independent of the delayed status
						// restore.
						Toast.makeText(Podcast23614_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						// A cancelled download leaves the item streamable again, so the menu items
						// are recomputed.
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						final String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

						// A non-empty message from the service is shown formatted into the error
						// string; otherwise the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentItemUri())) {
						final String statusBundle = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");

						if (statusBundle != null) {
							// The STATUS extra must hold the exact name of a CacheState constant;
							// Enum.valueOf throws IllegalArgumentException for any other string.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusBundle);
							setStatusText(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to playback broadcasts from the audio service and keeps buttons, seek bar and status
	 * in step with the service's real state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
				final String stateBundle = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
				final int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
				final Parcelable currentItemBundle = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");
				final AudioItem currentItem = (AudioItem)currentItemBundle;

				// A state change is applied only when it comes from player type 2, the service's
				// current index equals the displayed track and the broadcast item is the same as
				// the playlist's current item; anything else counts as another track playing.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateBundle);

					// The pause button is shown only while Playing; Paused, Stopped and Preparing
					// all show the play button.
					setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();

						// resolveStatus prefers the cache state, e.g. DOWNLOADED for a cached
						// file, and falls back to PLAYING only when the cache reports NONE.
						setStatusText(resolveStatus(getCurrentItemUri(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();

						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped clears the position to 0:00; the cache-recorded state, or
						// STOPPED, which setStatusText shows as empty text, becomes the status.
						resetProgress();
						startBlink();

						setStatusText(resolveStatus(getCurrentItemUri(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						// Buffering is shown only for remote items that are not yet downloaded,
						// because a cached file plays from local storage without buffering.
						startBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-current-track menu entry is rechecked only when playback has
					// started.
					if (AudioService.PlaybackState.valueOf(stateBundle) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// The service is busy with another track or playlist, so this screen falls
					// back to a zero position and a play button.
					resetProgress();
					setPlayPauseVisibility(false);
					startBlink();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
				final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

				// Position broadcasts name the file, so this screen only follows them for the
				// displayed track's URI.
				if (isCurrentTrack(filename)) {
					final int seekPosition = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// Each position is also written to the cache so that reopening the track later
					// resumes there through updateProgressFor.
					if (cacheService != null) {
						cacheService.setItemProgress(filename, seekPosition);
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
				final int newTrackIndex = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);

				// The service moved to another track; loadTrack makes the screen follow it, and an
				// equal index is skipped so nothing is redrawn.
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte-level download progress for the displayed track and hides the progress bar when a
	 * download stops.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
					long progressBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

					// With a known total the bar and a "x of y" message are shown; with a zero or
					// missing total only the downloaded amount can be reported.
					if (totalBytes > 0)  {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormatter.toKilobytes(progressBytes);
						int max = TimeFormatter.toKilobytes(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar stays visible only while progress is below max, so once
							// progress reaches max, e.g. 2048 of 2048, it is hidden.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Progress can change which of download and cancel should be visible, so the
					// menu is rechecked on every progress broadcast.
					updateDownloadMenuItems();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				// Same cancel handling as the cache receiver, plus hiding the byte progress bar.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri())) {
					String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

					// As in the cache receiver, a non-empty error text is preferred over the
					// generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
		}
	}

	// UI elements
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Bound cache service, valid only between onServiceConnected and onStop or a disconnect.
	 */
	private AudioCacheService cacheService;
	/**
	 * cacheServiceBound is set when the connection arrives; cacheServiceBinding is set when
	 * bindService is requested, so onStart does not bind twice while a request is pending.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	int podcastId = -1;
	/**
	 * Index of the displayed playlist item; -1 means no track is loaded yet. It is saved under
	 * "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;

	/**
	 * Toggled on each blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;

	/**
	 * Comes from Podcast23614_PlaylistManager, or is replaced by the service's own instance when
	 * both describe the same playlist.
	 */
	private Playlist playlist;

	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Defaults to streaming and is reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private boolean showShareAction = true;

	/**
	 * Static, so it applies to every instance of this screen; when false the download, cancel and
	 * delete menu items stay hidden.
	 */
	private static boolean downloadEnabled = true;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * These options-menu items are captured in onCreateOptionsMenu so broadcast handlers can
	 * toggle them without rebuilding the menu.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/**
	 * The title is read from resources; the play paths call this too and ignore the returned
	 * string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Title
		String activityTitle;

		// Title
		activityTitle = getString(R.string.Podcast23614_activity_title);

		return activityTitle;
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
		String[] recents = getResources().getStringArray(R.array.activity_000_classes);
		return recents;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" theme name.
		return (themeChecker.isParentReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		// bodyTextColor -1 makes applyToolbarColor fall back to the theme's toolbar text colour.
		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The cache state wins unless it is NONE. For example, a cached episode reports DOWNLOADED
	 * rather than the PLAYING default, while an unknown item, or an unbound cache service, gives
	 * the default.
	 */
	private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = (cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheState.NONE);

		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Accent used to tint the play and pause icons and the time, status, track and date texts; it
	 * is replaced by applyToolbarColor.
	 */
	private int accentColor = 0xDFFFFFFF;

	private void applyToolbarColor(int bodyTextColor) {
		// With -1 the colour comes from the theme's toolbar attribute, and it is kept unchanged if
		// that attribute resolves to 0.
		if (bodyTextColor == -1) {
			int commonTextColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (commonTextColor != 0) {
				accentColor = ThemeUtils.getTextColor(this, commonTextColor);
			}
		} else {
			accentColor = bodyTextColor;
		}

		// Get the color ImageViews and set their colors
		final ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (playButtonImage != null) {
			// SRC_IN paints the icon's opaque shape in the accent colour while keeping its
			// transparency.
			playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Get TextViews with accented colors
		final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);;
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);;
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	private View buttonsView;

	private TextView totalTimeText;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * audioServiceConnected is set once the binder arrives; audioBindRequested is set once
	 * bindService is called, so onStart and startAudioService do not bind twice.
	 */
	private boolean audioServiceConnected;

	private boolean audioBindRequested;

	private AudioService audioService;

	private TextView statusText;

	private TextView currentTimeText;

	/**
	 * Wires buttons and context menus, then loads a track only when a playlist is already held;
	 * otherwise onStart loads the playlist and track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Pass this up to the parent activity
		super.onCreate(savedInstanceState);

		// Set up the activity-specific code
		setToolbarTitle(R.string.Podcast23614_activity_title);

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		// Registering each control for a context menu lets a long press open the play, download
		// and delete choices built in onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The podcast resource id is looked up once and later used to name the podcast in
		// loadTrack's analytics text.
		if (podcastId == -1) {
			podcastId = ResourceUtils.getResourceId(this, "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614");
		}

		Intent callerIntent;

		// Restoring "Track" here lets onStart reload the same episode after recreation even if
		// nothing is loaded yet.
		if (savedInstanceState != null) {
			// Restore saved instance state
			trackIndex = savedInstanceState.getInt("Track");

			// If we have the playlist, load the track we saved
			if (playlist != null && trackIndex != -1) {
				// Load this playlist and the correct track
				loadTrack(trackIndex);
			}
		}

		if (playlist != null) {
			// If we don't have a track index, grab the caller intent
			if (trackIndex == -1) {
				callerIntent = getIntent();

				if (callerIntent != null) {
					// Check if we have a track index to play
					int newTrackIndex = callerIntent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast23614_PlaylistManager.getCurrentPlaylist();

					// Load this playlist and the correct track
					loadTrack(newTrackIndex);
				}
			}
		}

		// Ad setup
		View contentAdView = findViewById(R.id.contentAdLayout);

		AdManager.initialize();
		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The theme's accent is applied before any toolbar swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// If we got a menu, localize it
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Check external storage
			if (cacheService != null && playlist != null) {
				// Get the current music type
				final AudioItem playlistItem = playlist.getItem(trackIndex);

				// A missing playlist item is treated like a local one here, so only the play,
				// pause and stop choices are offered.
				if (playlistItem == null || !playlistItem.isRemote() || cacheService.isDownloaded(getCurrentItemUri())) {
					if (audioService != null) {
						// Check if we've paused playback
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
						}

						// Check if we've stopped playback
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// Check if we've paused playback
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
						}
					}
				} else {
					// Download entries need downloads enabled and a cache state outside QUEUED,
					// DOWNLOADING, DOWNLOADED and PLAYING; see isDownloadable.
					if (downloadEnabled && isDownloadable(getCurrentItemUri())) {
						addMenuItemIfMissing(menu, MENUITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, MENUITEM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
					}

					if (isDownloading(getCurrentItemUri())) {
						addMenuItemIfMissing(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					// Offer streaming only when the item isn't already streaming, downloading, downloaded or playing
					String streamUri = getCurrentItemUri();
					boolean isStreamable = true;

					if (cacheService != null) {
						CacheItem.CacheState audioStatus = cacheService.getStatus(streamUri);

						// For example, a STREAMING or PAUSED item gets no stream entry, while
						// NONE, CANCELLED or ERROR keep it.
						isStreamable = (audioStatus != CacheItem.CacheState.STREAMING && audioStatus != CacheItem.CacheState.DOWNLOADING && audioStatus != CacheItem.CacheState.DOWNLOADED && audioStatus != CacheItem.CacheState.PLAYING && audioStatus != CacheItem.CacheState.PAUSED);
					}

					if (isStreamable) {
						addMenuItemIfMissing(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
					}

					// isCurrentTrackPlaying checks audioService first, so the isPlaying call runs
					// only with a bound service.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
					}

					// Check if we've stopped playback
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
					}
				}

				// Rewind appears only when the bar is past 0, since there is nothing to rewind
				// otherwise.
				if(seekBar != null) {
					if(seekBar.getProgress() > 0) {
						addMenuItemIfMissing(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
					}
				}

				// Check if we can delete this file
				if (cacheService.isDownloaded(getCurrentItemUri())) {
					addMenuItemIfMissing(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds an entry only if its id is not already there, so a choice reached by two branches
	 * appears once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int title) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case MENUITEM_PLAY:
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case MENUITEM_PAUSE:
				// Pausing applies only when the service is on this same track; otherwise the tap
				// does nothing.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}

				handled = true;
				break;

			case MENUITEM_STOP:
				// Stop is sent as a service intent whenever the service holds this playlist,
				// whichever track it is on.
				if (isPlaylistPlaying()) {
					startService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}

				handled = true;
				break;

				case MENUITEM_REWIND:
				// Seeks the service to 0 and stores 0 as the cached progress; the bar is reset
				// only when the service is on this track, since otherwise it shows this track's
				// own saved position.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();

						if (playlistItem != null) {
							cacheService.setItemProgress(playlistItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				handled = true;
				break;

			case MENUITEM_STREAM:
				playWithMode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case MENUITEM_DOWNLOAD_ONLY:
				// With a bound cache service the download is requested directly, with autoplay
				// off; otherwise a DOWNLOAD intent carrying the URI and AUTOPLAY false starts the
				// service.
				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false, false);
				} else {
					final Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemUri());
					downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}

				handled = true;
				break;

			case MENUITEM_DOWNLOAD_AND_PLAY:
				if (cacheService != null) {
					// Same as download-only but with autoplay on, which makes the cache receiver
					// start playback once the file arrives.
					cacheService.download(getCurrentItemUri(), false, true);
				} else {
					final Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemUri());
					downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case MENUITEM_DELETE:
				// Deletion goes through the bound service when available, otherwise through a
				// DELETE intent; the DELETED broadcast then updates this screen.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentItemUri());
				} else {
					final Intent deleteIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemUri());
					startService(deleteIntent);
				}

				handled = true;
				break;

			case MENUITEM_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentItemUri());
				}

				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return (handled);
	}

	/**
	 * Context menu ids 11 to 19; each must stay distinct because onContextItemSelected switches on
	 * them and addMenuItemIfMissing deduplicates by them.
	 */
	private final static int MENUITEM_PLAY = 15;
	private final static int MENUITEM_PAUSE = 16;
	private final static int MENUITEM_STOP = 17;
	private final static int MENUITEM_REWIND = 18;
	private final static int MENUITEM_STREAM = 14;
	private final static int MENUITEM_DOWNLOAD_ONLY = 12;
	private final static int MENUITEM_DOWNLOAD_AND_PLAY = 11;
	private final static int MENUITEM_DELETE = 19;
	private final static int MENUITEM_CANCEL_DOWNLOAD = 13;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get our menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The superclass's three-argument variant receives the inflater and finishes building the
		// menu.
		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				// Show the current track
				if (playlist != null) {
					// Jumps to the playlist's current index when there is one; -1 means nothing is
					// current, and a toast says so.
					int playbackIndex = playlist.getCurrentIndex();

					if (playbackIndex != -1) {
						loadTrack(playbackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.share:
				// Shares plain text of the form title (artist, album, date) followed by the item
				// URI, or just the activity title when no playlist is loaded.
				String audioSection = "";
				String audioDisplayName = getTitle().toString();

				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null) {
						String itemName = playlistItem.title;
						String artist = playlistItem.artist;
						String album = playlistItem.album;
						String dateString = playlistItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (dateString != null && dateString.length() > 0);

						// For example, title "Ep 5" with album "Talks" and no artist gives "Ep 5
						// (Talks, <short date>) " plus the URI; a date that does not parse is left
						// out.
						if (hasArtist || hasAlbum || hasDate) {
							itemName += " (";

							if (hasArtist) {
								itemName += artist;

								if (hasAlbum) {
									itemName += ", " + album;
								}

								if (hasDate) {
									Date pubDate = DateParser.parse(dateString);

									if (pubDate != null) {
										itemName += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemName += album;

								if (hasDate) {
									Date pubDate = DateParser.parse(dateString);

									if (pubDate != null) {
										itemName += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date pubDate = DateParser.parse(dateString);

								if (pubDate != null) {
									itemName += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							itemName += ")";
						}

						itemName += " ";

						audioSection = itemName;

						audioSection += playlistItem.uri;
					}
				} else {
					audioSection = audioDisplayName;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				String subject;

				// The built section is inserted into the listening_to string resource, which
				// becomes the shared text.
				subject = getString(R.string.listening_to, audioSection);
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					startService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}

				handled = true;
				break;

				case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();

						if (playlistItem != null) {
							cacheService.setItemProgress(playlistItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				handled = true;
				break;

			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false, false);
				} else {
					Intent storeAudio = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					storeAudio.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemUri());
					storeAudio.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
					startService(storeAudio);
				}

				handled = true;
				break;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentItemUri());
				} else {
					Intent deleteFile = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteFile.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemUri());
					startService(deleteFile);
				}

				handled = true;
				break;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentItemUri());
				}

				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return (handled);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Dump the new intent as the activities intent
		if (intent != null) {
			setIntent(intent);

			Playlist callerPlaylist = Podcast23614_PlaylistManager.getCurrentPlaylist();

			if (callerPlaylist != null) {
				// Load the new playlist and track index
				playlist = callerPlaylist;
			}

			// Check if we have a track index to play
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (newTrackIndex != -1) {
				// Process new track index here
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show/hide the current track menu item
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// Go-to-current-track is shown when the service holds this playlist, has a current
				// index, and that index is a different track from the one on screen.
				gotoCurrentItem.setVisible(hasPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentUri = getCurrentItemUri();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			// Streaming here means a remote item that is not yet in the cache; only then do
			// download and cancel apply.
			boolean isStreaming = (playlistItem != null && playlistItem.isRemote() && !cacheService.isDownloaded(currentUri));

			if (downloadItem != null) {
				downloadItem.setVisible(isStreaming && isDownloadable(currentUri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreaming && isDownloading(currentUri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && cacheService.isDownloaded(getCurrentItemUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current track
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist comes from the manager only when none is held, so one adopted from the
		// service or from onNewIntent is kept.
		if (playlist == null) {
			playlist = Podcast23614_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast23614_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				// Load this playlist and the correct track
				loadTrack(trackIndex);
			} else {
				Intent callerIntent = getIntent();

				if (callerIntent != null) {
					int newTrackIndex = callerIntent.getIntExtra("TRACK_INDEX", -1);

					if (newTrackIndex != -1) {
						// Load this playlist and the correct track
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// Re-read on every start so a change made on the preferences screen applies when the user
		// returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// Both flags are checked so a bind already requested but not yet connected is not
		// repeated.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;

			final Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop nulls the
		// fields so the next start registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Set up the filter for receiving notices from the file downloader
		if (fileDownloaderReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
			audioFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, audioFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();

			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, cacheFilter);
			}
		}

		// Make sure the seekbar is up to date
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves the cache, unbinds and unregisters, then drops the cached status and seek bar
		// views.
		super.onStop();

		// The cache is saved under this podcast's file name, directly when bound, otherwise
		// through a SAVE_CACHE intent to the service.
		if (cacheService != null) {
			cacheService.saveCache("Podcast23614_cache.dat");
		} else {
			Intent saveCache = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCache.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23614_cache.dat");
			startService(saveCache);
		}

		// Tear down the connection with the audio service
		if (audioServiceConnected) {
			// Both flags are cleared with the unbind so the next onStart binds again.
			unbindService(audioConnection);

			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Tear down the Cache service
		if (cacheServiceBound) {
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// These views are looked up again on their next use.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Looks up the seek bar on first use and caches it; returns null if the layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Returns the bar's progress, or 0 when there is no bar; play requests pass this value as
	 * SEEK_TO.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;

		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	/**
	 * Shows the cache service's state for a URI; without a bound cache service the status is left
	 * as it was.
	 */
	private void updateStatusFor(String filename) {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(filename);

			setStatusText(status);
		}
	}

	/**
	 * Restores a saved position from the cache; 0 or less leaves the bar and time unchanged.
	 */
	private void updateProgressFor(String filename) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(filename);

			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	/**
	 * Shows the go-to-current-track entry only while the service holds this playlist on a
	 * different track, and invalidates the menu only when visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible;

			if (audioService == null || trackIndex == -1 || !isPlaylistPlaying() || (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
				shouldBeVisible = false;
			} else {
				shouldBeVisible = true;
			}

			if (isVisible != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only if one of
	 * them changed, so frequent progress broadcasts do not rebuild the menu each time.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentItemUri();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			boolean isStreaming = (playlistItem != null && playlistItem.isRemote() && !cacheService.isDownloaded(currentUri));

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = (isStreaming && isDownloadable(currentUri));

				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, cancel here is tied to the DOWNLOADING state alone,
				// not QUEUED.
				boolean shouldBeVisible = isStreaming && (cacheService != null && cacheService.getStatus(currentUri) == CacheItem.CacheState.DOWNLOADING);

				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = playlistItem != null && playlistItem.isRemote() && cacheService.isDownloaded(getCurrentItemUri());

				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Starts the service with the given intent so it keeps running after unbinding, then binds if
	 * not yet connected; when already connected the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent startIntent) {
		startService(startIntent);

		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false when the cache service is not bound.
	 */
	private boolean isDownloading(String filename) {
		boolean isDownloading = false;

		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(filename);

			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				isDownloading = true;
			}
		}

		return (isDownloading);
	}

	/**
	 * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false when no
	 * cache service is bound, so downloads are never offered without it.
	 */
	private boolean isDownloadable(String filename) {
		boolean downloadable = false;

		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(filename);

			if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
				downloadable = true;
			}
		}

		return (downloadable);
	}

	/**
	 * Chooses how to play the displayed track: assets and local files play directly, remote files
	 * play from the cache or stream, and in the other mode a not-yet-cached remote file is
	 * downloaded with autoplay.
	 */
	private void playWithMode(PlayMode playMode) {
		// If we never loaded, we can't play
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service is given this playlist and player type 2 before the PLAY intent, so the
		// TRACK_INDEX in the intent refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}

		// Grab the track we want to play here
		final AudioItem playlistItem = playlist.getItem(trackIndex);
		int resumePositionMs = 0;

		if (playlistItem != null) {
			// Local audio resumes from the bar's current position, which is also stored as the
			// item's cached progress.
			if (playlistItem.isAsset() || playlistItem.isLocalFile()) {
				final Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

				resumePositionMs = getSeekPosition();

				playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", resumePositionMs);
				if (cacheService != null) {
					cacheService.setItemProgress(playlistItem.uri, resumePositionMs);
				}

				setStatusText(CacheItem.CacheState.PLAYING);

				startAudioService(playIntent);
			} else if (playlistItem.isLiveStream()) {
			} else if (playlistItem.isRemote()) {
				// Every remote path needs the cache service to know whether a copy exists; without
				// it only an error toast appears.
				if (cacheService != null) {
					if (cacheService.isDownloaded(playlistItem.uri)) {
						final Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

						resumePositionMs = getSeekPosition();

						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", resumePositionMs);
						cacheService.setItemProgress(playlistItem.uri, resumePositionMs);

						// If the service is already streaming this same URI, the label stays
						// STREAMING even though a cached copy now exists.
						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							setStatusText(CacheItem.CacheState.STREAMING);
						} else {
							setStatusText(CacheItem.CacheState.PLAYING);
						}

						startAudioService(playIntent);
					} else if (playMode == PlayMode.STREAM) {
						final Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

						resumePositionMs = getSeekPosition();

						playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", resumePositionMs);
						cacheService.setItemProgress(playlistItem.uri, resumePositionMs);

						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
							setStatusText(CacheItem.CacheState.PLAYING);
						} else {
							setStatusText(CacheItem.CacheState.STREAMING);
						}

						startAudioService(playIntent);
					} else {
						// Download mode: the position is saved first so playback starts there
						// after the download; a false result from download shows an error toast.
						if (isDownloadable(playlistItem.uri)) {
							String fromUri = playlistItem.uri;

							if (fromUri != null && fromUri.length() > 0) {
								if (StorageUtils.isStorageAvailable()) {
									// Storage availability is checked first, and an unavailable
									// storage area gets its own toast.
									cacheService.setItemProgress(playlistItem.uri, getSeekPosition());

									if (!cacheService.download(fromUri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Pauses only when the service holds this playlist on this track; the cache state is set to
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex) {
			// Mark the cached item as paused
			if (cacheService != null) {
				cacheService.setItemStatus(getCurrentItemUri(), CacheItem.CacheState.PAUSED);
			}

			// Relay this to the audio service
			final Intent pauseIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * True when the service holds the same playlist, whatever its track or playback state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Adds to isPlaylistPlaying the condition that the service's current track is the displayed
	 * index.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
	}

	/**
	 * Null and empty names never match, even when no track is loaded and the current URI is empty
	 * too.
	 */
	private boolean isCurrentTrack(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentItemUri()));
	}

	private String getCurrentItemUri() {
		// Empty when no playlist is loaded or it has no item at the track index.
		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
		return (item != null ? item.uri : "");
	}

	/**
	 * Shows the item at the given index: title, "n of total", relative date, description, status,
	 * saved position and duration, then syncs the buttons and status with the service. An index
	 * with no item leaves everything, trackIndex included, unchanged.
	 */
	private void loadTrack(int pendingTrackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem playlistItem = playlist.getItem(pendingTrackIndex);

		if (playlistItem == null) {
			return;
		}

		trackIndex = pendingTrackIndex;

		String song = playlistItem.title;
		String details = playlistItem.description;
		String dateString = "";

		// A date that parses is shown relative to now with abbreviated units; one that does not
		// parse is shown as the raw string.
		if (playlistItem.date != null && playlistItem.date.length() > 0) {
			Date pubDate = DateParser.parse(playlistItem.date);
			Date now = new Date();

			if (pubDate != null) {
				dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = playlistItem.date;
			}
		}

		// Set the fields
		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(song);
		}

		final TextView trackText = (TextView)findViewById(R.id.track_text);

		if (trackIndex == -1 || playlist == null) {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		} else {
			// The index is zero-based, so index 0 in a 12-item playlist gives the arguments 1 and
			// 12.
			String trackBundle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackText != null) {
				trackText.setText(trackBundle);
				trackText.setVisibility(View.VISIBLE);
			}
		}

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		final TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description is replaced by the no_description string.
			if (details != null) {
				descriptionText.setText(details);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		final View artistView = (View)findViewById(R.id.artist_line);

		String artist = "";
		final TextView artistText = (TextView)findViewById(R.id.artist_text);

		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}

			if (artistView != null) {
				artistView.setVisibility(View.VISIBLE);
			}

			if (artistText != null)  {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}

			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}

			if (artistText != null)  {
				artistText.setVisibility(View.GONE);
			}
		}

		// The status and cached progress are taken from the cache before the live service state
		// below overrides them.
		updateStatusFor(playlistItem.uri);
		updateProgressFor(playlistItem.uri);

		// Load the duration
		if (playlistItem.duration > 0) {
			// The duration is only applied when positive; the bar's max is the duration times
			// 1000, e.g. 90 becomes 90000, the same scale as the positions the service reports.
			setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(playlistItem.duration * 1000);
			}
		}

		// The menu entries depend on the new trackIndex, so they are rechecked after it changes.
		updateGotoCurrentItem();
		updateDownloadMenuItems();

		// Reflect the audio service's playback state
		if (audioService != null) {
			// Same state handling as the STATE_CHANGED broadcast, so a freshly loaded track
			// reflects what the service is doing now.
			setPlayPauseVisibility(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();

				setStatusText(resolveStatus(getCurrentItemUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();

				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();

				setStatusText(resolveStatus(getCurrentItemUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		// Analytics category and action
		String httCategory = getActivityTitleForAnalytics();
		String httpAction = "Podcast (" + ResourceUtils.getResourceName(this, podcastId) + ")";
	}

	/**
	 * Sets the bar to 0 and the time to 0:00, looking the bar up if it is not cached.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Writes free text, such as errors and buffering, into the status line instead of a state
	 * label.
	 */
	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other state shows its label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				String statusBundle = status.getLabel(this);

				statusText.setText(statusBundle);
			}
		}
	}

	/**
	 * Looks up and caches the total-time view on first use.
	 */
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Also caches the view that the blink runnable toggles, so blinking has no effect until this
	 * has run once.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	// Sync the seek bar with the audio service or the cached position
	private void updateSeekBar() {
		// The bar is always looked up again here, since onStop clears it; without a bound service
		// nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Make sure we have a seek bar
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isPlaylistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		boolean isCurrentTrack = (isPlaylistPlaying && (audioService.currentTrack == trackIndex));

		// When the service is not prepared or is on another track, the bar shows this track's
		// saved cache position, or 0 if there is none.
		if (!audioService.isPrepared() || !isCurrentTrack) {
			AudioItem pendingItem = null;

			if (playlist != null) {
				pendingItem = playlist.getItem(trackIndex);
			}

			if (cacheService != null && pendingItem != null) {
				int seekPosition = cacheService.getProgress(pendingItem.uri);

				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		} else {
			// For the playing track the bar's range and position come from the service, and the
			// total time is formatted from the service's duration.
			seekBar.setMax(audioService.getDuration());

			int currentPosition = audioService.getCurrentPosition();

			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatTime(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();

			if (duration > 0) {
				setTotalTime(TimeFormatter.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}

			// The progress updater is started only while actually playing; it keeps reposting
			// itself every second.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// Set seek listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count. The service seeks only if it is on this track, but the
				// position is cached either way, so the next play starts from it.
				if (fromUser && audioService != null) {
					boolean isPlaylistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
					boolean isCurrentTrack = (isPlaylistPlaying && (audioService.currentTrack == trackIndex));

					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatTime(progress));

					if (cacheService != null) {
						cacheService.setItemProgress(getCurrentItemUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The pause button is shown only when the service is playing and is on this track.
		setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * One listener of each kind, swapped onto the buttons area by setPlayPauseVisibility.
	 */
	private final PauseClickListener pauseClickListener = new PauseClickListener();
	private final PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Shows exactly one of play and pause and points a tap on the surrounding buttons area at the
	 * matching action.
	 */
	private void setPlayPauseVisibility(boolean isShowPause) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isShowPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isShowPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isShowPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * On connection the service and this screen agree on a playlist: either the service adopts
	 * this one, or this screen adopts the service's.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder's reference may yield null, in which case the connection is ignored and
			// the flags stay unset.
			audioService = (AudioService)binder.serviceReference.get();

			// If we get unbound, ignore this
			if (audioService != null) {
				audioServiceConnected = true;

				// Make sure the seekbar is up to date
				updateSeekBar();

				// Check if we have a playlist
				if (playlist != null) {
					Playlist playPlaylist = audioService.getPlaylist();

					// A service with no playlist, or an empty one, simply takes this screen's
					// playlist.
					if (playPlaylist == null || playPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(playPlaylist)) {
						// When both describe the same playlist, the service's instance is used so
						// indices and state are shared.
						playlist = playPlaylist;
					} else {
						// If we aren't playing or paused, add this playlist
						if (playPlaylist.playbackState == AudioService.PlaybackState.Preparing || playPlaylist.playbackState == AudioService.PlaybackState.Playing || playPlaylist.playbackState == AudioService.PlaybackState.Paused) {
							// Do nothing for now
						} else {
							// A service holding another playlist is switched only when it is not
							// preparing, playing or paused, so active playback of other content is
							// not interrupted.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// Set options menu
					supportInvalidateOptionsMenu();

					// When the service is paused on this very item, the current-time label stops
					// blinking.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							AudioItem playlistItem = playlist.getCurrentItem();

							if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				} else {
					Playlist playPlaylist = audioService.getPlaylist();

					// With no playlist of its own, this screen takes the service's playlist only
					// if it was started for player type 2 by this activity class, matched by full
					// or short class name, and then shows its current track.
					if (playPlaylist != null && playPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String playerClass = Podcast23614_Episode.this.getClass().getName();

						if (playerClass.equals(playPlaylist.activityClassName) || playerClass.contains(playPlaylist.shortClassName)) {
							playlist = playPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the service reference so every path checks for a missing service again.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connection the cache service switches to this podcast's cache file, then the displayed
	 * item's state and position are refreshed.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// If we get unbound, ignore this
			if (cacheService != null) {
				// The LOADED broadcast for this file name later refreshes the download menu
				// entries through the cache receiver.
				cacheService.switchCache("Podcast23614_cache.dat");

				// Check if we have a playlist and load the current item status
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						updateStatusFor(item.uri);

						if (audioService != null) {
							boolean isPlaylistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
							boolean isCurrentTrack = (isPlaylistPlaying && (audioService.currentTrack == trackIndex));

							// The cached position is restored only when the service is not on this
							// track; otherwise updateSeekBar shows the live position.
							if (!isCurrentTrack) {
								updateProgressFor(item.uri);
							}
						} else {
							updateProgressFor(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each time the BlinkTimer runs this runnable, the current-time label flips between visible
	 * and invisible, using blinkVisible to remember the next step.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the timer; the label keeps whichever visibility it had last.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlink() {
		// Wipe out the blink animation and start it over again
		if (blinkTimer != null && currentTimeText != null) {
			// The label is made visible after restarting, so blinking always begins from the
			// visible state.
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Bit of code to update the seek bar
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while the service is playing or paused, and moves the bar only when the
			// service is on the displayed track.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
				boolean isCurrentTrack = (isPlaylistPlaying && (audioService.currentTrack == trackIndex));

				if (isCurrentTrack) {
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reposts itself every 1000 ms while playing; a pause or stop ends the loop, and
				// updateSeekBar starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
}
