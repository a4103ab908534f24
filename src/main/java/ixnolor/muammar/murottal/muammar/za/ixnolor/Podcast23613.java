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

/**
 * The adapter built in updateList receives this activity three times: as context, as the row click
 * listener (onEpisodeClick) and as the context-menu creator (onCreateEpisodeContextMenu).
 */
public class Podcast23613 extends AndromoActivity implements android.view.View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator,
        ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener {
    /**
     * Static, so it applies to every instance; it gates the "download" and "download and play"
     * context entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper used only by isParentReachable to decide whether up-navigation has a parent to
     * go to.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; binding is asynchronous,
     * so any UI callback can run while it is still null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheBindPending together stop onStart from binding the cache service twice;
     * pending is set before bindService and both are cleared in onStop, but only when the bind had
     * completed.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced each time a service connects or the cache file reports LOADED, and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to fill and measure that dialog.
     */
    private View trackInfoView;
    /**
     * Stays -1 unless set, and is passed to ResourceUtils.getResourceName for the share fallback text.
     */
    int sourceId = -1;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState, restored
     * in onCreate and reset to 0 whenever fresh information is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track information is being fetched; set by the track-info context entry, read
     * by onPrepareDialog for dialog 3, cleared when the result is shown or the fetch is cancelled,
     * and saved as a Parcelable across recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * A URI that hasNewHtml compares against; when the live stream's URI equals it, no new
     * download is started and empty stream data is shown instead. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides between the LOAD path and the direct build in onCreate, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when set, onServiceConnected or updateList starts the first
     * track and clears it.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    /**
     * pendingPermissionCode (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType keep a
     * ringtone request alive across the permission dialog or the settings screen; -1 in either
     * means nothing is pending. Despite its name, pendingRingtoneType holds the list position,
     * which setAsRingtone takes as its track index.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so a second message replaces the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int listenerFlags = -536870913;
    private int listenerFlagsB = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * ringtoneGranted, notificationGranted and alarmGranted gate context-menu groups 1, 2 and 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneGranted = false;
    private boolean notificationGranted = false;
    private boolean alarmGranted = false;
    /**
     * shareEnabled gates the share context entry and its handling; showShareAction decides whether
     * the toolbar keeps the share action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Foreground colour from onToolbarSwatchReady; -1 from that callback leaves it unchanged.
     */
    private int toolbarColor;
    private CacheListener cacheLookup;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread; showTrackInfo and onPrepareDialog use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 means the display could not be obtained.
     */
    private int rotation = -1;
    /**
     * Only non-null while needRefresh keeps the refresh item in the options menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu replays
     * it, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Each tick toggles the elapsed-time label: it shows the label when blinkVisible is true,
     * hides it when false, then flips the flag, so consecutive ticks alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reschedules itself only while isPlaying is true, so the
     * loop ends by itself after a pause or stop. A position of -1 means the service has none; the
     * bar is still set to -1 and the label reads "0:00".
     */
    private Runnable seekRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            // The label is looked up lazily because onStop drops view references
                            // and it may not exist in every layout.
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last status or error text; saved across recreation and written into the title view by
     * setStatusText.
     */
    private String statusText;
    /**
     * Yields "podcast_event": the lowercased "Podcast" followed by "_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: title, then optional "(artist, album, date)", then the
     * URI, all wrapped in the listening_to string. Example: title "Ep 1", artist "Ann", date set,
     * URI "ep1.mp3" gives "Ep 1 (Ann, <short date>) ep1.mp3". With no title the URI alone is used,
     * and with a null item an empty string is wrapped, so the result always passes through
     * listening_to.
     */
    private String describeTrack(AudioItem track) {
        String sharedItem = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String date = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                String mediaInfo;
                // The parentheses appear only when at least one of artist, album or date is
                // present; the first present part opens them and later parts are preceded by ", ".
                if (hasArtist || hasAlbum || hasDate) {
                    mediaInfo = title + " (";
                    if (hasArtist) {
                        mediaInfo += artist;
                        if (hasAlbum) {
                            mediaInfo += ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed by DateParser and rendered as an
                            // abbreviated date only, with no time.
                            mediaInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        mediaInfo += album;
                        if (hasDate) {
                            mediaInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        mediaInfo += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                    mediaInfo += ")";
                } else {
                    mediaInfo = title;
                }
                // The title is non-empty here, so this test always passes and a single space
                // always separates the text from the URI.
                if (mediaInfo.length() > 0) {
                    mediaInfo += " ";
                }
                sharedItem = mediaInfo + track.uri;
            } else {
                String fn = track.uri;
                if (fn != null && fn.length() > 0) {
                    sharedItem = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, sharedItem);
    }

    /**
     * On connect the activity's playlist and the service's are reconciled in three cases: if the
     * service has none, it receives this one; if it holds the same playlist, this activity adopts
     * the service's instance so index and playback state match, and the adapter is repointed; if
     * it plays a different playlist, it is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(pl)) {
                    playlist = pl;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // The cache sync needs audioService to mark the playing item, so it is run again
                // once the audio service is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-start waits for the service because playTrackAt needs it to send the play
                // intent.
                if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // onPrepareOptionsMenu shows "go to current track" only when the service plays this
            // list, so the menu is rebuilt now that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to this podcast's own file
     * "Podcast23613_cache.dat", so download states and resume positions are kept per podcast;
     * caching is enabled on the audio service only when it plays this list, and the adapter starts
     * reading states from the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Podcast23613_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

    // Clears the flag and the lookup and detaches the adapter so rows stop asking the vanished
    // service for download state.
    public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        cacheLookup = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((CacheListener) null);
        }
    }
};

    /**
     * Sets a ringtone once external storage may be written: stores the request, and if
     * WRITE_EXTERNAL_STORAGE is missing either shows a rationale dialog or asks directly, with the
     * answer arriving in onRequestPermissionsResult under the same code. When the permission is
     * already held, code 1, 2 or 3 is mapped to the matching RingtoneManager type and ringtoneType
     * is passed as the track index.
     */
    private void setRingtoneWithPermission(final int permissionCode, final int ringtoneType) {
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored permission code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and knows
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Podcast23613.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the stored request so a
                                        // later settings result cannot replay it.
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing, yet the pending values are still cleared below.
            switch (permissionCode) {
                case 1:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler so dialog calls run on
     * the main thread: the progress dialog 3 is removed, the fields are filled and dialog 2 is
     * shown, where onPrepareDialog copies the fields into the views. Artist, album and year are
     * blanked, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object or
                    // null counts as having no stream data.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A blank line separates the item title from the stream's current song
                            // title.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))  + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True unless the location is null or equals lastBadHtml; onPrepareDialog uses it to decide
     * whether to download a live stream's status.
     */
    private boolean hasNewHtml(final String location) {
        boolean result = true;
        if (location == null) {
            result = false;
        } else {
            if (location.equals(lastBadHtml)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached path exists on disk;
     * with no service every entry counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * On Android M and later the app may change the system ringtone only after the user grants
     * WRITE_SETTINGS in the system screen; this stores the request and opens that screen for this
     * package with request code 50, and onActivityResult re-checks canWriteSettings and resumes
     * the stored request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int ringtoneType) {
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * titleView is cleared in onStop and playTrackAt, so the view is looked up again on the next
     * call.
     */
    private void setStatusText(String newStatus) {
        statusText = newStatus;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, persists it under "REPEAT_MODE"
     * in a shared preference file, and shows a toast only for a non-empty message; the
     * options-menu items pass null so they stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before this method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases decide what happens: if the service has no playlist, the new one is handed
        // over as is; if the service plays a different playlist (neither equal to the old one nor
        // the same list), the method returns without touching the service; otherwise the playing
        // index and playback state are carried over before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the new list holds the item the
                    // service is playing at that index. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by file name. A miss gives -1, which
                    // isValidIndex rejects, so the new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service plays index 3, and a refresh inserted one episode at
                    // the top; getItem(3) in the new list is no longer the playing item, indexOf
                    // finds it at 4, so the new list's current index becomes 4.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show the right play or pause state
                // without asking the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private TextView titleView;

    /**
     * Moves the cursor to trackIndex and, when the adapter has that item and the service is bound,
     * hands the playlist to the service and starts it with TRACK_INDEX and, when the cache holds a
     * resume position of 0 or more, SEEK_TO. Without a service only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A negative progress means no stored position, so playback starts from the
                // beginning; a stored 0 is still sent.
                int startPosition = audioCacheService.getProgress(item.uri);
                if (startPosition >= 0) {
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", startPosition);
                }
            }
            startService(intent);
            // Dropped so setStatusText looks the title view up again.
            titleView = null;
            // The intent doubles as the bind intent when the service connection has been lost.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and refuses TYPE_RINGTONE on a device whose phone type is
     * PHONE_TYPE_NONE; a missing TelephonyManager counts as a phone. The file work is done by
     * SetRingtoneService, which gets the item, the playlist folder and the type, and each failed
     * check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        boolean onMobileNetwork = telephonyManager == null ||
                                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!onMobileNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
     * throws IllegalArgumentException, which would surface from the toast-building calls.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays named in the
     * extras and save it to "Podcast23613_playlist.json" afterwards. An empty manual playlist with
     * the fixed id, shuffle and repeat settings is placed in the manager's static slot beforehand;
     * the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Podcast23613_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast23613/podcast_playlist_630567_547916_23613";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613_Episode";
        Podcast23613_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23613_track_files);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23613_track_titles);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23613_track_descriptions);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23613_track_types);
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23613_playlist.json");
        expandIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist and cache
     * service, then scrolls to the "listIndex" stored by saveListState. With auto-start pending,
     * the first track plays only if the service is stopped, or paused on a different playlist; a
     * paused episode of this list keeps its place.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this,
                        this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast23613));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheListener(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoStartPending && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to built and loaded playlists and read by the shuffle
     * indicator; as written it starts from SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's playback state and
     * current index, in this activity's private preferences. NO_POSITION, which occurs for an
     * empty list or when no row fits entirely on screen, is stored as 0 so updateList scrolls to
     * the top.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; prev/next
     * and AudioServiceReceiver act on the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Below Android M there is no runtime WRITE_SETTINGS check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist travels through the manager's static slot, not the intent; the manager writes
     * it to "Podcast23613_playlist.json", and its PLAYLIST_SAVED broadcast triggers nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.action.SAVE", null,
                Podcast23613.this, Podcast23613_PlaylistManager.class);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23613_playlist.json");
        Podcast23613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binding is skipped while a bind is bound or in flight; pending is set before bindService so
     * a second onStart or an auto-play broadcast cannot start a duplicate bind.
     */
    private void startAudioService() {
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent audioIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, Podcast23613.this,
                    AudioService.class);
            audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen at the clicked row after AdManager's ad step; negative positions
     * such as RecyclerView.NO_POSITION are ignored, and CLEAR_TOP reuses an episode screen already
     * on the back stack.
     */
    @Override
    public final void onEpisodeClick(final int position) {
        if (position >= 0) {
            Intent episodeIntent = new Intent(Podcast23613.this, Podcast23613_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", position);
            // The episode screen reads the playlist from this static slot rather than from the
            // intent.
            Podcast23613_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.runAfterAd(Podcast23613.this, new EpisodeLaunchAction(Podcast23613.this, episodeIntent));
        }
    }

    /**
     * Each entry's group id is the action and its item id is the list position;
     * onContextItemSelected decodes both. The groups are 4 share, 6 track info, 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and
     * 19 delete. Without a bound cache service only the header, track info and share are added.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (audioCacheService != null) {
                // Remote items that are not yet downloaded get download, stream and transport
                // entries; local files and downloaded items fall to the branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadStatus;
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing; for example a stopped or paused cache entry still offers it.
                        final boolean missingOrTemp = audioCacheService != null
                                && (downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED
                                && downloadStatus != CacheItem.CacheState.PLAYING;
                        if (missingOrTemp) {
                            // "Download and play" is hidden while the item is streaming, leaving
                            // plain download.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    final boolean downloading = (audioCacheService != null) ?
                            (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) : false;
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop are only for the row that is the current item of the list the
                    // service is playing.
                    final boolean currentList = (audioService != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    final boolean current = currentList && playlist.isCurrentIndex(position);
                    if (current && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean currentList = (audioService != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    final boolean current = currentList && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own stored state rather than querying the
                    // service. Example: the current row in Paused gets play and stop, rewind if
                    // the position is above 0, but no pause.
                    final AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!current || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23613_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not consulted, because the user grants WRITE_SETTINGS by toggling it in
     * the system screen; canWriteSettings is the real check. On success the stored request
     * resumes, which may still ask for storage permission.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingPermissionCode, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes the playlist to the service and starts it at the current index, or 0 without a
     * playlist. Previous and next go through the service when it is playing this list; otherwise
     * they only move the local cursor and redraw the rows.
     */
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast23613.this,
                            audioService.getClass());
                    playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Podcast23613.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast23613.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Podcast23613.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Podcast23613.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user rather than from
                        // the end of a track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateEpisodeContextMenu. An id of -1 and any group not
     * handled here go to super.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Play and stream take the same path through playTrackAt, which adds the cached
                // resume position.
                case 15:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // The same current-row test used when building the menu is repeated, so a
                    // stale menu cannot pause a different item.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current row the service seeks to 0 and the cached progress is reset; for
                // any other row only the cached progress is reset. Rows are redrawn so progress
                // indicators update.
                case 18:
                    if (audioService != null && playlist != null) {
                        final boolean current3 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean resetProgress = false;
                        if (current3) {
                            resetProgress = true;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            resetProgress = true;
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        if (resetProgress) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // With the cache service bound the download is requested directly; otherwise an
                // intent starts the service with AUTOPLAY true. The later DOWNLOADED broadcast
                // carries AUTOPLAY, and AudioCacheServiceReceiver then plays the item.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play, with autoplay false, so finishing the download starts
                // nothing.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one the choice is ignored.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item3 = playlist.getItem(position);
                        if (item3 != null) {
                            audioCacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;
                // With no bound service a DELETE intent starts the cache service; its DELETED
                // broadcast produces the toast in AudioCacheServiceReceiver.
                case 19:
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(position);
                        if (item4 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item4.uri);
                            } else {
                                Intent deleteIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", item4.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog 3; onPrepareDialog for that
                // dialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem item5 = playlist.getItem(position);
                        if (item5 != null) {
                            item5.type.isLiveStream();
                            pendingTrack = item5;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                String description = describeTrack(sharedItem);
                                // An empty description falls back to the name of the sourceId
                                // resource.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ResourceUtils.getResourceName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 1 to 3 first need WRITE_SETTINGS, then setRingtoneWithPermission checks
                // storage; the position travels as the second argument and ends up as
                // setAsRingtone's track index.
                case 1:
                    if (ringtoneGranted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationGranted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmGranted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Restores the dialog, status and refresh state, then picks the playlist source. If the
     * manager is not loading: an expandable playlist is requested with LOAD and arrives later by
     * broadcast, while a plain one is built from the resource arrays and shown at once. If it is
     * already loading, as after recreation, the activity waits for its broadcast and only shows
     * the spinner if it is expanding.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast23613_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean alreadyGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The saved keys here mirror those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (showingTrackInfo || pendingTrack != null) {
                alreadyGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        // Auto-start is never pending at creation, whatever the saved state held.
        autoStartPending = false;
        if (!Podcast23613_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23613_track_types, R.array.Podcast23613_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 ms, one day; 0 is sent instead when track information
                // was being shown or fetched.
                long ageMillisecs = (!showingTrackInfo && !alreadyGettingTrackInfo) ? 86400000L : 0L;
                Intent loadIntent =
                        new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.action.LOAD", null,
                                this, Podcast23613_PlaylistManager.class);
                loadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23613_playlist.json");
                loadIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
                startService(loadIntent);
            } else {
                // The direct build gives the playlist the same fixed id as the manager path, so
                // isSamePlaylist can match it with the service's list.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Podcast23613.this);
                playlistExpander.id = "Podcast23613/podcast_playlist_630567_547916_23613";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Podcast23613_track_files,
                        R.array.Podcast23613_track_titles, R.array.Podcast23613_track_descriptions,
                        R.array.Podcast23613_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getPlaybackOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613_Episode";
                playlist = trackExpander.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch computes these; after recreation the restored values are
                // kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23613_track_types, R.array.Podcast23613_track_files);
            }
            if (Podcast23613_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info view, whose OK and cancel clear showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch. removeDialog(3) discards the
     * managed dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a new
     * fetch.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * Share is forced to show as an action with its icon when showShareAction is set, and refresh
     * is kept only when needRefresh is set; a spinner requested before the menu existed is
     * replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Unbinding already happened in onStop; here only the fetch is cancelled and the service
     * reference dropped.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text and current URI when the service is prepared,
     * skipping the no_track placeholder; otherwise it describes the playlist's current item, and
     * with nothing else it uses the sourceId resource name. Go to current track opens the episode
     * screen only when the service plays this list and an index is set.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audio.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceUtils.getResourceName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    final boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentList && currentTrack != -1) {
                        Intent currentIntent = new Intent(Podcast23613.this, Podcast23613_Episode.class);
                        currentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        currentIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast23613_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(currentIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Podcast23613.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateList can restore it after
                // PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Shuffle items report false here and are passed to super.
            case R.id.shuffle_mode_on:
                result = false;
                break;
            case R.id.shuffle_mode_off:
                result = false;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // super is consulted only for items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the activity is later
        // killed.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each section (artist, album, year, stream data, description) shows its heading,
     * line and text when the value is non-empty and hides all three otherwise; the title falls
     * back to track_has_no_title. For dialog 3 the fetch for pendingTrack starts, choosing a task
     * by item kind.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // before layout would leave the offset at the top.
                            scrollView.post(new Runnable(){
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream's status page is downloaded only when hasNewHtml allows it;
                    // otherwise the dialog shows empty stream data.
                    boolean expired = hasNewHtml(item.uri);
                    if (expired) {
                        pendingTrack = item;
                        DownloadTask.DownloadCallback trackInfoListener = new Podcast23613$15(this, item);

                        DownloadTask downloadTask = new DownloadTask(trackInfoListener);
                        infoTask = downloadTask;
                        downloadTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoListener trackInfoListener = new Podcast23613$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String trackFolder = (playlist != null ? playlist.folder : null);
                            // Assets inside a playlist folder are opened by folder and name:
                            // folder "audio" with URI "ep1.mp3" opens "audio/ep1.mp3".
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                fileName = trackFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their information
                        // read from the URI by RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item both dialogs are removed, posted so the removal happens
                // outside the current prepare call.
                if (handler != null) {
                    handler.post(new Runnable(){
                        public final void run() {
                            removeDialog(3);
                            removeDialog(2);
                        }
                    });
                }
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                // The item shows only when the service plays this list and it has a current index,
                // matching the checks in onOptionsItemSelected.
                item.setVisible(playingList && current != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the requests from setRingtoneWithPermission; a denial or empty result
     * sets nothing. The pending values are cleared for every code, so a request is tried at most
     * once per permission answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll position is read from the live dialog view when it is showing; otherwise the last
     * stored offset is not written and onCreate restores 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio and cache services, and registers the cache, audio,
     * ringtone and playlist receivers; each receiver is registered only when its field is null,
     * and onStop unregisters and clears them, so every start pairs with one stop.
     */
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        startAudioService();
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Cache broadcasts handled by AudioCacheServiceReceiver; CATEGORY_DEFAULT is added to
            // each filter.
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED are in the filter too, but
            // AudioServiceReceiver handles only state, position and error.
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast23613_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // The adapter is detached from the cache before the cache service is unbound, so rows do
        // not keep using it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((CacheListener) null);
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped and refreshed lazily on next use; the spinner is collapsed
        // so a restarted screen begins without it.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
        }
    }

    protected void onUserLeaveHint() {

    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings cache entries in line with disk and
     * playback: saved entries whose file is gone, or all of them when storage is unavailable,
     * become unsaved; queued remote non-live items are downloaded when auto-download is on; stale
     * PLAYING or STREAMING entries of items not playing become STOPPED; and the playing item gets
     * the state the service reports. It yields whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        protected final Object doInBackground(Object[] objArr) {
            boolean changes = false;
            if (!(playlist == null || audioCacheService == null)) {
                boolean checkFiles = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands in as the playing item, so the
                    // isSameAs test below does not match any row.
                    AudioItem playingItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked per item, so cancel(true) from onStop stops the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean playing = audioItem.isSameAs(playingItem);
                            if (audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                // Example: with storage unavailable checkFiles is false, so every
                                // saved entry is marked unsaved; with storage available only
                                // entries whose file is missing are.
                                if (cacheItem.saved && (!checkFiles || !cachedFileExists(fileName))) {
                                    audioCacheService.setItemSaved(fileName, false);
                                    changes = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingList || !playing)) {
                                    audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its entry as set
                            // above.
                            if (playingList && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved-file check runs; playback states are
                    // left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                if (cacheItem.saved && (!checkFiles || !cachedFileExists(fileName))) {
                                    audioCacheService.setItemSaved(fileName, false);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changes);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object obj) {
            Boolean changes = (Boolean) obj;
            // Rows are redrawn only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && changes.booleanValue() && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another podcast's events do not move this screen's seek bar or status.
            if (isPlayingPlaylist()) {
                if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                    int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent, which resets the bar and
                        // label.
                        int seekPosition = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }

                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADED and ALREADY_IN_CACHE with AUTOPLAY start the matching row in the service;
            // DELETED toasts only for files in this list; LOADED restarts the sync for this
            // podcast's cache file only; ERROR toasts any non-empty message.
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sourceUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    // indexOfUri returns -1 for files not in this list, and those broadcasts are
                    // ignored.
                    int index = (playlist != null) ? playlist.indexOfUri(sourceUri) : -1;
                    if (index != -1) {
                        boolean autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            // Example: a download-and-play of row 5 finishes; indexOfUri gives 5,
                            // the service receives this playlist and a PLAY intent with
                            // TRACK_INDEX 5.
                            Intent playIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, Podcast23613.this,
                                    AudioService.class);
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
                            playIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Ensures a bind is in flight so audioService becomes available even
                            // when playback began without it.
                            startAudioService();
                        }
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
                String sourceUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    int index = (playlist != null) ? playlist.indexOfUri(sourceUri) : -1;
                    if (index != -1) {
                        Toast.makeText(Podcast23613.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                // Loads of other podcasts' cache files are ignored.
                if (fileName != null && fileName.equals("Podcast23613_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast23613.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's playlist with repeat OFF and the current shuffle
         * mode, reconcile it with the service, refill the list and refresh the menu; LOADED also
         * saves the list, and EXPANDED also hides the spinner. NOT_LOADED falls back to expanding
         * from resources, and ERROR hides the spinner only for ERROR_EXPANDING.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean audioPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // audioPlaying is worked out against the playlist held before replacement:
                    // true when the service has no playlist or the same one, and then the new list
                    // is handed to the service below.
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        audioPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast23613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        audioPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast23613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
