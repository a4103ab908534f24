/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers. onStop saves the cache file, unbinds both services and
 * unregisters the receivers, so every service-dependent step has to handle null service fields
 * between those two calls. openTrack fills the views for trackIndex and then reflects the
 * service's playback state, and the receivers feed state, position, track, download and cache
 * broadcasts back into the same view helpers. playCurrentTrack chooses between playing a local or
 * cached file, streaming it, or requesting a download, based on the play-mode preference and the
 * cache state.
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

public class Podcast23616_Episode extends AndromoActivity {
  /**
   * Static, so the value is shared by every instance of this screen. It gates the download entries
   * in the context menu, in onPrepareOptionsMenu and in the Download-and-Play item.
   */
  private static boolean downloadEnabled = true;

  /**
   * -1 means the resource id has not been looked up yet; onCreate resolves it by name exactly
   * once.
   */
  int podcastId = -1;


  /**
   * A single static helper shared across instances; here it is used only to answer
   * isParentReachable.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  private int toolbarColor;

  private TextView currentTimeView;
  private TextView totalTimeView;

  private View buttonsView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;
  private TextView statusTextView;
  private ProgressBar downloadProgress;

  /**
   * Default tint for the header and control texts. applyToolbarColor replaces it with a swatch
   * colour or with the toolbar theme's text colour.
   */
  private int textColor = 0xdfffffff;

  /**
   * STREAM is only the starting value. onStart replaces it with the stored preference, the play
   * button and the Play context item use it, and the Stream context item always forces STREAM.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Holds the visibility that the next blinkTimer tick will apply to the current-time label; each
   * tick applies it and then flips it.
   */
  private boolean timeBlinkOn;

  /**
   * A no-argument Handler binds to the looper of the thread that builds the activity. Delayed
   * status restores posted after a cache deletion therefore run on that thread.
   */
  private final android.os.Handler handler = new android.os.Handler();
  private PlayClickListener playClickListener = new PlayClickListener();


  /**
   * Null until onStart fetches it from Podcast23616_PlaylistManager or audioConnection adopts the
   * service's playlist. Nearly every method checks it before use.
   */
  private Playlist playlist;

  /**
   * -1 means no track is open. Only openTrack assigns it, and only when the index resolves to an
   * item. onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;

  private boolean shareMenuEnabled = true;

  /**
   * These four menu items are captured in onCreateOptionsMenu and stay null until the options menu
   * exists. updateDownloadMenu and updateGotoMenuItem therefore null-check each one.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  private AudioService audioService;
  /**
   * audioBound becomes true only after the connection returns a non-null service.
   * audioBindRequested stops onStart from issuing a second bind while one is still pending. onStop
   * clears both when it unbinds.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  /**
   * A null receiver field means that receiver is not registered. onStart registers it only in that
   * case and onStop nulls it again, so each start/stop cycle registers it at most once.
   */
  private AudioServiceReceiver audioServiceReceiver;


  private FileDownloaderReceiver fileDownloaderReceiver;

  private AudioCacheService audioCacheService;
  /**
   * Works like audioBound/audioBindRequested: cacheServiceBinding guards against a duplicate bind
   * while cacheConnection has not yet been called back.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Each tick flips the visibility of the current-time label. Ticks do nothing while
   * currentTimeView is still null, because setCurrentTime is what first looks that view up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Looks the seek bar up lazily and caches it. onStop clears the field, so the view is looked up
   * again after a restart.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }
  @Override
  protected boolean isDetailActivity(){
    return true;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    // finish() is called first, so this screen is closed whatever super.onBackPressed does
    // afterwards.
    finish();
    super.onBackPressed();
  }

  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the header and control backgrounds unchanged, but the text tint is
    // still applied below.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }

      LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(textColor);
  }

    private void applyToolbarColor(int textColor) {
    // -1 asks for the toolbar theme's text colour. If the theme attribute resolves to 0,
    // this.textColor keeps its previous value, which is the field default on the first call.
    if (textColor == -1) {
      // Fall back to the text color of the toolbar theme
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.textColor = textColor;
    }

    // SRC_IN keeps the icon's shape and replaces its colour, so the play and pause glyphs take the
    // text colour.
    ImageView playImageView = (ImageView)findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.textColor);
    }

    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(this.textColor);
    }

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.textColor);
    }

    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(this.textColor);
    }

    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(this.textColor);
    }
  }

  /**
   * Connects the play, pause and container views to their click listeners and registers them for
   * the long-press audio context menu. Playlist and service setup are left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Podcast23616_activity_title);

    // The null checks let fields that are already set be reused instead of looked up again.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    // Long-pressing any of the three registered views opens the menu built in onCreateContextMenu.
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
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (podcastId == -1) {
      // The id is resolved by its fully qualified name, and only while podcastId still holds -1.
      podcastId = ResourceUtils.getResourceId(this, "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616");
    }

    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
        openTrack(trackIndex);
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast23616_PlaylistManager.getCurrentPlaylist();
        openTrack(index);
      }
    }

    findViewById(R.id.contentAdLayout);
    AdManager.initialize();

    // Ensure phone's volume keys adjust the same
    // stream that we're playing to
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Tints the controls from the toolbar theme straight away, before any swatch colour arrives
    // through onToolbarSwatchReady.
    applyToolbarColor(-1);
  }

  /**
   * Plays the shown track in the preferred mode stored in playMode. updatePlayPauseButtons also
   * installs this listener on the buttons container whenever playback is not active.
   */
  private class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      playCurrentTrack(playMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pauses only if the service is playing this playlist at the shown track; see pausePlayback.
   */
  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }
  /**
   * Although declared after onCreate, this field initializer runs during construction, before
   * onCreate, so pauseClickListener is already non-null when onCreate installs it.
   */
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Runs on every return to the foreground. It restores the playlist and track, rereads the play
   * mode, starts both service binds and registers the receivers. The bound services arrive later
   * through audioConnection and cacheConnection, which repeat the service-dependent setup.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Leaves an existing playlist alone, for example one adopted from the service during an
    // earlier start.
    if (playlist == null) {
      playlist = Podcast23616_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast23616_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // A track kept from an earlier start is reopened. Otherwise the "TRACK_INDEX" extra of the
      // launching intent is used, which onNewIntent may have replaced.
      if (trackIndex != -1) {
        // Services are usually not yet connected at this point, so openTrack shows titles and text
        // now, and the status and progress parts wait for cacheConnection.
        openTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            openTrack(index);
          }
        }
      }
    }

    // Read again on each start, so a change made in the preferences screen applies when the user
    // returns here.
    playMode = PodcastPreferences.getPlayMode(this);

    // Connect to audio service
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;

      // The START action is sent to AudioService with player type 2. The receivers and the
      // playlist adoption in audioConnection check for this same value.
      Intent serviceIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Connect to audio cache service
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;

      // BIND_AUTO_CREATE creates the cache service if it is not already running; cacheConnection
      // then switches it to this podcast's cache file.
      Intent cacheServiceIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      final IntentFilter audioServiceIntentFilter = new IntentFilter();
      // These five actions cover every branch AudioServiceReceiver handles;
      // NOW_PLAYING_TEXT_CHANGED is deliberately ignored there.
      audioServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
      audioServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
      audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
      }
    }

    // FileDownloader broadcasts
    if (fileDownloaderReceiver == null) {
      // The DOWNLOADED action is in this filter but FileDownloaderReceiver has no branch for it;
      // completion is handled by the AudioCache DOWNLOADED broadcast instead.
      IntentFilter downloaderIntentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
      }
    }

    // Audio cache broadcasts
    if (audioCacheServiceReceiver == null) {
      IntentFilter cacheIntentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
      cacheIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
      cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
      }
    }

    // Re-fetches the seek bar view. The part that depends on the service runs once audioConnection
    // sets audioService and calls this again.
    updateSeekBarState();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast23616_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Applies playback broadcasts to the screen only when they concern the track shown here. The
   * other branches refresh position, follow track changes, or show an error status.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
        int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

        // Every condition must hold: player type 2, a loaded playlist whose current index equals
        // the shown trackIndex, and a broadcast item matching the playlist's current item.
        // Anything else is treated as playback of some other track.
        if (playerType == 2 &&
            playlist != null &&
            currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameAs(playlist.getCurrentItem())) {

          // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws for
          // any other string.
          onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoMenuItem();
          }
        } else {
          // Another track or player is active, so this screen goes back to an idle look: position
          // 0:00, play button visible and the time label shown steadily.
          resetSeekBar();
          updatePlayPauseButtons(false);
          startTimeBlink();
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
        String fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

        // Position updates for other files are ignored, and so are all updates when no track is
        // open, because isCurrentFile rejects the empty URL.
        if (isCurrentFile(fileName)) {
          int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
          // Seek bar element may not exist right away
          if (getSeekBar() != null) {
            // getSeekBar() has just filled the seekBar field, so the field can be used directly
            // here.
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (audioCacheService != null) {
            // Storing the live position in the cache lets restoreProgress resume from here after a
            // restart.
            audioCacheService.setItemProgress(fileName, position);
          }
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now playing text is not shown on this screen
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
        // This local variable shadows the field; the comparison on the next line reads the field
        // through Podcast23616_Episode.this.
        int trackIndex = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);

        if (trackIndex != Podcast23616_Episode.this.trackIndex) {
          // Follows the service when it moves to another track. openTrack ignores an index that
          // does not resolve to an item, so -1 leaves the screen unchanged.
          openTrack(trackIndex);
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
        if (audioService != null){
          // The error label is shown only while the audio service is bound.
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Reconciles this screen's playlist with the one the service holds once the bind completes, then
   * refreshes the seek bar and menus.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // serviceReference.get() may return null. In that case audioBound stays false and nothing
      // else in this callback runs.
      audioService = (AudioService) serviceBinder.serviceReference.get();

      if (audioService != null) {
        audioBound = true;

        updateSeekBarState();

        if (playlist != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist != null && currentPlaylist.size() != 0) {
            // For the same playlist, the service's instance is adopted so that current index and
            // playback state are read from the object the service updates.
            if (playlist.isSamePlaylist(currentPlaylist)) {
              playlist = currentPlaylist;
            } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
              // The other playlist is idle, so replace it with this one
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          } else {
            // With no playlist, or an empty one, in the service, this screen's playlist is
            // installed as the service's playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          // Allow the action bar to update
          supportInvalidateOptionsMenu();

          // Blink the time if the current track is paused
          if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              AudioItem item = playlist.getCurrentItem();
              if (item != null) {
                if (item.isSameAs(audioService.getCurrentItem())){
                  stopTimeBlink();
                }
              }
            }
          }
        } else {
          // With no playlist of its own, the screen adopts the service's playlist only when it is
          // non-empty, has player type 2 and names this activity class, either exactly or by
          // containing shortClassName. It then opens that playlist's current track.
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist != null && currentPlaylist.size() > 0) {
            if (audioService.getPlayerType() == 2) {
              String cname = Podcast23616_Episode.this.getClass().getName();
              if (cname.equals(currentPlaylist.activityClassName) || cname.contains(currentPlaylist.shortClassName)) {
                playlist = currentPlaylist;
                openTrack(playlist.getCurrentIndex());
              }
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // The system calls this when the connection is lost. Clearing audioService makes every
      // guarded path fall back to its no-service behaviour.
      audioBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // The reference may be null. cacheServiceBound is set regardless, so onStop will still
      // unbind.
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheServiceBound = true;

      if (audioCacheService != null) {
        // The service is switched to this podcast's cache file before any status or progress
        // query, so the lookups below read the right data.
        audioCacheService.switchCache("Podcast23616_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null) {
            // Repeats the cache-dependent part of openTrack that could not run before the cache
            // service was bound.
            updateStatusText(item.uri);

            // Keep the live position while this track is being played
            if (audioService != null) {
              // While the service is playing this track, its live position is left on the seek bar
              // instead of the saved one.
              if (!isCurrentTrackPlaying()) {
                restoreProgress(item.uri);
              }
            } else {
              restoreProgress(item.uri);
            }
          }

          updateDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Gives the cache status of fileUri, or the fallback when the cache reports NONE or is unbound.
   * Example: a cache answer of DOWNLOADED with fallback PLAYING returns DOWNLOADED; NONE with
   * fallback STOPPED returns STOPPED.
   */
  private CacheItem.CacheState getStatusOr(String fileUri, CacheItem.CacheState state) {
    CacheItem.CacheState currentStatus = audioCacheService != null ?
      audioCacheService.getStatus(fileUri) :
      CacheItem.CacheState.NONE;

    return currentStatus == CacheItem.CacheState.NONE ? state : currentStatus;
  }

  /**
   * Each branch acts only on broadcasts for the current track's URL, except LOADED, which filters
   * by cache file name. getCurrentUrl returns "" when no track is open, and the length check stops
   * "" from ever matching.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
        String dataFileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

        if (dataFileName != null) {
          // Only the load of this podcast's own cache file affects the menus; loads of other cache
          // files are ignored.
          if (dataFileName.equals("Podcast23616_cache.dat")) {
            updateDownloadMenu();
          }
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        final String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        // Is current track downloading?
        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          updateDownloadMenu();
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action)) {
        // Is downloaded track the current track?
        String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          // Reset and hide download indicator
          hideDownloadProgress();
          updateDownloadMenu();

          // The flag comes from the broadcast. The fallback DOWNLOAD intents here set it to true
          // for Download-and-Play and to false for plain Download.
          final boolean autoStartPlayOnDownload = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
          if (autoStartPlayOnDownload) {
            // Request playback
            final Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

            // PLAYING is shown and stored before the play intent is sent, so the label changes at
            // once instead of waiting for the service's state broadcast.
            setStatusText(CacheItem.CacheState.PLAYING);
            updateCacheStatus(fileUri, CacheItem.CacheState.PLAYING);

            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

            // startAudioIntent also binds the service when it is not bound yet.
            startAudioIntent(playIntent);
          } else {
            setStatusText(CacheItem.CacheState.DOWNLOADED);
            updateCacheStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Handled the same way as DOWNLOADED: a file that was already cached either starts playing
        // or is marked as downloaded.
        String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          // Reset and hide download indicator
          hideDownloadProgress();
          updateDownloadMenu();

          final boolean autoStartPlayOnDownload = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
          if (autoStartPlayOnDownload) {
            // Request playback
            final Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

            setStatusText(CacheItem.CacheState.PLAYING);
            updateCacheStatus(fileUri, CacheItem.CacheState.PLAYING);

            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

            startAudioIntent(playIntent);
          } else {
            setStatusText(CacheItem.CacheState.DOWNLOADED);
            updateCacheStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action carries the URL under the FILE extra, not FROM_URI as the other cache
        // broadcasts do.
        String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");

          if (state != null) {
            // The STATUS string must be an exact CacheState constant name, or valueOf throws.
            CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
            setStatusText(status);
            updateDownloadMenu();
          }
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
        String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          // The "deleted" message stays for 4500 ms. The posted runnable then replaces it with the
          // playback state, or with the cache status if nothing is playing or paused.
          setStatusMessage(context.getString(R.string.status_deleted));

          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheState.PAUSED);
                  } else {
                    // With the service bound but idle, the cache status is shown only if the cache
                    // service is still bound when the runnable runs.
                    if (audioCacheService != null)
                      setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                  }
                } else if (audioCacheService != null) {
                  setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                }
                updateDownloadMenu();
              }
            }, 4500);
          }

          Toast.makeText(Podcast23616_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          setStatusText(CacheItem.CacheState.CANCELLED);

          updateDownloadMenu();
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
        // A non-empty error message from the cache service takes priority over the generic ERROR
        // label.
        String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusText(CacheItem.CacheState.ERROR);
          }

          updateDownloadMenu();
        }
      }
    }
  }

  /**
   * Shows byte-level progress, cancellation and errors for downloads of the current track.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        // Is current track downloading?
        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          final long progressBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
          final long totalBytes = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

          // A total of 0 means the size is unknown. Only a byte count is shown then, and no
          // progress bar.
          if (totalBytes > 0) {
            setDownloadStatusMessageHolder(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            // Both values are converted to kilobytes before reaching the bar. With a progress of
            // 300 and a total of 1200 the bar is visible; once progress reaches 1200,
            // setDownloadProgress hides it.
            setDownloadProgress(TimeFormatter.toKilobytes(progressBytes), TimeFormatter.toKilobytes(totalBytes));
          } else {
            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString (R.string.downloading_x_bytesize)));
          }

          updateDownloadMenu();
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          setStatusText(CacheItem.CacheState.CANCELLED);

          // The bar is hidden on cancellation and on error, so a stale partial bar does not remain
          // on screen.
          hideDownloadProgress();
          updateDownloadMenu();
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fileUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

        if (fileUri != null &&
            fileUri.length() > 0 &&
            fileUri.equals(getCurrentUrl())) {
          String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusText(CacheItem.CacheState.ERROR);
          }

          hideDownloadProgress();
          updateDownloadMenu();
        }
      }
    }
  }

  /**
   * Stores the status together with the service's current position when the service holds this
   * track; -1 marks "no position", in which case only the status is stored. Nothing is stored
   * without a playlist.
   */
  private void updateCacheStatus(String fileUri, CacheItem.CacheState status) {
    // Nothing is stored when fileUri is null or the cache service is unbound.
    if (fileUri != null && audioCacheService != null) {
      if (playlist != null) {
        // isCurrentTrackPlaying() being true guarantees audioService is non-null, so
        // getCurrentPosition() is only called when the service holds this track.
        int progress = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
        if (progress != -1) {
          audioCacheService.setItemStatusWithProgress(fileUri, progress, status);
        } else {
          audioCacheService.setItemStatus(fileUri, status);
        }
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent matters because onStart reads getIntent() for "TRACK_INDEX" whenever no track is
    // open yet.
    if (intent != null) {
      setIntent(intent);

      // Get updated playlist
      final Playlist currentPlaylist = Podcast23616_PlaylistManager.getCurrentPlaylist();
      // A null result from the manager keeps the playlist already in use.
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }

      // Get selected track index
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1) {
        openTrack(newTrackIndex);
      }
    }
  }

  /**
   * Maps a playback state for the shown track onto the buttons, blink timer and status line.
   * openTrack repeats the same mapping for the service's current state.
   */
  private void onPlaybackStateChanged(AudioService.PlaybackState state) {
    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

    if (state == AudioService.PlaybackState.Playing) {
      updateSeekBarState();
      startTimeBlink();
      // While playing, a cache status such as STREAMING or DOWNLOADED takes priority; PLAYING is
      // shown only when the cache reports NONE.
      setStatusText(getStatusOr(getCurrentUrl(), CacheItem.CacheState.PLAYING));
    } else if (state == AudioService.PlaybackState.Paused) {
      stopTimeBlink();
      setStatusText(CacheItem.CacheState.PAUSED);
    } else if (state == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      startTimeBlink();
      setStatusText(getStatusOr(getCurrentUrl(), CacheItem.CacheState.STOPPED));
    } else if (state == AudioService.PlaybackState.Preparing) {
      startTimeBlink();

      if (playlist != null) {
        AudioItem currentItem = playlist.getItem(trackIndex);

        // "Buffering" is shown only for remote items that are not downloaded, because local and
        // cached files need no network fill.
        if (currentItem != null && currentItem.isRemote()) {
          if (audioCacheService == null ||
              !audioCacheService.isDownloaded(currentItem.uri)) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * startService keeps the service running beyond any binding. If it is not bound, it is also
   * bound so that audioConnection can sync the screen; otherwise the seek bar is refreshed
   * directly.
   */
  private void startAudioIntent(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBarState();
    }
  }

  /**
   * Skips an id that is already in the menu, so repeated calls for the same id never add
   * duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, textId);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Without both the cache service and a playlist, the menu shows only its header title.
      if (audioCacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);

        // A remote file that is not downloaded offers download, cancel and stream choices instead
        // of Play. Ids 11 to 19 pair each item added here with its case in onContextItemSelected.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl())) {
          // Download&Play option
          if (downloadEnabled && isDownloadable(getCurrentUrl())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          }

          // Download option
          if (downloadEnabled && isDownloadable(getCurrentUrl())) {
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }

          // Cancel Download option
          if (isDownloading(getCurrentUrl())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }

          if (isStreamable(getCurrentUrl())) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }

          // Pause option
          if (isCurrentTrackPlaying() &&
              audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }

          // Stop option
          if (isCurrentTrackPlaying() &&
              (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else if (audioService != null) {
          // Play option
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }

          // Pause option
          if (isCurrentTrackPlaying() &&
              audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }

          // Stop option
          if (isCurrentTrackPlaying() &&
              (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else {
          // Play option
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }

        // Rewind is offered whenever the bar shows progress above 0. The handler itself seeks only
        // while the service holds this playlist.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete from cache option
        if (audioCacheService.isDownloaded(getCurrentUrl())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = true;

    switch (menuItem.getItemId()) {
      case 15:
        // Play uses the preferred mode from settings, while the Stream item (id 14) always
        // streams, even when the preference is to download.
        final PlayMode toPlayMode = playMode;

        playCurrentTrack(toPlayMode);

        getActivityTitleForAnalytics();
        break;
      case 14:
        final PlayMode toStreamMode = PlayMode.STREAM;

        playCurrentTrack(toStreamMode);

        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause applies only when the service is on this exact track, not merely this playlist.
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        break;
      case 17:
        if (isPlayingPlaylist()) {
          Intent stopIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        break;
      case 18:
        if (isPlayingPlaylist()) {
          // Seeks the service to 0 and clears the saved progress of the playlist's current item,
          // which is the item being played. The visible bar is reset only if that item is the one
          // shown here.
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setItemProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      case 12:
        if (audioCacheService != null) {
          // The two boolean arguments are the same as for Download-and-Play except the last, which
          // is false here and true in case 11.
          audioCacheService.download(getCurrentUrl(), false, false);
        } else {
          // If audio cache service is not available, start it to perform download operation as soon as it is available
          final Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUrl());
          downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case 11:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUrl(), false, true);
        } else {
          // If audio cache service is not available, start it to perform download operation as soon as it is available
          final Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUrl());
          downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
          startService(downloadIntent);
        }

        getActivityTitleForAnalytics();
        break;
      case 13:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUrl());
        }
        break;
      case 19:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUrl());
        } else {
          // When unbound, deletion is requested through a DELETE intent with the URL under
          // FROM_URI.
          final Intent deleteIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUrl());
          startService(deleteIntent);
        }
        break;
      default:
        handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Compares playlists only. Callers that need the exact track also compare
   * audioService.currentTrack with trackIndex.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Save current track index
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The item references captured here are later toggled by updateDownloadMenu and
    // updateGotoMenuItem without rebuilding the whole menu.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // shareMenuEnabled is never reassigned in this class, so the share item is always kept and
    // shown as an action.
    if (shareMenuEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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

  /**
   * Recomputes visibility every time the menu is prepared. Goto is shown only when the service
   * plays this playlist at a known index other than the shown track.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();

        gotoCurrentItem.setVisible(playlistMatches && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
      } else {
        gotoCurrentItem.setVisible(false);
      }
    }

    if (downloadEnabled && audioCacheService != null && playlist != null) {
      final String currentFile = getCurrentUrl();
      AudioItem currentItem = playlist.getItem(trackIndex);
      // Download is possible only for a remote item that is not downloaded. The delete rule below
      // is the reverse: a remote item that is downloaded.
      boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);

      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && isDownloadable(currentFile));
      }

      if (cancelDownloadItem != null) {
        // Here the cancel item uses isDownloading, which also counts QUEUED; updateDownloadMenu
        // checks only for DOWNLOADING.
        cancelDownloadItem.setVisible(downloadable && isDownloading(currentFile));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentUrl()));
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
   * An index that does not resolve to an item leaves trackIndex and every view unchanged.
   * Otherwise the views are filled, cache status and saved progress are restored, and the
   * service's state is reflected.
   */
  private void openTrack(int index) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);

      if (item != null) {
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String publicationDate = item.date;
        String publicationDateText = "";
        if (publicationDate != null && publicationDate.length() > 0) {
          // A parsed date is shown relative to now with minute resolution and abbreviated units. A
          // date that does not parse is shown exactly as stored.
          Date date = DateParser.parse(publicationDate);
          Date currentDate = new Date();

          if (date != null) {
            CharSequence dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            publicationDateText = dateText.toString();
          } else {
            publicationDateText = publicationDate;
          }
        }

        final TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText(title);
        }

        // Track index view
        final TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // Positions are shown 1-based: index 0 in a 12-item playlist gives x_of_y filled with 1
          // and 12.
          String trackind = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

          if (trackTextView != null) {
            trackTextView.setText(trackind);
            trackTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
          }
        }

        // Date view
        final TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (publicationDateText != null && publicationDateText.length() > 0) {
          if (dateTextView != null) {
            dateTextView.setText(publicationDateText);
            dateTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
          }
        }

        // Description
        final TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
          if (description != null) {
            descriptionTextView.setText(description);
          } else {
            descriptionTextView.setText(getString(R.string.no_description));
          }
        }

        // Artist
        final TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        final View artistTextLine = (View)findViewById(R.id.artist_line);
        final TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeadingTextView != null) {
            artistHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (artistTextLine != null) {
            artistTextLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(artist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingTextView != null) {
            artistHeadingTextView.setVisibility(View.GONE);
          }
          if (artistTextLine != null) {
            artistTextLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        // Both calls do nothing while the cache service is unbound; cacheConnection repeats them
        // once it connects.
        updateStatusText(item.uri);
        // Restore saved position (if available) in the seek bar
        restoreProgress(item.uri);

        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));

          final SeekBar localSeekBar = getSeekBar();
          if (localSeekBar != null) {
            // The bar's scale is 1000 times finer than item.duration: a duration of 90 gives a
            // maximum of 90000. Items with no positive duration keep the previous maximum and
            // total time.
            localSeekBar.setMax(item.duration * 1000);
          }
        }

        updateGotoMenuItem();

        updateDownloadMenu();

        // Uses the service's overall state without checking that it belongs to this track; the
        // seek bar refresh inside does compare tracks.
        if (audioService != null) {
          boolean playing = audioService.isPlaying();

          updatePlayPauseButtons(playing);

          AudioService.PlaybackState state = audioService.getPlaybackState();

          if (state == AudioService.PlaybackState.Playing) {
            updateSeekBarState();
            startTimeBlink();
            setStatusText(getStatusOr(getCurrentUrl(), CacheItem.CacheState.PLAYING));
          } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startTimeBlink();
            setStatusText(getStatusOr(getCurrentUrl(), CacheItem.CacheState.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();

            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(trackIndex);

              if (currentItem != null && currentItem.isRemote()) {
                if (audioCacheService == null ||
                    !audioCacheService.isDownloaded(currentItem.uri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast").append(" (").append(ResourceUtils.getResourceName(this, podcastId)).append(")");
      }
    }
  }

  private void setStatusText(CacheItem.CacheState status) {
    final TextView localStatusTextView = getStatusTextView();

    if (localStatusTextView != null) {
      // STOPPED and READY clear the label; every other state shows its label text.
      if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
        localStatusTextView.setText("");
      } else {
        localStatusTextView.setText(status.getLabel(this));
      }
    }
  }

  private void setStatusMessage(String statusMessage) {
    final TextView localStatusTextView = getStatusTextView();

    if (localStatusTextView != null) {
      localStatusTextView.setText(statusMessage);
    }
  }

  private TextView getStatusTextView() {
    if (statusTextView == null) {
      statusTextView = (TextView)findViewById(R.id.status_text);
    }
    return statusTextView;
  }

  /**
   * Writes the download progress text to the same status line as setStatusMessage.
   */
  private void setDownloadStatusMessageHolder(String statusMessage) {
    final TextView localStatusTextView = getStatusTextView();

    if (localStatusTextView != null) {
      localStatusTextView.setText(statusMessage);
    }
  }

  // Download progress
  private void setDownloadProgress(int progress, int total) {
    // The progress bar is looked up lazily, like the other views, and cached in downloadProgress.
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setMax(total);
      downloadProgress.setProgress(progress);

      // The bar is visible only while progress is below the total; equal or greater values hide
      // it.
      if (progress < total) {
        downloadProgress.setVisibility(View.VISIBLE);
      } else {
        downloadProgress.setVisibility(View.GONE);
      }
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Applies the same visibility rules as onPrepareOptionsMenu, but changes only the items whose
   * visibility differs. The menu is invalidated once at the end, and only if something changed.
   */
  private void updateDownloadMenu() {
    boolean changed = false;

    if (audioCacheService != null && playlist != null) {
      final String currentFile = getCurrentUrl();
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);

      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean newVisible = downloadable && isDownloadable(currentFile);

        if (visible != newVisible) {
          downloadItem.setVisible(newVisible);
          changed = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Cancel is shown here only while the cache reports DOWNLOADING, not while the download is
        // QUEUED.
        boolean newVisible = downloadable && audioCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;

        if (visible != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          changed = true;
        }
      }

      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean newVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentUrl());

        if (visible != newVisible) {
          deleteItem.setVisible(newVisible);
          changed = true;
        }
      }
    } else {
      if (downloadItem != null &&
          downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        changed = true;
      }

      if (cancelDownloadItem != null &&
          cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }

      if (deleteItem != null &&
          deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        changed = true;
      }
    }

    if (changed) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * False without a cache service. Otherwise true unless the file is queued, downloading,
   * downloaded or playing; for example, NONE, CANCELLED or ERROR all allow a new download.
   */
  private boolean isDownloadable(String fileUri) {
    boolean downloadable = false;
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
      downloadable = status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
    }
    return downloadable;
  }

  /**
   * False without a cache service. Otherwise true unless the file is streaming, downloading,
   * downloaded, playing or paused.
   */
  private boolean isStreamable(String fileUri) {
    boolean streamable = false;
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
      streamable = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
    }
    return streamable;
  }

  /**
   * Counts a queued download as in progress, as well as an active one.
   */
  private boolean isDownloading(String fileUri) {
    boolean downloading = false;
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
      downloading = status == CacheItem.CacheState.QUEUED ||
          status == CacheItem.CacheState.DOWNLOADING;
    }
    return downloading;
  }

  private void updateGotoMenuItem() {
    if (gotoCurrentItem != null) {
      boolean visible = gotoCurrentItem.isVisible();
      // Visible only when the service plays this playlist and its current index differs from the
      // open track, so the user can jump to what is playing.
      boolean newVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && (playlist != null && playlist.getCurrentIndex() != trackIndex);
      if (visible != newVisible) {
        gotoCurrentItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      // Same rewind steps as context item 18.
      case R.id.rewind:
        if (isPlayingPlaylist()) {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setItemProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      case R.id.share:
        // Builds "title (artist, album, date) uri" from the shown item, with only the parts that
        // are present. Example: title "T", no artist, album "B" and a parseable date give "T (B,
        // <date>) <uri>". A date that does not parse is dropped, which leaves "T () <uri>" when it
        // was the only extra.
        String shareText = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            String albumTitle = item1.title;
            String artistTitle = item1.artist;
            String authorTitle = item1.album;
            String publicationDate = item1.date;
            final boolean haveArtist = artistTitle != null && artistTitle.length() > 0;
            final boolean haveAuthor = authorTitle != null && authorTitle.length() > 0;
            boolean haveDate = publicationDate != null && publicationDate.length() > 0;
            String publicationDate2;
            if (haveArtist || haveAuthor || haveDate) {
              albumTitle += " (";
              if (haveArtist) {
                albumTitle += artistTitle;

                if (haveAuthor) {
                  albumTitle += ", " + authorTitle;
                }

                if (haveDate) {
                  Date date = DateParser.parse(publicationDate);

                  if (date != null) {
                    publicationDate2 = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    albumTitle += ", " + publicationDate2;
                  }
                }
              } else if (haveAuthor) {
                albumTitle += authorTitle;

                if (haveDate) {
                  Date date = DateParser.parse(publicationDate);

                  if (date != null) {
                    publicationDate2 = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    albumTitle += ", " + publicationDate2;
                  }
                }
              } else if (haveDate) {
                Date date = DateParser.parse(publicationDate);

                if (date != null) {
                  publicationDate2 = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  albumTitle += publicationDate2;
                }
              }

              albumTitle += ")";
            }
            // The item URI always ends the text, after one space.
            albumTitle += " ";
            albumTitle += item1.uri;

            shareText = albumTitle;
          }
        } else {
          // With no playlist the activity title is shared. With a playlist but no item at
          // trackIndex, shareText stays "".
          shareText = title;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The composed text is wrapped by the listening_to string resource and sent as plain text
        // to whichever app the user picks.
        share.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));

        startActivity(share);
        break;
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentTrackIndex = playlist.getCurrentIndex();

          if (currentTrackIndex != -1) {
            // Jumps the screen to the track the playlist reports as current, which the service
            // updates while it plays.
            openTrack(currentTrackIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.stop:
        if (isPlayingPlaylist()) {
          Intent stopIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        break;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUrl(), false, false);
        } else {
          // If audio cache service is not available, start it to perform download operation as soon as it is available
          final Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUrl());
          downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUrl());
        }
        break;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUrl());
        } else {
          final Intent deleteIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentUrl());
          startService(deleteIntent);
        }
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * The cache is saved first, while the cache service may still be bound. Then both services are
   * unbound and the receivers unregistered, each guarded so that a stop without a matching start
   * does nothing.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (audioCacheService != null) {
      audioCacheService.saveCache("Podcast23616_cache.dat");
    } else {
      // When unbound, the cache service is asked to save this podcast's cache file through a
      // SAVE_CACHE intent.
      final Intent saveCache = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      saveCache.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23616_cache.dat");
      startService(saveCache);
    }

    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      // audioBindRequested is cleared together with audioBound, so the next onStart binds again.
      audioService = null;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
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

    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    statusTextView = null;
    // Clearing seekBar also ends the once-per-second progressRunnable loop, which stops when it
    // finds seekBar null. updateSeekBarState looks the view up again on the next start.
    seekBar = null;
  }

  /**
   * Puts the bar at 0 and the time label at 0:00; the maximum and total time are left unchanged.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Reacts only to user drags. The service seeks only if it is on this track, but the label and
   * the saved cache progress are always updated, so dragging a track that is not playing sets
   * where it will resume.
   */
  private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && audioService != null) {
        boolean playlistMatches = isPlayingPlaylist();
        boolean trackMatches = playlistMatches && audioService.currentTrack == trackIndex;
        if (trackMatches) {
          audioService.seekTo(progress);
        }

        setCurrentTime(TimeFormatter.formatTime(progress));

        if (audioCacheService != null) {
          audioCacheService.setItemProgress(getCurrentUrl(), progress);
        }
      }
    }
  }

  /**
   * True whenever the service holds this playlist at the shown track, whether it is playing,
   * paused or stopped.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
  }

  /**
   * Always looks the bar up again. For a prepared service on this track it shows live position and
   * duration; otherwise it shows the progress saved in the cache, or 0.
   */
  private void updateSeekBarState() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null) {
      // idlePlaylist holds true when the service's playlist matches this one; trackPlaying adds
      // the track check.
      boolean idlePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean trackPlaying = idlePlaylist && audioService.currentTrack == trackIndex;

      if (audioService.isPrepared() && trackPlaying) {
        seekBar.setMax(audioService.getDuration());

        int progress = audioService.getCurrentPosition();
        if (progress > 0) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatTime(progress));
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

        if (audioService.isPlaying()) {
          // Starts polling once per second; each progressRunnable run reposts itself for as long
          // as the service keeps playing.
          seekBar.postDelayed(progressRunnable, 1 * DateUtils.SECOND_IN_MILLIS);
        }
      } else {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        int progress;

        if (audioCacheService != null && item != null) {
          progress = audioCacheService.getProgress(item.uri);

          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // Without cache data the bar goes to 0 but the time label keeps its last text.
          seekBar.setProgress(0);
        }
      }

      // A new listener replaces the previous one on every call, so only one is ever attached to
      // the bar.
      seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
      boolean playing = audioService.isPlaying() &&
                        trackPlaying;
      updatePlayPauseButtons(playing);
    }
  }

  /**
   * Updates the bar from the service only when it is on this track, but keeps rescheduling while
   * the service plays any track. The loop ends once playback stops or onStop clears seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
          boolean trackMatches = playlistMatches && audioService.currentTrack == trackIndex;
          if (trackMatches) {
            int progress = audioService.getCurrentPosition();
            if (progress > 0) {
              seekBar.setProgress(progress);
              setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1 * DateUtils.SECOND_IN_MILLIS);
          }
        }
      }
    }
  };

  /**
   * Stops blinkTimer and leaves the time label steadily visible; nothing happens before
   * setCurrentTime has looked the label up.
   */
  private void startTimeBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Starts blinkTimer, whose ticks alternate the label's visibility; onPlaybackStateChanged calls
   * this for the Paused state.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null){
      blinkTimer.start();
    }
  }

  /**
   * Local files and assets play at once; live streams are skipped. A remote file plays from the
   * cache when downloaded, streams when the mode is STREAM, or otherwise is queued for download
   * with autoplay if downloadable and storage is available.
   */
  private void playCurrentTrack(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX in
        // that intent refers to this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);
      }

      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
        if (item.isLocalFile() || item.isAsset()) {
          Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
          // Playback resumes at the position the seek bar shows, and that position is also saved
          // as the item's cache progress.
          int seekToProgress = getSeekPosition();
          playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekToProgress);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(item.uri, seekToProgress);
          }
          setStatusText(CacheItem.CacheState.PLAYING);
          startAudioIntent(playIntent);
        } else if (!item.isLiveStream()) {
          if (item.isRemote()) {
            if (audioCacheService != null) {
              if (audioCacheService.isDownloaded(item.uri)) {
                Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);
                audioCacheService.setItemProgress(item.uri, seekPosition);

                // The label picks STREAMING when the service is already streaming this same file,
                // so switching to the cached copy does not briefly claim local playback.
                if (audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming()) {
                  setStatusText(CacheItem.CacheState.STREAMING);
                } else {
                  setStatusText(CacheItem.CacheState.PLAYING);
                }

                startAudioIntent(playIntent);
              } else {
                if (playMode == PlayMode.STREAM) {
                  Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

                  int seekPosition = getSeekPosition();
                  playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);
                  audioCacheService.setItemProgress(item.uri, seekPosition);

                  // The mirror case: STREAMING is shown unless the service is already playing this
                  // file locally.
                  if (audioService != null &&
                      isCurrentFile(audioService.getCurrentItem().uri) &&
                      audioService.isPlayingLocal()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                  } else {
                    setStatusText(CacheItem.CacheState.STREAMING);
                  }

                  startAudioIntent(playIntent);
                } else {
                  // Download
                  // Check cached settings
                  if (isDownloadable(item.uri)) {
                    String fileUri = item.uri;
                    if (fileUri != null && fileUri.length() > 0) {
                      if (StorageUtils.isStorageAvailable()) {
                        requestDownload(fileUri);
                      } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                      }
                    }
                  }
                }
              }
            } else {
              // A remote item cannot be played, streamed or downloaded without the cache service;
              // the user gets a toast instead.
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

  /**
   * Callers reach this only inside a non-null audioCacheService check. The current seek position
   * is stored first, so playback started after the download resumes from there.
   */
  private void requestDownload(String fileUri) {
    audioCacheService.setItemProgress(fileUri, getSeekPosition());
    if (!audioCacheService.download(fileUri, false, true)) {
      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Pauses only when the service is on this playlist and exactly this track. The cache is marked
   * PAUSED before the PAUSE intent is sent.
   */
  private void pausePlayback() {
    if (audioService != null &&
        playlist != null &&
        isPlayingPlaylist() &&
        audioService.currentTrack == trackIndex) {

      if (audioCacheService != null) {
        audioCacheService.setItemStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
      }

      Intent pauseIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Null or empty values never match, so broadcasts are ignored while no track is open
   * (getCurrentUrl returns "").
   */
  private boolean isCurrentFile(String fileUri) {
    return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl());
  }

  /**
   * Does nothing while the cache service is unbound, leaving the previous status text.
   */
  private void updateStatusText(String fileUri) {
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
      setStatusText(status);
    }
  }

  // Show saved progress in the seek bar
  private void restoreProgress(String fileUri) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(fileUri);

      if (progress > 0) {
        final SeekBar localSeekBar = getSeekBar();
        if (localSeekBar != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatTime(progress));
        }
      }
    }
  }

  /**
   * Falls back to 0 when the seek bar view is not available.
   */
  private int getSeekPosition() {
    final SeekBar localSeekBar = getSeekBar();
    return localSeekBar != null ? seekBar.getProgress() : 0;
  }

  /**
   * Returns "" with no playlist, or when trackIndex does not resolve to an item.
   */
  private String getCurrentUrl() {
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    return item != null ? item.uri : "";
  }

  /**
   * Looking the label up here is also what makes currentTimeView available to the blink timer and
   * to startTimeBlink.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Shows exactly one of play or pause. It also retargets the container's click listener, so
   * tapping the container pauses while playing and plays otherwise.
   */
  private void updatePlayPauseButtons(boolean playing) {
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
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }
}
