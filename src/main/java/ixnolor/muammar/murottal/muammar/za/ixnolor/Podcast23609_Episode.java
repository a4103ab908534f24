/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stream,
 * download, cancel a download or delete the cached file. onStart binds an audio playback service
 * and an audio cache service and registers three broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so the service fields are null outside that
 * span; call sites check them and often fall back to a startService intent. trackIndex picks the
 * shown episode: showTrack fills the views from the playlist item, while the receivers and a
 * one-second progress loop keep the seek bar, status text, play and pause buttons and download
 * menu items in step with both services. Whether the shown episode is the one playing is decided
 * by comparing this playlist with the service's, and trackIndex with the service's current track.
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

public class Podcast23609_Episode extends AndromoActivity {

    /**
     * Static, so it applies to every instance. When false, onPrepareOptionsMenu hides Download,
     * Cancel and Delete, and the context menu omits its two download entries (ids 11 and 12). Its
     * Cancel, Stream and Delete entries are not gated by this flag.
     */
    private static boolean downloadsEnabled = true;

    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * It is null before the binding connects and after the activity stops, so uses below check it
     * first.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered. onStart creates and registers it only when null, and
     * onStop unregisters and nulls it, keeping each registration paired with one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop pairing as
     * audioServiceReceiver.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Becomes true once the cache binding connects; it is cleared in onStop and in
     * onServiceDisconnected.
     */
    private boolean cacheBound;

    /**
     * Set when bindService is issued, so a second onStart before the connection arrives does not
     * bind twice. onStop resets it together with cacheBound.
     */
    private boolean cacheBindRequested;

    /**
     * The bound cache service, or null. While it is null, download and delete requests go out as
     * startService intents, and cancel requests are dropped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop pairing as
     * audioServiceReceiver.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Each blink tick reads this flag and then inverts it, so consecutive ticks alternate between
     * visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; that colour is painted
     * on the controls and the header.
     */
    private int swatchColor;

    /**
     * The episode list this screen browses. It is filled from Podcast23609_PlaylistManager in
     * onStart and onNewIntent, or replaced by the audio service's own object when the two match.
     * When it is null, most actions skip their work.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, which is why the visibility
     * helpers check each item for null.
     */
    private MenuItem goToCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Looked up lazily on the first download broadcast for this episode. It is hidden when the
     * download finishes, is cancelled or fails.
     */
    private ProgressBar downloadProgress;

    /**
     * Its progress is a playback position in the same units the audio service uses for
     * getCurrentPosition and seekTo. updateSeekBar finds it again on each call, and onStop nulls
     * it.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Uses the same pattern as cacheBound and cacheBindRequested. startPlayback also sets
     * serviceBindRequested when it binds.
     */
    private boolean serviceBound;

    private boolean serviceBindRequested;

    /**
     * -1 means not yet resolved. onCreate looks it up once by resource name, and showTrack passes
     * it back to ResourceUtils.getResourceName.
     */
    int themeIndex = -1;

    /**
     * Index of the episode shown, or -1 when none is shown. showTrack sets it only after finding
     * an item at that index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Fixed to true here, so onCreateOptionsMenu keeps the Share item and pins it to the toolbar.
     */
    private boolean shareEnabled = true;

    /**
     * Refreshed from PodcastPreferences in each onStart. In playTrack, STREAM plays an
     * undownloaded remote episode straight away; any other mode downloads it first and plays it
     * when the download completes.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. It is
     * used only to restore the status text after a deletion notice.
     */
    private final Handler handler = new Handler();

    /**
     * Colour for the play and pause icons and for the time, status, track and date texts.
     * applyColor replaces it.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Single listener instances are shared between the buttons and the buttons container, so
     * updatePlayButtons can swap which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles the activity's playlist with the one the service holds, because the service may
     * already be playing something when this screen opens.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder. If its reference yields null, serviceBound
            // stays false and the rest of this method is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlist checks. The bar shows the live position only if the
                // service already holds this playlist at the shown track; otherwise it shows the
                // position stored in the cache.
                updateSeekBar();

                if (playlist != null) {
                    // Get the service's playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance makes both sides share one object, so
                        // the current index and playbackState read here stay in step with the
                        // service.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // the activities playlist is the same as the
                            // service's; just use it
                            playlist = servicePlaylist;
                        } else {
                            // the activity playlist is different from the
                            // service's; if the service is playing, don't mess
                            // with it, otherwise set the service's playlist to
                            // the activity's
                            if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
                                    && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
                                    && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                                // Reached only when the service is idle, meaning not preparing,
                                // playing or paused. For example, if the service is playing
                                // another show, that playback continues and this screen keeps its
                                // own list until the user presses Play, which hands the list over
                                // in playTrack.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // no playlist; set it to the activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu depends on audioService and playlist, which have just
                    // changed, so it is rebuilt.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on the shown episode, the blinking of the current
                    // time stops. audioService cannot be null here, because the outer block
                    // already checked it.
                    if ((audioService != null)
                            && (playlist.getCurrentIndex() == trackIndex)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if ((playlistItem != null) && (playlistItem.isSameAs(audioService.getCurrentItem()))) {
                            stopBlink();
                        }
                    }
                } else {
                    // With no playlist of its own, the activity adopts the service's list only
                    // when the service runs as player type 2 and the list records this activity's
                    // class. The screen then shows the service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        // Found a playlist in the service; if it belongs to this
                        // player type and to this activity, use it and show its
                        // current track
                        if (audioService.getPlayerType() == 2) {
                            String thisClass = Podcast23609_Episode.this.getClass().getName();
                            // Matches when the full class name equals activityClassName, or when
                            // it contains shortClassName.
                            if (thisClass.equals(servicePlaylist.activityClassName)
                                    || thisClass.contains(servicePlaylist.shortClassName)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Android calls this when the service's process is lost, not after unbindService, so
        // onStop clears the same fields itself.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set even if the reference yields null; later uses still check
            // audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects this activity's cache file. onStop saves under the same name, and the
                // LOADED broadcast is matched against it.
                audioCacheService.switchCache("Podcast23609_cache.dat");
                if (playlist != null) {
                    // Whenever the item exists, its status comes from the cache. The stored
                    // position is written to the bar only when the audio service is not on this
                    // track, so it does not overwrite a live position that updateSeekBar shows.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        if (audioService == null) {
                            updateDownloadProgress(item.uri);
                        } else {
                            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
                                    .getPlaylist())) && (audioService.currentTrack == trackIndex);
                            if (!isCurrentTrack) {
                                updateDownloadProgress(item.uri);
                            }
                        }
                    }

                    // Download, Cancel and Delete visibility depends on cache state, which is
                    // known only from this point.
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible and then inverts it, so the current time flashes
     * while the timer runs. When the timer stops, the view keeps the visibility set by the last
     * tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !(blinkVisible);
            }
        }
    });

    /**
     * Refreshes the position once per second while the service plays. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null
                && (audioService.isPlaying() || audioService.isPaused())) {
                // The position reaches the bar only when the service holds this playlist at the
                // shown track. Otherwise the loop keeps running without touching the view.
                boolean isCurrentTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentTrack == trackIndex);

                if (isCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    // A zero or negative position is shown as 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23609_activity_title);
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
        // Parent class names come from the activity_000_classes string array resource.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 match the entries onCreateContextMenu adds. Any other id goes to the
        // superclass, and its result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case 11: // Download & Play
                // With a bound cache, the download starts directly with autoplay on. Otherwise a
                // DOWNLOAD intent carries the URI and the AUTOPLAY flag, so the request still
                // reaches the cache service. The cache receiver starts playback when a DOWNLOADED
                // broadcast for this episode has AUTOPLAY set.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemPath(), false, true);
                } else {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemPath());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);

                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;
            case 12: // Download
                // Works like Download & Play but with autoplay off, so the episode is only cached.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemPath(), false, false);
                } else {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemPath());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            case 13: // Cancel Download
                // Cancel needs the bound service; without it the request is dropped.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemPath());
                }
                break;
            case 14: // Stream
                // Stream ignores the play-mode preference; Play below uses it.
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15: // Play
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pauses only when the service is on the shown episode, so a long-press here
                // cannot pause a different track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17: // Stop
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // of its tracks.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18: // Rewind
                if (isPlayingThisPlaylist()) {
                    // Rewinds the service's current item and clears the stored progress of the
                    // playlist's current item, which may differ from the shown track. The bar and
                    // time reset only when the shown track is the one playing.
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 19: // Delete
                if (audioCacheService != null) {
                    // Uses the same bound-or-intent pattern as downloads, with the DELETE action.
                    audioCacheService.deleteCachedFile(getCurrentItemPath());
                } else {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemPath());
                    startService(intent);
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

        setToolbarTitle(R.string.Podcast23609_activity_title);

        // On a fresh instance these fields are null, so the views are found here. Both buttons and
        // their container open the episode context menu on long-press.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Resolved once by its package-qualified name; showTrack later turns it back into a
        // resource name.
        if (themeIndex == -1) {
            themeIndex = ResourceUtils.getResourceId(this,
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23609");
        }

        // A restored instance reads its track from "Track", and Bundle.getInt gives 0 when the key
        // is absent. If the playlist is still null here, onStart shows the track once the playlist
        // is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Only when a playlist exists and no track was restored does the launch intent's
        // TRACK_INDEX (default -1) pick the track. The playlist is reloaded from the manager
        // first.
        if ((playlist != null) && (trackIndex == -1)) {
            int track = -1;
            Intent intent = getIntent();
            if (intent != null) {
                track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23609_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt from the current service state each time it opens. Without both a
        // bound cache service and a playlist, it holds only the header title.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                // Remote episodes not yet in the cache get download, cancel, stream, pause and
                // stop entries. Local, asset or already cached episodes get play, pause and stop.
                if ((item != null) && item.isRemote()
                        && (!audioCacheService.isDownloaded(getCurrentItemPath()))) {
                    if (downloadsEnabled) {
                        // isDownloadable excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For
                        // example, a queued episode offers Cancel but not Download.
                        if (isDownloadable(getCurrentItemPath())) {
                            addMenuItem(menu,
                                    11,
                                    R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu,
                                    12,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (isDownloading(getCurrentItemPath())) {
                        addMenuItem(menu,
                                13,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String path = getCurrentItemPath();
                    // Stream is offered unless the cache already reports streaming, downloading,
                    // downloaded, playing or paused. QUEUED and NONE still allow it.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState pathStatus = audioCacheService.getStatus(path);
                        canStream = (pathStatus != CacheItem.CacheState.STREAMING)
                                && (pathStatus != CacheItem.CacheState.DOWNLOADING)
                                && (pathStatus != CacheItem.CacheState.DOWNLOADED)
                                && (pathStatus != CacheItem.CacheState.PLAYING)
                                && (pathStatus != CacheItem.CacheState.PAUSED);
                    }
                    if (canStream) {
                        addMenuItem(menu,
                                14,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause needs this track to be current and playing; Stop below also accepts a
                    // paused track.
                    if (isCurrentTrackPlaying()) {
                        if (audioService.isPlaying()) {
                            addMenuItem(menu,
                                    16,
                                    R.string.audio_context_menu_pause);
                        }
                    }

                    if (isCurrentTrackPlaying()) {
                        if ((audioService.isPlaying()) || (audioService.isPaused())) {
                            addMenuItem(menu,
                                    17,
                                    R.string.audio_context_menu_stop);
                        }
                    }

                } else {
                    if (audioService != null) {
                        // Play appears unless the shown track is the one playing. For example,
                        // when paused on this track the menu offers Play and Stop but not Pause.
                        if (!(isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
                            addMenuItem(menu,
                                    15,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying()) {
                            if (audioService.isPlaying()) {
                                addMenuItem(menu,
                                        16,
                                        R.string.audio_context_menu_pause);
                            }
                        }

                        if (isCurrentTrackPlaying()) {
                            if ((audioService.isPlaying()) || (audioService.isPaused())) {
                                addMenuItem(menu,
                                        17,
                                        R.string.audio_context_menu_stop);
                            }
                        }

                    } else {
                        // With no service, isCurrentTrackPlaying is false, so the first test
                        // holds: Play is added and audioService is not read.
                        if (!(isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
                            addMenuItem(menu,
                                    15,
                                    R.string.audio_context_menu_play);
                        }

                    }
                }

                // Rewind appears whenever the bar shows a position above zero, including a
                // position restored from the cache.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu,
                                18,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered for any cached file, outside the remote/local split.
                if (audioCacheService.isDownloaded(getCurrentItemPath())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, Share is pinned to the toolbar with a share icon; otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent); // Update the saved intent

            // The manager's playlist replaces the current one only when it is non-null. A track is
            // shown only when the intent names one; -1 means none.
            Playlist intentPlaylist = Podcast23609_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options-menu counterpart of onContextItemSelected, with the same state checks per
        // action. Unknown ids go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.download: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemPath(), false, false);
                } else {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemPath());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            case R.id.cancel_download: // Cancel Download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemPath());
                }
                break;
            case R.id.stop: // Stop
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.delete: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemPath());
                } else {
                    Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentItemPath());
                    startService(intent);
                }
                break;
            case R.id.rewind: // Rewind
                // Follows the same rewind logic as the context-menu Rewind.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setItemProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.goto_current_track: // Go to Current Track
                // Jumps to the playlist's current index, for example from showing track 5 to the
                // playing track 2. An index of -1 means no current track, and a toast is shown.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The share text is "title (artist, album, date) uri", with each missing part omitted.
            // For example, artist "Host" and album "Season 1" with no date give "Episode 4 (Host,
            // Season 1) " followed by the URI. A date that fails to parse is dropped.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String itemTitle = episodeItem.title;
                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String date = episodeItem.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));
                        if (hasArtist || hasAlbum || hasDate) {
                            String extras = " (";
                            if (hasArtist) {
                                extras += artist;
                                if (hasAlbum) {
                                    extras += ", " + album;
                                }
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        extras += ", "
                                                + DateUtils.formatDateTime(this, itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                extras += album;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        extras += ", "
                                                + DateUtils.formatDateTime(this, itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    extras += DateUtils.formatDateTime(this, itemDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            extras += ")";
                            itemTitle += extras;
                        }
                        shareText = itemTitle + " ";
                        shareText += episodeItem.uri;
                    }
                } else {
                    // Without a playlist, the window title is shared. With a playlist but no item
                    // at trackIndex, the text stays empty.
                    shareText = title;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // listening_to is a format string that receives the built text.
                String text2Send = getString(R.string.listening_to, shareText);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text2Send);
                startActivity(shareIntent);
                break;
            case R.id.preferences:

                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        // Go to Current Track is shown only when the service holds this playlist, the playlist has
        // a current index, and that index differs from the shown track; for example, playing track
        // 2 while showing track 5.
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist && (currentTrackIndex != -1)
                        && (currentTrackIndex != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download needs a remote, uncached, downloadable episode. Cancel needs a remote, uncached
        // one that is queued or downloading. Delete needs a remote, cached one. Without downloads
        // enabled, a bound cache or a playlist, all three are hidden.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String path = getCurrentItemPath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadMenuItems = ((item != null) && (item.isRemote()) && (!audioCacheService
                    .isDownloaded(path)));
            if (downloadItem != null) {
                downloadItem
                        .setVisible(showDownloadMenuItems && isDownloadable(path));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadMenuItems && isDownloading(path));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(
                        item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentItemPath()));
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

        result = super.onPrepareOptionsMenu(menu);
        return result;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back into trackIndex in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is fetched only when none is held, so a list adopted from the service
        // survives a stop and restart.
        if (playlist == null) {
            playlist = Podcast23609_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast23609_PlaylistManager.getCurrentPlaylist();
        }

        // A saved or restored trackIndex wins over the intent; TRACK_INDEX is read only when no
        // track has been set yet.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                int track = -1;
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The requested flag blocks a second bind while the first is pending. BIND_AUTO_CREATE
        // creates the service if needed and keeps it alive while bound. The START intent carries
        // player type 2.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            int playerType = 2;
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", playerType);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Applies the same single-bind guard to the cache service, which answers through
        // cacheServiceConnection.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered here and unregistered in onStop, so these broadcasts reach the screen only
        // while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Before the audio binding connects, audioService is null and this call only looks up the
        // seek bar; onServiceConnected runs it again once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved first, through the bound service or through a SAVE_CACHE intent with
        // the same file name.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast23609_cache.dat");
        } else {
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23609_cache.dat");
            startService(intent);
        }

        // Unbinds before clearing the fields. Both requested flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregistering stops broadcasts from updating a stopped screen, and the nulls let onStart
        // register new receivers.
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

        // Cleared so that setStatus and getSeekBar look the views up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch: the backgrounds stay as they are and only the text colour is
        // applied, where -1 again selects the theme fallback.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(swatchColor);
            }
        }

        applyColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds the entry only when its id is not already in the menu, so repeated calls or entries
     * from the superclass do not duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemID, int resID) {
        MenuItem item = menu.findItem(menuItemID);
        if (item == null) {
            menu.add(0, menuItemID, 0, resID);
        }
    }

    /**
     * With -1, the colour comes from the toolbar theme's text colour; if that theme attribute
     * resolves to 0, the previous colour is kept. Because -1 is the marker, opaque white (which is
     * -1 as an int) always takes this fallback.
     */
    private void applyColor(int textColor) {
        if (textColor == -1) {
            // Fall back to the toolbar theme's text color, if there is one
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int popupTextColor = ThemeUtils.getTextColor(this, toolbarTheme);
                this.textColor = popupTextColor;
            }
        } else {
            this.textColor = textColor;
        }

        // SRC_IN tints the icon's shape with the colour while keeping its transparency. The same
        // colour then goes to five text views.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Returns the cache's status unless it is NONE or the cache is unbound, in which case
     * defaultState is returned. For example, NONE with default PLAYING gives PLAYING, while
     * STREAMING stays STREAMING.
     */
    private CacheItem.CacheState getStatusOrDefault(String path, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(path);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * Finds the bar lazily, because onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the bar's position, or 0 without a bar. playTrack sends it as SEEK_TO, so playback
     * starts where the bar stands, including a position the user dragged to.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Returns the empty string without a playlist or without an item at trackIndex. The receivers
     * only act on a non-empty URI equal to this value, so they ignore every broadcast until a
     * playlist is set.
     */
    private String getCurrentItemPath() {
        AudioItem item = ((playlist != null) ? playlist.getItem(trackIndex) : null);
        return ((item != null) ? item.uri : "");
    }

    /**
     * Rejects null and empty paths, so broadcasts without a file never match, even when no episode
     * is shown.
     */
    private boolean isCurrentTrack(String path) {
        return (path != null) && (path.length() > 0) && (path.equals(getCurrentItemPath()));
    }

    /**
     * Compares only the playlist and the index, not the playback state, so it is also true while
     * the service is paused or stopped on this track.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrack == trackIndex);
    }

    private boolean isDownloadable(String path) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(path);
            result = ((status != CacheItem.CacheState.QUEUED)
                    && (status != CacheItem.CacheState.DOWNLOADING)
                    && (status != CacheItem.CacheState.DOWNLOADED)
                    && (status != CacheItem.CacheState.PLAYING));
        }
        return result;
    }

    private boolean isDownloading(String path) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(path);
            result = ((status == CacheItem.CacheState.QUEUED)
                    || (status == CacheItem.CacheState.DOWNLOADING));
        }
        return result;
    }

    /**
     * True for any track and any state of this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Uses the same test as isCurrentTrackPlaying. The cache status is set to PAUSED before the
     * PAUSE intent is sent, so the label is ready before the service reports its state.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrack == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentItemPath(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * The playlist goes to the bound service first, so the TRACK_INDEX in the PLAY intent refers
     * to it. Local files and assets play at once. Remote non-live episodes play from the cache,
     * stream in STREAM mode, or otherwise download with autoplay. A live stream matches neither
     * branch, and nothing is started here.
     */
    private void playTrack(PlayMode playMode) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(this.trackIndex)) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                }

                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null) {
                    // Local and asset items need no cache service.
                    if ((item.isLocalFile()) || (item.isAsset())) {
                        Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", this.trackIndex);
                        int playerType = 2;
                        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", playerType);
                        // The bar position becomes both the start position and the cache's stored
                        // progress; for example, a bar at 30000 starts playback at 30000 and
                        // stores 30000.
                        int seekTo = getSeekPosition();
                        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(item.uri, seekTo);
                        }
                        setStatus(CacheItem.CacheState.PLAYING);

                        startPlayback(intent);
                    } else if ((!item.isLiveStream()) && (item.isRemote())) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isDownloaded(item.uri)) {
                                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", this.trackIndex);
                                int playerType = 2;
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", playerType);

                                int seekTo = getSeekPosition();
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekTo);
                                audioCacheService.setItemProgress(item.uri,
                                        seekTo);
                                // Even for a cached file, the label stays STREAMING when the
                                // service is already streaming this very item.
                                if ((audioService != null)
                                        && isCurrentTrack(this.audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                }

                                startPlayback(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
                                int playerType = 2;
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", playerType);
                                int seekTo = getSeekPosition();
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekTo);
                                audioCacheService.setItemProgress(item.uri,
                                        seekTo);
                                // Conversely, the label is PLAYING when the service is already
                                // playing this item from a local file.
                                if ((audioService != null)
                                        && isCurrentTrack(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocal()) {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }

                                startPlayback(intent);
                            } else if (isDownloadable(item.uri)) {
                                String fileToStream = item.uri;
                                if ((fileToStream != null) && (fileToStream.length() > 0)) {
                                    // The bar position is stored before the download starts. The
                                    // download needs available storage, and a failure to start is
                                    // reported with a toast.
                                    if (StorageUtils.isStorageAvailable()) {
                                        audioCacheService.setItemProgress(item.uri,
                                                getSeekPosition());
                                        if (!audioCacheService.download(fileToStream, false, true)) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * startService runs first, so the service is started on its own and keeps running after
     * unbinding; flag 1 is Context.BIND_AUTO_CREATE. When already bound, the bar is refreshed at
     * once; otherwise onServiceConnected refreshes it.
     */
    private void startPlayback(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, 1);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Finds the view on first use; startBlink depends on this lookup having happened.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text, such as the buffering notice or error messages, that no CacheState label
     * covers.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * True when the service holds this playlist and its current index differs from a shown track;
     * for example, playing track 2 while showing track 5.
     */
    private boolean showGoToCurrentTrackItem() {
        return ((audioService != null)
                && (trackIndex != -1)
                && (isPlayingThisPlaylist())
                && ((playlist != null) && (playlist.getCurrentIndex() != trackIndex)));
    }

    /**
     * An index with no item leaves the screen and trackIndex untouched. Otherwise the method fills
     * the title, position, date and description, and restores the status and stored progress from
     * the cache. It then refreshes both menu helpers and matches the buttons, blink and status to
     * the service state.
     */
    private void showTrack(int track) {
        Playlist playlist = this.playlist;

        if (playlist != null) {
            AudioItem item = playlist.getItem(track);

            if (item != null) {
                this.trackIndex = track;

                String title = item.title;

                String description = item.description;

                String date = "";

                // Dates are shown relative to now at minute resolution, with abbreviations. A date
                // that fails to parse is shown as stored, and a missing one hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date mp3Date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (mp3Date != null) {
                        date = DateUtils.getRelativeTimeSpanString(mp3Date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position is one-based, so index 0 in a 12-episode list shows as "1 of
                    // 12" through the x_of_y string.
                    String trackDescription = getString(R.string.x_of_y, (this.trackIndex + 1),
                            playlist.size());
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description falls back to no_description; an empty one is shown as
                    // empty.
                    if ((description != null)) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                textView = (TextView) findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache, then the stored position; both need the bound
                // cache service.
                updateStatus(item.uri);

                updateDownloadProgress(item.uri);

                // The bar's maximum is the duration times 1000; for example, a duration of 90
                // gives 90000. With no positive duration, the previous total and maximum stay.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(((item.duration * 1000)));
                    }
                }

                updateGotoTrackItem();

                updateDownloadMenuItems();

                // The buttons follow whether the service plays anything, not only this track. The
                // state branches below then set the blink and the status.
                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    updatePlayButtons(playing);

                    AudioService.PlaybackState playerState = audioService.getPlaybackState();
                    // When Playing, the bar is refreshed and the status is taken from the cache,
                    // defaulting to PLAYING.
                    if (playerState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        startBlink();

                        String currentItemPath = getCurrentItemPath();
                        setStatus(getStatusOrDefault(currentItemPath, CacheItem.CacheState.PLAYING));
                    } else if (playerState == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();

                        startBlink();

                        String currentItemPath = getCurrentItemPath();
                        setStatus(getStatusOrDefault(currentItemPath, CacheItem.CacheState.STOPPED));
                    } else if (playerState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if ((playlistItem != null) && (playlistItem.isRemote())
                                    && ((audioCacheService == null)
                                    || (!audioCacheService.isDownloaded(playlistItem.uri)))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String name = getActivityTitleForAnalytics();

                name = "Podcast (" + ResourceUtils.getResourceName(this, themeIndex) + ")";
            }
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Nothing happens until currentTimeView has been found through setCurrentTime. The view is
     * made visible right after the timer starts.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the visibility rules of onPrepareOptionsMenu, but changes an item only when its
     * visibility differs and invalidates the menu only then. A stream of PROGRESS broadcasts
     * therefore rebuilds the menu only on a real change.
     */
    private void updateDownloadMenuItems() {
        boolean refreshMenu = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String path = getCurrentItemPath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadMenuItems = ((item != null) && (item.isRemote()) && (!audioCacheService
                    .isDownloaded(path)));

            if (downloadItem != null) {
                boolean newVisible = showDownloadMenuItems && isDownloadable(path);
                if (downloadItem.isVisible() != newVisible) {
                    downloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }

            // Here Cancel is shown only while the status is DOWNLOADING.
            if (cancelDownloadItem != null) {
                boolean newVisible = showDownloadMenuItems
                        && (audioCacheService.getStatus(path) == CacheItem.CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean newVisible = item != null && item.isRemote()
                        && audioCacheService.isDownloaded(getCurrentItemPath());
                if (deleteItem.isVisible() != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }

            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }

            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        if (refreshMenu) {
            // refresh the menu
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Writes the cache's stored position for the path to the bar and the time when it is above
     * zero; zero leaves them as they are.
     */
    private void updateDownloadProgress(String path) {
        if (audioCacheService != null) {
            int downloadProgressValue = audioCacheService.getProgress(path);
            if ((downloadProgressValue > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(downloadProgressValue);
                setCurrentTime(TimeFormatter.formatTime(downloadProgressValue));
            }
        }
    }

    /**
     * Calls supportInvalidateOptionsMenu only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean newVisibility = showGoToCurrentTrackItem();
            if (isVisible != newVisibility) {
                goToCurrentTrackItem.setVisible(newVisibility);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click listener matches it, so
     * a tap anywhere on the button area does what the visible button shows.
     */
    private void updatePlayButtons(boolean showPauseButton) {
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
            buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets to position 0 and 0:00 without touching the maximum.
     */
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
     * The bar is looked up on every call because onStop clears it, and nothing more happens
     * without a bound service. If the service is prepared on the shown track, the maximum,
     * position and total come from it, and the progress loop starts while playing. Otherwise the
     * cache's stored position is shown.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentTrack == trackIndex);
                if (audioService.isPrepared() && (isCurrentTrack)) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // When the track is not current or not prepared, the stored position for the
                    // shown episode is shown, or 0 without a cache or an item.
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if ((audioCacheService != null) && (item != null)) {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // User drags seek the service only on the current track, but they always update
                // the time and the stored progress. On another track, a drag therefore sets where
                // playTrack will start.
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isCurrentTrack = (playlist != null)
                                    && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                    && (audioService.currentTrack == trackIndex);
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(getCurrentItemPath(), progress);
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                // Pause is shown only when the service is playing the shown track.
                updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Nothing changes while the cache service is unbound.
     */
    private void updateStatus(String path) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(path);
            setStatus(status);
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons container.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Attached to the play button and, while not playing, to the buttons container; it uses the
     * preferred play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to the audio service's state, position, track and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
                        0);
                AudioItem intentItem = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

                // The state is applied only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item matches that item. Anything else, such
                // as another player's broadcast, resets the screen to a stopped look.
                if ((playerType == 2)
                        && (playlist != null)
                        && (intentItem != null)
                        && (playlist
                        .getCurrentIndex() == trackIndex) && (intentItem.isSameAs(playlist.getCurrentItem()))) {
                    // Enum.valueOf throws for a null or unknown name, so the STATE extra must be a
                    // PlaybackState name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState
                            .valueOf(state);
                    updatePlayButtons(playerState == AudioService.PlaybackState.Playing);
                    if (playerState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        setStatus(getStatusOrDefault(getCurrentItemPath(),
                                CacheItem.CacheState.PLAYING));
                    } else if (playerState == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();

                        String currentItemPath = getCurrentItemPath();
                        setStatus(getStatusOrDefault(currentItemPath, CacheItem.CacheState.STOPPED));
                    } else if (playerState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote()) {
                                boolean downloaded = ((audioCacheService != null) && (audioCacheService
                                        .isDownloaded(item.uri)));
                                if (!downloaded) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Resets the bar, shows Play and blinks the time.
                    resetSeekBar();

                    updatePlayButtons(false);

                    startBlink();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra must equal the shown episode's URI. The position is drawn and
                // stored in the cache, so returning later restores it through updateSeekBar.
                String mediaPath = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");
                if (isCurrentTrack(mediaPath)) {
                    int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(mediaPath, position);
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                ; // nothing to do
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track; a broadcast naming the shown
                // track changes nothing.
                int track = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Each action other than LOADED applies only when its FROM_URI or FILE extra equals the shown
     * episode's non-empty URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                // LOADED names the cache file, and only this activity's file refreshes the menu.
                if ((filename != null) && (filename.equals("Podcast23609_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    updateDownloadMenuItems();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    // A finished or already cached download hides the progress bar and refreshes
                    // the menu before the AUTOPLAY branch runs.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();

                    if (intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false)) {
                        // Autoplay starts the shown track with player type 2. Unlike playTrack, it
                        // adds no SEEK_TO.
                        Intent audioCacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatus(CacheItem.CacheState.PLAYING);

                        if (audioCacheService != null) {
                            // -1 means the service holds no position of this track. In that case
                            // only the status is stored, and the item's progress is left untouched.
                            int progress = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setItemStatusWithProgress(fromUri, progress,
                                        CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }

                        audioCacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
                        int playerType = 2;
                        audioCacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", playerType);

                        startPlayback(audioCacheIntent);
                    } else {
                        // Without autoplay, the status becomes DOWNLOADED, and the position
                        // follows the same -1 rule as the autoplay branch.
                        setStatus(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null) {
                            int progress = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setItemStatusWithProgress(fromUri, progress,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    // The deleted notice shows for 4.5 seconds. Then the status is rebuilt from
                    // whatever is bound at that moment (playing, paused, or the cache's status),
                    // and the menu is refreshed at the same time. The toast appears at once.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService
                                                .getStatus(getCurrentItemPath()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getStatus(getCurrentItemPath()));
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast23609_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    // Only the label and the menu change here; FileDownloaderReceiver hides the
                    // bar on its own CANCELLED broadcast.
                    setStatus(CacheItem.CacheState.CANCELLED);

                    updateDownloadMenuItems();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    String errorMessage = intent
                            .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through error_message; otherwise the ERROR
                    // label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");
                if ((filename != null) && (filename.length() > 0)
                        && (filename.equals(getCurrentItemPath()))) {
                    String status = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");
                    if (status != null) {
                        // valueOf throws for a name that is not a CacheState.
                        CacheItem.CacheState stat = CacheItem.CacheState.valueOf(status);
                        setStatus(stat);

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows byte-level progress, cancellation and errors for the shown episode's download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    long bytesReceived = intent.getLongExtra(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows received of total and the bar is drawn.
                    // With a total of 0, only the received amount is shown and the bar is left as
                    // it is.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, bytesReceived, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // Both values go through the same toKilobytes, so the bar keeps
                            // their ratio. The bar hides once received reaches total in those
                            // units.
                            downloadProgress.setMax(TimeFormatter.toKilobytes(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.toKilobytes(bytesReceived));
                            downloadProgress.setVisibility(
                                    TimeFormatter.toKilobytes(bytesReceived) < TimeFormatter.toKilobytes(
                                            totalBytes)
                                            ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, bytesReceived,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Called on each progress broadcast; updateDownloadMenuItems rebuilds the menu
                    // only when a visibility changes.
                    updateDownloadMenuItems();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    setStatus(CacheItem.CacheState.CANCELLED);

                    // Hides the bar so a partial download does not stay on screen.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentItemPath()))) {
                    String errorMessage = intent
                            .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
            }
        }
    }
}
