/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete it. On start it binds to an audio playback service and an audio cache
 * service and registers three broadcast receivers. The two ServiceConnection callbacks reconcile
 * this screen's playlist with the service's and restore the saved position. The receivers react to
 * playback state, seek position and download events, and act only when the event's URI equals the
 * shown track's (getCurrentFile). Many checks compare trackIndex and the playlist with the
 * service's own, so controls drive the service only when both match. onStop saves the cache,
 * unbinds both services, unregisters the receivers and clears cached views, and the next onStart
 * builds them again.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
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

public class Podcast23608_Episode extends AndromoActivity {

	// ****** CONSTANTS ******

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Menu ids are local to this screen's context menu; onContextItemSelected switches on them and
	 * passes any other id to super.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	// ****** STATIC VARIABLES ******

	// Flag controlling whether the download options are shown
	private static boolean showDownloadOptions = true;

	// Helper to do parent activity work
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	// ****** OBJECT VARIABLES ******
	private ImageButton pauseButton;
	/**
	 * These views are looked up with findViewById the first time a helper needs them and then
	 * cached; onStop clears statusText and seekBar so they are fetched again after a restart.
	 */
	private ImageButton playButton;
	private TextView timeTotal;
	private TextView statusText;
	private TextView timeCurrent;
	private SeekBar seekBar;
	private View buttonsView;

	/**
	 * Looked up lazily by the download receivers; shown while a download for the current track is
	 * in progress and hidden on completion, cancel or error.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Comes from Podcast23608_PlaylistManager or is adopted from the audio service; when both hold
	 * the same list, the service's instance replaces this one so the current index and playback
	 * state are read from one object.
	 */
	private Playlist playlist;
	/**
	 * Set only by onToolbarSwatchReady when it receives a value other than -1.
	 */
	private int swatchColor;
	/**
	 * -1 means not yet resolved; onCreate looks the id up by resource name once.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode within playlist, -1 when none is loaded; saved under the key
	 * Track across recreation and compared with audioService.currentTrack throughout.
	 */
	private int trackIndex = -1;

	// Reference to a menu item used in the prepare options menu call back
	private MenuItem gotoCurrentItem;
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
	 * so every updater checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Flags controlling if we will want to show a share option
	private boolean showShare = true;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; audioService is only
	 * usable while it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, before the async callback arrives, so onStart and startAndBind
	 * do not request a second bind; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;

	/**
	 * The cache service follows the same pattern: cacheBinding guards the pending bind, cacheBound
	 * marks the connected state.
	 */
	private boolean cacheBound = false;
	private boolean cacheBinding = false;
	/**
	 * State applied on the next blinkRunnable tick; the runnable flips it after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Replaced in onStart by the user's preference; playFromSource uses it to decide whether a
	 * remote, not yet downloaded track is streamed or downloaded first.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * Delays the status refresh that follows a deleted-file message.
	 */
	private final Handler handler = new Handler();

	/**
	 * Replaced by applyTint with the toolbar theme's text colour or the swatch control tint, then
	 * applied to the buttons and text views.
	 */
	private int tintColor = -536870913;

	/**
	 * Kept as single instances so updateControlButtons can swap one onto buttonsView without
	 * creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * After this returns non-null, callers use the seekBar field directly, since the lookup has
	 * just stored it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Reference to the service
	 */
	private AudioService audioService;

	/**
	 * Holds a reference to the connection between the Service and the calling Activity.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Adopts the bound service, refreshes the controls, then reconciles playlists. An empty
		// service playlist is replaced by ours, a matching one replaces ours, and a different one
		// is replaced only while the service is not Preparing, Playing or Paused, so playback
		// started from another list keeps running.
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get a reference to the service
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			// Indicate that we are now bound to the service
			if (audioService != null) {
				serviceBound = true;

				// Update the display to reflect the service's current state
				refreshPlayerUi();

				// If we have a playlist, assign it to the player
				if (playlist != null) {

					Playlist servicePlaylist = audioService.getPlaylist();

					// Check if the service already has a playlist before we assign one
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// Player type 2 is the same value this screen sends as PLAYER_TYPE in its
						// intents and expects in STATE_CHANGED broadcasts.
						audioService.playerType = 2;
					} else {

						// We have a playlist in both the service and the activity
						// Check if it is the same playlist, and if so replace ours with the service's reference
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Taking the service's instance means later reads of getCurrentIndex
							// and playbackState see the service's live values.
							playlist = servicePlaylist;
						} else {
							// We have different playlists

							// If the service is not playing or paused, assign ours
							if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// Update menu items
					supportInvalidateOptionsMenu();

					// If we are already playing the track we are supposed to be paused at, update the display
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// When the service sits paused on this very track, the time label stops
						// blinking so the paused position reads steadily.
						AudioItem track = playlist.getCurrentItem();

						if (track != null && track.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				} else // We do not have a local playlist reference, so get one from the service (if it has one)
				{
					// With no local playlist yet, the screen can only show something by adopting
					// the service's list.
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						// Check if this an activity we can take over from
						if (audioService.getPlayerType() == 2) {
							// Without a local playlist, the service's playlist is taken over only
							// when the player type is 2 and this class name either equals
							// activityClassName or contains shortClassName. Otherwise the screen
							// stays empty rather than showing another screen's list.
							String activityClassName = Podcast23608_Episode.this.getClass().getName();

							if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.shortClassName)) {
								playlist = servicePlaylist;
								// Loads the service's current item so the screen opens on what is
								// actually playing.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Called when the service connection is lost; serviceStarting is left as it is, so onStart
		// will not bind again until onStop resets the flags.
		public void onServiceDisconnected(ComponentName className) {
			// Indicate that we are no longer bound to the service
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Reference to the cache service
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Holds a reference to the connection between the Service and the calling Activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Asks the cache service to load this podcast's cache file, then shows the stored status
		// of the shown track and its saved position. The position is skipped when the audio
		// service is on the same playlist and track, because refreshPlayerUi and progressUpdater
		// already show the live position.
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get a reference to the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Marked bound even if the reference turns out null, so onStop still unbinds.
			cacheBound = true;

			if (audioCacheService != null) {
				// Ask the cache service to load our cache
				audioCacheService.switchCache("Podcast23608_cache.dat");

				if (playlist != null) {
					// Now the cache is being loaded, update our download menu options based on the file status
					AudioItem track = playlist.getItem(trackIndex);

					// playlist.getItem with trackIndex -1 is expected to give null here, which
					// skips the status and progress steps.
					if (track != null) {
						refreshStatus(track.uri);

						boolean restoreProgress = true;

						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();

							if (playlist.isSamePlaylist(servicePlaylist)) {
								// Make sure the service is not currently actively playing the same track we are in our UI
								if (audioService.currentTrack == trackIndex) {
									// Restoring the cached value here would move the bar back from
									// the live playback position.
									restoreProgress = false;
								}
							}
						}

						if (restoreProgress) {
							restoreProgress(track.uri);
						}
					}

					// The cache has just been switched, so the download, cancel and delete items
					// are recomputed from the file's status.
					updateDownloadMenu();
				}
			}

		}

		// Clearing audioCacheService makes every cache-dependent helper fall back to its no-cache
		// branch.
		public void onServiceDisconnected(ComponentName className) {
			// Indicate that we are no longer bound to the service
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Refresh just the player status controls
	 */
	private void refreshPlayerUi() {
		// Fetches the seek bar again each call. When the service has prepared this screen's track,
		// the bar's range and position come from the service and progressUpdater is scheduled
		// while playing; otherwise the progress saved in the cache for this track is shown. The
		// listener installed below forwards user drags.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			// Check if the service is using the same playlist
			boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// Both the index and the playlist must match, because another list can have an item at
			// the same index.
			boolean trackMatch = audioService.currentTrack == trackIndex && playlistMatch;

			if (audioService.isPrepared() && trackMatch) {
				// The range uses the service's duration, the same unit later passed to seekTo and
				// formatTime.
				seekBar.setMax(audioService.getDuration());

				// A position of zero or less is shown as 0:00 and a bar at the start.
				int service_progress = audioService.getCurrentPosition();

				// Always ensure it is set to the current seek position
				if (service_progress > 0) {
					seekBar.setProgress(service_progress);
					setCurrentTime(TimeFormatter.formatTime(service_progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int service_duration = audioService.getDuration();

				if (service_duration > 0) {
					setTotalTime(TimeFormatter.formatTime(service_duration));
				} else {
					setTotalTime("0:00");
				}

				// If it is playing, obviously fire off the update thread
				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every second while the service plays, so one
					// post starts the loop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The service is busy with something else or not prepared, so the last position
				// stored in the cache for this track is shown instead.
				AudioItem currentTrackItem = null;

				if (playlist != null) {
					currentTrackItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && currentTrackItem != null) {
					int cached_progress = audioCacheService.getProgress(currentTrackItem.uri);

					if (cached_progress > 0) {
						seekBar.setProgress(cached_progress);
						setCurrentTime(TimeFormatter.formatTime(cached_progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without the cache service or a current item, only the bar is reset; the time
					// label keeps its text.
					seekBar.setProgress(0);
				}
			}

			// Enable dragging and feedback
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// Only user drags act. If the service holds this track it seeks; the time label
				// and the cached position update either way, so dragging on a stopped track sets
				// where playFromSource will start, since it reads getSeekPosition.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean trackMatch = audioService.currentTrack == trackIndex && playlistMatch;

						if (trackMatch) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(Podcast23608_Episode.this.getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Requiring trackMatch keeps the play button visible when the service is playing some
			// other track.
			boolean playerPlaying = audioService.isPlaying() && trackMatch;

			updateControlButtons(playerPlaying);
		}
	}

	/**
	 * Points trackIndex at the given item and fills the title, track number, date, description and
	 * artist views, then shows the cached status and position, sets the seek range from the item's
	 * duration, updates the menus and mirrors the service's playback state. When playlist is null
	 * or getItem gives null for the index, nothing changes.
	 */
	private void loadTrack(int trackIndex) {

		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);

			if (track != null) {
				// Set before any helper runs, because getCurrentFile, restoreProgress and the
				// status checks all read this field.
				this.trackIndex = trackIndex;

				String title = track.title;
				String description = track.description;

				String date = "";

				if (track.date != null && track.date.length() > 0) {
					// A parsable date is shown as an abbreviated time span relative to now, at
					// minute resolution, rather than an absolute date; an unparsable one is shown
					// as the raw text.
					Date pubDate = DateParser.parse(track.date);

					if (pubDate != null) {
						Date rightNow = new Date();

						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), rightNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = track.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);

				if (this.trackIndex != -1 && playlist != null) {
					// The string takes a 1-based position, so index 0 in a list of 12 items passes
					// 1 and 12.
					String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackText != null) {
						trackText.setText(trackNumber);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);

				// An empty date hides the date view instead of leaving a blank line.
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description string.
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(this.getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artist = "";

				// artist is empty at this point, so the else branch runs and the heading, divider
				// and text are hidden.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Now the cache is being loaded, update our download menu options based on the file status
				refreshStatus(track.uri);

				restoreProgress(track.uri);

				// duration is in seconds while the seek bar works in milliseconds, so a 180 second
				// item gives a range of 180000; a zero duration leaves the range and total label
				// as they were.
				if (track.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(track.duration * 1000);
					}
				}

				updateGotoMenuItem();
				updateDownloadMenu();

				if (audioService != null) {
					// The branches below mirror the STATE_CHANGED handling in
					// AudioServiceReceiver, so opening a track shows the same status a live
					// broadcast would.
					updateControlButtons(audioService.isPlaying());

					PlaybackState playbackState = audioService.getPlaybackState();

					if (playbackState == PlaybackState.Playing) {
						refreshPlayerUi();
						startBlinking();

						// A cache status such as DOWNLOADED or STREAMING wins; PLAYING is used
						// only when the cache has no entry.
						CacheState currentStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);

						setStatus(currentStatus);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();

						setStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();

						CacheState currentStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);

						setStatus(currentStatus);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(this.trackIndex);
							if (item != null) {
								// Buffering is shown only for remote items not in the cache, since
								// local and downloaded files need no network.
								if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();

				String trackTitle = "Podcast (" + ResourceUtils.getResourceName(this, podcastId) + ")";

			}
		}
	}

	/**
	 * Runs on the UI thread through seekBar.postDelayed. While the service plays or is paused it
	 * copies the service position into the bar when the service is on this track, and reposts
	 * itself one second later only while playing, so pausing ends the loop after one more update.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackMatch = playlistMatch && audioService.currentTrack == trackIndex;

				if (trackMatch) {
					int service_progress = audioService.getCurrentPosition();

					if (service_progress > 0) {
						seekBar.setProgress(service_progress);
						setCurrentTime(TimeFormatter.formatTime(service_progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// If it is playing, obviously fire off the update thread
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Alternates timeCurrent between visible and invisible on each run, producing the blinking
	 * time shown while not playing this track steadily.
	 */
	private final Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	};
	/**
	 * Drives blinkRunnable; startBlinking and stopBlinking are the only callers that control it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlinking() {
		// Needs timeCurrent already looked up by setCurrentTime; if it has not been, nothing
		// starts and the label stays as it is.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles cache broadcasts. Every branch acts only for the shown track, by comparing FROM_URI
	 * or FILE with getCurrentFile, except LOADED, which compares the cache file name, so events
	 * for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED arrives after switchCache finishes reading the file, when download states are
			// finally known.
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

				if (filename != null && filename.equals("Podcast23608_cache.dat")) {
					// Now we have confirmed that the cache has been loaded, update the download menu options
					updateDownloadMenu();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download has started for this track, so download becomes unavailable and
				// cancel may appear.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast23608_Episode.this.getCurrentFile())) {
						updateDownloadMenu();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and a file already in the cache are handled alike: the
				// progress bar hides and the status moves to PLAYING with autoplay or DOWNLOADED
				// without.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast23608_Episode.this.getCurrentFile())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateDownloadMenu();

						// On autoplay, the PLAY intent is sent through startAndBind, so the
						// service is bound if this screen was not yet bound. The stored status
						// becomes PLAYING, together with the service position when the service
						// holds this track. Otherwise currentPosition stays -1 and only the status
						// is stored.
						boolean autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

						if (autoPlay) {
							// An explicit intent to AudioService with a null data URI; the action
							// string alone tells the service to play.
							Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);

							setStatus(CacheState.PLAYING);

							if (fromUri != null && audioCacheService != null && playlist != null) {
								int currentPosition = -1;

								if (isCurrentTrackActive()) {
									currentPosition = audioService.getCurrentPosition();
								}

								if (currentPosition != -1) {
									audioCacheService.setItemStatusWithProgress(fromUri, currentPosition, CacheState.PLAYING);
								} else {
									audioCacheService.setItemStatus(fromUri, CacheState.PLAYING);
								}
							}
							// These extras match the ones playFromSource sends, so the service
							// plays the shown item under player type 2.
							startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
							startAndBind(startIntent);
						} else {
							// Without autoplay the file is only marked as downloaded, keeping the
							// live position when the service holds this track.
							setStatus(CacheState.DOWNLOADED);

							if (fromUri != null && audioCacheService != null && playlist != null) {
								int currentPosition = -1;

								if (isCurrentTrackActive()) {
									currentPosition = audioService.getCurrentPosition();
								}

								if (currentPosition != -1) {
									audioCacheService.setItemStatusWithProgress(fromUri, currentPosition, CacheState.DOWNLOADED);
								} else {
									audioCacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows the deleted message at once, then after a delay replaces it with the real
				// status: playing or paused from the service, otherwise the status stored in the
				// cache.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (fromUri.equals(currentUrl)) {
						showStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							// The 4500 ms delay keeps the deleted message on screen before the
							// status label is overwritten.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatus(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										setStatus(audioCacheService.getStatus(getCurrentFile()));
									}

									updateDownloadMenu();
								}
							}, 4500);
						}

						Toast.makeText(Podcast23608_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancelled cache download shows the CANCELLED label and recomputes the menu.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (fromUri.equals(currentUrl)) {
						setStatus(CacheState.CANCELLED);

						updateDownloadMenu();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
				// An error with text shows that text through error_message; one without text shows
				// the generic ERROR label.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (fromUri.equals(currentUrl)) {
						String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheState.ERROR);
						}

						updateDownloadMenu();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the track in the FILE extra rather than FROM_URI.
				String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

				if (filename != null && filename.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (filename.equals(currentUrl)) {
						String strStatus = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");

						if (strStatus != null) {
							// A STATUS string that names no CacheState constant makes valueOf
							// throw IllegalArgumentException.
							CacheState newStatus = CacheState.valueOf(strStatus);

							setStatus(newStatus);
							updateDownloadMenu();
						}
					}
				}
			}
		}
	}


	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
	 * require a non-empty URI, so such a screen matches no broadcast.
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}


	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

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
	 * With the cache service bound the save is a direct call; otherwise a SAVE_CACHE intent with
	 * the file name starts the service to save it.
	 */
	private void saveCache() {
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast23608_cache.dat");
		} else {
			Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", (Uri) null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23608_cache.dat");
			startService(intent);
		}
	}

	/**
	 * Path to "standard" parent activity
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent classes come from a string array resource, not from code.
		Resources res = getResources();

		String[] classes = res.getStringArray(R.array.activity_000_classes);

		return classes;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23608_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Adds an item only when its id is absent, so building the menu twice does not duplicate
	 * entries.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
		if (menu.findItem(menuId) == null) {
			menu.add(ContextMenu.NONE, menuId, ContextMenu.NONE, titleId);
		}
	}


	/**
	 * startService keeps the service running after this screen unbinds; binding is requested only
	 * when not already bound, because a bound service gets no second onServiceConnected call.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStarting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Service is already bound so no callback on service connected will be called
			// Refresh the player display
			refreshPlayerUi();
		}
	}

	/**
	 * Handles playback broadcasts from the audio service: state, position, track and error
	 * changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state as a string, and convert to our enum value
				String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
				// A missing PLAYER_TYPE reads as 0, which fails the type-2 test and resets the
				// controls.
				int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

				// A broadcast from another player type, one arriving before a playlist or item
				// exists, or one for a track other than the shown one, resets this screen to idle:
				// zero progress, play button, blinking time.
				if (playerType == 2 && playlist != null && currentItem != null) {
					// Check what track this player is currently playing
					if (playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
						// We are now being notified about a track which is not our current track
						resetSeekBar();

						updateControlButtons(false);

						startBlinking();

						return;
					}
				} else {
					resetSeekBar();

					updateControlButtons(false);

					startBlinking();

					return;
				}

				// valueOf throws IllegalArgumentException for a state name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				PlaybackState pbState = PlaybackState.valueOf(state);

				updateControlButtons(pbState == PlaybackState.Playing);

				if (pbState == PlaybackState.Playing) {

					refreshPlayerUi();
					startBlinking();

					CacheState currentStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);

					setStatus(currentStatus);

				} else if (pbState == PlaybackState.Paused) {
					stopBlinking();

					setStatus(CacheState.PAUSED);
				} else if (pbState == PlaybackState.Stopped) {
					resetSeekBar();
					startBlinking();

					CacheState currentStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);

					setStatus(currentStatus);
				} else if (pbState == PlaybackState.Preparing) {
					startBlinking();

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				// The go-to-current item is recomputed only when playback starts, since that is
				// when the service's current index settles.
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					updateGotoMenuItem();
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
				// The FILE extra identifies the track; the new position goes to the seek bar and
				// is stored in the cache, so reopening the episode resumes there.
				String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

				if (isCurrentFile(filename)) {
					int seek_position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seek_position);
						setCurrentTime(TimeFormatter.formatTime(seek_position));
					}

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(filename, seek_position);
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
				// Defaults to -1 when the extra is missing; a different index makes the screen
				// follow the service to its new track.
				int track_index = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);

				if (track_index != trackIndex) {
					// We are now being notified about a track which is not our current track
					loadTrack(track_index);
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound, since the status refers to the service's
				// playback.
				if (audioService != null) {
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Null and empty names never count as current, which also rules out the empty string
	 * getCurrentFile gives when no item is loaded.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and a tap on buttonsView does the
	 * opposite of the current state: while playing it pauses, otherwise it plays.
	 */
	private void updateControlButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Falls back to defaultStatus when there is no cache service or the cache reports NONE; for
	 * example, a cache status of DOWNLOADED with default PLAYING yields DOWNLOADED.
	 */
	private CacheState resolveCacheStatus(String filename, CacheState defaultStatus) {
		CacheState currentStatus = CacheState.NONE;

		if (audioCacheService != null) {
			currentStatus = audioCacheService.getStatus(filename);
		}

		if (currentStatus == CacheState.NONE) {
			currentStatus = defaultStatus;
		}
		return currentStatus;
	}

	// Receives file download status changes from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// With a known total, progress is shown in kilobytes as returned by toKilobytes, and
			// the bar hides once received reaches the total. A total of 0 means unknown, so only
			// the received byte count is shown.
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (fromUri.equals(currentUrl)) {
						long receivedBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
						long contentBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

						if (contentBytes > 0) {
							showStatusMessage(TimeFormatter.formatByteProgress(context, receivedBytes, contentBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int receivedKb = TimeFormatter.toKilobytes(receivedBytes);
							int contentKb = TimeFormatter.toKilobytes(contentBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(contentKb);
								downloadProgress.setProgress(receivedKb);

								downloadProgress.setVisibility((receivedKb < contentKb) ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatusMessage(TimeFormatter.formatBytes(context, receivedBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenu();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download clears the progress bar and marks the track CANCELLED.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (fromUri.equals(currentUrl)) {
						setStatus(CacheState.CANCELLED);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateDownloadMenu();
					}
				}
			} else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
				// As with cache errors, a message with text is shown as is, otherwise the ERROR
				// label; the progress bar is hidden in both cases.
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = Podcast23608_Episode.this.getCurrentFile();

					if (fromUri.equals(currentUrl)) {
						String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheState.ERROR);
						}

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Sets the visibility of the download, cancel and delete items directly and calls
	 * supportInvalidateOptionsMenu only when one of them changed, so frequent progress broadcasts
	 * rebuild the menu only on a real change. Without the cache service or a playlist all three
	 * are hidden.
	 */
	private void updateDownloadMenu() {
		boolean changed = false;

		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentFile();

			AudioItem track = playlist.getItem(trackIndex);

			// Downloadable means remote and not yet in the cache; local files and assets never
			// offer download.
			boolean isDownloadable = track != null && track.isRemote() && !audioCacheService.isDownloaded(currentUrl);

			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && canDownload(currentUrl);

				if (currentVisible != newVisible) {
					changed = true;
					downloadItem.setVisible(newVisible);
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				// Here cancel depends on DOWNLOADING only, while onPrepareOptionsMenu uses
				// isQueued, which also counts QUEUED.
				boolean newVisible = isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentUrl) == CacheState.DOWNLOADING;

				if (currentVisible != newVisible) {
					changed = true;
					cancelDownloadItem.setVisible(newVisible);
				}
			}

			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				// Delete applies only to remote items whose file is in the cache.
				boolean newVisible = track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentFile());

				if (currentVisible != newVisible) {
					changed = true;
					deleteItem.setVisible(newVisible);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				changed = true;

				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				changed = true;

				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				changed = true;

				deleteItem.setVisible(false);
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True when the service holds the same playlist, whichever track it is on; stop and rewind use
	 * this wider test.
	 */
	private boolean isPlaylistActive() {

		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Counts a download as pending while QUEUED or DOWNLOADING; without the cache service the
	 * answer is false.
	 */
	private boolean isQueued(String fileUrl) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fileUrl);

			result = status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
		}

		return result;
	}

	/**
	 * Allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; without the
	 * cache service the answer is false.
	 */
	private boolean canDownload(String fileUrl) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fileUrl);

			result = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
		}

		return result;
	}

	/**
	 * Acts only when the service is on this playlist and track, records PAUSED in the cache first,
	 * then sends the PAUSE action.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			boolean matchCurrent = isOurPlaylist && audioService.currentTrack == trackIndex;

			if (matchCurrent) {
				if (audioCacheService != null) {
					audioCacheService.setItemStatus(getCurrentFile(), CacheState.PAUSED);
				}

				Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * The narrow match used before controlling playback: same playlist and the service's current
	 * track equals trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * STOPPED and READY clear the label; every other state shows its own label text.
	 */
	private void setStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Without the cache service the label keeps its previous text.
	 */
	private void refreshStatus(String fileUrl) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fileUrl);

			setStatus(status);
		}
	}

	// Show the position stored in the cache for the given file
	private void restoreProgress(String fileUrl) {
		// A saved position of zero or less leaves the bar and time as they are.
		if (audioCacheService != null) {
			int cached_progress = audioCacheService.getProgress(fileUrl);

			if (cached_progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cached_progress);
				setCurrentTime(TimeFormatter.formatTime(cached_progress));
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Returns 0 when the seek bar is missing; the value becomes the SEEK_TO start position of the
	 * next play request.
	 */
	private int getSeekPosition() {
		int position = 0;

		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Order of choices: a local file or asset plays at once; a remote item plays from the cache if
	 * downloaded, streams when the mode is STREAM, and otherwise starts a download with the same
	 * call MENU_DOWNLOAD_AND_PLAY makes, whose DOWNLOADED broadcast then starts playback. An
	 * invalid trackIndex does nothing.
	 */
	private void playFromSource(PlayMode playbackSource) {

		// Ensure the playlist was (successfully) loaded
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist before the PLAY request, so the TRACK_INDEX extra
			// refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem track = playlist.getItem(trackIndex);

			if (track != null) {
				// If the file is a local one (ie. a placeholder) just play it immediately
				if (track.isLocalFile() || track.isAsset()) {
					Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

					// The bar position is sent as SEEK_TO and stored in the cache, so playback
					// starts where the bar shows.
					int currentPosition = getSeekPosition();

					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", currentPosition);

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(track.uri, currentPosition);
					}

					setStatus(CacheState.PLAYING);

					startAndBind(intent);
				} else if (!track.isLiveStream() && track.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(track.uri)) {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

							int currentPosition = getSeekPosition();

							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", currentPosition);

							audioCacheService.setItemProgress(track.uri, currentPosition);

							// A downloaded track that the service is still streaming is labelled
							// STREAMING rather than PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatus(CacheState.STREAMING);
							} else {
								setStatus(CacheState.PLAYING);
							}

							startAndBind(intent);
						} else if (playbackSource == PlayMode.STREAM) {
							Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

							int currentPosition = getSeekPosition();

							intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", currentPosition);

							audioCacheService.setItemProgress(track.uri, currentPosition);

							// A track the service already plays from a local file is labelled
							// PLAYING even when streaming is requested.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
								setStatus(CacheState.PLAYING);
							} else {
								setStatus(CacheState.STREAMING);
							}

							startAndBind(intent);
						} else {
							if (canDownload(track.uri)) {
								String url = track.uri;

								if (url != null && url.length() > 0) {
									// Storage is checked before queuing, and the bar position is
									// stored so playback after the download resumes from it.
									if (StorageUtils.isStorageAvailable()) {
										audioCacheService.setItemProgress(track.uri, getSeekPosition());

										boolean downloadSuccess = audioCacheService.download(url, false, true);

										if (!downloadSuccess) {
											Toast.makeText(Podcast23608_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(Podcast23608_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Every remote path needs the cache service, so an unbound cache only
						// shows an error toast.
						Toast.makeText(Podcast23608_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// MENU_PLAY uses the preferred mode from onStart, while MENU_STREAM forces streaming for
		// this one request.
		switch (item.getItemId()) {
			case MENU_PLAY:
				playFromSource(playbackSource);

				getActivityTitleForAnalytics();

				return true;
			case MENU_STREAM:
				playFromSource(PlayMode.STREAM);

				getActivityTitleForAnalytics();

				return true;
			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case MENU_STOP:
				if (isPlaylistActive()) {
					Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case MENU_REWIND:
				if (isPlaylistActive()) {
					// Rewind resets the service and the cached progress of the playlist's current
					// item, but the seek bar only when that item is the shown track.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();

						if (currentTrack != null) {
							audioCacheService.setItemProgress(currentTrack.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				return true;
			case MENU_DOWNLOAD:
				// When the cache service is unbound, the same request goes out as a DOWNLOAD
				// intent with FROM_URI and AUTOPLAY set to false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentFile());
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case MENU_DOWNLOAD_AND_PLAY:
				if (audioCacheService != null) {
					// The third argument true matches the AUTOPLAY extra of the fallback intent;
					// the later DOWNLOADED broadcast starts playback.
					audioCacheService.download(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentFile());
					intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
					startService(intent);
				}

				getActivityTitleForAnalytics();

				return true;

			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Built from the current state each time it opens. A remote item not yet downloaded offers
		// download, cancel, stream, pause and stop; other items offer play, pause and stop. Rewind
		// needs progress above zero and delete needs a cached file. Without the cache service or a
		// playlist only the header is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);

				boolean isRemote = track != null && track.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());

				if (isRemote) {
					if (showDownloadOptions && canDownload(getCurrentFile())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if (isQueued(getCurrentFile())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					// Check if the stream option needs to be added
					boolean showStream = false;

					if (audioCacheService != null) {
						CacheState currentStatus = audioCacheService.getStatus(getCurrentFile());

						// Stream is offered only when the file is not already playing, paused,
						// streaming, downloading or downloaded.
						showStream = currentStatus != CacheState.STREAMING && currentStatus != CacheState.DOWNLOADING && currentStatus != CacheState.DOWNLOADED && currentStatus != CacheState.PLAYING && currentStatus != CacheState.PAUSED;
					}

					if (showStream) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
					}

				}

				// seekBar can be null after onStop until a helper looks it up again, in which case
				// rewind is not offered.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item references are captured here so updateDownloadMenu, updateGotoMenuItem and
		// onPrepareOptionsMenu can change their visibility later.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is shown when the service is on this playlist and its current index
		// differs from the shown track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();

				gotoCurrentItem.setVisible(isOurPlaylist && track != -1 && track != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// When showDownloadOptions is false, all three download items are hidden whatever the
		// file's state.
		boolean showCancel = showDownloadOptions;

		if (showCancel && audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentFile();

			AudioItem track = playlist.getItem(trackIndex);

			boolean isDownloadable = track != null && track.isRemote() && !audioCacheService.isDownloaded(currentUrl);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentUrl));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueued(currentUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the buttons and their context menus, resolves podcastId and restores trackIndex
		// from the saved bundle; onStart loads the restored index once playlist is set.
		super.onCreate(savedInstanceState);

		// Change the title in the action bar
		setToolbarTitle(R.string.Podcast23608_activity_title);

		Intent intent = null;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// Registering the buttons means a long press opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			String activityName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23608";
			// Resolved by resource name once per instance; later calls see a value other than -1
			// and skip the lookup.
			podcastId = ResourceUtils.getResourceId(this, activityName);
		}

		// Check if we are being provided with a state
		if (savedInstanceState != null) {
			// Try and get the named variable from it
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				// Check the intent for the track we are supposed to be playing
				intent = getIntent();

				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					playlist = Podcast23608_PlaylistManager.getCurrentPlaylist();

					loadTrack(track);
				}
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyTint(-1);
	}

	/**
	 * -1 picks the text colour of the toolbar theme; if that theme attribute resolves to 0,
	 * tintColor keeps its previous value. Any other value is used as the tint directly.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (attr != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			tintColor = color;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}

		TextView titleText = (TextView) findViewById(R.id.track_text);
		if (titleText != null) {
			titleText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// trackIndex is stored under the key Track and read back in onCreate after recreation.
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState. This bundle will be passed to onCreate on rotation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Loads the playlist and track, reads the play mode, binds both services unless already
		// bound or binding, registers the receivers and refreshes the controls. Binding is
		// asynchronous, so until the callbacks arrive audioService and audioCacheService are null
		// and refreshPlayerUi only fetches the seek bar.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast23608_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast23608_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored index takes precedence over the TRACK_INDEX in the intent.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// Check the intent for the track we are supposed to be playing
				Intent intent = getIntent();

				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		playbackSource = PodcastPreferences.getPlayMode(this);

		// Check if we are already bound?
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			// Bind to the service
			Intent serviceIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", (Uri) null, getApplicationContext(), AudioService.class);
			// The START intent carries player type 2 like every other request this screen sends.
			serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

			// BIND_AUTO_CREATE creates the service if needed; a bind alone keeps it alive only
			// while bound.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// Bind to the cache service
			Intent serviceIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", (Uri) null, getApplicationContext(), AudioCacheService.class);

			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and clears
		// the field so this test passes again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// The cache is saved before unbinding so the bound service can save directly instead of
		// through an intent.
		super.onStop();

		// Save the cache state
		saveCache();

		// Unbind from the service
		if (serviceBound) {
			// Unbind this activity from the service
			unbindService(audioServiceConnection);

			// Clearing both flags lets the next onStart request a fresh bind.
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}

		if (cacheBound) {
			// Unbind this activity from the cache service
			unbindService(cacheServiceConnection);

			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Views are dropped so the next lookup fetches them fresh.
		statusText = null;
		seekBar = null;
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An existing instance reused for a new intent takes the manager's current playlist, if
		// any, and loads the requested TRACK_INDEX.
		if (intent != null) {
			setIntent(intent);

			Playlist intentPlaylist = Podcast23608_PlaylistManager.getCurrentPlaylist();

			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);

			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			// Visible only while bound, with a track loaded, on the service's playlist, and when
			// that playlist's current index differs from the shown track.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

			if (currentVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These actions mirror the context menu entries, with the same fallback intents when the
		// cache service is unbound.
		switch (item.getItemId()) {
			case R.id.stop:
				Intent intent_stop = null;

				if (isPlaylistActive()) {
					intent_stop = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", (Uri) null, Podcast23608_Episode.this.getApplicationContext(), AudioService.class);
					startService(intent_stop);
				}

				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.download:
				Intent intent_download = null;

				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					intent_download = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
					intent_download.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentFile());

					intent_download.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
					startService(intent_download);
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent_delete = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
					intent_delete.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentFile());
					startService(intent_delete);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();

					// -1 means the playlist has no current item, which is reported with a toast
					// instead.
					if (index != -1) {
						loadTrack(index);
					} else {
						Toast.makeText(Podcast23608_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast23608_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();

						if (currentTrack != null) {
							audioCacheService.setItemProgress(currentTrack.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
				// Builds the shared text. For example, a title of Ep 5 with an artist and a
				// parsable date gives Ep 5 (artist, formatted date) followed by the track URI;
				// with no artist, album or date it is Ep 5 and the URI; without a playlist it is
				// the activity title.
				String title = "";
				String activityTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);

					if (track != null) {
						title = track.title;
						String artist = track.artist;
						String album = track.album;
						String dateStr = track.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateStr != null && dateStr.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							String separator = ", ", artistAlbumDate = title + " (";

							if (hasArtist) {
								artistAlbumDate += artist;

								if (hasAlbum) {
									artistAlbumDate += separator + album;
								}

								if (hasDate) {
									Date pubDate = DateParser.parse(dateStr);

									if (pubDate != null) {
										artistAlbumDate += separator + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								artistAlbumDate += album;

								if (hasDate) {
									Date pubDate = DateParser.parse(dateStr);

									if (pubDate != null) {
										artistAlbumDate += separator + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								// Only the date is present
								Date pubDate = DateParser.parse(dateStr);

								if (pubDate != null) {
									artistAlbumDate += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title = artistAlbumDate + ")";
						}

						title += " " + track.uri;
					}
				} else {
					title = activityTitle;
				}

				// An implicit ACTION_SEND with plain text lets any sharing app receive the
				// listening_to message.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String text = getString(R.string.listening_to, title);
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Click listener for the play button.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		/**
		 * Notification that a view has been clicked.
		 *
		 * @param arg0 The view that was clicked.
		 */
		public void onClick(View arg0) {
			// Plays with the mode read from preferences in onStart, the same as MENU_PLAY.
			playFromSource(playbackSource);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Click listener for the pause button.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		/**
		 * Notification that a view has been clicked.
		 *
		 * @param arg0 The view that was clicked.
		 */
		public void onClick(View arg0) {
			// pausePlayback ignores the tap unless the service is on this screen's track.
			pausePlayback();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlTintColor) {
		// -1 means no swatch, so the backgrounds stay as they are; the control tint is applied
		// either way, and a tint of -1 falls back to the theme colour in applyTint.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);

			if (header != null) {
				header.setBackgroundColor(this.swatchColor);
			}
		}

		applyTint(controlTintColor);
	}
}
