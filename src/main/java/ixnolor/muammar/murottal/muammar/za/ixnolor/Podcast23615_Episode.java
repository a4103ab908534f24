/*
 * Detail screen for one episode. It shows the track at trackIndex of a shared Playlist, binds to
 * AudioService for playback and to AudioCacheService for download state and saved positions, and
 * keeps its controls in step through three broadcast receivers. The bindings and all receivers are
 * set up in onStart and torn down in onStop, so every callback must cope with audioService or
 * audioCacheService being null. Most UI updates go through showTrack, applyPlaybackState,
 * refreshPlaybackUi and updateMenuItems, which all find the shown file through getCurrentFile. The
 * buttons, the options menu and the context menu all end in playTrack, pausePlayback, service
 * intents or direct cache calls.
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

import ixnolor.muammar.murottal.muammar.za.ixnolor.CacheItem.CacheState;

/**
 * Episode screen of Podcast23615. The list hands its playlist over through
 * Podcast23615_PlaylistManager.setCurrentPlaylist and the episode's index as TRACK_INDEX.
 * Playback goes through AudioService (player type 2), downloads through AudioCacheService,
 * whose entries for this podcast live in Podcast23615_cache.dat.
 */
public class Podcast23615_Episode extends AndromoActivity {

    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static ActivityHelper parentCheck = new ActivityHelper();

    private AudioService audioService;
    private boolean audioBound; // Keeps track if we're bound to the audio
                                // service.
    private boolean audioBindRequested;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView statusText;

    /**
     * Flipped by the blinker on each tick; its value is the visibility applied on the next tick.
     */
    private boolean timeVisible;

    /**
     * -1 means no track is shown yet.
     */
    private int trackIndex = -1;

    /**
     * Replaced in applyToolbarColor. This initial value stays only when neither a colour nor a
     * toolbar_theme attribute supplies one.
     */
    private int accentColor = -536870913;

    private Playlist playlist;

    /**
     * Remembered only once onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;

    private boolean showShareAction = true;

    /**
     * Private, static and never reassigned, so every instance shows whatever download options the
     * cache state allows.
     */
    private static boolean canDownload = true;

    /**
     * Replaced in onStart by the user's preference.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created while the activity is constructed on the main thread, so posted status refreshes run
     * there too.
     */
    private final Handler handler = new Handler();


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                int playerType = intent.getIntExtra(
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent
                        .getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");

                // A state change is applied only when it comes from player type 2 and concerns
                // this screen's track, checked by both index and item. Any other state resets the
                // controls to idle. The STATE extra must name a PlaybackState constant; valueOf
                // throws otherwise.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateText));

                    if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE names the uri of the item whose position changed; isCurrentFile compares it
                // with the shown episode.
                String path = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

                // Positions for other files are ignored. The position is also saved in the cache,
                // so it can be restored later.
                if (isCurrentFile(path)) {
                    int position = intent.getIntExtra(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

                    // getSeekBar may look the view up again after onStop dropped it; the field is
                    // then read directly below.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(path, position);
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra(
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", -1);

                // The track is redrawn only when the index actually changes.
                if (newIndex != trackIndex) {
                    // showTrack ignores an index that names no item, so a missing extra (-1) or an
                    // out-of-range index leaves trackIndex unchanged.
                    showTrack(newIndex);
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)
                    && audioService != null) {
                // The error is shown only while the service is bound, and it is shown whichever
                // track it concerns.
                setStatusText(CacheState.ERROR);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

                if (cacheFilename != null) {
                    // LOADED fires for any cache file; only this podcast's cache, the name used by
                    // switchCache and saveCache, refreshes the menu.
                    if (cacheFilename.equals("Podcast23615_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike.
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    // The length check matters: getCurrentFile returns an empty string when there
                    // is no playlist, and an empty FROM_URI must not count as a match.
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        if (downloadProgress == null) {
                            // Looked up lazily, because this receiver can run before any progress
                            // broadcast has stored the view.
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // updateMenuItems recomputes download, cancel and delete from the cache's
                        // new state.
                        updateMenuItems();

                        // AUTOPLAY starts playback of the finished download at once. The cache
                        // entry is marked PLAYING, using the service's current position when one
                        // is available.
                        if (intent
                                .getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false)) {
                            Intent startIntent = new Intent(
                                    "ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            // Shown before the service is asked to play, so the text reads PLAYING
                            // even before the service reports a state.
                            setStatusText(CacheState.PLAYING);

                            if (fromURI != null && audioCacheService != null) {
                                if (playlist != null) {
                                    int position = -1;

                                    if (isCurrentTrack()) {
                                        position = audioService.getCurrentPosition();
                                    }

                                    // -1 means the service is not on this track, so there is no
                                    // live position and only setItemStatus is called.
                                    if (position != -1) {
                                        audioCacheService
                                                .setItemStatusWithProgress(fromURI, position,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(fromURI,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                }
                            }

                            // These extras match the ones playTrack sends for a PLAY intent.
                            startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
                            // fromURI equals getCurrentFile here, so trackIndex is the index of
                            // the episode that just finished downloading.
                            startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);

                            startAndBindAudio(startIntent);
                        }
                        else {
                            // Without AUTOPLAY the entry is marked DOWNLOADED, again keeping the
                            // live position when the service is on this track.
                            setStatusText(CacheState.DOWNLOADED);

                            if (fromURI != null && audioCacheService != null) {
                                if (playlist != null) {
                                    int position = -1;

                                    if (isCurrentTrack()) {
                                        position = audioService.getCurrentPosition();
                                    }

                                    if (position != -1) {
                                        audioCacheService
                                                .setItemStatusWithProgress(fromURI, position,
                                                        CacheItem.CacheState.DOWNLOADED);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(fromURI,
                                                CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                String path = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE");

                // This broadcast uses the FILE extra rather than FROM_URI; the empty check keeps
                // an empty path from matching the empty getCurrentFile.
                if (path != null && path.length() > 0) {
                    if (path.equals(getCurrentFile())) {
                        String stateText = intent
                                .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS");

                        if (stateText != null) {
                            CacheState cacheState;
                            // STATUS must name a CacheState constant; valueOf throws otherwise.
                            cacheState = CacheState.valueOf(stateText);
                            // The cache's status replaces any free-text message on the line, such
                            // as a byte count.
                            setStatusText(cacheState);

                            updateMenuItems();
                        }
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        // Only the menu is refreshed here; the byte counts come from
                        // FileDownloaderReceiver's PROGRESS handling.
                        updateMenuItems();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        // The deleted message stays up for 4.5 seconds. The delayed task then
                        // recomputes the status from the playback state, falling back to the cache
                        // status, because the bindings may have changed by then.
                        setStatusMessage(context
                                .getString(R.string.status_deleted));

                        if (handler != null) {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService
                                                    .getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService
                                                .getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            };

                            // The runnable is not removed in onStop. If the screen stops within
                            // the delay, it still runs against whatever services are bound by
                            // then, possibly none, and then only updateMenuItems hides the
                            // download items.
                            handler.postDelayed(runnable, 4500);
                        }

                        Toast.makeText(
                                Podcast23615_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        // Same as FileDownloaderReceiver's CANCELLED handling, except that the
                        // progress bar is left as it is.
                        setStatusText(CacheState.CANCELLED);

                        updateMenuItems();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        String errorMessage = intent
                                .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                        // A non-empty ERROR_MESSAGE is shown through the error_message format
                        // string; otherwise the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context
                                    .getString(R.string.error_message,
                                            errorMessage));
                        }
                        else {
                            setStatusText(CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        // A missing TOTAL_BYTES reads as 0, so it takes the unknown-size branch
                        // below.
                        long progress = intent.getLongExtra(
                                "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TOTAL_BYTES", 0);

                        // A total of 0 means the size is unknown, so only the byte count is shown
                        // and the progress bar is left untouched.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Byte counts are longs, but ProgressBar takes ints, so both are
                            // scaled through toKilobytes. The bar hides once progress reaches the
                            // maximum.
                            int progressProgress = TimeFormatter.toKilobytes(progress);
                            int progressMax = TimeFormatter.toKilobytes(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                // The maximum is set again on every broadcast, so a changed total
                                // is picked up.
                                downloadProgress.setMax(progressMax);
                                downloadProgress.setProgress(progressProgress);
                                // Because the bar hides once progress reaches the maximum, the
                                // last PROGRESS broadcast hides it without waiting for DOWNLOADED.
                                downloadProgress
                                        .setVisibility(progressProgress < progressMax ? View.VISIBLE
                                                : View.GONE);
                            }
                        }
                        else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // The menu is refreshed on every progress broadcast, so cancel appears as
                        // soon as the cache reports DOWNLOADING.
                        updateMenuItems();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        setStatusText(CacheState.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent
                        .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (fromURI != null) {
                    if (fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                        String errorMessage = intent
                                .getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                        // Same message rules as the cache ERROR broadcast; in addition, the
                        // progress bar is hidden.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context
                                    .getString(R.string.error_message,
                                            errorMessage));
                        }
                        else {
                            setStatusText(CacheState.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The Blinker (toggles the visibility of the current time text)
     */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // Nothing happens until the time text has been looked up, for example by
            // setCurrentTime.
            if (currentTimeText != null) {
                if (timeVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                // The flag is applied first and flipped afterwards, so the text alternates between
                // visible and invisible; the tick timing is left to BlinkTimer.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The Progress Checker (checks playback progress and updates screen)
     */

    private Runnable progressRunnable = new Runnable() {
        // Polls the service once a second. It stops rescheduling itself as soon as the service is
        // no longer playing, so a pause or stop ends the loop until refreshPlaybackUi starts it
        // again. The seek bar is only moved when the service is on this screen's track.
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentTrack = (playlist != null)
                            && playlist.isSamePlaylist(audioService
                                    .getPlaylist())
                            && (audioService.currentTrack == trackIndex);

                    if (isCurrentTrack) {
                        int position = audioService.getCurrentPosition();

                        // A position of 0 or less is shown as 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Posted on the seek bar. After onStop drops the field, the next tick still
                    // runs but stops at the null check above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up lazily because onStop clears the reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private int getSeekPosition() {
        // Without a seek bar the start position is 0, the beginning of the track.
        int position = 0;

        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * On connect, the playlists are reconciled. If the service holds the same playlist, this
     * screen adopts the service's instance. If the service is preparing, playing or paused on a
     * different playlist, that one is left alone. Otherwise this screen's playlist is pushed to
     * the service as player type 2. With no playlist of its own, the screen adopts the service's
     * playlist only if the player type is 2 and the class name matches.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName name,
                final IBinder service) {
            // The binder is read through ServiceBinder.serviceReference. If that reference is
            // cleared, the result is null, everything below is skipped and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();

            if (audioService != null) {
                audioBound = true;
                // Refreshed first against this screen's own playlist; the reconciliation below may
                // then replace that playlist.
                refreshPlaybackUi();

                if (playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    boolean canUseExisting = false;

                    if (svcPlaylist != null) {
                        // An empty service playlist counts as none, so this screen's list is
                        // pushed to the service.
                        if (svcPlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(svcPlaylist)) {
                                canUseExisting = true;

                                // Replacing the local playlist with the service's instance makes
                                // getCurrentIndex report the service's live position, which the
                                // goto-track and state checks depend on.
                                playlist = svcPlaylist;
                            }
                            else {
                                // A stopped playlist of another screen does not count as in use,
                                // so it is replaced by this screen's list.
                                if (svcPlaylist.playbackState == AudioService.PlaybackState.Preparing
                                        || svcPlaylist.playbackState == AudioService.PlaybackState.Playing
                                        || svcPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                                    canUseExisting = true;
                                }
                            }
                        }
                    }

                    if (!canUseExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so goto-track and the download items reflect the
                    // newly bound service.
                    supportInvalidateOptionsMenu();

                    // If the service's instance was adopted above, getCurrentIndex now gives the
                    // service's live index.
                    if ((audioService != null)
                            && (playlist.getCurrentIndex() == trackIndex)) {
                        boolean isPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                        boolean sameFile = false;

                        if (isPaused) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            if (audioItem != null) {
                                sameFile = audioItem.isSameAs(audioService.getCurrentItem());
                            }
                        }

                        // A paused track on this screen stops blinking.
                        if (sameFile && isPaused) {
                            stopBlinking();
                        }
                    }
                }
                else {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist != null) {
                        if (svcPlaylist.size() > 0) {
                            if (audioService
                                    .getPlayerType() == 2) {
                                String className = Podcast23615_Episode.this.getClass()
                                        .getName();

                                // The contains check accepts a stored short name, such as
                                // Podcast23615_Episode, inside the full name of this class.
                                if (className.equals(svcPlaylist.activityClassName)
                                        || className
                                                .contains(svcPlaylist.shortClassName)) {
                                    playlist = svcPlaylist;

                                    // Adopting the service's list shows its current track, so this
                                    // screen follows what is playing. A current index of -1 shows
                                    // nothing.
                                    showTrack(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }
            }
        }

        public final void onServiceDisconnected(final ComponentName name) {
            // Called when the service's process goes away, not on unbindService; onStop clears the
            // same fields itself.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * The cache is switched to this podcast's file before any status or progress lookup, so every
     * later getStatus call reads the right cache. Saved progress is restored only when the audio
     * service is not on this track; otherwise it would overwrite the live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            // Set before the null check, so cacheBound is true even when the reference is cleared,
            // and onStop still unbinds.
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchCache("Podcast23615_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String path = audioItem.uri;

                        // Shows the cache's stored status for this episode.
                        updateStatusFor(path);

                        boolean isCurrentTrack = false;

                        // audioService is still null if the cache service connects first; the
                        // saved progress is then restored.
                        if (audioService != null) {
                            isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (audioService.currentTrack == trackIndex);
                        }

                        if (!isCurrentTrack) {
                            restoreSavedProgress(path);
                        }
                    }

                    // Called even when the index names no item, and in that case all three
                    // download items end up hidden.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();

    /**
     * Exactly one of play and pause is visible. The buttons container's click follows the same
     * state, so tapping it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Views are kept in fields after the first lookup; of the views, onStop clears only
        // statusText and seekBar.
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener
                    : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only items whose visibility actually changes are touched, and the options menu is
     * invalidated once at the end. Without a cache service or playlist, all three download items
     * are hidden.
     */
    private void updateMenuItems() {
        boolean invalidateNeeded = false;
        // This flag holds both preconditions, so the branch below can call audioCacheService and
        // playlist without further checks.
        boolean internalURIAvailable = (audioCacheService != null && playlist != null);

        // Check the menu items
        if (internalURIAvailable) {
            String filename = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);

            // downloadable means a downloadable item that is not yet cached on disk; it gates both
            // the download item and the cancel item below.
            boolean downloadable = (audioItem != null)
                    && audioItem.isDownloadable()
                    && !audioCacheService.isDownloaded(filename);

            if (downloadItem != null) {
                boolean newVisible;
                boolean currentVisible = downloadItem.isVisible();

                newVisible = downloadable
                        && canStartDownload(filename);

                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateNeeded = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean newVisible = false;
                boolean currentVisible = cancelDownloadItem.isVisible();

                // Only DOWNLOADING shows cancel here, while onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean downloading = downloadable
                        && audioCacheService != null
                        && audioCacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;

                newVisible = downloading;

                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateNeeded = true;
                }
            }

            if (deleteItem != null) {
                boolean newVisible = false;
                boolean currentVisible = deleteItem.isVisible();

                // Delete needs the file on disk, the opposite of downloadable, so download and
                // delete cannot both become visible in one call.
                newVisible = audioItem != null && audioItem.isDownloadable()
                        && audioCacheService.isDownloaded(getCurrentFile());

                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateNeeded = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateNeeded = true;
            }

            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateNeeded = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateNeeded = true;
            }
        }

        if (invalidateNeeded) {
            // A single invalidate covers all changes, instead of rebuilding the menu up to three
            // times.
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists by id, not by instance, so a reloaded copy of the same playlist still
        // counts.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService
                        .getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Adds to isPlayingThisPlaylist the test that the service's currentTrack equals the index
        // shown here; with no bound service the result is false.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService
                        .getPlaylist())
                && (audioService.currentTrack == trackIndex);
    }

    /**
     * A null or empty name never matches, even when getCurrentFile is also empty.
     */
    private boolean isCurrentFile(String filename) {
        boolean result = filename != null && filename.length() > 0;

        if (result) {
            result = filename.equals(getCurrentFile());
        }

        return result;
    }


    private boolean isQueuedOrDownloading(String filename) {
        // False without a cache service, so cancel options stay hidden until the service is bound.
        boolean result = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService
                    .getStatus(filename);

            result = (status == CacheItem.CacheState.QUEUED)
                    || (status == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }


    /**
     * Downloads are allowed for any status except queued, downloading, downloaded or playing.
     * Without the cache service the answer is always false.
     */
    private boolean canStartDownload(String filename) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService
                    .getStatus(filename);

            // For example, NONE, CANCELLED or ERROR allow a new download.
            result = (status != CacheItem.CacheState.QUEUED)
                    && (status != CacheItem.CacheState.DOWNLOADING)
                    && (status != CacheItem.CacheState.DOWNLOADED)
                    && (status != CacheItem.CacheState.PLAYING);
        }

        return result;
    }

    /**
     * Returns an empty string without a playlist, or when trackIndex names no item.
     */
    private String getCurrentFile() {
        String filename = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // An item whose uri is null makes this return null rather than the empty string.
                filename = item.uri;
            }
        }

        return filename;
    }

    /**
     * STOPPED and READY have no status line; the text is cleared instead.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED
                    && status != CacheItem.CacheState.READY) {
                // The label comes from CacheState.getLabel, with this screen as the context.
                statusText.setText(status.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Used for free text such as byte counts, buffering and error messages; the next
            // setStatusText call replaces it.
            statusText.setText(message);
        }
    }

    /**
     * NONE, or no bound cache service, yields the fallback status.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState fallbackStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }

        // Example: while playing, a DOWNLOADED file shows DOWNLOADED, but a file the cache knows
        // nothing about (NONE) shows PLAYING.
        if (status == CacheItem.CacheState.NONE) {
            status = fallbackStatus;
        }

        return status;
    }

    /**
     * Updates the controls and status text for a new playback state.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        // Only Playing shows pause; Paused, Stopped and Preparing all show play.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            // refreshPlaybackUi restarts the once-a-second progress poll, which stops whenever the
            // service is not playing.
            refreshPlaybackUi();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            // A paused track shows a steady time instead of a blinking one.
            stopBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // The shown position goes back to 0:00. The cache decides the label, and with no cache
            // entry the STOPPED fallback leaves the line empty.
            resetProgress();
            startBlinking();

            setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                // Buffering is shown only for a downloadable item that is not yet in the cache;
                // otherwise the status line keeps its current text.
                if (item != null && item.isDownloadable()
                        && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Shows the details and playback state of the given track.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // The index is taken only when it names an item, so an invalid index leaves the
                // whole screen as it was.
                this.trackIndex = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = audioItem.date;

                // The date is shown relative to now at minute resolution. An unparsable date is
                // shown as its raw string.
                if (date != null && date.length() > 0) {
                    Date d = DateParser.parse(date);
                    Date current = new Date();

                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                                current.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }
                else {
                    date = "";
                }

                TextView text = (TextView) findViewById(R.id.title_text);

                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);

                String trackNumberText = "";

                if (this.trackIndex != -1 && playlist != null) {
                    // The track number is 1-based: index 0 in a 12-item playlist reads as "1 of
                    // 12" through the x_of_y string.
                    trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (text != null) {
                        text.setText(trackNumberText);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.description_text);

                if (text != null) {
                    if (description != null) {
                        text.setText(description);
                    }
                    else {
                        text.setText(getString(R.string.no_description));
                    }
                }

                TextView headingView = (TextView) findViewById(R.id.artist_heading);
                View dividerView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);

                String artistText = "";

                if (artistText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Update the status text

                String filename = audioItem.uri;
                // The cache status and saved progress are applied before the live state below,
                // which may overwrite both.
                updateStatusFor(filename);
                restoreSavedProgress(filename);

                int duration = audioItem.duration;

                // A duration of 0, which parseDuration or a missing JSON field produce, leaves the
                // previous total time and seek bar maximum in place.
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(duration));

                    if (getSeekBar() != null) {
                        // The duration is in seconds and the bar works in milliseconds: 90 s gives
                        // a maximum of 90000.
                        seekBar.setMax(duration * 1000);
                    }
                }

                // Both run after trackIndex has changed, so the menu reflects the newly shown
                // episode.
                updateGotoTrackItem();
                updateMenuItems();

                // These branches mirror applyPlaybackState so that a newly shown track reflects
                // the service's current state.
                if (audioService != null) {
                    // This uses isPlaying without checking the track, so pause shows while the
                    // service plays any track. In the Playing branch, refreshPlaybackUi then
                    // narrows it to this track.
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();

                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {

                                if (item.isDownloadable()) {
                                    boolean downloaded = false;
                                    if (audioCacheService != null) {
                                        downloaded = audioCacheService.isDownloaded(item.uri);
                                    }

                                    if (!downloaded) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateStatusFor(String filename) {
        // Without a cache service the status line is left untouched.
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Progress of 0 or less leaves the seek bar unchanged.
     */
    private void restoreSavedProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    // The saved progress is in the seek bar's unit, and showTrack sets the bar's
                    // maximum in milliseconds.
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * The goto-track item is shown only while the service plays this playlist and its current
     * track differs from the one on screen.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            // Example: the service plays track 4 of this playlist while track 2 is shown, so the
            // item appears; showing track 4 hides it again.
            boolean desired = (audioService != null) && (trackIndex != -1) && isPlayingThisPlaylist()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if (visible != desired) {
                gotoTrackItem.setVisible(desired);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The time text is reset even when there is no seek bar.
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again every time because onStop drops the cached view. Live
     * duration and position are used only when the service has playback info for this track;
     * otherwise the bar shows the progress saved in the cache, or 0.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrack == trackIndex);

            if (audioService.isPrepared() && isCurrentTrack) {
                int duration = audioService.getDuration();

                // The maximum comes from the service, in the same unit as getCurrentPosition, and
                // replaces the seconds-times-1000 value that showTrack set.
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

                if (audioService.isPlaying()) {
                    // Polling restarts only while playing; progressRunnable then reschedules
                    // itself each second.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                AudioItem current = null;

                if (playlist != null) {
                    current = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && current != null) {
                    int progress = audioCacheService.getProgress(current.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or item, only the bar returns to 0; the time text
                    // keeps what it showed.
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the service only when it is on this track, but the new position is
            // always saved to the cache while the service is bound. That saved position is what
            // playTrack and restoreSavedProgress later resume from.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrentTrack = (playlist != null)
                                    && playlist.isSamePlaylist(audioService
                                            .getPlaylist())
                                    && (audioService.currentTrack == trackIndex);

                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                String path = getCurrentFile();

                                audioCacheService.setItemProgress(path,
                                        progress);
                            }
                        }

                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state is narrowed to this track, so while another track plays this
            // screen shows play.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * The service is started before binding, so it keeps running after onStop unbinds. It is bound
     * only once; when already bound, the UI is refreshed instead.
     */
    private void startAndBindAudio(Intent intent) {
        // startService runs every time, so each PLAY intent reaches the service even when it is
        // already bound.
        startService(intent);

        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Choice order: offline or local items play directly; downloadable items play from the cache
     * if already downloaded; in STREAM mode they stream; otherwise a download is started. Items
     * that are neither offline, local nor downloadable-and-not-stream-only do nothing. The seek
     * bar position is stored in the cache before each start, so playback begins where the bar
     * stands.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist before the intent is sent, so TRACK_INDEX in the
                // intent refers to it. With no bound service, only the intent carries the request.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Assets and local files need no cache, so they play directly whatever the mode.
                if (item.isAsset() || item.isLocalFile()) {
                    Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);

                    startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
                            trackIndex);
                    startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
                            2);
                    // Example: with the bar at 90000, playback starts 90 s in, and the cache
                    // stores 90000 as the item's progress.
                    int seekTo = getSeekPosition();
                    startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAndBindAudio(startIntent);
                }
                else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent startIntent = new Intent(
                                    "ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
                                    trackIndex);
                            startIntent.putExtra(
                                    "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
                                    2);
                            int seekTo = getSeekPosition();
                            startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO",
                                    seekTo);
                            audioCacheService.setItemProgress(item.uri,
                                    seekTo);

                            // If the service is still buffering this same file, STREAMING is shown
                            // instead of PLAYING.
                            if (audioService != null
                                    && isCurrentFile(audioService
                                            .getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                setStatusText(CacheState.STREAMING);
                            }
                            else {
                                setStatusText(CacheState.PLAYING);
                            }

                            startAndBindAudio(startIntent);
                        }
                        else if (mode == PlayMode.STREAM) {
                            Intent startIntent = new Intent(
                                    "ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
                                    trackIndex);
                            startIntent.putExtra(
                                    "ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
                                    2);
                            int seekTo = getSeekPosition();
                            startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO",
                                    seekTo);
                            audioCacheService.setItemProgress(item.uri,
                                    seekTo);

                            // A stream counts as PLAYING only once the service reports its cache
                            // ready for this file.
                            if (audioService != null
                                    && isCurrentFile(audioService
                                            .getCurrentItem().uri)
                                    && audioService.isPlayingLocal()) {
                                setStatusText(CacheState.PLAYING);
                            }
                            else {
                                setStatusText(CacheState.STREAMING);
                            }

                            startAndBindAudio(startIntent);
                        }
                        else {
                            // In DOWNLOAD mode, a status that forbids a new download, such as
                            // QUEUED or DOWNLOADING, makes the press do nothing.
                            if (canStartDownload(item.uri)) {
                                String filename = item.uri;

                                if ((filename != null) && (filename.length() > 0)) {
                                    // Storage is checked first, so when no storage is available
                                    // nothing is written to the cache.
                                    if (StorageUtils.isStorageAvailable()) {
                                        audioCacheService.setItemProgress(item.uri,
                                                getSeekPosition());

                                        // The third argument is the same one the download-and-play
                                        // context option passes. A false result means the download
                                        // did not start, and only a toast reports it.
                                        if (!audioCacheService.download(filename, false, true)) {
                                            Toast.makeText(
                                                    this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * Acts only when the service is on this track. The cache entry is marked PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrack == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentFile(),
                        CacheItem.CacheState.PAUSED);
            }

            Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(startIntent);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Blinking starts only after the time text exists, and the text is made visible straight away.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds an option only when its id is absent, so no option appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int option, int itemText) {
        if (menu.findItem(option) == null) {
            menu.add(0, option, 0, itemText);
        }
    }

    /**
     * A toolbar colour of -1 leaves the backgrounds unchanged. The text colour is still passed on,
     * and -1 there selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }

            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Runs even for -1, so the accent is recomputed from the theme each time.
        applyToolbarColor(toolbarTextColor);
    }

    /**
     * -1 means the accent colour is taken from the toolbar theme attribute. If that attribute is
     * unset, the previous accent colour stays.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbar_theme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);

            if (toolbar_theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        }
        else {
            accentColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the accent; the time,
            // status, track and date texts take the same colour below.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.status_text);

        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.track_text);

        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.date_text);

        if (text != null) {
            text.setTextColor(accentColor);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23615_activity_title);

        // Listeners and context menus are attached once here; the views are looked up again later
        // only where a field was cleared.
        prepareMusicControls();

        // The track is shown in onStart, once the playlist is taken from the manager.
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, so a bundle without it points at the first
            // track.
            trackIndex = savedInstanceState.getInt("Track");
        }

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the accent from the toolbar theme before any swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * A reused activity takes the manager's playlist when it has one, and otherwise keeps its own.
     * A missing TRACK_INDEX leaves the shown track as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes getIntent return this intent, which onStart reads when no index was
            // restored.
            setIntent(intent);

            Playlist current = Podcast23615_PlaylistManager.getCurrentPlaylist();

            if (current != null) {
                playlist = current;
            }

            // The key here is plain TRACK_INDEX, unlike the prefixed extra names used with the
            // services.
            int newIndex = intent.getIntExtra("TRACK_INDEX",
                    -1);

            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Podcast Episode";

        return result;
    }

    private void prepareMusicControls() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // Long-pressing play, pause or the button container opens the menu built in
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
    }

    /**
     * Called to save the current state of this activity in case it gets
     * unloaded from memory. The parameter "outState" will be passed to "onCreate()" if the
     * activity is destroyed, allowing it to restore the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key "Track" is read back in onCreate.
        outState.putInt("Track", trackIndex);

    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This recomputes the same visibilities as updateMenuItems and also gates them on canDownload.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            }
            else {
                // This flag compares playlists only; the index test follows.
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();

                // Example: with the service at index 3 of this playlist and the screen on 1, the
                // item is visible; an index of -1 or 1 hides it.
                gotoTrackItem
                        .setVisible(isCurrentTrack && (playlistIndex != -1)
                                && playlistIndex != trackIndex);
            }
        }

        // canDownload gates all three items, and a missing service or playlist hides them.
        if (canDownload && (audioCacheService != null) && (playlist != null)) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = (item != null) && item.isDownloadable()
                    && !audioCacheService.isDownloaded(filename);

            if (downloadItem != null) {
                downloadItem
                        .setVisible(downloadable && canStartDownload(filename));
            }

            if (cancelDownloadItem != null) {
                // Here cancel also covers QUEUED, through isQueuedOrDownloading.
                cancelDownloadItem.setVisible(downloadable
                        && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable()
                        && audioCacheService.isDownloaded(getCurrentFile()));
            }
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The share text reads "title (artist, album, date) path", with missing parts dropped. For
        // example, a title of "Ep 1" with artist "A" and a date only gives "Ep 1 (A, date) path".
        // Without a playlist the activity title is shared; with a playlist but no item, the text
        // stays empty.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;

                if (playlist != null) {
                    int i = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track, so nothing is shown and a toast
                    // says so.
                    if (i != -1) {
                        showTrack(i);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.share:
                result = true;

                String text = "";

                // The screen title is used only when there is no playlist.
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String itemTitle = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        String extraInfo = "";

                        if (haveArtist || haveAlbum || haveDate) {
                            extraInfo += " (";

                            if (haveArtist) {
                                extraInfo += artist;

                                if (haveAlbum) {
                                    extraInfo += ", " + album;
                                }

                                if (haveDate) {
                                    // A date that DateParser can't read is left out of the text
                                    // entirely, whereas showTrack shows it raw.
                                    Date d = DateParser.parse(date);

                                    if (d != null) {
                                        extraInfo += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                extraInfo += album;

                                if (haveDate) {
                                    Date d = DateParser.parse(date);

                                    if (d != null) {
                                        extraInfo += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date d = DateParser.parse(date);

                                if (d != null) {
                                    extraInfo += DateUtils
                                            .formatDateTime(
                                                    this,
                                                    d.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            extraInfo += ")";
                        }

                        // String concatenation writes a null title or uri as "null".
                        text = itemTitle + extraInfo + " " + audioItem.uri;
                    }
                }
                else {
                    text = title;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is wrapped in the listening_to format string before it is sent.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, text));
                startActivity(sendIntent);

                break;
            case R.id.preferences:
                result = true;

                startActivity(new Intent(this, PodcastPreferences.class));

                break;
            // Rewind resets the saved progress of the playlist's current item, which is the one
            // playing. The seek bar is reset only when this screen shows that same track.
            case R.id.rewind:
                result = true;

                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setItemProgress(audioItem.uri,
                                    0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                break;
            case R.id.stop:
                result = true;

                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(startIntent);
                }

                break;
            case R.id.download:
                result = true;

                // Without a bound cache service, the request is sent as an intent with the same
                // arguments.
                if (audioCacheService != null) {
                    // The third argument false matches the fallback intent's AUTOPLAY false: the
                    // episode is downloaded only, with no playback when it completes.
                    audioCacheService.download(getCurrentFile(), false, false);
                }
                else {
                    Intent serviceIntent = new Intent(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
                            getCurrentFile());
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                break;
            case R.id.cancel_download:
                result = true;

                if (audioCacheService != null) {
                    // Cancel has no intent fallback, so without a bound cache service this press
                    // does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                break;
            case R.id.delete:
                result = true;

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
                            getCurrentFile());
                    startService(serviceIntent);
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept in fields so that updateMenuItems and onPrepareOptionsMenu can change their
        // visibility later; they are null until the menu is first created.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced into the toolbar and given its icon; otherwise it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = parentCheck.isParentReachable(this, "material");

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = true;

        return result;
    }

    private final class PlayClickListener implements View.OnClickListener {
        public final void onClick(final View v) {
            // Uses the playMode read in the latest onStart.
            playTrack(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        public final void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * The numeric ids 11 to 19 must match the cases in onContextItemSelected. A downloadable item
     * not yet in the cache gets download, cancel and stream options; everything else gets play,
     * pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                // The same test as downloadable in updateMenuItems.
                boolean supportsCache = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(
                        getCurrentFile()));

                if (supportsCache) {
                    if (canDownload) {
                        if (canStartDownload(getCurrentFile())) {
                            addMenuItem(menu, 11,
                                    R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered even when canDownload is false.
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String path = getCurrentFile();

                    boolean canStream = true;
                    if (audioCacheService != null) {
                        CacheState status = audioCacheService.getStatus(path);

                        // Example: a CANCELLED or ERROR entry still offers stream, while a
                        // DOWNLOADING or PAUSED one does not.
                        if (status == CacheState.STREAMING
                                || status == CacheState.DOWNLOADING
                                || status == CacheState.DOWNLOADED
                                || status == CacheState.PLAYING
                                || status == CacheState.PAUSED) {
                            canStream = false;
                        }
                    }

                    if (canStream) {
                        addMenuItem(menu, 14,
                                R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack is true only with a bound service, so audioService is not
                    // null past it.
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack()
                            && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (audioService != null) {
                        // Play is offered unless this exact track is playing, so a paused track or
                        // another track offers it.
                        if (!isCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16,
                                    R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrack()
                                && (audioService.isPlaying() || audioService
                                .isPaused())) {
                            addMenuItem(menu, 17,
                                    R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // audioService is null here, so isCurrentTrack is false and the
                        // short-circuit keeps isPlaying from being called.
                        if (!isCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                        }
                    }
                }

                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // audioCacheService was checked non-null by the enclosing condition.
                if (audioCacheService.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // result starts as true, so every handled id reports the event as consumed; only unknown
        // ids reach the base class.
        boolean result = true;

        switch (item.getItemId()) {
            case 11:
                if (audioCacheService != null) {
                    // The third argument true matches the fallback intent's AUTOPLAY true. A
                    // DOWNLOADED broadcast that carries AUTOPLAY makes AudioCacheServiceReceiver
                    // start playback.
                    audioCacheService.download(getCurrentFile(), false, true);
                }
                else {
                    Intent serviceIntent = new Intent(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
                            getCurrentFile());
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }

                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                }
                else {
                    Intent serviceIntent = new Intent(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
                            getCurrentFile());
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                break;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                break;
            case 14:
                // Stream ignores the play-mode preference, but playTrack still plays from the
                // cache when the file is already downloaded.
                playTrack(PlayMode.STREAM);

                break;
            case 15:
                playTrack(playMode);

                break;
            case 16:
                if (isCurrentTrack()) {
                    pausePlayback();
                }

                break;
            case 17:
                // Stop needs only the playlist to match, not the track.
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(startIntent);
                }

                break;
            case 18:
                if (isPlayingThisPlaylist()) {
                    // The same steps as the options menu's rewind.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setItemProgress(audioItem.uri,
                                    0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent(
                            "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI",
                            getCurrentFile());
                    startService(serviceIntent);
                }

                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Order matters here. The playlist and track are shown first, then the services are bound and
     * the receivers registered, and refreshPlaybackUi runs last. The saved trackIndex wins over
     * the intent's TRACK_INDEX.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // The manager's playlist is taken only when none is held, so a screen that adopted the
            // service's list keeps that list.
            playlist = Podcast23615_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int newIndex = intent.getIntExtra(
                            "TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference changed in PodcastPreferences applies when the user
        // returns here.
        playMode = PodcastPreferences.getPlayMode(this);

        // The requested flags stop a second bindService call while the first connection is still
        // pending; onStop clears them again.
        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START",
                        null, getApplicationContext(), AudioService.class);

                startIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
                        2);

                // Only bound here, not started; playback intents later go through
                // startAndBindAudio, which also starts the service.
                bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;

                Intent startIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START",
                        null, getApplicationContext(), AudioCacheService.class);

                bindService(startIntent, cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
            // An intent matches only if all its categories are in the filter, so broadcasts with
            // no category, or with CATEGORY_DEFAULT, are received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                this.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                this.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // With no bound service yet this does nothing; onServiceConnected calls it again once the
        // binding completes.
        refreshPlaybackUi();
    }

    /**
     * The cache is saved before unbinding, while the bound service can still be called directly.
     * If it is not bound, a SAVE_CACHE intent carries the same file name.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCacheService != null) {
            // Saved on every stop, to the same file that switchCache loaded, so the progress and
            // statuses written by this screen are kept.
            audioCacheService.saveCache("Podcast23615_cache.dat");
        }
        else {
            Intent saveCacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE",
                    null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", "Podcast23615_cache.dat");
            startService(saveCacheIntent);
        }

        // Clearing both the bound and requested flags lets the next onStart bind again.
        if (audioBound) {
            // unbindService does not call onServiceDisconnected, so the fields are cleared here by
            // hand.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Make sure we don't hold a reference to any views, since that can
        // cause a memory leak.

        statusText = null;
        // A later getSeekBar or refreshPlaybackUi looks the seek bar up again, and the progress
        // poll stops at its null check.
        seekBar = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
