/*
 * Shows one podcast episode from a playlist and drives its playback through a bound AudioService
 * and its download cache through a bound AudioCacheService. onStart picks the playlist and track
 * (saved index first, then the intent's TRACK_INDEX), binds both services and registers three
 * broadcast receivers; onStop saves the cache, unbinds and unregisters. The service connections
 * reconcile this screen's playlist with the one the audio service holds, so both can end up
 * sharing one Playlist instance and its current index. Broadcasts then update the seek bar, status
 * text, play/pause buttons and menu items, and each handler first checks that the broadcast URI is
 * the shown track's URI from getCurrentPath. audioService and cacheService are null before their
 * connection callback and after onStop, which is why most methods test them first.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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
 * Episode details screen showing podcast episode information and audio playback controls.
 */

public class Podcast23613_Episode extends AndromoActivity
{
    // Member variables
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    /**
     * Starts unresolved; onCreate looks it up by resource name once, and loadTrack reads it.
     */
    int podcastId = -1;

    // Track shown
    private int trackIndex = -1;

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * These menu references are captured in onCreateOptionsMenu and stay null until the options
     * menu is first built, so every method that toggles them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Gates the download, cancel and delete menu items in onPrepareOptionsMenu and the download
     * entries of the context menu; nothing in this class changes it.
     */
    private static boolean downloadEnabled = true;

    /**
     * A single helper shared by all instances; it is used here only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

    /**
     * Taken from Podcast23613_PlaylistManager in onStart and onNewIntent, or adopted from the
     * audio service on connect. When the service already plays an equal playlist, the field is
     * replaced by the service's own instance, so getCurrentIndex here reflects the track the
     * service is on.
     */
    private Playlist playlist;

    // Play button listener
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // Uses playerMode, which onStart reads from PodcastPreferences, so the button follows
            // the saved preference while the context menu's stream entry forces STREAM.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    // Pause button listener
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // pausePlayback acts only when the service is playing this screen's playlist at this
            // track, so pressing pause while another episode plays does nothing.
            pausePlayback();
        }
    }

    // Service connection
    private AudioService audioService;
    /**
     * audioBinding is set before bindService so that onStart does not issue a second bind while
     * one is pending; onStop clears both flags when it unbinds.
     */
    private boolean audioBound;
    private boolean audioBinding;

    // Cache service connection
    private AudioCacheService cacheService;
    /**
     * Same pair of flags for the cache service, with the same pending-bind guard in onStart and
     * reset in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar; when false it
     * removes the item.
     */
    private boolean shareEnabled = true;

    /**
     * Default until onStart replaces it with the stored preference.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * One instance of each listener is reused; updateButtons swaps which of them the whole buttons
     * area uses, so tapping the area toggles between play and pause.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private void applyTint(int swatchTint) {
        // -1 means no swatch text color is available: the toolbar theme attribute is resolved and
        // its text color used. If the attribute resolves to 0, tintColor keeps its previous value.
        if (swatchTint == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.tintColor = swatchTint;
        }
        // Each view is looked up fresh and skipped if the layout lacks it, so the method can run
        // before or after the other lazy view caches are filled.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN paints the tint only where the icon is opaque, so the icon's shape is kept
            // and only its color changes.
            playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.tintColor);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            // The binder carries a reference to the service; when get() yields null nothing below
            // runs and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                // Shows the service's position before the playlist is reconciled; refreshProgress
                // only uses the live position when the service is already on this playlist and
                // track, and falls back to cached progress otherwise.
                refreshProgress();
                if (playlist != null) {
                    Playlist pl = audioService.getPlaylist();
                    // Empty service: hand it this playlist and mark player type 2, the type the
                    // state receiver later filters on.
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                    } else if (pl.playbackState != AudioService.PlaybackState.Preparing && pl.playbackState != AudioService.PlaybackState.Playing && pl.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto and download items depend on audioService, which has just become
                    // non-null, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    // When the screen reopens on a paused episode, the time display resumes
                    // blinking; it requires the current index to be this track and the item to be
                    // the same as the service's current item.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                } else {
                    // Without a playlist of its own, the screen adopts the service's playlist only
                    // if it was started with player type 2 and belongs to this activity class, by
                    // full class name or containing shortClassName, then shows the service's
                    // current track.
                    Playlist pl = audioService.getPlaylist();
                    if (pl != null && pl.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast23613_Episode.this.getClass().getName();
                        if (className.equals(pl.activityClassName) || className.contains(pl.shortClassName)) {
                            playlist = pl;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects this podcast's cache file first, so the status and progress lookups that
                // follow read this podcast's entries.
                cacheService.switchCache("Podcast23613_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        if (audioService != null) {
                            // When the service is on this track, the live position set through the
                            // audio connection wins; cached progress is restored only otherwise.
                            // Example: cache holds 90000 for a track the service is not playing,
                            // so the seek bar jumps to 90000.
                            boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
                            if (!currentTrackPlaying) {
                                restoreProgress(item.uri);
                            }
                        } else {
                            restoreProgress(item.uri);
                        }
                    }
                    // The download items depend on cacheService, which is now available.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing blinks until setCurrentTime or another lookup has found the time view.
            if (currentTimeText != null) {
                // blinkOn flips on every tick, so the current time alternates between shown and
                // hidden while the timer runs.
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Phase of the blink; only the blinker runnable reads and flips it.
     */
    private boolean blinkOn;
    /**
     * View references are filled lazily by findViewById; onStop clears seekBar and statusText, so
     * they are looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;

    /**
     * Set by onToolbarSwatchReady and used as the background of the player controls and the
     * episode header.
     */
    private int swatchColor;
    /**
     * Used for icons and texts until applyTint replaces it with the theme's or the swatch's text
     * color.
     */
    private int tintColor = -536870913;

    // UI widget references
    private TextView statusText;
    /**
     * Shown and filled by downloader PROGRESS broadcasts and hidden when a download completes, is
     * cancelled or fails.
     */
    private ProgressBar downloadProgress;

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Audio service state changed
            String action = intent.getAction();

            // Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
            // TRACK_CHANGED and ERROR.
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be a PlaybackState constant name; Enum.valueOf below throws
                // for a missing or unknown name.
                String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                int mediaPlayerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                AudioItem i = intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

                // NOTE:  Update the UI only if the track this activity is responsible is current
                if ((mediaPlayerType == 2) && (playlist != null) && (i != null) && (playlist.getCurrentIndex() == trackIndex) && (i.isSameAs(playlist.getCurrentItem())))
                {
                    // Reached only when all five conditions hold; otherwise the else branch shows
                    // idle controls, so a screen showing track 5 while track 3 plays keeps a play
                    // button and a reset seek bar.
                    AudioService.PlaybackState updateState = AudioService.PlaybackState.valueOf(state);
                    updateButtons(updateState == AudioService.PlaybackState.Playing);

                    if (updateState == AudioService.PlaybackState.Playing)
                    {
                        refreshProgress();
                        stopBlink();
                        // resolveStatus prefers the cache's status for this URI, such as STREAMING
                        // or DOWNLOADED, and falls back to PLAYING only when the cache has NONE.
                        setStatusText(resolveStatus(getCurrentPath(), CacheItem.CacheState.PLAYING));
                    }
                    else if (updateState == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (updateState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveStatus(getCurrentPath(), CacheItem.CacheState.STOPPED));
                    }
                    else if (updateState == AudioService.PlaybackState.Preparing)
                    {
                        // The buffering message appears only for remote items that are not
                        // downloaded; local, asset and cached items keep their current status
                        // text.
                        stopBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null)
                            {
                                if (item.isRemote())
                                {
                                    if ((cacheService == null) || (!cacheService.isDownloaded(item.uri)))
                                    {
                                        // Online source requires download/buffering
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        // A playing track may differ from the shown one, so the goto-current-track
                        // item is recomputed.
                        updateGotoItem();
                    }
                }
                else
                {
                    // The broadcast concerns another player type, playlist or track, so this
                    // screen drops to idle controls.
                    resetProgress();
                    updateButtons(false);
                    stopBlink();
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action))
            {
                // Audio service position changed
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

                // The position extra is matched by URI, and an empty or null path never matches.
                if (isCurrentTrack(path))
                {
                    int progress = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        // getSeekBar has just ensured the field is filled, so the field is used
                        // directly.
                        seekBar.setProgress(progress);

                        // Update time display
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }

                    if (cacheService != null)
                    {
                        // Storing the position in the cache lets restoreProgress put the bar back
                        // there after the screen is left and reopened.
                        cacheService.setItemProgress(path, progress);
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update here
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action))
            {
                // Audio service track changed
                int pos = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);

                // Loads the service's new track so the screen follows auto-advance; an unchanged
                // index is skipped to avoid reloading the same views.
                if (pos != trackIndex)
                {
                    loadTrack(pos);
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Audio cache service changed
            String action = intent.getAction();

            // Registered in onStart for eight cache actions; all branches except LOADED filter on
            // the shown track's URI.
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action))
            {
                String fname = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

                // LOADED reports a cache file by name, and only this podcast's file refreshes the
                // download items.
                if ((fname != null) && fname.equals("Podcast23613_cache.dat"))
                {
                    updateDownloadMenu();
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    // Start of a download for the shown track changes which of download and cancel
                    // should be visible.
                    if (path.equals(getCurrentPath()))
                    {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        // Reached for both a finished download and one already cached; both hide
                        // the progress bar and refresh the menu before deciding between playing
                        // and marking as downloaded.
                        hideDownloadProgress();
                        updateDownloadMenu();

                        // AUTOPLAY is false when the extra is missing, so a plain download only
                        // marks the item DOWNLOADED.
                        if (intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false))
                        {
                            // Begin playback
                            Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            // Status text is set before the cache update and playback start, so it
                            // reads PLAYING while the service prepares.
                            setStatusText(CacheItem.CacheState.PLAYING);

                            if ((cacheService != null) && (playlist != null))
                            {
                                // -1 means the service holds another track or none. In that case
                                // only the status is stored, without a position.
                                int progress = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;

                                if (progress != -1)
                                {
                                    // Keeps the live position with the new status so a later
                                    // restoreProgress resumes there.
                                    cacheService.setItemStatusWithProgress(path, progress, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                            }

                            // No SEEK_TO extra is put on this intent, unlike the intents built in
                            // playTrack.
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);

                            // Always use cached player
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

                            // Starts the service and binds if not yet bound; if already bound it
                            // only refreshes the progress display.
                            startAndBind(playIntent);
                        }
                        else
                        {
                            // Download only
                            setStatusText(CacheItem.CacheState.DOWNLOADED);

                            if ((cacheService != null) && (playlist != null))
                            {
                                // Same position rule as the autoplay branch: a position is stored
                                // only when the service is on this track.
                                int progress = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;

                                if (progress != -1)
                                {
                                    cacheService.setItemStatusWithProgress(path, progress, CacheItem.CacheState.DOWNLOADED);
                                }
                                else
                                {
                                    cacheService.setItemStatus(path, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        // A temporary deleted message replaces the status, and the Runnable below
                        // restores the regular one.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null)
                        {
                            // Restore the regular status after a short delay
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    if (audioService != null)
                                    {
                                        // Restore order: playing beats paused, and otherwise the
                                        // cache's status for the shown URI is shown.
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else
                                        {
                                            if (audioService.isPaused())
                                            {
                                                setStatusText(CacheItem.CacheState.PAUSED);
                                            }
                                            else
                                            {
                                                if (cacheService != null)
                                                {
                                                    setStatusText(cacheService.getStatus(getCurrentPath()));
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                        {
                                            setStatusText(cacheService.getStatus(getCurrentPath()));
                                        }
                                    }

                                    // Deleting makes the track downloadable again, so the download
                                    // and delete items are recomputed after the delay as well.
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, while the status restore waits for the delay.
                        Toast toast = Toast.makeText(Podcast23613_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        // A cancelled download leaves the track downloadable again, so the menu is
                        // refreshed along with the label.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                        // A non-empty detail message from the service is shown inside the error
                        // template; otherwise only the generic ERROR label.
                        if ((message != null) && (message.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        updateDownloadMenu();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action carries the path under FILE rather than FROM_URI.
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        String status = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");

                        if (status != null)
                        {
                            // Enum.valueOf throws if the status extra is not a CacheState constant
                            // name; a missing status is skipped by the check above.
                            CacheItem.CacheState currentStatus = CacheItem.CacheState.valueOf(status);

                            setStatusText(currentStatus);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // File download information changed
            String action = intent.getAction();

            // Registered in onStart for the downloader's DOWNLOADED, PROGRESS, CANCELLED and ERROR
            // actions.
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        long progress = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

                        // A total of 0, which is also the default when the extra is missing, means
                        // the size is unknown, so only the bytes received are shown and the bar is
                        // left unchanged.
                        if (size > 0)
                        {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // For ProgressBar
                            int nprogress = TimeFormatter.toKilobytes(progress);
                            int nsize = TimeFormatter.toKilobytes(size);

                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(nsize);
                                downloadProgress.setProgress(nprogress);
                                // The bar hides itself once progress reaches the size. Example:
                                // nsize 5000 and nprogress 2500 show it half full; nprogress 5000
                                // hides it.
                                downloadProgress.setVisibility((nprogress >= nsize) ? View.GONE : View.VISIBLE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Progress broadcasts also keep the cancel item visible while the download
                        // runs.
                        updateDownloadMenu();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if ((path != null) && (path.length() > 0))
                {
                    if (path.equals(getCurrentPath()))
                    {
                        String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        // Error and cancel both hide the bar, which would otherwise stay at its
                        // last partial value.
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers a receiver only when its
     * field is null, and onStop unregisters and nulls it, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Handler
    private final Handler handler = new Handler();

    // Progress updater
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polling runs only while the service is playing or paused; a stopped or unprepared
            // service ends the chain.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean currentTrackPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrack == trackIndex);

                if (currentTrackPlaying && (audioService.currentTrack == trackIndex))
                {
                    // Only positive positions are shown; 0 or a negative value resets the bar and
                    // shows 0:00.
                    int progress = audioService.getCurrentPosition();

                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reschedules itself every 1000 ms only while playing; pausing ends the chain, and
                // refreshProgress starts a new one when playback resumes.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Start playback of the current track in the given mode.
     */

    private void playTrack(PlayMode mode)
    {
        // The service's playlist is always replaced by this screen's playlist, with caching
        // enabled, before any playback intent is sent. This happens even if the item turns out to
        // be live and nothing is started.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // Set the playlist
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            // isValidIndex above has already checked trackIndex, but the item is still
            // null-checked before use.
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                // Local files and assets never need the cache and start at once in the cached
                // player type.
                if (item.isLocalFile() || item.isAsset())
                {
                    Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    // Specify track index
                    playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);

                    // Play mode
                    playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

                    // The seek bar holds either the restored cached progress or a user scrub, so
                    // playback resumes there. Example: a bar at 90000 sends SEEK_TO 90000 and
                    // stores 90000 as the item's progress.
                    int seekPosition = getSeekPosition();

                    // Seek position
                    playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);

                    // Update progress
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);

                    // Start playback and bind to the service
                    startAndBind(playIntent);
                }
                else if (item.isLiveStream())
                {
                    // No action for this item type
                }
                else if (item.isRemote())
                {
                    // Online source requires buffering
                    if (cacheService != null)
                    {
                        // Always use cached media playler even for streaming
                        boolean success = true;

                        // A remote item that is already downloaded plays from the cache whatever
                        // the play mode.
                        if (cacheService.isDownloaded(item.uri))
                        {
                            Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            // Specify track index
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);

                            // Use cached player
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();

                            // Seek position
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);

                            // Update progress
                            cacheService.setItemProgress(item.uri, seekPosition);
                            // STREAMING is shown only when the service is already streaming this
                            // same URI; otherwise the label is PLAYING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheState.PLAYING);

                            }

                            // Start playback and bind to the service
                            startAndBind(playIntent);
                        }
                        else
                        {
                            // STREAM mode plays an undownloaded item through the cached player
                            // without waiting for a download.
                            if (mode == PlayMode.STREAM)
                            {
                                Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                // Specify track index
                                playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);

                                // Use cached player
                                playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();

                                // Seek position
                                playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekPosition);

                                // Update progress
                                cacheService.setItemProgress(item.uri, seekPosition);
                                // If the service is already playing this URI locally, the label
                                // stays PLAYING; otherwise it reads STREAMING.
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }

                                // Start streaming from online source via cached
                                // player
                                startAndBind(playIntent);
                            }
                            else
                            {
                                // Download mode: nothing happens when canDownload refuses, such as
                                // while the item is QUEUED or DOWNLOADING; playback is then
                                // started by the cache's DOWNLOADED broadcast with AUTOPLAY.
                                if (canDownload(item.uri))
                                {
                                    String path = item.uri;

                                    if ((path != null) && (path.length() > 0))
                                    {
                                        // Storage availability is checked before the seek position
                                        // is stored and the download is queued, so neither happens
                                        // when storage is unavailable.
                                        if (StorageUtils.isStorageAvailable())
                                        {
                                            // Update progress
                                            cacheService.setItemProgress(item.uri, getSeekPosition());

                                            // Start download
                                            success = cacheService.download(path, false, true);

                                            if (!success)
                                            {
                                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        }
                                        else
                                        {
                                            Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a bound cache service a remote item cannot be played at all, in
                        // either mode.
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Call when media player state that affects 'Play' or 'Pause' buttons state
     * changes.
     */

    private void updateButtons(boolean isPlaying)
    {
        // play
        if (playButton == null)
        {
            // Views are looked up on first use; a layout without a view just skips that part.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // pause
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // The whole buttons area acts as one toggle: while playing a tap pauses, otherwise it
            // plays.
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null)
        {
            // Exactly one of play and pause is visible at a time.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Load the specified track and update fields
     */

    private void loadTrack(int pos)
    {
        if (playlist != null)
        {
            // Nothing changes when there is no playlist or no item at pos; trackIndex is updated
            // only for an existing item, so an invalid pos leaves the previous track on screen.
            AudioItem item = playlist.getItem(pos);

            if (item != null)
            {
                trackIndex = pos;
                String title = item.title;
                String description = item.description;
                String pubDate = "";

                if ((item.date != null) && (item.date.length() > 0))
                {
                    // Parse the publication date
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();

                    if (d != null)
                    {
                        pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        pubDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);

                if (trackIndex != -1)
                {
                    if ((trackIndex != -1) && (playlist != null))
                    {
                        // The index is shown 1-based. Example: trackIndex 0 in a playlist of 12
                        // gives the arguments 1 and 12.
                        String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                        if (trackText != null)
                        {
                            trackText.setText(s);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);

                // An empty date hides the date line instead of leaving a blank row.
                if ((pubDate != null) && (pubDate.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);

                if (descriptionText != null)
                {
                    if (description != null)
                    {
                        descriptionText.setText(description);
                    }
                    else
                    {
                        // Only a null description falls back to the placeholder text.
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView headingText = (TextView) findViewById(R.id.artist_heading);
                View line = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0)
                {
                    if (headingText != null)
                    {
                        headingText.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingText != null)
                    {
                        headingText.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and cached progress come from the cache service and do nothing while it
                // is unbound; the cache connection calls both again once it binds.
                refreshStatus(item.uri);
                restoreProgress(item.uri);

                // The duration is in seconds while the seek bar works in milliseconds. Example:
                // 1800 s gives a max of 1,800,000 and the total text from formatSeconds(1800). A
                // duration of 0 or less keeps the previous max and total.
                if (item.duration > 0)
                {
                    String totalTime = TimeFormatter.formatSeconds(item.duration);

                    setTotalTime(totalTime);

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update goto_current_track menu
                updateGotoItem();

                // Update download menu
                updateDownloadMenu();

                // Update buttons and status
                if (audioService != null)
                {
                    // The status chosen below follows the same four-state mapping as the
                    // STATE_CHANGED broadcast handler.
                    updateButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        refreshProgress();
                        stopBlink();
                        setStatusText(resolveStatus(getCurrentPath(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveStatus(getCurrentPath(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlink();

                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null)
                            {
                                if (currentItem.isRemote())
                                {
                                    if ((cacheService == null) || (!cacheService.isDownloaded(currentItem.uri)))
                                    {
                                        // Online source requires download/buffering
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                // Activity titles for analytics
                String atitle = getActivityTitleForAnalytics();
                // Builds a label from the podcast id resolved in onCreate.
                String btitle = "Podcast (" + ResourceUtils.getResourceName(Podcast23613_Episode.this, podcastId) + ")";
            }
        }
    }

    /**
     * Get a reference to the SeekBar widget
     */

    private SeekBar getSeekBar()
    {
        // Looks the view up only once; refreshProgress, in contrast, always looks it up again.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Reset progress display
     */

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        // setCurrentTime looks up the time view itself, so the text resets even when there is no
        // seek bar.
        setCurrentTime("0:00");
    }

    /**
     * Refresh progress with audio service progress
     */

    private void refreshProgress()
    {
        // Always re-resolved here, which matters after onStop has cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null))
        {
            // True only when the service holds an equal playlist and is on the shown track.
            boolean currentTrackPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrack == trackIndex);

            // Both checks must pass before the service's duration and position are used; otherwise
            // the else branch shows cached progress.
            if (audioService.isPrepared() && currentTrackPlaying)
            {
                // The max comes from the service in milliseconds, overriding the item-duration max
                // set by loadTrack.
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getCurrentPosition();

                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Total time
                int total = audioService.getDuration();

                if (total > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(total));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Starts the 1000 ms polling chain of progressUpdater.
                if (audioService.isPlaying())
                {
                    // Keep updating progress while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Not the active track: use cached progress without
                // scheduling further updates.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // Without a cache service or item the bar resets to 0 but the time text is left as
                // is.
                if ((cacheService != null) && (item != null))
                {
                    int progress = cacheService.getProgress(item.uri);

                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Listen for scrubber manipulation
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // If track change is from user, update display and progress
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            boolean currentTrackPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrack == trackIndex);

                            // Seeking is sent to the service only when it is on this track.
                            // Otherwise the drag only updates the time and the cached progress, so
                            // a later play starts from the new position through getSeekPosition.
                            // While the audio service is unbound the drag moves only the bar.
                            if (currentTrackPlaying)
                            {
                                // Seek if only if playing or paused
                                audioService.seekTo(progress);
                            }

                            // Update progress
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(getCurrentPath(), progress);
                            }
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The pause button shows only when the service plays this exact track, not merely some
            // track.
            updateButtons((audioService.isPlaying() && currentTrackPlaying));
        }
    }

    /**
     * Get current URI as string
     */

    private String getCurrentPath()
    {
        // The result is "" when there is no playlist or no item at the track index. isCurrentTrack
        // rejects "", so no path broadcast matches then.
        String path = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            path = (item != null) ? item.uri : "";
        }

        return path;
    }

    /**
     * Determine if this track is the current track
     */

    private boolean isCurrentTrack(String uri)
    {
        // Null and empty URIs never match, so an empty getCurrentPath never counts as the current
        // track.
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentPath());
    }

    /**
     * Set play time text
     */

    private void setCurrentTime(String timeString)
    {
        // Looked up lazily and cached; the blinker and stopBlink need this field to be filled.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Set total time text
     */

    private void setTotalTime(String timeString)
    {
        // Same lazy lookup pattern for the total time text.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Get the seek bar position, or 0 if there is no seek bar.
     */

    private int getSeekPosition()
    {
        int seekPosition = 0;

        // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Restore cached progress
     */

    private void restoreProgress(String path)
    {
        // Only positive cached progress moves the bar; 0 leaves whatever is shown. Example:
        // progress 0 after a rewind keeps the bar where it is.
        int progress = (cacheService != null) ? cacheService.getProgress(path) : 0;

        if ((progress > 0) && (getSeekBar() != null))
        {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    /**
     * Cached status of the path, or the given default if there is none.
     */

    private CacheItem.CacheState resolveStatus(String path, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus(path) : CacheItem.CacheState.NONE;

        // NONE means the cache has no status. Example: DOWNLOADED in the cache returns DOWNLOADED;
        // NONE returns the given default.
        return (status == CacheItem.CacheState.NONE) ? defaultStatus : status;
    }

    private void refreshStatus(String path)
    {
        // Without a bound cache service the status text is left as it is.
        if (cacheService != null)
        {
            setStatusText(cacheService.getStatus(path));
        }
    }

    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY clear the text, so an idle track shows no status line.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free text for messages outside the CacheState labels, such as buffering, download progress
     * and error details.
     */
    private void setStatusMessage(String status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(status);
        }
    }

    /**
     * Update goto menu item.
     */

    private void updateGotoItem()
    {
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            // Visible when the service plays this playlist and its current index differs from the
            // shown track. Example: the service on index 3 and this screen on 5 shows the item,
            // and choosing it loads track 3.
            boolean showing = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && ((playlist != null) && (playlist.getCurrentIndex() != trackIndex)));

            if (isVisible != showing)
            {
                gotoTrackItem.setVisible(showing);
                // The menu is invalidated only on an actual change to avoid needless rebuilds.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Update download menu items.
     *
     * Shows the items according to whether the selected track is in the cache and can be downloaded.
     */

    private void updateDownloadMenu()
    {
        boolean update = false;

        if ((cacheService != null) && (playlist != null))
        {
            String path = getCurrentPath();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means remote and not yet in the cache; local files and assets never
            // show download items.
            boolean isDownloadable = (item != null) && (item.isRemote()) && (!cacheService.isDownloaded(path));

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean showing = (isDownloadable && canDownload(path));

                if (isVisible != showing)
                {
                    downloadItem.setVisible(showing);
                    update = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // The cancel item needs the status DOWNLOADING here, while onPrepareOptionsMenu
                // decides it with isDownloading.
                boolean showing = (isDownloadable && ((cacheService != null) && (cacheService.getStatus(path) == CacheItem.CacheState.DOWNLOADING)));

                if (isVisible != showing)
                {
                    cancelDownloadItem.setVisible(showing);
                    update = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                // Delete is offered for any remote item whose file is in the cache.
                boolean showing = (item != null) && item.isRemote() && cacheService.isDownloaded(getCurrentPath());

                if (isVisible != showing)
                {
                    deleteItem.setVisible(showing);
                    update = true;
                }
            }
        }
        else
        {
            // Without the cache service or a playlist no download action can run, so all three
            // items are hidden.
            if ((downloadItem != null) && (downloadItem.isVisible()))
            {
                downloadItem.setVisible(false);
                update = true;
            }

            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
            {
                cancelDownloadItem.setVisible(false);
                update = true;
            }

            if ((deleteItem != null) && (deleteItem.isVisible()))
            {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update)
        {
            // supportInvalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes all
            // three items itself.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Determine if audio service playlist is in effect.
     */

    private boolean isPlaylistActive()
    {
        boolean active = false;

        if ((audioService != null) && (playlist != null))
        {
            // Compared through isSamePlaylist, so an equal but separate Playlist instance counts
            // as active.
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return active;
    }

    /**
     * Determine if path can be downloaded to cache.
     */

    private boolean canDownload(String path)
    {
        boolean canDownload = false;

        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(path);

            // Download is refused while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; STREAMING,
            // PAUSED, NONE and other states allow it. Without a cache service the answer is false.
            canDownload = (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
        }

        return canDownload;
    }

    /**
     * Determine if path is downloading
     */

    private boolean isDownloading(String path)
    {
        boolean downloading = false;

        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(path);

            // QUEUED counts as downloading, so a queued item can be cancelled from the menus.
            downloading = (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
        }

        return downloading;
    }

    /**
     * Hide download progress view.
     */

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Determine if this track is the current track.
     */

    private boolean isCurrentTrackActive()
    {
        // The same test as currentTrackPlaying in refreshProgress and progressUpdater.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrack == trackIndex));
    }

    private void startAndBind(Intent intent)
    {
        // Starting the service before binding keeps it running after onStop unbinds, so playback
        // continues when the screen is left.
        startService(intent);

        if (!audioBound)
        {
            // Marks the bind as pending so onStart does not bind again before the connection
            // arrives.
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound: no connection callback will come, so the progress display is
            // refreshed directly.
            refreshProgress();
        }
    }

    /**
     * Stop blinking time display and leave it visible
     */

    private void stopBlink()
    {
        if ((blinker != null) && (currentTimeText != null))
        {
            // Leaves the text visible, so it cannot stay hidden in the blink's off phase.
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking time display
     */

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Add item to context menu.
     */

    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        // Items are added by id only when absent, so an id is never added twice to one menu.
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleId);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Set main content layout
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegated to the shared static helper with the "material" style name.
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23613_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize activity state
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has set the content view through setContentView().
        setToolbarTitle(R.string.Podcast23613_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause each get a click listener and a context menu; a long press opens the
            // menu built in onCreateContextMenu.
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            // Resolved by resource name only while still unset.
            podcastId = ResourceUtils.getResourceId(this, "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613");
        }

        // Restore saved state
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing; the saved index lets onStart show
            // the same track after recreation instead of the intent's.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // We need to obtain the track index
        if ((playlist != null) && (trackIndex == -1)) {
            Intent i = getIntent();

            if (i != null) {
                // The intent's TRACK_INDEX is read only when no track index was restored.
                int pos = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23613_PlaylistManager.getCurrentPlaylist();
                loadTrack(pos);
            }
        }

        View adLayout = (View) findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        this.setVolumeControlStream(3);
        // -1 tints from the toolbar theme until onToolbarSwatchReady supplies a swatch text color.
        applyTint(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key "Track" must match the one read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Save track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept as fields so later state changes can toggle them without waiting for
        // onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Sets the share icon along with the always-show flag.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on every menu preparation; visible only when the service plays this playlist
        // and its current index is neither -1 nor the shown track.
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean enabled = active && (currentTrack != -1) && (currentTrack != trackIndex);

                gotoTrackItem.setVisible(enabled);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // downloadEnabled being false hides every download item regardless of the track.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String path = getCurrentPath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && (item.isRemote()) && (!cacheService.isDownloaded(path));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(path));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateDownloadMenu, this includes QUEUED through isDownloading.
                cancelDownloadItem.setVisible(isDownloadable && isDownloading(path));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isDownloaded(getCurrentPath()));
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Create context menu
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            // Built fresh on each long press from the current cache and playback state.
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ((cacheService != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);

                // Remote and not yet cached: download, cancel, stream, pause and stop entries are
                // offered depending on state.
                if ((item != null) && (item.isRemote()) && (!cacheService.isDownloaded(getCurrentPath()))) {
                    if (downloadEnabled && canDownload(getCurrentPath())) {
                        // Id 11 downloads and then plays; id 12 only downloads.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Id 13 is offered while the item is queued or downloading.
                    if (isDownloading(getCurrentPath())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean downloaded = false, downloading = false, paused = false, streaming = false, playing = false;
                    String path = getCurrentPath();

                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getStatus(path);

                        streaming = status == CacheItem.CacheState.STREAMING;
                        downloading = status == CacheItem.CacheState.DOWNLOADING;
                        downloaded = status == CacheItem.CacheState.DOWNLOADED;
                        playing = status == CacheItem.CacheState.PLAYING;
                        paused = status == CacheItem.CacheState.PAUSED;
                    }

                    // The stream entry, id 14, is hidden once the cache shows any streaming,
                    // downloading, downloaded, playing or paused state.
                    boolean downloadEnqueued = (cacheService == null) || streaming || downloading || downloaded || playing || paused;

                    if (!downloadEnqueued) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Id 16 pauses and id 17 stops, offered only for the active track.
                    if (isCurrentTrackActive() && (audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Local, asset or already cached items: id 15 plays in the preferred mode
                    // unless this exact track is playing.
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying())) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With the service unbound, isCurrentTrackActive is false, so play is
                        // offered and the second condition is never evaluated.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Id 18 rewinds and is offered only when the bar is past 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Id 19 deletes the cached file.
                if (cacheService.isDownloaded(getCurrentPath())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        Intent intent;

        switch (item.getItemId()) {
            case 14:
                // Id 14 forces streaming regardless of the saved play mode.
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Id 15 uses the play mode from preferences.
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                // STOP is sent whenever the service plays this playlist, even if it is on another
                // track of it.
                if (isPlaylistActive()) {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                if (isPlaylistActive()) {
                    // Rewinds the service's current track. The cached progress reset applies to
                    // the playlist's current item, and the seek bar resets only when that item is
                    // the shown track.
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 11:
                // With the cache bound, the download starts directly with autoplay; otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts the cache service to do it.
                if (cacheService != null) {
                    cacheService.download(getCurrentPath(), false, true);
                } else {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentPath());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;
            case 12:
                if (cacheService != null) {
                    // Same as id 11 but without autoplay, so the cache marks the item DOWNLOADED
                    // when done.
                    cacheService.download(getCurrentPath(), false, false);
                } else {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentPath());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    // Cancelling needs the bound cache service; with it unbound the entry does
                    // nothing.
                    cacheService.cancelDownload(getCurrentPath());
                }
                break;
            case 19:
                if (cacheService != null) {
                    // Deletion falls back to a DELETE intent when the cache service is unbound;
                    // its DELETED broadcast then updates this screen.
                    cacheService.deleteCachedFile(getCurrentPath());
                } else {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentPath());
                    startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same rewind as the context menu's id 18.
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setItemProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Loads the track the shared playlist is on; -1 means none and shows a toast.
                    int curTrack = playlist.getCurrentIndex();

                    if (curTrack != -1) {
                        loadTrack(curTrack);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // The options-menu download never autoplays.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentPath(), false, false);
                } else {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentPath());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentPath());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentPath());
                } else {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", getCurrentPath());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text is the track title, an optional parenthesised part with artist, album
                // and date, then the URI. Example: title "Ep 5", artist "Host", album "Show" and
                // an unparseable date give "Ep 5 (Host, Show) " followed by the URI; no artist,
                // album or date gives "Ep 5 " and the URI.
                String extra = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    boolean useArtist = true;
                    boolean useAlbum = true;
                    boolean usePubDate = true;
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        useArtist = (artist != null) && (artist.length() > 0);
                        useAlbum = (album != null) && (album.length() > 0);
                        usePubDate = (pubDate != null) && (pubDate.length() > 0);

                        // Any one of the three fields opens the bracket; a date is appended only
                        // when it parses.
                        if (useArtist || useAlbum || usePubDate) {
                            extra = " (";

                            if (useArtist) {
                                extra += artist;

                                if (useAlbum) {
                                    extra += ", " + album;
                                }

                                if (usePubDate) {
                                    Date d = DateParser.parse(pubDate);

                                    if (d != null) {
                                        String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        extra += ", " + s;
                                    }
                                }
                            } else if (useAlbum) {
                                extra += album;

                                if (usePubDate) {
                                    Date d = DateParser.parse(pubDate);

                                    if (d != null) {
                                        String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        extra += ", " + s;
                                    }
                                }
                            } else if (usePubDate) {
                                Date d = DateParser.parse(pubDate);

                                if (d != null) {
                                    String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    extra += s;
                                }
                            }

                            extra += ")";
                        }

                        // The URI is appended so the recipient gets a link to the episode.
                        extra = trackTitle + extra + " " + audioItem.uri;
                    }
                } else {
                    // Without a playlist the activity title is shared instead.
                    extra = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text fills the listening_to template and goes to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, extra));
                startActivity(intent);
                break;
            case R.id.preferences:
                // Returning from the preferences screen runs onStart again, which re-reads
                // playerMode.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // The playlist is fetched only when none is held, so one adopted from the service or
            // set by onNewIntent is kept.
            playlist = Podcast23613_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast23613_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known trackIndex, from saved state or an earlier start, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent i = getIntent();

                if (i != null) {
                    int pos = i.getIntExtra("TRACK_INDEX", -1);

                    if (pos != -1) {
                        loadTrack(pos);
                    }
                }
            }
        }

        // Read on every start, so a play mode changed in PodcastPreferences applies on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Only binds, without startService, so opening the screen does not start playback; the
        // flag pair prevents a duplicate bind while one is pending.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way; its connection switches to this podcast's cache
        // file.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while started, so no broadcasts reach the screen between
        // onStop and the next onStart.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");

            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Services are unbound at this point (onStop nulled them and binding is asynchronous), so
        // this mainly re-resolves seekBar; onServiceConnected refreshes again once the audio
        // service arrives.
        refreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If cache service is bound, let it store the cache. Otherwise, call StartService to store it.
        if (cacheService != null) {
            // Save cache to disk
            cacheService.saveCache("Podcast23613_cache.dat");
        } else {
            // Ask the cache service to save the cache
            Intent saveIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            saveIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23613_cache.dat");
            startService(saveIntent);
        }

        // Unbinding only when bound; a bind still pending here is left as it is.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These view references are dropped and looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, and the backgrounds keep their layout color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);

            if (player != null) {
                player.setBackgroundColor(this.swatchColor);
            }

            player = (LinearLayout) findViewById(R.id.episode_header);

            if (player != null) {
                player.setBackgroundColor(this.swatchColor);
            }
        }

        // textColor is always applied; -1 falls back to the theme in applyTint.
        applyTint(textColor);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as in onStart, read this new intent.
            setIntent(intent);
            Playlist pl = Podcast23613_PlaylistManager.getCurrentPlaylist();

            if (pl != null) {
                // The playlist is replaced only when the manager has one; otherwise the current
                // one is kept.
                playlist = pl;
            }

            int pos = intent.getIntExtra("TRACK_INDEX", -1);

            // Without TRACK_INDEX the shown track stays the same.
            if (pos != -1) {
                loadTrack(pos);
            }
        }
    }

    /**
     * Pause playback if this track is the active one.
     */

    private void pausePlayback()
    {
        // Pauses only when the service plays this playlist at this track, the same test as
        // isCurrentTrackActive.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrack == trackIndex)))
        {
            if (cacheService != null)
            {
                // Update cache, updateUI will do its part
                cacheService.setItemStatus(getCurrentPath(), CacheItem.CacheState.PAUSED);
            }

            // The PAUSE request goes through startService; the resulting STATE_CHANGED broadcast
            // switches the buttons and starts the blink.
            Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(playIntent);
        }
    }
}
