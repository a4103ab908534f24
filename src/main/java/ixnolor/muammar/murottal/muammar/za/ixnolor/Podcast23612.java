/*
 * Shows a podcast's episodes in a RecyclerView and links them to two bound services: an audio
 * player and a download cache, both bound in onStart and released in onStop. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded or expanded by a
 * playlist-manager service that answers with broadcasts handled by PlaylistManagerReceiver.
 * Buttons, options items and per-episode context menus become intents for those services, or
 * ringtone requests that pass a write-settings step and a storage-permission step, with the
 * pending type and track index kept in fields between callbacks. CacheStatusTask runs off the main
 * thread and brings each episode's cache record in line with storage and with what the player is
 * doing. Track details are fetched behind a progress dialog (id 3) and then shown in a details
 * dialog (id 2).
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast23612 extends AndromoActivity
                    implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator,
                               ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener {

    /**
     * Lists the episodes. Its adapter is always an EpisodeListAdapter created by refreshAdapter,
     * so the casts of getAdapter() elsewhere depend on nothing else being set here.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout for the list. Its first fully visible position is stored as "listIndex" by
     * savePreferencesState and scrolled back to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to ResourceUtils.getResourceName for the fallback share text.
     */
    int shareTitleIndex = -1;

    /**
     * Kind of ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3
     * alarm, -1 none. The same number is used as the request code for requestPermissions, so
     * onRequestPermissionsResult can map a result back to the right action.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index that goes with pendingRequestType. Both are reset to -1 together whenever a
     * request finishes, is refused or is cancelled, so a stale index is never reused.
     */
    private int pendingTrackIndex = -1;

    /*
     * Action Bar
     */
    private MenuItem refreshMenuItem;     // Refresh button

    /**
     * Set by showRefreshProgress when it runs before the options menu has been built;
     * onCreateOptionsMenu then starts the progress view, and hideRefreshProgress clears the flag.
     */
    private boolean startProgressWhenActionReady = false;      // If true, start Refresh action when ready
    private boolean needRefreshAction = false;      // If true, playlist has a Refresh action
    private boolean showShareOption = true;      // If true, show the Share action
    private boolean showShareButton = true;   // If true, show a sharing button in action bar

    /**
     * True while the details dialog is meant to be up. The dialog's OK and cancel handlers reset
     * it; it is saved across recreation, and onCreate uses it to pass a zero maximum age to the
     * playlist load.
     */
    boolean showingTrackInfo = false;
    /**
     * Episodes on screen. It can be swapped for the audio service's own instance when both
     * describe the same playlist, or for the instance the playlist manager hands back after a load
     * or an expand.
     */
    private Playlist playlist = null;
    private CacheListener cacheListener = null;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /*
     * User interface
     */
    private SeekBar seekBar = null;
    /**
     * Looked up on first use by setCurrentTimeText and kept for later calls.
     */
    private TextView currentTimeText = null;
    /**
     * Looked up on first use by setStatusText. onStop and playTrackAt set it back to null, so the
     * next update looks the view up again.
     */
    private TextView trackTitleText = null;
    /**
     * One toast reused by setRepeatMode: later messages change the text of this instance rather
     * than creating a new toast each time.
     */
    private Toast toast = null;
    private int primaryColor = -0x20000001;
    private int primaryTextColor = -0x20000001;
    /**
     * Last toolbar swatch colour from onToolbarSwatchReady; a reported value of -1 leaves the
     * previous colour in place.
     */
    private int toolbarSwatchColor;
    /**
     * Last text put in the track title view. It is saved in the instance state and written back by
     * onCreate after recreation.
     */
    private String statusText = null;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /*
     * Audio Service
     */
    private AudioService audioService = null;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * audioServiceBinding it stops bindAudioService from binding a second time.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so a second call made in
     * between does not bind again. onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBinding = false;

    /**
     * Null means not registered. onStart registers a new receiver only when this is null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /*
     * Cache Service
     */
    private boolean audioCacheServiceBound = false;
    /**
     * Same role as audioServiceBinding, for the cache service bound in onStart.
     */
    private boolean audioCacheServiceBinding = false;
    /**
     * Bound cache service. It answers the status, progress and download questions used by the
     * context menu, playTrackAt and CacheStatusTask; null until connected.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * Registered in onStart and unregistered in onStop; null while not registered.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /*
     * Set Ringtone Service
     */
    private boolean canSetRingtone = false;
    /**
     * Each of canSetRingtone, canSetNotification and canSetAlarm gates its context-menu group (1,
     * 2 or 3) in onContextItemSelected. The permission flow starts only when the matching flag is
     * true.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    /*
     * Playlist Manager
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent cache-sync task. A new one starts on each service connection and on each LOADED
     * broadcast for this cache file; onStop cancels the current one.
     */
    private CacheStatusTask cacheStatusTask = null;
    /**
     * Created together with the activity, so posted runnables run on that thread's looper. Dialog
     * changes from track-info callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Whether the resource arrays describe a playlist that needs expanding. When true, the
     * playlist is loaded, expanded and saved through the playlist-manager service instead of being
     * built in place.
     */
    private boolean playlistIsExpandable = false;
    /**
     * When true, track 0 plays once the audio service connects or the adapter refreshes, and the
     * flag is then cleared. onCreate always starts it at false.
     */
    private boolean autoPlayOnLoad = false;
    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Static helper shared by every instance; used only to decide whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Static switch for the "download" and "download and play" context entries.
     */
    private static boolean showDownloadOptions = true;

    /*
     * Track info dialog
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text of the details dialog. They are
     * filled by showTrackInfo, read by onPrepareDialog(2), and saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri checked by hasNewHtml: a live stream whose uri equals this skips the network fetch and
     * shows empty stream info. It is volatile so writes from another thread are seen here.
     */
    volatile String lastBadHtml = null;
    /**
     * Track whose details are being fetched. Non-null means a fetch is pending; it is saved as a
     * parcelable, restored in onCreate, and cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for dialog 3. Cancelling the progress dialog, and onDestroy, cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Handles the audio service binding. On connect it stores the service and, when this screen
     * has a playlist, either gives the service this playlist (when the service holds none or an
     * empty one) or, when both describe the same playlist, takes over the service's instance so
     * indexes and state match what is playing. A different playlist in the service is left
     * untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(final ComponentName name,
            final IBinder binder) {
            // Depends on the service returning a ServiceBinder; any other binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    // The service holds no usable playlist, so this one becomes the active
                    // playlist and caching is turned on.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    } else {
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            // The service's instance replaces the local one and is pushed into the
                            // adapter, so rows show the playing index and state.
                            playlist = activePlaylist;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    }
                    // Re-syncs cache records now that the service can report its current item and
                    // play state.
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    // Plays track 0 once and clears the flag, so later reconnects do not start
                    // playback again.
                    if (autoPlayOnLoad) {
                        final int listIndex = 0;

                        playTrackAt(listIndex);
                        autoPlayOnLoad = false;
                    }
                }
            }
            // Rebuilds the options menu; onPrepareOptionsMenu shows the current-track item only
            // when the service holds this playlist.
            supportInvalidateOptionsMenu();
        }

        public final void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Handles the cache service binding. It selects this activity's cache file first, so every
     * later status, progress and download call applies to this podcast, then gives the service to
     * the adapter and re-syncs the cache state.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheServiceBound = true;
            // Must run before any query below; otherwise status and progress would come from
            // whatever cache file the service had open before.
            audioCacheService.switchCache("Podcast23612_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    // Caching is turned on only when the player is playing this same playlist.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        audioService.setCacheEnabled(true);
                    }
                }
            }
            // Lets rows show each episode's download state; onServiceDisconnected and onStop
            // remove it again.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }
            // Starts a new sync now that cache records can be read.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        // Clears the bound flag and detaches the cache from the adapter, so rows stop querying a
        // service that has gone away.
        public final void onServiceDisconnected(final ComponentName name) {
            audioCacheServiceBound = false;
            cacheListener = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((CacheListener) null);
            }
        }
    };

    // Toggles the current time text on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // Flipped after the visibility is applied, so successive ticks alternate between
                // shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both the service and the seek bar; onStop clears seekBar, which stops updates
            // once the screen is hidden.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives -1, and
                    // the text shows "0:00" rather than a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself after 1000 ms only while playing, so the chain ends by
                    // itself once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast23612.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

//
// Overridden Methods
//

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category reported to analytics for this screen.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23612_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen exists for the "material" style.
        return Podcast23612.activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio layout that holds the recycler, the title text and the time text.
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that requestStoragePermission passes as codes.
     * On a grant the action runs for pendingTrackIndex. Example: choosing the alarm action on
     * track 4 gives code 3, and a grant calls setAudioAs(4, TYPE_ALARM). Any other code goes to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before index 0 is read.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Write permission granted
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Write permission granted
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Write permission granted
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, granted or not, so a later request starts clean.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 comes from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the stored request moves on to
     * the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancel that reset them meanwhile stops the
                // request here.
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop are sent to the service as intents.
     * Previous and next go to the service when it holds this playlist; otherwise they move only
     * this playlist's own index and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Plays the playlist's current index, or 0 without a playlist. Player type 2
                    // matches the playerType set on the service just above.
                    startService(new Intent(audioService.getPlayAction(),
                                            null, this, audioService.getClass()).putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
                                                    playlist != null ? playlist.getCurrentIndex() : 0)
                                            .putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2));
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // True when the service holds this playlist, whether or not it is playing, so
                // skips go through the service.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without an active service only the selection moves; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Neither the service nor a playlist is available, so the user is told there
                    // is no playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    sm = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // A context menu item carries the track index as its item id and the action as its group
        // id. These groups must match those added in onCreateEpisodeContextMenu. An item id of -1 is
        // not a track and is passed to the superclass.
        boolean handled = false;
        final int i = item.getItemId();
        if (i != -1) {
            final int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 1: {
                    // Groups 1 to 3 share one flow: before API 23 canWriteSettings is always true
                    // and the flow goes straight to the storage check; otherwise the user is first
                    // sent to the system write-settings screen and the storage step resumes in
                    // onActivityResult.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, i);
                        } else {
                            requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, i);
                        } else {
                            requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares a text line about the chosen track; a toast reports a missing
                    // playlist or item instead, and no share sheet opens.
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                // An empty description falls back to the generic "listening to"
                                // text built from shareTitleIndex.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                                          ResourceUtils.getResourceName(this,
                                            shareTitleIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Remembers the item and shows progress dialog 3; onPrepareDialog(3) then starts
                // the fetch for trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play. The bound service is used when connected; otherwise a
                // DOWNLOAD intent starts the cache service with AUTOPLAY true.
                // AudioCacheServiceReceiver plays the track when a DOWNLOADED or ALREADY_IN_CACHE
                // broadcast carries AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The third argument is true here and false in group 12, matching the
                            // AUTOPLAY extra of the intent path below.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                           false, true);
                            } else {
                                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Download only: the same two paths as group 11, with autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                           false, false);
                            } else {
                                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; without it the choice does nothing.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 (stream) and 15 (play) both go through playTrackAt, which picks the
                // saved position from the cache.
                case 14: {
                    playTrackAt(i);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(i);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause acts only when the service holds this playlist and this index is its
                // current track, so a stale menu cannot pause some other track.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        // Both parts must hold: same playlist in the service, and this index
                        // current in it.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                        if (isCurrent) {
                            Intent intent = null;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                        if (isCurrent) {
                            Intent intent = null;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind. For the playing track the service seeks to 0 and the saved cache
                // progress is reset; for any other track only the saved progress is reset. The
                // rows are redrawn only if something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean needsRefresh = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            // Seek before the progress reset, so the service position and the
                            // stored position both read 0.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(i), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service or, failing that, a DELETE
                // intent to the cache service. A DELETED broadcast later shows a toast.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass, and its answer is returned directly.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every listed group counts as handled, even when its action was skipped for lack of a
            // service or playlist.
            handled = true;
        } else {
            // An item id of -1 is not a track, so the superclass decides.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the list, restores dialog and refresh state saved across recreation, then chooses
     * where the playlist comes from: a load already running in the manager, a new LOAD request for
     * an expandable playlist, or a playlist built directly from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasTrack = false;
        setToolbarTitle(R.string.Podcast23612_activity_title);
        /*
         * Recycler view
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Every key read here must match a key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" is spelled the same in onSaveInstanceState; changing one
            // alone loses the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track makes the playlist load below use a zero maximum age.
            if (trackInfoItem != null) {
                hasTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                                          0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored before the options menu is built, so onCreateOptionsMenu can start the
            // progress view and keep the refresh item.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation, so automatic play never survives recreation.
        autoPlayOnLoad = false;
        // The manager is already loading, for example after a rotation, so no second LOAD is sent.
        // Expandability is computed only on a fresh start; after recreation the restored values
        // are kept.
        if (Podcast23612_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Checks the track types and files arrays to see whether the playlist must be
                // expanded.
                playlistIsExpandable = Playlist.isExpandable(this,
                                                                               R.array.Podcast23612_track_types,
                                                                               R.array.Podcast23612_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Shows refresh progress only when the background work is an expansion.
            final boolean refreshInBackground = Podcast23612_PlaylistManager.isExpanding(this);
            if (refreshInBackground) {
                showRefreshProgress();
            }
        } else {
            // No load is running, so expandability decides between the manager path and the direct
            // build.
            playlistIsExpandable = Playlist.isExpandable(this,
                                                                           R.array.Podcast23612_track_types,
                                                                           R.array.Podcast23612_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMilliSecs = 86400000L;
                // A details dialog that is showing or pending switches the maximum age to 0.
                if (showingTrackInfo || hasTrack) {
                    maxAgeMilliSecs = 0L;
                }
                // Asks the manager to load the saved playlist file. The answer arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
                // call reloadPlaylist.
                final Intent loadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.LOAD", null,
                                                     this, Podcast23612_PlaylistManager.class);
                loadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                                    "Podcast23612_playlist.json");
                loadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    maxAgeMilliSecs);
                startService(loadIntent);
            } else {
                // Builds the playlist in place from the four parallel arrays of files, titles,
                // descriptions and types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is set in reloadPlaylist, so both paths name the same playlist.
                expander.id = "Podcast23612/podcast_playlist_630567_547916_23612";
                expander = expander.fromResources(this,
                                                   R.array.Podcast23612_track_files,
                                                   R.array.Podcast23612_track_titles,
                                                   R.array.Podcast23612_track_descriptions,
                                                   R.array.Podcast23612_track_types);
                // Repeat mode always starts OFF; shuffle comes from getShuffleMode.
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName =
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612_Episode";
                playlist = expander.build();
                // Fills the list at once, since no broadcast will come for this path.
                refreshAdapter();
            }
        }
        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // "window" is the value of Context.WINDOW_SERVICE.
        final Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates dialog 2 (details) and dialog 3 (progress while fetching). onPrepareDialog fills and
     * starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
            // recreation.
            case 2: {
                final LayoutInflater dlgInflater = LayoutInflater.from(this);
                trackInfoView = dlgInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                                })
                                                    .create();
                break;
            }
            // Indeterminate progress with no end value; it is closed by removeDialog(3) once the
            // fetch ends or fails.
            case 3: {
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item; removeDialog means the
                // next showDialog(3) builds a new dialog.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            }
            // Any other id is left to the superclass.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only for expandable playlists, and its reference is what the refresh progress methods
     * use.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With showShareButton false, the item is removed from the menu entirely.
        if (showShareButton) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the playlist can be refreshed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed starts now.
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes showRefreshProgress store a pending flag instead.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds one episode's context menu. Each entry's group id is the action and its item id is
     * the track index, matching onContextItemSelected. Download and playback entries need the
     * bound cache service: remote, downloadable, not yet downloaded items get choices driven by
     * their cache state; every other item gets choices driven by playlist.playbackState. Track
     * info comes first and share last.
     */
    @Override
    public final void onCreateEpisodeContextMenu(final ContextMenu menu, final int itemId) {
        // An index outside the playlist gets no menu entries at all.
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6: track info.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // All download and playback entries need the cache service; without it only info and
            // share remain.
            if (audioCacheService != null) {
                // Remote, downloadable items that are not yet downloaded.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocalFile() &&
                    !audioCacheService.isDownloaded(audioItem.uri)) {
                    // Shows "download and play" and "download" only while the item is not QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING. Example: a STREAMING item passes that
                    // test but loses "download and play" below and keeps "download".
                    if (showDownloadOptions) {
                        final String playlistItemUri = audioItem.uri;
                        boolean showDownloadAndPlay = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState cacheStatus = audioCacheService.getStatus(playlistItemUri);
                            if (cacheStatus != CacheItem.CacheState.QUEUED &&
                                cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheState.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheState.PLAYING) {
                                showDownloadAndPlay = true;
                            }
                        }
                        if (showDownloadAndPlay) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemId,
                                         0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemId,
                                     0, R.string.audio_context_menu_download);
                        }
                    }
                    final String playlistItemUri = audioItem.uri;
                    // Cancel is offered only while the status is DOWNLOADING.
                    boolean showCancelDownload = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState cacheStatus = audioCacheService.getStatus(playlistItemUri);
                        if (cacheStatus == CacheItem.CacheState.DOWNLOADING) {
                            showCancelDownload = true;
                        }
                        if (showCancelDownload) {
                            menu.add(13, itemId,
                                     0, R.string.audio_context_menu_cancel_download);
                        }
                    }
                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING.
                    final String playlistItemUri2 = audioItem.uri;
                    boolean showStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState cacheStatus2 = audioCacheService.getStatus(playlistItemUri2);
                        if (cacheStatus2 != CacheItem.CacheState.STREAMING &&
                            cacheStatus2 != CacheItem.CacheState.DOWNLOADING &&
                            cacheStatus2 != CacheItem.CacheState.DOWNLOADED &&
                            cacheStatus2 != CacheItem.CacheState.PLAYING) {
                            showStream = true;
                        }
                    }
                    if (showStream) {
                        menu.add(14, itemId,
                                 0, R.string.audio_context_menu_stream);
                    }
                    // Active means the service holds this playlist and this index is its current
                    // track.
                    boolean isActiveItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    // Pause only for the active track while the service reports playing.
                    if (isActiveItem && audioService.isPlaying()) {
                        menu.add(16, itemId,
                                 0, R.string.audio_context_menu_pause);
                    }
                    // Stop for the active track while playing or paused. Rewind needs a position
                    // above 0.
                    if (isActiveItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemId,
                                 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemId,
                                     0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For any other track, rewind appears when the cache holds saved progress
                        // above 0.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, itemId,
                                     0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local, non-downloadable or already downloaded items are driven by the
                    // playlist's stored playback state.
                    boolean isActiveItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    // Read from the playlist; updateCurrentPlaylist copies the service's state
                    // into it.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered unless this is the active track and it is already Playing.
                    if (!isActiveItem || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemId,
                                 0, R.string.audio_context_menu_play);
                    }
                    if (isActiveItem) {
                        // Pause while Playing or Preparing.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemId,
                                     0, R.string.audio_context_menu_pause);
                        }
                        // Stop in every state except Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemId,
                                     0, R.string.audio_context_menu_stop);
                        }
                        // Rewind for the active track needs a position above 0.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemId,
                                     0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rewind for other tracks uses the progress saved in the cache.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, itemId,
                                     0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete only for items whose file is in the cache.
                    if ((audioItem != null) && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, itemId,
                                 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, with or without the cache service.
            if (showShareOption) {
                menu.add(4, itemId,
                         0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels a pending details fetch and drops the service reference; super runs first.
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

    /**
     * Options menu actions. Jumping to the current track opens the episode screen for the
     * service's index; refresh saves the scroll position, then expands; share builds text from the
     * player or the playlist; repeat items set the mode; stop is sent to the service.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Needs the service to hold this playlist with a current index; otherwise a toast says
            // there is no current track. The item still counts as handled.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    final boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int i = playlist.getCurrentIndex();
                    if (isActivePlaylist && i != -1) {
                        // CLEAR_TOP makes an episode screen already in the back stack come to the
                        // front instead of stacking a new one.
                        final Intent intent =
                                new Intent(this, Podcast23612_Episode.class).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", i);
                        // The episode screen reads the playlist from the manager's shared slot, so
                        // it is set before the launch.
                        Podcast23612_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
            }
            // Opens the podcast preferences; onStart reads the play mode again when the user
            // returns.
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            // The scroll and playback state are saved before the playlist is rebuilt.
            case R.id.refresh: {
                savePreferencesState();
                reloadPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat items apply their mode with no toast, and only when a playlist
            // exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Uses the player's now-playing text plus the current item's uri when the service is
            // prepared. Otherwise it describes this playlist's current item. The last fallback is
            // the generic "listening to" text.
            case R.id.share: {
                String shareText = "";
                // isPrepared is checked, not only a non-null service, so text from an unprepared
                // player is never used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The "no track" placeholder is left out.
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    // The uri is appended even when there is no title. Example: title "Intro" and
                    // uri u give "listening to Intro u", using the format of the listening_to
                    // string.
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the player is not prepared and this playlist has a current
                    // index.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // Any path that leaves the text empty ends with the generic line.
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to, ResourceUtils.getResourceName(this, shareTitleIndex));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Stop is sent to the service and counts as handled even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        // Whatever was not handled above goes to the superclass.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and playback state on every pause, so refreshAdapter can scroll
     * back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferencesState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its text: each section (artist, album, year, stream block, description) shows
     * its heading, divider and text only when its value is non-empty, and all three are GONE
     * otherwise. Dialog 3 starts the right fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText;
                // A missing or empty title shows the "no title" text instead.
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section. Album, year, the stream block and description repeat the same
                // show-or-hide pattern.
                if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The description is the only section in a scroll view, so the saved
                        // scroll offset applies here.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; before
                            // that, scrollTo would be limited by the old height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream info unless the uri matches lastBadHtml. Assets are read
            // through an opened file descriptor. Everything else is read remotely from its uri.
            // Each task's listener then calls showTrackInfo.
            final AudioItem record = trackInfoItem;
            if (record != null) {
                if (record.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the download and shows empty stream info at
                    // once.
                    if (hasNewHtml(record.uri)) {
                        trackInfoItem = record;
                        // The download callback is given this activity and the record.
                        final DownloadTask.DownloadCallback componentParams = new Podcast23612$15(this, record);
                        final DownloadTask shoutcastInfoTask = new DownloadTask(componentParams);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] {
                                                   record.uri
                                               });
                    } else {
                        // showTrackInfo closes dialog 3 itself, so no other cleanup is needed on
                        // this path.
                        showTrackInfo(record,
                                      ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = record;
                    final TrackInfoListener componentParams = new Podcast23612$16(this, record);
                    // Assets are opened through the AssetManager, because they have no file path
                    // of their own.
                    if (record.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(componentParams);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = record.uri;
                            // Assets sit under the playlist's folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            final String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                                      getAssets().openFd(assetPath)
                                                  });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog shows only the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted, so the progress dialog is removed after onPrepareDialog
                                // returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(record,
                                                      ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(componentParams);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {
                                                   record.uri
                                               });
                    }
                }
            } else {
                // No pending item, for example after a cancel, so the progress dialog is closed
                // without a fetch.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and the playlist has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int i = playlist.getCurrentIndex();
                // A current index of -1 means nothing is selected.
                menuItem.setVisible((isActivePlaylist && i != -1));
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when a fetch is pending; onCreate treats a missing value as no pending
        // track.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                                               trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds both services and registers the four receivers. Each step is
     * guarded so a repeated start neither binds nor registers twice, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        // The audio binding goes through bindAudioService, which receivers reuse as well.
        bindAudioService();
        // The same bound-or-binding guard as the audio service, for the cache service.
        if (!audioCacheServiceBound && !audioCacheServiceBinding) {
            audioCacheServiceBinding = true;
            // BIND_AUTO_CREATE creates the cache service if it is not already running.
            bindService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this, AudioCacheService.class),
                        audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache broadcasts: download finished, status change, already cached, deleted, cache file
        // loaded, cancelled and error.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter audioCacheServiceIntentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            audioCacheServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            audioCacheServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            audioCacheServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is required of incoming intents; broadcasts without that category
            // are not delivered here.
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
            }
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceIntentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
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
        // Broadcasts from the ringtone service: ringtone set, and error.
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneServiceIntentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds both services, detaches the cache from the adapter, unregisters the receivers, drops
     * cached views and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            // Skipped while the manager is already saving, so two saves of the same file do not
            // overlap.
            if (!Podcast23612_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The task is cancelled; its loop checks isCancelled for each item, and onPostExecute does
        // nothing once it is cancelled.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Both flags are cleared, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Rows stop calling the cache service before it is unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((CacheListener) null);
        }
        if (audioCacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheServiceBinding = false;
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
        // Cleared so the next update looks the views up again; the progress runnable also stops
        // once seekBar is null.
        trackTitleText = null;
        seekBar = null;
        // Also clears any pending request to start progress.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A reported -1 is ignored, so an earlier colour stays.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

//
// Private Methods
//

    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gives "podcast_event".
     */
    static private String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the pending request, then asks for external-storage write access. A rationale dialog
     * comes first when the platform asks for one; otherwise the system prompt opens directly. If
     * access is already granted, the ringtone action runs now and the pending fields are cleared.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // The result of the system prompt arrives in onRequestPermissionsResult under request code
        // requestType.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal that did not block future
            // prompts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  // pendingRequestType is the request code, so the
                                                  // result maps back to the same ringtone type.
                                                  ActivityCompat.requestPermissions(Podcast23612.this,
                                                                                    new String[] {
                                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                    }, pendingRequestType);
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  // Refusing or dismissing drops the pending request.
                                                  pendingRequestType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                          public void onCancel(final DialogInterface dialog) {
                                              pendingRequestType = -1;
                                              pendingTrackIndex = -1;
                                          }
                                      });
            } else {
                // With no rationale needed, the system prompt opens at once.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  requestType);
            }
        } else {
            // Other request types do nothing here, but the pending fields are still cleared.
            switch (requestType) {
                case 1: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the result is true;
     * from API 23 on the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection NewApi
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request and asks the user to open the system screen for write-settings
     * access. OK launches that screen for this package with request code 50, and onActivityResult
     * continues the flow.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          final Intent intent =
                                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
                                          // Code 50 is the code onActivityResult checks.
                                          startActivityForResult(intent, 50);
                                          break;
                                      }
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          pendingRequestType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                                  public void onCancel(final DialogInterface dialog) {
                                      pendingRequestType = -1;
                                      pendingTrackIndex = -1;
                                  }
                              });
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`; the cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(final String confirmText,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(confirmText).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True for any non-null uri other than lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri gives true; a null uri always gives false.
     */
    private boolean hasNewHtml(final String trackUri) {
        return (trackUri != null && !trackUri.equals(lastBadHtml));
    }

    /**
     * Saves the first fully visible row and, when there is a playlist, its playback state name and
     * current index into this activity's private preferences. Nothing is saved while layoutManager
     * is null.
     */
    private void savePreferencesState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Mode 0 is MODE_PRIVATE.
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result to the
     * playlist file. An empty template with this playlist's id, modes and episode screen is placed
     * in the manager's shared slot first. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * progress shows meanwhile.
     */
    private void reloadPlaylist() {
        final Intent expandIntent =
                new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                           Podcast23612_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Must match the id used in onCreate's direct build.
        builder.id = "Podcast23612/podcast_playlist_630567_547916_23612";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName =
                "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612_Episode";
        // Set before startService, because the manager takes the template from this shared slot.
        Podcast23612_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Podcast23612_track_files);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Podcast23612_track_titles);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Podcast23612_track_descriptions);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Podcast23612_track_types);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23612_playlist.json");
        // Saving after expanding writes the file that later LOAD requests read.
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not built yet, this only sets the pending flag.
        showRefreshProgress();
    }

    /**
     * Sends the current playlist to the manager through its shared slot and asks for it to be
     * written to the playlist file.
     */
    private void savePlaylist() {
        final Intent saveIntent =
                new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.SAVE", null, this, Podcast23612_PlaylistManager.class);
        saveIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                            "Podcast23612_playlist.json");
        // The slot is filled before the intent is sent, because the manager reads it while
        // handling SAVE.
        Podcast23612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds to the audio service unless bound or binding already; the PLAYER_TYPE extra is 2, the
     * type this screen always uses.
     */
    private void bindAudioService() {
        if ((audioServiceBound || audioServiceBinding) == false) {
            audioServiceBinding = true;
            final Intent audioServiceIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist and cache, restores
     * the saved scroll position, then runs a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // First call: the adapter gets the cache service as it is now, which may still be
            // null.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast23612));
            } else {
                // Later calls keep the adapter and swap its data, so the list is not rebuilt.
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheListener(audioCacheService);
                    }
                }
            }
            // Scrolls back to the position savePreferencesState stored, 0 by default.
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex",
                                                         0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autoplay is consumed here whether or not it plays.
            if (autoPlayOnLoad && playlist != null && audioService != null) {
                final boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on some other playlist;
                // && binds tighter than ||. Example: paused on this same playlist, so nothing
                // starts.
                if (audioService.isStopped() || audioService.isPaused() && (!isActivePlaylist)) {
                    final int listIndex = 0;

                    playTrackAt(listIndex);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    sm = audioService.getShuffleMode();
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return sm;
    }

    /**
     * Selects the index in the playlist, fetches the row's item through the adapter, gives the
     * playlist to the service and sends PLAY with the index and the saved cache position. It binds
     * again if the service is not bound.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            // The index is set even when no item or service follows, so the selection can move
            // without playback.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing plays if the list has no adapter yet.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                final int seekTo = audioCacheService.getProgress(item.uri);
                // 0 is sent as a seek target too; only a negative progress leaves SEEK_TO out.
                if (seekTo >= 0) {
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleText = null;
            // If the service is not bound, the PLAY intent is used to bind, and onServiceConnected
            // runs once it connects.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores its name under
     * REPEAT_MODE in the shared preferences file named for SoundBoardActivity, and shows the
     * message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This is a named preferences file, separate from the activity-private preferences used
        // for the scroll position.
        final SharedPreferences preferences =
                getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Moves the new playlist to the audio service, keeping the service's current track selected
    private void updateCurrentPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // Remapping is skipped when activePlaylist.isEqualTo(playlist) holds. When the
                // service's list is a different playlist, the method returns without handing
                // newPlaylist over. Example: the service is at index 3 and newPlaylist holds the
                // same item at 3, so 3 is kept; if that item moved to 5, indexOf finds 5.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while newPlaylist's item at that index
                    // is the item the service reports as current. Otherwise the current item is
                    // looked up in newPlaylist, first as an item and then by uri, so a reordered
                    // or re-fetched list still points at the playing track. A lookup that finds
                    // nothing leaves -1, and newPlaylist keeps its own index unless isValidIndex
                    // accepts the result.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the playlist. The second branch of
                // onCreateEpisodeContextMenu reads playlist.playbackState rather than asking the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with or without a remap; a service with no playlist simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True only with a bound cache, a non-empty uri and a file at the path the cache service
     * gives. CacheStatusTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Looks the view up on first use; if the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Opens the episode screen for the tapped row after AdManager.runAfterAd finishes, with the
     * playlist handed over through the manager's shared slot.
     */
    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast23612_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The episode screen reads the playlist from this slot, so it is set before the launch
            // runs.
            Podcast23612_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager
                    .runAfterAd(this,
                     new EpisodeLaunchAction(this, intent));
        }
    }

    /**
     * Collapses the refresh item's action view and drops any pending request to start it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * If the refresh item exists its action view expands now; otherwise the request waits in
     * startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Needs mounted external storage and a valid, non-live track. The actual work is done by
     * SetRingtoneService. AUDIO_FOLDER carries the same folder used to open asset tracks.
     */
    private void setAudioAs(final int i, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index gives a null item and the "could not get item" toast.
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used; the toast names the sound type the user asked
                    // for.
                    if (!item.type.isLiveStream()) {
                        final TelephonyManager tm =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isCellular = false;
                        // A device counts as a phone when there is no TelephonyManager or its
                        // phone type is not NONE. The ringtone type is allowed only on phones,
                        // while notification and alarm sounds are allowed anywhere. Example: a
                        // tablet with PHONE_TYPE_NONE asking for TYPE_RINGTONE gets a toast
                        // instead.
                        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            isCellular = true;
                        }
                        if (isCellular || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
                            // The service also receives the playlist folder, so asset tracks are
                            // found where onPrepareDialog opens them.
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, date) uri" with only the parts that exist, then wraps it in
     * the listening_to string. Example: title "Intro" with album "S1" and no artist or date gives
     * "Intro (S1) " followed by the uri. With no title only the uri is used, and a null item gives
     * an empty description.
     */
    private String describeTrack(final AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            trackDescription = item.title;
            String title = "";
            String album = "";
            String artist = "";
            String year = "";
            // Album, artist and date are considered only when there is a title.
            if ((trackDescription != null && trackDescription.length() > 0)) {
                album = item.album;
                artist = item.artist;
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                year = item.date;
                boolean hasYear =
                        (year != null && year.length() > 0);
                // The brackets appear only when at least one of album, artist or date is present.
                if (hasAlbum || hasArtist || hasYear) {
                    title = trackDescription;
                    trackDescription = title + " (";
                    // Album leads; artist and date follow after commas. Without an album the
                    // artist leads, and the date alone stands last.
                    if (hasAlbum) {
                        trackDescription = trackDescription + album;
                        if (hasArtist) {
                            trackDescription = trackDescription + ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription =
                                    trackDescription + ", " +
                                    DateUtils.formatDateTime(this,
                                                             DateParser.parse(year).getTime(),
                                                             DateUtils.FORMAT_SHOW_DATE |
                                                             DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasYear) {
                            trackDescription =
                                    trackDescription + ", " +
                                    DateUtils.formatDateTime(this,
                                                             DateParser.parse(year).getTime(),
                                                             DateUtils.FORMAT_SHOW_DATE |
                                                             DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        trackDescription =
                                trackDescription +
                                DateUtils.formatDateTime(this,
                                                         DateParser.parse(year).getTime(),
                                                         DateUtils.FORMAT_SHOW_DATE |
                                                         DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackDescription = trackDescription + ")";
                }
                // A space separates the description from the uri.
                if (trackDescription.length() > 0) {
                    trackDescription = trackDescription + " ";
                }
                trackDescription = trackDescription + item.uri;
            } else {
                // No title: the uri alone, or empty text when the uri is null or empty.
                trackDescription = item.uri;
                if ((trackDescription != null) && trackDescription.length() > 0) {
                    trackDescription = item.uri;
                } else {
                    trackDescription = "";
                }
            }
        }
        // Even an empty description comes back wrapped in the listening_to text.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Clears the fetch state at once, so onPrepareDialog(3) finds no pending item, then posts to
     * the handler: close the progress dialog, build the title and stream text, and show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    final ShoutcastInfo parsedInfo = shoutcastInfo;
                    final String lineSeparator = System.getProperty("line.separator");
                    // The stream block appears only for info other than ShoutcastInfo.empty(). A
                    // non-empty song title is added under the track title after a blank line. A
                    // non-zero status shows online, and 0 shows offline.
                    if (parsedInfo != null && parsedInfo != ShoutcastInfo.empty()) {
                        final StringBuilder sb = new StringBuilder();
                        if (parsedInfo.getSongTitle().length() > 0) {
                            sb.append(audioItem.title);
                            sb.append(lineSeparator);
                            sb.append(lineSeparator);
                            sb.append(parsedInfo.getSongTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The builder is emptied and reused for the stream status block.
                        sb.setLength(0);
                        sb.append(parsedInfo.status !=
                                  0 ? getString(R.string.metadata_status_online) :
                                  getString(R.string.metadata_status_offline));
                        sb.append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                                  parsedInfo.currentListeners, parsedInfo.uniqueListeners));
                        sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                                                                  parsedInfo.peakListeners));
                        sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners,
                                                                  parsedInfo.maxListeners));
                        sb.append(lineSeparator).append(getString(R.string.metadata_bitrate,
                                                                  parsedInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections. The description comes from the item, and the scroll offset starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before, so onPrepareDialog fills the view.
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Receives player broadcasts and acts only while the service holds this playlist. State
     * changes redraw the rows, position updates move the seek bar and time text, and errors show
     * their message in the track title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored completely.
            if (isPlaybackActive()) {
                if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                    intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored when the seek bar is not set, as after onStop.
                    if (seekBar != null) {
                        final int position =
                                intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION",
                                                   0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
                    final String errorMessage =
                            intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                    // A null message leaves the status text as it was.
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives cache broadcasts whatever the player is doing. Status changes redraw the rows; a
     * download that finished or was already cached starts playback when AUTOPLAY is set; a delete
     * shows a toast for tracks in this playlist; a load of this screen's cache file runs the sync
     * again; errors show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String strUri =
                        intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                // The uri must be non-empty and in this playlist; the index comes from indexOfUri.
                if (strUri != null && strUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(strUri);
                    }
                    // AUTOPLAY is false when missing, so plain downloads never start playback.
                    if (index != -1 && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY",
                                                              false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        // PLAY is sent even without a bound service; bindAudioService then
                        // connects if needed.
                        startService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, Podcast23612.this,
                                                AudioService.class).putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
                                                                              index).putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE",
                                                                                              2));
                        bindAudioService();
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
                final String strUri =
                        intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if (strUri != null && strUri.length() > 0) {
                    // Toasts only for uris that belong to this playlist.
                    if (playlist != null && playlist.indexOfUri(strUri) != -1) {
                        Toast.makeText(Podcast23612.this, R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName =
                        intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if (fileName != null) {
                    // Only this screen's cache file triggers a sync; loads of other cache files
                    // are ignored.
                    if (fileName.equals("Podcast23612_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
                final String strError =
                        intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                if (strError != null && strError.length() > 0) {
                    Toast.makeText(Podcast23612.this, strError, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's playlist,
     * reset repeat to OFF and shuffle from getShuffleMode, pass it to the service and refresh the
     * list. NOT_LOADED starts an expand. An ERROR of ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = false;
                // Computed before `playlist` is replaced, so it compares the service against the
                // playlist as it was. A service with no playlist also counts as current.
                if (audioService != null) {
                    isCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode sm = getShuffleMode();
                // The result is read from the manager's shared slot; null leaves the screen as it
                // is.
                Playlist loadedPlaylist = Podcast23612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // Runs before refreshAdapter, so the adapter gets a playlist whose index and
                    // state match the service.
                    updateCurrentPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // Hands the new instance to the service even when updateCurrentPlaylist
                    // returned early.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expand from the resource arrays.
                reloadPlaylist();
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without the save; reloadPlaylist already asked for a save
                // after expanding.
                boolean isCurrent = false;
                if (audioService != null) {
                    isCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode sm = getShuffleMode();
                Playlist loadedPlaylist = Podcast23612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    updateCurrentPlaylist(playlist);
                    refreshAdapter();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // valueOf throws IllegalArgumentException for any name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorMessage);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring each episode's cache record in line with storage and with
     * the player. Saved flags are cleared for missing files, queued items download when
     * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the current item
     * gets its live state. The result says whether anything changed, so the rows are redrawn only
     * then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {

        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            // Becomes true whenever a record is changed, including each status write made for the
            // current item.
            boolean changesMade = false;
            // Needs a playlist and a bound cache; otherwise nothing changes and false is returned.
            if ((playlist != null) && (audioCacheService != null)) {
                final boolean storageAvailable = StorageUtils.isStorageAvailable();
                final boolean canDownload = StorageUtils.isAutoDownloadEnabled();
                // With the player available, play states can be checked; the else branch only
                // checks saved files.
                if (audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem audioItem;
                    if (isCurrentPlaylist) {
                        audioItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist a placeholder item is compared
                        // instead, and isCurrentPlaylist being false keeps every status update
                        // below from running.
                        audioItem = AudioItem.empty();
                    }
                    String uri;
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item, so a cancel from onStop stops the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        boolean isCurrentItem;
                        if (item != null) {
                            uri = item.uri;
                            isCurrentItem = item.isSameAs(audioItem);
                            // Only items with a cache record are checked for saved files and stale
                            // states.
                            if (audioCacheService.containsItem(uri)) {
                                final CacheItem record = audioCacheService.getItem(uri);
                                // A record marked saved loses the mark when storage is unavailable
                                // or its file is gone.
                                if (record.saved) {
                                    if (!storageAvailable || !isCachedFilePresent(uri)) {
                                        audioCacheService.setItemSaved(uri, false);
                                        changesMade = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = record.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is a downloadable non-live track.
                                if (canDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri,
                                                   false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                           cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on an item that is not the service's
                                    // current track is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service
                            // even if it had no record before; in any other state it is left
                            // alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changesMade = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the saved-file check runs.
                    String uri;
                    final int count = playlist.size();
                    AudioItem item;
                    CacheItem record;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                record = audioCacheService.getItem(uri);
                                if (record.saved) {
                                    if (!storageAvailable || !isCachedFilePresent(uri)) {
                                        audioCacheService.setItemSaved(uri, false);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the AsyncTask result type.
            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(final Boolean changesMade) {
            // A cancelled task never touches the list.
            if (!isCancelled()) {
                if (changesMade) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
