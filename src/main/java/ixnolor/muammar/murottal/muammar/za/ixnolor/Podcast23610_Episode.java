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

/**
 * Detail screen for one episode of the Podcast23610 playlist. While started it binds AudioService
 * and AudioCacheService and listens to their broadcasts, so every handler below must cope with
 * either service still being null. Many broadcast handlers act only when the broadcast's file
 * equals getCurrentFile(), so events for other episodes leave this screen untouched.
 */
public class Podcast23610_Episode extends AndromoActivity {
	// Analytics data:
	private static final String ACTIVITY_TYPE = "Podcast Episode";

	// Resource data:
	private static final int TITLE_RESOURCE_ID = R.string.Podcast23610_activity_title;

	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Static, so it is shared by all instances of this screen. It gates the download entries in
	 * both menus.
	 */
	private static boolean downloadAllowed = true;
	private boolean statusBlinkVisible = false;

	private Playlist playlist = null;
	/**
	 * -1 until onCreate resolves it from the resource name.
	 */
	int podcastId = -1;
	/**
	 * -1 means no track is shown yet. onStart then falls back to the intent extra.
	 */
	private int trackIndex = -1;

	private boolean showShareItem = true;
	private MenuItem goToTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	private PlayMode playMode = PlayMode.STREAM;

	private ProgressBar downloadProgress = null;
	private SeekBar seekBar = null;
	private int themeColor = 0xDFFFFFFF;
	private int listColor;
	private TextView timeCurrentText = null;
	private TextView timeTotalText = null;
	private TextView statusText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;


	/**
	 * Audio Service and subscribers
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bound means connected; binding means a bindService call is pending. Both are checked to
	 * avoid binding twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Audio Cache Service and subscribers
	 */
	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheServiceBound = false;
	private boolean cacheServiceBinding;


	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(TITLE_RESOURCE_ID);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}


	@Override
	protected boolean isDetailActivity() {
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}


	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}


	/**
	 * Helper for returning the current playing audio file URI.
	 *
	 * @return  The URI of the audio file which can be played.
	 */
	private String getCurrentFile() {
		// With no playlist this returns "". Callers then check for non-empty names, so an empty
		// current file never matches a broadcast.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			String uri = (item != null) ? item.uri : "";
			return uri;
		}
		return "";
	}


	/**
	 * Returns if the Audio Service is playing the track from a playlist passed in the argument.
	 *
	 * @param   playlist    Playlist to be tested
	 * @return  TRUE if yes; FALSE if not
	 */
	private boolean isAudioServicePlayingThisList(Playlist playlist) {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}


	/**
	 * Returns if the Audio Service is playing the selected track
	 *
	 * @return  TRUE if yes; FALSE if not.
	 */
	private boolean isTrackActive() {
		// True only when the service holds this playlist and its track index equals the one on
		// screen.
		return isAudioServicePlayingThisList(playlist) && audioService.currentTrack == trackIndex;
	}


	/**
	 * Returns if the file download is allowed.
	 *
	 * @param   fileName    The file whose download is to be checked.
	 * @return  true is allowed; false if not.
	 */
	private boolean isDownloadable(String fileName) {
		// False while the cache service is unbound. Any state not listed below, such as NONE,
		// CANCELLED or ERROR, allows a new download.
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);

			// Whether the file is already being downloaded
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				return false;
			}

			// Whether the file has already been downloaded
			if (status == CacheItem.CacheState.DOWNLOADED) {
				return false;
			}

			// Whether the file is currently playing
			if (status == CacheItem.CacheState.PLAYING) {
				return false;
			}

			// Reached for states like NONE, CANCELLED and ERROR, so a failed or cancelled download
			// can be started again.
			return true;
		}
		return false;
	}


	/**
	 * Returns if the file download is in progress.
	 *
	 * @param   fileName    The file whose download is checked.
	 * @return  true if being downloaded; false if not.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);

			// Whether the file is already being downloaded
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns if the passed file name is the current file.
	 *
	 * @param	fileName	Name and path of the file
	 * @return 	true if passed file is current; false if not.
	 */
	private boolean isCurrentFile(String fileName) {
		// Null and empty names never match, even when there is no playlist and the current file is
		// itself "".
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
	}


	/**
	 * Returns the cache status of a file, or the passed state if the cache knows none.
	 *
	 * @param   fileName        The file whose status is to be checked
	 * @param   lastknownstate  The state returned if the cache has no state for the file
	 * @return  The cache status of the file.
	 */
	private CacheItem.CacheState getLastKnownStatus(String fileName, CacheItem.CacheState lastknownstate) {
		// NONE, whether from the cache or because no service is bound, means unknown. The caller's
		// fallback is shown instead, for example PLAYING for a streamed file that was never
		// cached.
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fileName);

		// If the current state is NONE, then return what's known
		if (status == CacheItem.CacheState.NONE)
			return lastknownstate;

		return status;
	}


	/**
	 * Initialize the display of the episode data.
	 *
	 * @param   index   The index of the episode in the episode list which needs to be displayed.
	 */
	private void showTrack(int index) {
		// Get the playlist item at this index
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		// trackIndex is set before any other update, because getCurrentFile() and the menu helpers
		// read it. A missing item leaves the previous track index in place.
		trackIndex = index;

		// Get required information
		String title = item.title;
		String description = item.description;

		// Convert strings to Date/Time
		String dateString = "";
		if (item.date != null && item.date.length() > 0) {
			// A parseable date becomes a relative span, such as three hours back shown in hours,
			// at minute resolution. An unparseable date is shown as its raw text.
			Date datePub = DateParser.parse(item.date);
			Date dateNow = new Date();
			if (datePub != null) {
				CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString(datePub.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateString = timeSpanString.toString();
			}
			else {
				dateString = item.date;
			}
		}

		// Display title
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		// Display position in list
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shows a 1-based position. Index 0 in a 12-item list reads with 1 and 12.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		// Display time of last update
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		// Display description
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			}
			else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		// Display artist
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artistString = "";
		if (artistString != null && artistString.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistString);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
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

		// Display cache status
		refreshCacheStatus(item.uri);
		restoreSavedProgress(item.uri);

		// Set the total duration
		if (item.duration > 0) {
			// This is only a placeholder from feed metadata. updateSeekBar replaces it with the
			// service's real duration once this track is loaded.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// Seekbar units are milliseconds, so the seconds are scaled. For example, 90 s
				// gives a max of 90000. An int overflows above 2147483 s.
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGoToTrackItem();
		updateDownloadMenu();

		// Set play/pause buttons
		if (audioService != null) {
			// This state block mirrors the STATE_CHANGED handler in AudioServiceReceiver, and the
			// two should stay consistent.
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopStatusBlink();
				showCacheStatus(getLastKnownStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startStatusBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopStatusBlink();
				showCacheStatus(getLastKnownStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopStatusBlink();
				// Avoid showing Buffering message in case of cached files.
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(trackIndex);
					// "Buffering" appears only for downloadable items not already in the cache.
					// With no cache service bound, the file is taken as not cached.
					if (listItem != null && listItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(listItem.uri))) {
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		// Analytics information
		getActivityTitleForAnalytics();
		String info = "Podcast (" + ResourceUtils.getResourceName(this, podcastId) + ")";
	}


	/**
	 * The same listener serves the play button and the buttons container while not playing.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}


	private PlayClickListener playClickListener = new PlayClickListener();


	/**
	 * Set on the buttons container while playing, and always on the pause button.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}


	private PauseClickListener pauseClickListener = new PauseClickListener();


	/**
	 * Shows or hides the 'Goto Current Track' menu item: it is shown only while the audio service plays this
	 * playlist and the current track is not the one in view.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean oldVisibleState = goToTrackItem.isVisible();
			// Visible only while the service plays this playlist and its current index differs
			// from the shown track. onPrepareOptionsMenu applies the same rule and must agree with
			// it.
			boolean newVisibleState = audioService != null && trackIndex != -1 && isAudioServicePlayingThisList(playlist);

			// If current track is already in view, then the Goto Current item is not needed
			if (newVisibleState){
				newVisibleState = (playlist != null) && !(playlist.getCurrentIndex() == trackIndex);
			}

			// The menu is rebuilt only on a real change, to avoid redundant invalidations from
			// frequent broadcasts.
			if (oldVisibleState != newVisibleState) {
				goToTrackItem.setVisible(newVisibleState);
				supportInvalidateOptionsMenu();
			}
		}
	}


	/**
	 * Sets the total duration text of the file.
	 */
	private void setTotalTime(String timeText) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeText);
		}
	}


	/**
	 * Returns the current progress position of the episode.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}


	/**
	 * Returns the SeekBar, looking it up if needed.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}


	/**
	 * Sets the current progress position of the episode.
	 */
	private void setCurrentTime(String timeText) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}


	/**
	 * Resets the entire progress of the Progress Text and the SeeBar.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * The handler for delayed status updates.
	 */
	private final Handler handler = new Handler();


	/**
	 * Refreshes the seekbar with the play position every second while playing.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		// This loop refreshes once a second. It reposts only while playing, so pausing gives one
		// last refresh and then stops. updateSeekBar starts the loop again.
		@Override
		public final void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean trackIsActive = isTrackActive();

				// Refresh the seekbar with current play position, and time
				if (trackIsActive) {
					// The position comes in the same unit as the seekbar maximum set from
					// getDuration().
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Only if playing, continue the update loop
				if (audioService.isPlaying()) {
					// The runnable is posted on the seekbar, so it runs on the UI thread.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Sets the current status text.
	 */
	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null){
			statusText.setText(message);
		}
	}


	/**
	 * Refresh the cache status of the file in the UI.
	 *
	 * @param   fileName	Name and path of the file.
	 */
	private void refreshCacheStatus(String fileName) {
		if (audioCacheService != null)
			showCacheStatus(audioCacheService.getStatus(fileName));
	}


	/**
	 * Show cache status string.
	 *
	 * @param   status  The status of the file(cached, not cached, etc.)
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line, not a label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}


	/**
	 * Updates the menu items for download based a conditions:
	 * 1. File already downloaded - all options are not needed.
	 * 2. Download in progress - show cancel option
	 */
	private void updateDownloadMenu() {
		// Check whether various options are needed
		boolean needUpdate = false;
		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// A download-related item can be shown only for a downloadable item that is not yet in
			// the cache.
			boolean fileIsDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileName);

			// Download option needed if the file is downloadable
			if (downloadItem != null) {
				boolean oldState = downloadItem.isVisible();
				boolean downloadDesired = false;
				if (fileIsDownloadable) {
					downloadDesired = isDownloadable(fileName);
				}
				if (oldState != downloadDesired) {
					downloadItem.setVisible(downloadDesired);
					needUpdate = true;
				}
			}

			// Cancel option needed if download in progress
			if (cancelDownloadItem != null) {
				boolean oldState = cancelDownloadItem.isVisible();
				boolean cancelDesired = false;
				if (fileIsDownloadable) {
					// The cancel entry is offered only while the state is DOWNLOADING.
					cancelDesired = audioCacheService != null && audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
				}
				if (oldState != cancelDesired) {
					cancelDownloadItem.setVisible(cancelDesired);
					needUpdate = true;
				}
			}

			// Delete option needed if file downloaded
			if (deleteItem != null) {
				boolean oldState = deleteItem.isVisible();
				boolean deleteDesired = false;
				if (item != null && item.isDownloadable()) {
					deleteDesired = audioCacheService.isDownloaded(getCurrentFile());
				}
				if (oldState != deleteDesired) {
					deleteItem.setVisible(deleteDesired);
					needUpdate = true;
				}
			}
		}
		else {
			// None of the options needed if file not downloadable

			// Download option not needed
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needUpdate = true;
				}
			}
			
			// Cancel option not needed
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needUpdate = true;
				}
			}

			// Delete option not needed
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needUpdate = true;
				}
			}
		}
		
		// Refresh if changes made
		if (needUpdate) {
			// The options menu is rebuilt only if some visibility actually changed.
			supportInvalidateOptionsMenu();
		}
	}


	/**
	 * Clears and updates the seekbar so that it reflects the state of the AudioService.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (getSeekBar() != null && audioService != null) {
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);

			// Set seekbar values (total duration, current position, current time)
			boolean trackIsActive = isTrackActive();
			// Live values from the service are used only if it has the track loaded and it is this
			// track. Otherwise the stored cache progress is shown.
			boolean trackLoaded = audioService.isPrepared();
			if (trackLoaded && trackIsActive) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}

				// The update loop restarts only while playing. A paused track keeps its frozen
				// position.
				if (audioService.isPlaying()) {
					// Continue the seekBar update loop
					getSeekBar().postDelayed(seekBarUpdater, 1000);
				}
			}
			else {
				// If the seekbar relates to a different track than the active one, show the stored position
				if (audioCacheService != null && item != null) {
					// Get stored progress position
					String fileName = item.uri;
					// Progress stored for a track that is not active. A value of 0 or less shows
					// "0:00".
					int position = audioCacheService.getProgress(fileName);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// Add seekbar handlers(for user input to the activity)
			getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				String fileName;
				// Only user drags are acted on. The program's own setProgress calls also reach
				// this listener with fromUser false, and must not seek or store again.
				if (fromUser && audioService != null) {
					// Set the correct position to the Audio Service
					if (isTrackActive()) {
						// Seeking the service happens only if it plays this exact track. Otherwise
						// the drag just changes the stored start position for the next play.
						audioService.seekTo(progress);
					}

					// Set the displayed current time
					setCurrentTime(TimeFormatter.formatTime(progress));

					// Save the position to the cache
					if (audioCacheService != null) {
						// The dragged position is saved even when not playing, and playTrack later
						// starts from it through getSeekPosition().
						fileName = getCurrentFile();
						audioCacheService.setItemProgress(fileName, progress);
					}					
				}
			}


			@Override
			public void onStartTrackingTouch(SeekBar seek) {
			}


			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}
			});

			// The pause button shows only if the service plays and the active track is the one on
			// screen.
			boolean playMeNow = false;
			if (audioService.isPlaying()) {
				if (!isTrackActive()) {
					playMeNow = false;
				}
				else {
					playMeNow = true;
				}
			}
			updatePlayPauseButtons(playMeNow);
		}
	}


	/**
	 * Broadcast receiver class for the Audio Service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fileName;
			int position;
			String action = intent.getAction();

			// State change broadcast
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
				int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

				// State changes count only when they come from player type 2 and concern the
				// playlist's current item, which must also be the track on screen. Anything else
				// returns the controls to idle: progress at 0, play button showing, no blink.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// Toggle the play/pause button
					boolean isPlaying = AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing;
					// valueOf throws if the STATE extra is null or not a PlaybackState name, so
					// senders must always include a valid name.
					updatePlayPauseButtons(isPlaying);

					// Show the new state
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopStatusBlink();
						showCacheStatus(getLastKnownStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopStatusBlink();
						showCacheStatus(getLastKnownStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();
						// Avoid showing Buffering message in case of cached files.
						if (playlist != null) {
							AudioItem listItem = playlist.getItem(trackIndex);
							if (listItem != null && listItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(listItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// If playback just started, update the goto track menu item
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				}
				else {
					// A state change for another track or another player resets this screen's
					// progress display. The stored progress in the cache is left untouched.
					resetProgress();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			}

			// Position change
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
				fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");
				// isCurrentFile rejects null and empty names, so a broadcast without a FILE extra
				// never moves this seekbar.
				if (isCurrentFile(fileName)) {
					position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						// Each reported position is stored so that the episode reopens at this
						// point. The seekbar and the cache progress therefore share one unit.
						audioCacheService.setItemProgress(fileName, position);
					}
				}
			}

			// Track's Artist/Song change: nothing to do
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}

			// Playlist track change
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);
				// Follows the service to its new track. Re-showing the track already displayed is
				// skipped.
				if (index != trackIndex) {
					showTrack(index);
				}
			}

			// Error broadcast
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action) && audioService != null) {
				showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}


	/**
	 * Broadcast receiver class for the FileDownloader Service
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long progressBytes;
			long totalBytes;
			String fileName;
			String action = intent.getAction();

			// Download progress broadcast
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					progressBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0L);
					totalBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0L);

					// A total of 0 or less means the size is unknown: only the received bytes are
					// shown and the bar is left as it was.
					if (totalBytes > 0) {
						// Display progress text
						String statusString = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(statusString);

						// Display progress graphically
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// ProgressBar takes int values, so the long byte counts are converted
							// to kilobytes first to stay in range for large files.
							int progressKb = TimeFormatter.toKilobytes(progressBytes);
							int totalKb = TimeFormatter.toKilobytes(totalBytes);
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar hides itself once progress reaches the total, so a finished
							// download leaves no bar even before the DOWNLOADED broadcast arrives.
							downloadProgress.setVisibility((progressKb < totalKb ? View.VISIBLE : View.GONE));
						}
					}
					else {
						// An unknown total leaves only a byte count to show.
						String statusString = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(statusString);
					}
					updateDownloadMenu();
				}
			}

			// Broadcast on cancel
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					// Remove progress
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();
				}
			}

			// Error broadcast
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					// Remove progress
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					// Update menu status
					updateDownloadMenu();
				}
			}
		}
	}


	/**
	 * Broadcast receiver class for the Audio Cache Service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent svcIntent;
			String fileName;
			boolean autoPlay;
			String action = intent.getAction();

			// Broadcast on cache loaded
			if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
				// The cache service can load other cache files. Only this podcast's file triggers
				// a menu refresh.
				if (cacheFilename != null && cacheFilename.equals("Podcast23610_cache.dat")) {
					// Update the menu status
					updateDownloadMenu();
				}
			}

			// Broadcast on download
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					updateDownloadMenu();
				}
			}

			// Broadcast on download finished
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// Remove progress
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					// Update the menu status
					updateDownloadMenu();

					// AUTOPLAY is set by "download and play" requests. Without it the download
					// only ends as DOWNLOADED.
					autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
					if (autoPlay) {
						svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						// play the song just downloaded
						showCacheStatus(CacheItem.CacheState.PLAYING);
						fileName = url;
						if (fileName != null && audioCacheService != null && playlist != null) {
							// -1 stands for "the service holds another track or none". Only then
							// is the status stored without a position.
							int currentPosition = -1;
							if (isTrackActive())
								currentPosition = audioService.getCurrentPosition();
							// A known position is stored along with the PLAYING status, so the
							// item keeps its place.
							if (currentPosition != -1) {
								audioCacheService.setItemStatusWithProgress(fileName, currentPosition, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
							}
						}

						// The play command always targets the displayed trackIndex, not the index
						// inside the broadcast.
						svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
						svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
						startPlaybackService(svcIntent);
					}
					else {
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						fileName = url;
						if (fileName != null && audioCacheService != null && playlist != null) {
							int currentPosition = -1;
							if (isTrackActive())
								currentPosition = audioService.getCurrentPosition();
							if (currentPosition != -1) {
								audioCacheService.setItemStatusWithProgress(fileName, currentPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setItemStatus(fileName, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}

			// Broadcast on file delete
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// Show deleted message
					showStatusMessage(context.getString(R.string.status_deleted));
					// Restore status message after some time
					if (handler != null) {
						// The "deleted" message stays for 4500 ms. The status shown afterwards
						// reflects playback at that moment: playing, paused, or else the cache
						// state.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// A bound service decides the status. Without one, the cache state
								// is shown.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenu();
							}
						}, 4500L);
					}

					// Show toast
					Toast.makeText(Podcast23610_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}

			// Broadcast on cancel
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					// Update menu status
					updateDownloadMenu();
				}
			}

			// Error broadcast
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					// Update menu status
					updateDownloadMenu();
				}
			}

			// Status change broadcast
			else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					String status = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");
					if (status != null) {
						// valueOf throws on an unknown name, so the STATUS extra must be a
						// CacheState name.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showCacheStatus(state);

						// Update menu status
						updateDownloadMenu();
					}
				}
			}
		}
	}


	/**
	 * Handles the onStart() event for the Activity.
	 *
	 * Shows the selected track, binds the audio and cache services and subscribes to their broadcasts.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent svcIntent;
		int trackNumber;

		// Order matters here: the playlist must be fetched before showTrack, because showTrack
		// returns at once while the playlist is null.
		if (playlist == null) {
			playlist = Podcast23610_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast23610_PlaylistManager.getCurrentPlaylist();
		}

		// If Playlist has been reloaded, then position it to the selected track.
		if (playlist != null) {
			// trackIndex survives onStop, so a restarted activity shows the same track again. Only
			// a fresh instance falls back to the TRACK_INDEX intent extra, and -1 there shows
			// nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackNumber != -1) {
						showTrack(trackNumber);
					}
				}
			}
		}

		// Get preference values
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioServiceBinding) {
			// The binding flag is set before bindService so that a second onStart, or
			// startPlaybackService, does not bind again while a connection is still pending.
			// onServiceConnected turns it into audioServiceBound.
			audioServiceBinding = true;
			svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(svcIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to AudioService broadcasts
		if (audioServiceReceiver == null) {
			// Receivers are created only when null. onStop unregisters them and sets them back to
			// null, so each start registers each receiver exactly once.
			IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Subscribe to FileDownloader broadcasts
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				this.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Subscribe to AudioCacheService broadcasts
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
			intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				this.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Inform the user about the currently playing track
		updateSeekBar();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Handles the onPause() event for the Activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * Handles  the onStop() event for the Activity.
	 * 
	 * Saves the cache, unbinds the services and unsubscribes from all broadcasts.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		Intent svcIntent;

		// Save song cache
		if (audioCacheService != null) {
			// Progress and status live in the cache service. Without a bound service, a SAVE_CACHE
			// command is sent instead, so positions are still written out when the screen stops.
			audioCacheService.saveCache("Podcast23610_cache.dat");
		}
		else {
			svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23610_cache.dat");
			startService(svcIntent);
		}

		// Release the audio service
		if (audioServiceBound) {
			// Unbinding clears both flags and the reference together, so the next onStart binds
			// afresh.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		// Release the cache service
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Unsubscribe from all broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Release the view objects
		statusText = null;
		// These cached views are looked up again lazily on the next use.
		seekBar = null;
	}


	/**
	 * Completely destroys the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Saves activity variables  when a screen rotation occurs.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The "Track" value is read back in onCreate, and onStart then shows that track.
		super.onSaveInstanceState(savedInstanceState);

		// Save track number so that the right track can be shown again
		savedInstanceState.putInt("Track", trackIndex);
	}


	/**
	 * Handles the onBackPressed() event for the Activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}


	/**
	 * Updates the activity when the Audio Service is connected, and hands this activity's playlist to the
	 * service if it is not busy with another one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Get the connected audio service object
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// Called once the bind completes. Most of the UI refresh in onStart does nothing until
			// this point, because it needs audioService.
			if (audioService != null) {
				audioServiceBound = true;

				// Initial update of the controls
				updateSeekBar();

				// If an item on the playlist is selected, then detect what is needed to do
				if (playlist != null) {
					// Get an existing audio service playlist
					Playlist servicePlaylist = audioService.getPlaylist();

					// If the service playlist is invalid, set a new playlist
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// An empty service takes this playlist. Player type 2 is the value the
						// STATE_CHANGED handler and the playlist takeover below test for, so these
						// must stay in step.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// If the service playlist is valid, detect what playlist it is
					else {
						// For the same playlist, the service's instance is adopted so that
						// getCurrentIndex() and the state reflect the live playback rather than a
						// stale copy.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Replace the current working audio playlist with this playlist from the service
							playlist = servicePlaylist;
						}
						else {
							// If the service is not active, set this playlist
							if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
								// A different playlist replaces the service's own only while that
								// playlist is idle. Preparing, playing or paused playback of
								// another list is left running.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// Toggle the menu items
					supportInvalidateOptionsMenu();

					// If playlist track is the one being displayed but paused, blink the time
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// If the shown track is the paused current item of the service, the blink
						// starts at once, without waiting for a state broadcast.
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startStatusBlink();
						}
					}
				}

				// If no item is explicitly selected, detect if the selected playlist is the one being played
				else {
					// With no playlist of its own, the activity takes over the service playlist,
					// but only if the service's player type is 2 and the playlist names this class
					// (full name, or containing the short name).
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String thisClassName = Podcast23610_Episode.this.getClass().getName();
							if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.shortClassName)){
								// Take over the service playlist and show its track
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}


		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};


	/**
	 * Update Cache Service State on Connection.
	 *
	 * This function also shows the cache status and stored progress of the current track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// The bound flag is set even if the binder holds no service, so onStop still unbinds.
			cacheServiceBound = true;

			// switchCache must run before any status or progress lookup, or those lookups would
			// read whichever cache file was loaded last.
			if (audioCacheService != null) {
				// Load the cache file of this podcast
				audioCacheService.switchCache("Podcast23610_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Show the cache status of the track
						refreshCacheStatus(item.uri);

						// If audioService plays this activity's audio file, then don't show the stored position
						boolean trackIsActive = audioService != null && isTrackActive();
						// While the service plays this track, the live position owns the seekbar.
						// The stored position is applied only otherwise, so it cannot overwrite
						// the live one.
						if (!trackIsActive) {
							restoreSavedProgress(item.uri);
						}
					}

					// Update which menu items are visible for download
					updateDownloadMenu();
				}
			}
		}


		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};


	/**
	 * Updates the Stored Progress position from the Audio Cache Service.
	 */
	private void restoreSavedProgress(String fileName) {
		// Set the file position to wherever it was last time
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(fileName);
			// A stored position of 0 or less leaves the seekbar as it was.
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}


	/**
	 * Inflates the options menu of the activity.
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are kept for the update methods. They stay null until the menu is first
		// created, and the update methods skip them while null.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Show/hide the share menu item based on flag
		if (showShareItem) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/**
	 * Toggles the menu options on the menu, based on the status of the audio playback service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showMenu;

		// Update playback options
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Repeats the rule in updateGoToTrackItem, adding that a current index of -1 hides
				// the item.
				boolean isThisTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrackDifferent = currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				showMenu = isThisTrackActive && isCurrentTrackDifferent;
				goToTrackItem.setVisible(showMenu);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}

		// Show download options
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			// downloadAllowed is static, so it applies to every instance of this screen.
			String fileName = getCurrentFile();
			boolean fileIsDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fileName)) {
				fileIsDownloadable = true;
			}
			if (downloadItem != null) {
				showMenu = false;
				if (fileIsDownloadable) {
					showMenu = isDownloadable(fileName);
				}
				downloadItem.setVisible(showMenu);
			}
			if (cancelDownloadItem != null) {
				showMenu = false;
				if (fileIsDownloadable) {
					showMenu = isDownloading(fileName);
				}
				cancelDownloadItem.setVisible(showMenu);
			}
			if (deleteItem != null) {
				showMenu = false;
				if (item != null && item.isDownloadable()) {
					showMenu = audioCacheService.isDownloaded(getCurrentFile());
				}
				deleteItem.setVisible(showMenu);
			}
		}
		else {
			// Not downloadable, so only streaming possible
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
	 * Method which acts according to the option user has clicked in the menu on the title bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
			case R.id.rewind:
				// Rewind acts only if the service plays this playlist. It moves playback to 0 and
				// clears the stored progress of the playlist's current item, which is the playing
				// one and not necessarily the one on screen.
				if (isAudioServicePlayingThisList(playlist)) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							// Progress is cleared by URL, so the item's next play also starts at
							// 0.
							audioCacheService.setItemProgress(currentItem.uri, 0);
						}
					}
					// The seekbar on screen is reset only if it shows the active track.
					if (getSeekBar() != null && isTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.stop:
				// Stop the service only if it plays this playlist.
				if (isAudioServicePlayingThisList(playlist)) {
					// STOP is sent only if the service plays this playlist, so another podcast's
					// playback is left alone.
					Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no current track, and the user
					// is told so.
					if (currentIndex != -1) {
						showTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.download:
				String fileName = getCurrentFile();
				// With the service unbound, the same download is requested by a command intent.
				// AUTOPLAY false means the file is only cached.
				if (audioCacheService != null) {
					audioCacheService.download(fileName, false, false);
				}
				else {
					Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", fileName);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				break;

			case R.id.cancel_download:
				fileName = getCurrentFile();
				if (audioCacheService != null)
					audioCacheService.cancelDownload(fileName);
				break;

			case R.id.delete:
				fileName = getCurrentFile();
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(fileName);
				}
				else {
					Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", fileName);
					startService(svcIntent);
				}
				break;

			case R.id.share:
				// Compose and create the body of the message to share
				String textToShare = "";
				String itemTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.date;

						// Add additional information
						boolean authorUsed = author != null && author.length() > 0;
						boolean albumUsed = album != null && album.length() > 0;
						boolean dateUsed = pubDate != null && pubDate.length() > 0;
						String titleWithAlbum = title;
						// Builds "title (author, album, date)". For example, title "Ep 5", author
						// "A", no album and a parseable date give "Ep 5 (A, <short date>)". A part
						// with no author before it gets no leading comma.
						if (authorUsed || albumUsed || dateUsed) {
							titleWithAlbum = title + " (";
							if (authorUsed) {
								titleWithAlbum = titleWithAlbum + author;
								if (albumUsed) {
									titleWithAlbum = titleWithAlbum + ", " + album;
								}
								if (dateUsed) {
									Date datePub = DateParser.parse(pubDate);
									if (datePub != null) {
										CharSequence dateString = DateUtils.formatDateTime(this, datePub.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										titleWithAlbum = titleWithAlbum + ", " + dateString;
									}
								}
							}
							else if (albumUsed) {
								titleWithAlbum = titleWithAlbum + album;
								if (dateUsed) {
									Date datePub = DateParser.parse(pubDate);
									if (datePub != null) {
										CharSequence dateString = DateUtils.formatDateTime(this, datePub.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										titleWithAlbum = titleWithAlbum + ", " + dateString;
									}
								}
							}
							else if (dateUsed) {
								Date datePub = DateParser.parse(pubDate);
								if (datePub != null) {
									CharSequence dateString = DateUtils.formatDateTime(this, datePub.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									titleWithAlbum = titleWithAlbum + dateString;
								}
							}
							titleWithAlbum = titleWithAlbum + ")";
						}
				
						// Set the text to be shared
						textToShare = titleWithAlbum;
						// The shared text is the title part, a space, then the episode URL.
						textToShare += " ";
						textToShare += currentItem.uri;
					}
				}
				else {
					// With no playlist, the activity title is shared instead.
					textToShare = itemTitle;
				}

				// Off it goes in a new activity
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
				startActivity(sendIntent);
				break;

			case R.id.preferences:
				startActivity(new Intent(Podcast23610_Episode.this, PodcastPreferences.class));
				break;

			default:
				returnVal = super.onOptionsItemSelected(item);
				break;
		}
		return returnVal;
	}


	/**
	 * Method which acts according to the option user has clicked in the context menu on the audio playback buttons.
	 * This method is analogous to onOptionsItemsSelected().
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String fileName;
		Intent svcIntent;

		switch(item.getItemId()) {
			case ITEM_ID_PLAY:
				// This entry always streams, whatever the preferred play mode.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;

			case ITEM_ID_PLAY_PREFERRED:
				// This entry uses the play mode taken from the preferences in onStart.
				playTrack(playMode);
				getActivityTitleForAnalytics();
				break;

			case ITEM_ID_PAUSE:
				// Pausing applies only to the track on screen while it is the active one.
				if (isTrackActive()) {
					pausePlayback();
				}
				break;

			case ITEM_ID_STOP:
				// Stop the service only if it plays this playlist.
				if (isAudioServicePlayingThisList(playlist)) {
					svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				break;

			case ITEM_ID_REWIND:
				if (isAudioServicePlayingThisList(playlist)) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setItemProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}		
				break;

			case ITEM_ID_DOWNLOAD:
				fileName = getCurrentFile();
				if (audioCacheService != null) {
					audioCacheService.download(fileName, false, false);
				}
				else {
					svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", fileName);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				break;

			case ITEM_ID_DOWNLOAD_AND_PLAY:
				fileName = getCurrentFile();
				if (audioCacheService != null) {
					audioCacheService.download(fileName, false, true);
				}
				else {
					svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", fileName);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
					startService(svcIntent);
				}
				getActivityTitleForAnalytics();
				break;

			case ITEM_ID_CANCEL_DOWNLOAD:
				fileName = getCurrentFile();
				if (audioCacheService != null)
					audioCacheService.cancelDownload(fileName);
				break;

			case ITEM_ID_DELETE:
				fileName = getCurrentFile();
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(fileName);
				}
				else {
					svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", fileName);
					startService(svcIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * The following are the menu-item IDs for each Track.
	 */
	private static final int ITEM_ID_PLAY = 14;
	/**
	 * These ids must stay distinct from one another, because addMenuItemIfAbsent uses them to
	 * avoid duplicate entries.
	 */
	private static final int ITEM_ID_PLAY_PREFERRED = 15;
	private static final int ITEM_ID_PAUSE = 16;
	private static final int ITEM_ID_STOP = 17;
	private static final int ITEM_ID_REWIND = 18;
	private static final int ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_ID_DOWNLOAD = 12;
	private static final int ITEM_ID_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_ID_DELETE = 19;


	/**
	 * Adds an item with the given id and title to a context menu if that item is absent. Item is added to the root
	 * level only.
	 *
	 * @param menu      Menu to add item to
	 * @param itemId    ID of the item
	 * @param titleId   Resource ID of the title text
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
		// The context menu can be built more than once, and this check keeps each id to a single
		// entry.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}


	/**
	 * Handles the creation of the Context Menu when pressed on the playback buttons.
	 * This method is analogous to onCreateOptionsMenu() method.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The context menu opens on a long press of the play, pause or buttons views registered in
		// onCreate.
		if (menu != null) {
			// Set the menu header
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Add menu items (add beyond currently existing items)
			if (audioCacheService != null && playlist != null) {
				// Entries are built only while the cache service is bound and a playlist exists.
				// Otherwise the menu has just its header.
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
					if (downloadAllowed && isDownloadable(getCurrentFile())) {
						addMenuItemIfAbsent(menu, ITEM_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentFile())) {
						addMenuItemIfAbsent(menu, ITEM_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState status = null;
					String fileName = getCurrentFile();
					// The "stream" entry shows only for a file that is not streaming, downloading,
					// downloaded, playing or paused.
					boolean fileNotActive = audioCacheService != null && (status = audioCacheService.getStatus(fileName)) != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && (status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED);
					if (fileNotActive) {
						addMenuItemIfAbsent(menu, ITEM_ID_PLAY, R.string.audio_context_menu_stream);
					}
					if (isTrackActive() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					// Play is offered unless this track is the one playing.
					if (!isTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ITEM_ID_PLAY_PREFERRED, R.string.audio_context_menu_play);
					}
					if (isTrackActive() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (!isTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ITEM_ID_PLAY_PREFERRED, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when the seekbar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfAbsent(menu, ITEM_ID_REWIND, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isDownloaded(getCurrentFile())) {
					addMenuItemIfAbsent(menu, ITEM_ID_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}


	/**
	 * Does nothing unless the service plays this playlist at the track on screen.
	 */
	private void pausePlayback() {
		// Ignore if no playing activity
		if (audioService == null || playlist == null) return;

		// If the displayed title is still currently active
		boolean isAudioServicePlayingThisList = isAudioServicePlayingThisList(playlist);
		// Same test as isTrackActive(), done inline.
		boolean isTrackActive = isAudioServicePlayingThisList && audioService.currentTrack == trackIndex;
		if (isTrackActive) {
			// PAUSED is recorded in the cache before the PAUSE command, so the cache status shows
			// paused while the command is still pending.
			if (audioCacheService != null) {
				audioCacheService.setItemStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svcIntent);
		}
	}


	/**
	 * Updates the Play/Pause buttons based on the passed parameter.
	 *
	 * @param playPressed
	 */
	private void updatePlayPauseButtons(boolean playPressed) {
		// Views are looked up lazily, because this can run from a broadcast before onCreate has
		// cached them.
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
			// true shows the pause button and makes the buttons container pause on click. false
			// does the reverse.
			if (playPressed) {
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(playPressed ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playPressed ? View.VISIBLE : View.GONE);
		}
	}


	/**
	 * Plays the selected track: local and cached files are played directly, other files are streamed or
	 * downloaded and played, depending on the play mode.
	 *
	 * @param  playMode How to play the track(Stream or download and play)
	 */
	private void playTrack(PlayMode playMode) {
		// An invalid index or a missing playlist leaves playback untouched.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// Hand this playlist over to the audio service
		if (audioService != null) {
			// The service gets this playlist and its cache switched on before any PLAY command, so the track
			// index in the intent refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Player type 2 marks the playback as this screen's, for the state broadcasts and for
			// the playlist takeover.
			audioService.setCacheEnabled(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Local and resource files need no cache. They start at the seekbar position, which is
		// also stored as progress.
		if (item.isLocalFile() || item.isAsset()) {
			// Play the file right away
			Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
			svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
			// getSeekPosition() returns 0 when there is no seekbar, so playback then starts from
			// the beginning.
			int position = getSeekPosition();
			svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setItemProgress(item.uri, position);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startPlaybackService(svcIntent);
		}
		else if (!item.isLiveStream() && item.isDownloadable()) {
			// Without the cache service, remote files cannot be checked, so only a toast appears.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else if (audioCacheService.isDownloaded(item.uri)) {
				// Play the downloaded file
				Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
				svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", position);
				audioCacheService.setItemProgress(item.uri, position);
				// The label stays STREAMING if the service is still streaming this same file.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					showCacheStatus(CacheItem.CacheState.STREAMING);
				}
				else {
					showCacheStatus(CacheItem.CacheState.PLAYING);
				}
				startPlaybackService(svcIntent);
			}
			else if (playMode == PlayMode.STREAM) {
				// Stream the file
				Intent svcIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
				svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				svcIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", position);
				audioCacheService.setItemProgress(item.uri, position);
				// The label shows PLAYING if the service already plays this file from the cache.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
					showCacheStatus(CacheItem.CacheState.PLAYING);
				}
				else {
					showCacheStatus(CacheItem.CacheState.STREAMING);
				}
				startPlaybackService(svcIntent);
			}
			else if (isDownloadable(item.uri)) {
				// Download the file and play it afterwards
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					// Download-then-play needs external storage. The start position is stored
					// first, so playback after the download resumes from it.
					if (StorageUtils.isStorageAvailable()) {
						// The position is stored before the download starts.
						audioCacheService.setItemProgress(item.uri, getSeekPosition());
						// A false return means the cache service did not start the download.
						if (!audioCacheService.download(fileName, false, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}


	/**
	 * Handles the starting of the PlaybackService.
	 *
	 * @param   svcIntent   Intent of the service.
	 */
	private void startPlaybackService(Intent svcIntent) {
		// The service is started before binding, so playback keeps going after onStop unbinds.
		startService(svcIntent);
		// If not bound yet, the bind is started. onServiceConnected then refreshes the controls.
		// When already bound, they are refreshed at once.
		if (!audioServiceBound) {
			// Bind to the audio service.
			audioServiceBinding = true;
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}


	/**
	 * Starts blinking the current time text.
	 */
	private void startStatusBlink() {
		// The blink marks a paused state on the current time text.
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}


	/**
	 * Stops blinking the current time text and leaves it visible.
	 */
	private void stopStatusBlink() {
		// The text is forced visible on stop, so a blink stopped in its hidden phase does not
		// leave the time invisible.
		if (statusBlinker != null && timeCurrentText != null) {
			statusBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Blink timer which toggles the visibility of the current time text.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current time text between visible and invisible.
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (statusBlinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});


	/**
	 * Sets the background colour of the controls and header from the swatch colour, and the colour of the
	 * controls and texts from the toolbar colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// 0xFFFFFFFF is the int -1, so a white swatch is treated as "no colour" and the
		// backgrounds keep their layout colour.
		if (swatchColor != 0xFFFFFFFF) {
			listColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(listColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(listColor);
			}
		}
		applyThemeColor(toolbarColor);
	}


	/**
	 * Colours the controls and texts; -1 takes the colour from the toolbar theme.
	 */
	private void applyThemeColor(int color) {
		// -1 and 0xFFFFFFFF are the same int. Both take the colour from the toolbar theme, and
		// themeColor keeps its previous value if the theme attribute cannot be resolved.
		if (color == 0xFFFFFFFF) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else {
			themeColor = color;
		}

		// Controls
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Status text
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(themeColor);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(themeColor);
		}

		// Track property text
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(themeColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(themeColor);
		}
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}


	/**
	 * Method which is called from onCreate method to handle various processes when the activity is newly created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(TITLE_RESOURCE_ID);

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each control gets a click action and also a long-press context menu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Buttons view
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get the list ID
		if (podcastId == -1) {
			// podcastId stays -1 until it is resolved here from its resource name.
			podcastId = ResourceUtils.getResourceId(this, "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610");
		}

		// Restore the selected track
		if (savedInstanceState != null) {
			// This only restores the index. The playlist is still null at this point, so onStart
			// shows the track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Show the track passed in the intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23610_PlaylistManager.getCurrentPlaylist();
				showTrack(trackNumber);
			}
		}

		// Initialize the ad
		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		// Let the user use the volume control to control the audio track
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Take the colours from the toolbar theme
		applyThemeColor(-1);
	}


	/**
	 * Handles a new Intent sent to the running Activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// The intent is replaced so that later reads of getIntent() see the new TRACK_INDEX.
		if (intent != null) {
			// Set the intent for this activity
			setIntent(intent);

			// Take the current playlist if there is one
			Playlist newPlaylist = Podcast23610_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only if the manager has one. Otherwise the current list
			// stays.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			} 

			// Set the track number
			int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX extra leaves the shown track as it is.
			if (trackNumber != -1) {
				showTrack(trackNumber);
			}
		}
	}
}
