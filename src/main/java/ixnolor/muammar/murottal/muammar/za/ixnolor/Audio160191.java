/*
 * Shows a list of audio tracks described by resource arrays and drives a bound AudioService to
 * play them. It mirrors the service state in a seek bar, play and pause buttons, a blinking time
 * label and a title line. The playlist is either built at once from the resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by the Audio160191_PlaylistManager service.
 * That service hands the result back through its static getCurrentPlaylist and announces it with a
 * broadcast that PlaylistManagerReceiver handles. Shuffle and repeat modes live in a shared
 * preferences file and are copied onto both the local playlist and the service's. Row context
 * menus set a track as a ringtone, notification or alarm sound through SetRingtoneService after a
 * write-settings gate and a storage permission gate, share it, show its info in managed dialogs
 * filled by background tasks, or send requests to the audio cache service; onStart binds the
 * player and registers receivers, and onStop undoes both.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio160191 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator, ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener {
    /**
     * File name given to the playlist manager for LOAD, for EXPAND with saving, and for SAVE, so a
     * playlist written by one of these is the one LOAD reads back in a later onCreate.
     */
    private static final String playlist_filename = "Audio160191_playlist.json";
    /**
     * Cache name handed to the cache service's switchCache as soon as cacheConnection reports the
     * service connected.
     */
    private static final String playlist_cache = "Audio160191_cache.dat";
    /**
     * Passed to ResourceUtils.getResourceName to build fallback share text when no track text
     * could be built; this class does not reassign it after the initial -1.
     */
    int reciterIndex = -1;
    /**
     * Request code for the system write-settings screen; it differs from the codes 1, 2 and 3 used
     * for the storage permission request, so onActivityResult can tell the two flows apart.
     */
    private static final int REQUEST_SET_RINGTONE = 50;
    /**
     * Together with pendingPosition, remembers which sound action (context menu group 1 ringtone,
     * 2 notification, 3 alarm) and which row are waiting on a permission; -1 in either means
     * nothing is pending, and every exit of the permission flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private static boolean autoPlayEnabled = true;
    /**
     * Static and shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast kept for the activity so showToast replaces the text of the same toast instead of
     * creating a new one per message.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Default tint for controls until applyToolbarTheme derives the real colours from the toolbar
     * theme or swatch; inactiveColor starts equal to it.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private CacheListener cacheRequest;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it decides
     * between the LOAD/EXPAND path and the direct resource build in onCreate, saving in onStop and
     * the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when startRefreshIndicator runs before the options menu exists; onCreateOptionsMenu then
     * starts the indicator once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * instance state so a recreated activity shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshPlaylistAdapter or a fresh service connection starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Each tick flips the current-time label between visible and invisible, giving the blinking
     * time display; BlinkTimer decides how often run is called.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Refreshes the seek bar and time label from the service position, then reposts itself after
     * 1000 ms only while the service reports playing, so a pause or stop ends the loop; a tick
     * that runs after onStop finds seekBar null and does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread and used to post UI work from task callbacks,
     * such as closing the progress dialog and opening the info dialog.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by the track-info dialog; onSaveInstanceState
     * writes them and onCreate reads them back so the managed dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String TOTAL_TIME_EMPTY = "0:00";
    private static final String CURRENT_TIME_EMPTY = "0:00";
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio" and the suffix is appended; the
     * call sites discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row index is
     * valid, the item is not a live stream and, for ringtones only, that the device has a phone
     * radio. Each failed check shows a long toast and returns. On success SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type; its outcome arrives
     * as RINGTONE_SET or ERROR broadcasts registered in onStart.
     */
    private void setItemAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are refused for all three sound types before the phone check runs.
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds pass this check on
        // devices without a voice radio.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives everything it needs in extras: the item itself, the folder the
        // playlist's paths are relative to, and the RingtoneManager type constant.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type constant to its display string for toasts; callers in this class
     * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            // Any other type throws, so a new sound type needs a case here before setItemAsSound
            // can report errors for it.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
     * result stays true; from API 23 on it reflects the user's toggle read through
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First gate of the set-sound flow: stores the action and row, then explains the need in a
     * dialog. OK opens the system write-settings screen, and the flow resumes in onActivityResult;
     * Cancel or dismissing the dialog clears the pending values so a later result cannot act on a
     * stale row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The package URI opens the write-settings toggle for this application's
                        // package rather than the generic list.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
                        startActivityForResult(intent, REQUEST_SET_RINGTONE);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        // fall through
                    default:
                        // The negative button falls through to here, so Cancel and any other
                        // button value both clear the pending request.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so canWriteSettings is asked again;
        // when it now passes, the stored action and row continue into the storage-permission
        // check, which needs both values set.
        if (requestCode == REQUEST_SET_RINGTONE) {
            if (canWriteSettings()) {
                // continue the request that was waiting for the write settings permission
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // permission was not granted
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        // Results for other request codes go to the base activity unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second gate of the set-sound flow, for WRITE_EXTERNAL_STORAGE. With the permission granted
     * it calls setItemAsSound at once, mapping request code 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM. Without it, the system request uses the same code so
     * onRequestPermissionsResult can map it back; for example a ringtone request for row 4 uses
     * code 1 and keeps pendingPosition 4.
     */
    private void setSoundWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // ContextCompat is used so the check also works on API levels without runtime permissions,
        // where install-time permissions report as granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission not currently granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode is read here rather than requestCode; both
                                // hold the same value because the method stored it on entry.
                                ActivityCompat.requestPermissions(
                                        Audio160191.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // ask for permission and remember the request code for onRequestPermissionsResult()
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission is currently granted
            switch (requestCode) {
                // Codes other than 1, 2 and 3 fall out of the switch without action but still
                // clear the pending state below.
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only on the granted path; the request paths keep the values so the
            // permission callback can find the row.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back-press and
     * outside-touch dismissal.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission and are mapped to the same sound types;
     * the row comes from pendingPosition, which stayed set while the system dialog was up. An
     * empty result array means the request was interrupted, and nothing is set then. Other codes
     * go to super, and every path ends by clearing the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Runs after every outcome, including the default case, so a later permission result
        // cannot reuse this row.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * May be called from a task callback, so only the task bookkeeping is cleared directly and all
     * view work is posted to the main-thread handler. The posted block closes the progress dialog,
     * fills the dialog fields and opens DIALOG_TRACK_INFO, whose content onPrepareDialog reads
     * from the fields. Artist, album and year are set to empty here, which makes onPrepareDialog
     * hide those sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Everything inside touches dialogs and fields read by onPrepareDialog, so it runs on
            // the main thread in post order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");
                    // format Shoutcast info
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        // With a non-empty stream song title the dialog title becomes the item
                        // title, a blank line and the song, for example "Station", line separator
                        // twice, then "Song"; otherwise it is the item title alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator +
                                    lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline depending on whether status is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each from a format string resource.
                        trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The info fields are overwritten on each call, so text from an earlier track
                    // never leaks into the next dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll position starts at 0 for new info; onPrepareDialog posts scrollTo
                    // with this value, while a restored activity uses the saved value instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to expand the resource-defined tracks into a full playlist and to
     * save it to playlist_filename. The manager starts from the playlist set here, and its answer
     * comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of which stop the
     * refresh indicator started at the end. It is also the fallback when a LOAD ends in
     * PLAYLIST_NOT_LOADED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio160191_PlaylistManager.class);
        // The manager starts from this loaded playlist, which carries the id, the current modes
        // and the activity class; the intent carries the resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist built directly from resources in onCreate.
        expander.id = "Audio160191/playlist_630567_547916_160191";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio160191_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids travel in the intent; the manager reads the four parallel arrays of
        // files, titles, descriptions and track types itself.
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio160191_track_files);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio160191_track_titles);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio160191_track_descriptions);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio160191_track_types);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlist_filename);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after startService so the indicator reflects a request that is actually in
        // flight; if the menu is not built yet, the start is deferred to onCreateOptionsMenu.
        startRefreshIndicator();
    }

    /**
     * True only when the service reference exists, a local playlist exists and isSamePlaylist
     * matches it to the service's playlist. It routes prev and next to the service, filters
     * AudioServiceReceiver broadcasts, enables the seek bar and guards user seeks.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * The label is looked up once and cached; a layout without R.id.time_current leaves the call
     * without effect.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Toggles the play and pause buttons as a pair: pause shows and play hides only when the
     * argument is true and the service holds this playlist, otherwise play shows. Callers pass the
     * service's isPlaying, true for the Preparing and Playing states, and false for Stopped and
     * Paused.
     */
    void updatePlayControls(boolean resetProgress) {
        // When the service holds another playlist, the play button shows whatever the caller
        // passes.
        boolean isPlaying = resetProgress && isPlayingCurrentPlaylist();

        // update play/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Looked up on every call because onStop clears seekBar. The bar is enabled only while the
     * service plays this playlist. Its maximum is the service duration, in the same units as
     * getCurrentPosition.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // check if the service is playing our playlist
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                // Enabling depends on the playlist match, not on readiness; an unprepared service
                // gets an enabled bar at position 0 and no duration.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when trackTitleView is null, which
                    // happens after playTrackAt or onStop cleared it; otherwise the
                    // broadcast-driven title is left as it is.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update current position display
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(CURRENT_TIME_EMPTY);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText(TOTAL_TIME_EMPTY);
                    }

                    // if the audio is playing, update the progress bar
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; the loop itself stops rescheduling
                        // once the service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. User drags seek the service
                // only while it plays this playlist, but the time label follows the thumb in any
                // case, with progress in the same units as getDuration.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // For example a drag to 83000 shows the text TimeFormatter.formatTime
                            // gives for that position, even when no seek was sent.
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }
                });

                // Called only on the branch where the service plays this playlist, so the pause
                // button appears exactly when the service is playing.
                updatePlayControls(audioService.isPlaying());
            } else {
                // no track is loaded
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences file that setRepeatMode
     * writes, defaulting to OFF; onPrepareOptionsMenu, onClick and the receivers use it as the
     * current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // The stored string is passed to valueOf, so a name that is not a RepeatMode constant
            // throws IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only if getSharedPreferences returned null; the chain then prefers the local
        // playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; setShuffleMode
     * writes the key. An unknown stored name throws IllegalArgumentException from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a voice radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example a device without telephony reports PHONE_TYPE_NONE, so the ringtone menu
        // entry is not added and setItemAsSound refuses TYPE_RINGTONE.
        return (manager == null) ? true : (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Writes the first fully visible row, the local playlist's playback state name and its current
     * index to this activity's private preferences. refreshPlaylistAdapter reads listIndex back to
     * restore the scroll. Nothing is written when the layout manager does not exist yet.
     */
    private void saveListState() {
        int position = 0;

        if (layoutManager != null) {
            // NO_POSITION, reported when no row is fully visible, is stored as 0 so the restore
            // scrolls to the top.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns
                    // or before expandPlaylist starts the manager.
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current icon and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // When applyToolbarTheme finds no separate style colour, active and inactive are
                // the same colour and both states look alike.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * button, stores the mode under PLAYLIST_MODE and shows the status message if one was given.
     * Menu items pass null, so only the button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is looked up separately because it can be a different object from
        // the local one, for instance before onServiceConnected adopts it.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it is not the same playlist as the local
            // one; when isSamePlaylist matches them, only the local shuffle above runs.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && !((playlist != null) && servicePlaylist.isSamePlaylist(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Null and empty messages are skipped here as well as in showToast.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint set last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The repeat-one drawable is the only visual difference between ONE_TRACK and
                // ALL_TRACKS when both use activeColor.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then to the indicator, and
     * finally stores it under REPEAT_MODE so getRepeatMode returns it on the next call. The menu
     * gates this on a loaded playlist; the button cycle in onClick does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist; only the filename travels as an
     * extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.SAVE",
                null,
                this,
                Audio160191_PlaylistManager.class);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlist_filename);
        // Set before startService so the playlist is in place when the manager handles SAVE.
        Audio160191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState can save it and
     * onCreate can restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expanding the refresh item's action view is the progress display; without a menu item, the
     * flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // set a flag so the progress bar will be started in onCreateOptionsMenu()
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not restart an indicator whose work
     * has finished; onStop calls this as well.
     */
    void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A toolbarColor of -1 means no explicit colour: the active colour comes from the text colour
     * of the toolbar_theme attribute, when it resolves. The inactive colour starts equal to active
     * and is replaced by the theme's style colour when available. All controls except shuffle and
     * repeat get the active colour. onCreate calls this with -1 and onToolbarSwatchReady calls it
     * again with the toolbar colour.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            activeColor = toolbarColor;
        }
        // Without a resolvable toolbar_theme, inactive stays equal to active and the indicators
        // cannot show their state by colour.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getStyleColorOrDefault(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        // initialize control palette
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; the update indicator methods switch them
        // to active once the modes are known.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Creates the EpisodeListAdapter the first time, with this activity as click listener and
     * context-menu creator; later calls hand the current playlist to the existing adapter. It then
     * scrolls to the row saved by saveListState, and if a refresh is pending with both a playlist
     * and a service, it may start track 0.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio160191));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the per-activity file saveListState writes, separate from the
            // shared mode preferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int firstVisibleIndex = 0;
            if (preferences != null) {
                firstVisibleIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // start playback of the first track if a refresh is pending
            if (refreshPending && (playlist != null) && (audioService != null)) {
                // A pending refresh starts the first track when the service is stopped, or when it
                // is paused on a different playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Marks the row current locally, takes the item from the adapter and, when both item and
     * service exist, hands the whole playlist to the service and starts its play action with the
     * index. Without a service or an item nothing is sent. recyclerView must already exist because
     * its adapter is read without a null check.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is read from the adapter, so the index must refer to the playlist the adapter
        // currently shows.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if ((audioItem != null) && (audioService != null)) {
            // The service receives the full playlist rather than one item, so next, previous and
            // repeat work from the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again
            // for the new track.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the seek bar; when bound, the bar is refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then picks the playlist source. Unless
     * the manager is already loading, an expandable playlist is requested with LOAD and arrives
     * later by broadcast, while a plain one is built from the resource arrays on the spot. Volume
     * keys, ads, the current rotation and the control colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio160191_activity_title);

        // The controls are inflated from the stub on each create; the stub is hidden if inflation
        // returns no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id declared in the music_controls layout
            // instead of receiving a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler must exist in the audio_main layout; the following calls have no null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
        // The restored keys match the ones onSaveInstanceState writes; track-info text and flags
        // are restored before the playlist logic so that logic can see whether a dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was open or an info fetch was running at save time.
            hasTrackInfo = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every create; a refresh flag is not carried across recreation.
        refreshPending = false;

        // If the manager is still busy from an earlier instance, no new LOAD is sent, and its
        // broadcast will deliver the playlist to this instance's receiver once onStart registers
        // it.
        if (!Audio160191_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio160191_track_types, R.array.Audio160191_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is accepted for up to a day unless track info is being restored
                long maxAge = (!showingTrackInfo && !hasTrackInfo) ?
                        86400000L :
                        0L;
                // The answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
                // receiver fall back to expandPlaylist; the age limit is 86,400,000 ms, which is
                // 24 × 60 × 60 × 1000, or 0 while track info is being restored.
                Intent intent = new Intent(
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio160191_PlaylistManager.class);
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlist_filename);
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Non-expandable tracks need no service round trip: the playlist is built directly
                // from the four parallel resource arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio160191/playlist_630567_547916_160191";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio160191_track_files,
                        R.array.Audio160191_track_titles,
                        R.array.Audio160191_track_descriptions,
                        R.array.Audio160191_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state the restored flags are kept; only a cold start while the manager is
            // loading recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio160191_track_types, R.array.Audio160191_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the refresh indicator for an expansion that began before this instance was
            // created.
            if (Audio160191_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, whether or not
        // anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects colours from the theme; onToolbarSwatchReady repeats this with the toolbar
        // colour once it is known.
        applyToolbarTheme(-1);
    }

    /**
     * On connect, gets the service from the binder, refreshes the seek bar and stops the blink if
     * the service is paused. It then reconciles playlists: an empty service list receives the
     * local playlist, a matching one replaces the local object so both sides share it, and a
     * different one is left alone. Finally it starts a pending refresh and refreshes both mode
     * indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before reconciliation, so the bar reflects whatever the service already holds.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // if playlist was just loaded while service was starting up, set it
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the local playlist with cache
                // use switched off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service hold the same Playlist object, so
                    // index and state changes made by the service show up in the list without
                    // copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((EpisodeListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts track 0 regardless of the service state, unlike the
                // stopped-or-paused test in refreshPlaylistAdapter.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Both indicators are driven from preferences, not from the service, so they match the
            // menu check marks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays and later calls on
            // it still go to that object.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it switches the service to playlist_cache, and
     * on disconnect it drops the bound flag and any cache request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // set up cache
            cacheService.switchCache(playlist_cache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cleared with the binding so no request outlives the connection it was made on.
            cacheRequest = null;
        }
    };

    /**
     * The share item becomes a permanent action with its icon when sharing is shown, and is
     * removed otherwise. The refresh item is kept only for expandable playlists, and a refresh
     * started before the menu existed is shown now. The base class receives the inflater and menu
     * for its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because startRefreshIndicator and stopRefreshIndicator
        // need the item itself.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The third argument is passed as false to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves track-info state, the refresh flags and the status text under the keys onCreate reads;
     * the pending info item goes in only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog at save time, so a recreated dialog
        // reopens at the same place; otherwise the last stored offset is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            // save current scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs before each menu display, so the check marks in the shuffle and repeat submenus follow
     * the stored preferences even after changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update the submenu for shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // update the submenu for repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatMenuItem = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, the shuffle and repeat submenus, scrolling to the current track, share and
     * refresh; anything not consumed goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            // The shuffle cases leave consumed false, so the item is also passed to
            // super.onOptionsItemSelected after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat items change nothing until a playlist exists, and in that case the item
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                // scroll to the current row while the service holds this playlist
                if (isPlayingCurrentPlaylist() && (playlist.getCurrentIndex() != -1)) {
                    // An offset of 0 places the current row at the top edge of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;

            case R.id.share:
                {
                    // share currently playing or selected item
                    String listeningText = "";
                    // Share text prefers the service's now-playing title, followed by the item URI
                    // when the item allows showing it; a prepared service with the no_track
                    // placeholder contributes only the URI.
                    if ((audioService != null) && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        // The placeholder set for empty now-playing text is not a real title and
                        // would make a meaningless share message.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.showsUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText = listeningText + " ";
                            }
                            listeningText = listeningText + currentItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Without a prepared service, the local current item is described through
                        // buildListeningText, which adds artist, album and year.
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningText = buildListeningText(audioItem);
                    }
                    // Last resort when neither the service nor the playlist gives any text.
                    if (listeningText.length() == 0) {
                        listeningText = getString(R.string.listening_to, ResourceUtils.getResourceName(this, reciterIndex));
                    }

                    // build the intent
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    // set the type
                    intent.setType("text/plain");
                    // build the body of the message to be shared
                    String shareText = listeningText;
                    // add the message
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);

                    consumed = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                consumed = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the body of a share message. With a title, it adds any of artist, album and year in
     * parentheses, for example title "Track 1", artist "A", year "2001" gives "Track 1 (A, 2001)",
     * and appends the URI when the item allows showing it. Without a title it uses the URI with no
     * parentheses, or an empty string. The result is wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = (audioItem != null) ? audioItem.title : "";
        if ((listeningText == null) || (listeningText.length() == 0)) {
            String url = (audioItem != null) ? audioItem.uri : null;
            listeningText = ((url != null) && (url.length() > 0)) ? url : "";
        } else {
            boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
            boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
            boolean hasYear = (audioItem.date != null) && (audioItem.date.length() > 0);
            // The parentheses appear only when at least one of the three parts exists, so a bare
            // title stays bare.
            if (hasArtist || hasAlbum || hasYear) {
                listeningText = listeningText + " ("; // not translatable
                if (hasArtist) {
                    listeningText = listeningText + audioItem.artist;
                    if (hasAlbum) {
                        listeningText = listeningText + ", " + audioItem.album;
                    }
                    if (hasYear) {
                        listeningText = listeningText + ", " + audioItem.date;
                    }
                } else if (hasAlbum) {
                    listeningText = listeningText + audioItem.album;
                    if (hasYear) {
                        listeningText = listeningText + ", " + audioItem.date;
                    }
                } else if (hasYear) {
                    listeningText = listeningText + audioItem.date;
                }
                listeningText = listeningText + ")";
            }
            // The URI follows after one space, or stands alone if the title text is empty.
            if (audioItem.showsUrl()) {
                if (listeningText.length() > 0) {
                    listeningText = listeningText + " ";
                }
                listeningText = listeningText + audioItem.uri;
            }
        }
        // A null item still yields the format string with empty text, so callers' empty-length
        // fallback does not trigger for it.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Reads the play mode preference, binds the audio service once (guarded by both the bound and
     * the starting flag), registers the three receivers that onStop unregisters, and refreshes the
     * seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // serviceStarting stops a second bind while a first is still waiting for
        // onServiceConnected; onStop resets it together with serviceBound.
        if (!serviceBound && !serviceStarting) {
            // bind to player
            serviceStarting = true;
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive service broadcasts
        if (audioServiceReceiver == null) {
            // The service broadcasts handled are state, now-playing text, position, track change
            // and error; AudioServiceReceiver acts on them only while the service plays this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the bind has completed on a first start, so it usually disables the bar
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves the list position on every pause, so refreshPlaylistAdapter restores it even if the
     * activity is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Set while the framework retains state across a configuration change; onPause resets it to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds the player and unregisters every receiver that onStart registered. Cached title and
     * seek bar views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping while the manager reports isSaving avoids queuing a second save of the same
        // file.
        if (playlistExpandable && !Audio160191_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) makes the sync loop stop at its next isCancelled check, and onPostExecute
        // does not touch the list afterwards.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a live binding is released; both flags reset so onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // A progress tick already posted finds seekBar null and stops without rescheduling.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Cancels a running track-info task and forgets the pending item, then drops the service
     * reference so late callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Unbinding already happened in onStop; this only releases the reference.
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A color of -1 leaves the controls background alone; otherwise it is stored in
     * this.toolbarColor and painted behind the music controls. The controls are retinted with the
     * toolbarColor argument, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        if (color != -1) {
            this.toolbarColor = color;

            // move background color to the music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // set control colors based on the toolbar color
        applyToolbarTheme(toolbarColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row starts
     * playing at once.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            // track this with the analytics service
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry stores the row in its item id and the action in its group id, which
     * onContextItemSelected decodes: 15 play, 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Invalid rows get no menu entries.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Play and track info are added only when the row has an item.
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, matching the check
            // setItemAsSound repeats later.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids for the managed-dialog API; showDialog and removeDialog use them, and
     * onCreateDialog and onPrepareDialog dispatch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Item whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog starts the fetch from it. It
     * is also saved and restored so a recreated dialog fetches again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with instance state; isNewFailure compares a stream URL with it, and a
     * match skips the Shoutcast query.
     */
    volatile String lastFailedUrl;

    /**
     * False for a null URL and for a URL equal to lastFailedUrl; for example, with lastFailedUrl
     * "a", URL "a" gives false and URL "b" gives true.
     */
    private boolean isNewFailure(String url) {
        return ((url != null) && !url.equals(lastFailedUrl));
    }

    /**
     * Decodes the entry built by onCreateEpisodeContextMenu: the item id is the row and the group
     * id the action. Groups 1 to 19 are handled as shown; any other group, or an item id of -1, is
     * left to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        // The row index comes from the item id because the menu was built with the row as the id
        // of each entry.
        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            switch (id) {
                // set as ringtone
                case 1:
                    if (ringtoneEnabled) {
                        // Sound actions pass two gates in order: the system write-settings toggle
                        // here, then the storage permission inside setSoundWithPermission; the
                        // group id doubles as the request code.
                        if (canWriteSettings()) {
                            setSoundWithPermission(id, index);
                        } else {
                            // ask for system settings for setting ringtone
                            requestWriteSettingsPermission(id, index);
                        }
                    }
                    break;

                // set as notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(id, index);
                        } else {
                            requestWriteSettingsPermission(id, index);
                        }
                    }
                    break;

                // set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(id, index);
                        } else {
                            // ask for system settings for setting alarm
                            requestWriteSettingsPermission(id, index);
                        }
                    }
                    break;

                // share
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ResourceUtils.getResourceName(this, reciterIndex));
                                }

                                // build the intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                // set the type
                                shareIntent.setType("text/plain");
                                // build the body of the message to be shared
                                String shareText = listeningText;
                                // add the message
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrackItem is set before showDialog because onPrepareDialog
                            // reads it to choose and start the info task.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // download and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes as a DOWNLOAD intent, whose AUTOPLAY
                            // extra carries the same value as the third download argument.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // The application context is used so the started service does not
                                // hold on to the activity.
                                Intent intent = new Intent(
                                        "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            // track this with the analytics service
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // download without playing
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same checks as the download-and-play case: only downloadable items that
                        // are not live streams are downloaded.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one nothing is sent.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // play track
                case 14:
                case 15:
                    playTrackAt(index);

                    // track this with the analytics service
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows do nothing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentPlaying = isSamePlaylist ? playlist.isCurrentIndex(index) : false;
                        if (isSamePlaylist && isCurrentPlaying) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // stop
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentPlaying = isSamePlaylist ? playlist.isCurrentIndex(index) : false;
                        if (isSamePlaylist && isCurrentPlaying) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // rewind to the start
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentPlaying = isSamePlaylist ? playlist.isCurrentIndex(index) : false;
                        boolean cacheStatusChanged;
                        // Resets the stored progress of the row to 0 in the cache, and also seeks
                        // the player to 0 when the row is the one playing. cacheStatusChanged
                        // records whether anything changed, so the list is redrawn only then.
                        if (isSamePlaylist && isCurrentPlaying) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            // update cache state
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            cacheStatusChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            cacheStatusChanged = true;
                        } else {
                            cacheStatusChanged = false;
                        }
                        // A full redraw is used because the list shows each row's cache state.
                        if (cacheStatusChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // delete download
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // remove the item from the cache
                            if (cacheService != null) {
                                // Deletion works with or without a bound cache service; without
                                // one, a DELETE intent is started.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown group ids are left to the base class.
                default:
                    consumed = false;
                    break;
            }
        } else {
            consumed = false;
        }

        // Entries this method consumed stop here; all others reach super.
        return consumed || super.onContextItemSelected(item);
    }

    /**
     * Two managed dialogs are built here: the info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and an indeterminate progress dialog shown while
     * info is fetched. Closing the info dialog clears showingTrackInfo, and cancelling the
     * progress dialog cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because AlertDialog hosts the view; the reference is
                // replaced each time the dialog is created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Only the cancel listener is set; the dialog closes through removeDialog once the
                // info is ready or the fetch fails.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels only while a task exists; once showTrackInfo has cleared
                        // trackInfoTask, the dialog is removed by its own posted block.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs on every show, including the automatic re-show after the activity is recreated. For the
     * info dialog it fills each section, hiding heading, divider and text together when the value
     * is empty. For the progress dialog it starts the right fetch for pendingTrackItem, so a
     * restored dialog fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filling happens only while showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                // title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are emptied by showTrackInfo, so with the current callers
                // these three sections stay hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out
                            // and the scroll range is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is captured in a final local because the posted runnables below need it
            // after pendingTrackItem may have been cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get Shoutcast data, other items get file metadata, each from its
                // own background task.
                if (item.type.isLiveStream()) {
                    // query the stream's Shoutcast info unless it failed before
                    if (isNewFailure(item.uri)) {
                        pendingTrackItem = item;
                        Audio160191$16 listener = new Audio160191$16(this, item);
                        DownloadTask downloadTask = new DownloadTask(listener);
                        // trackInfoTask is set before execute so the progress dialog's cancel
                        // listener and onDestroy can cancel the running query.
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    } else {
                        // A URL equal to lastFailedUrl goes straight to the dialog with empty
                        // Shoutcast info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // get asset/file track info
                    pendingTrackItem = item;

                    Audio160191$17 listener = new Audio160191$17(this, item);
                    // Bundled assets are read through a file descriptor; all other items are
                    // fetched by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filePath = item.uri;
                            String folder = playlist.folder;
                            // The asset name is the playlist folder joined with the item path, for
                            // example folder "audio" and path "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the path alone.
                            String assetName = ((folder != null) && !"".equals(folder)) ? folder + "/" + filePath : filePath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the task state is cleared and the dialog
                            // still opens with the title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are queried by URI in the background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is closed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio160191_activity_title);
    }

    /**
     * Handles the play, pause, stop, previous, next, shuffle and repeat controls. Play hands the
     * local playlist to the service and starts it at the current index; previous and next go to
     * the service only while it plays this playlist. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given the local playlist before playing, so play also
                    // switches the service away from any other playlist it held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist the index 0 is sent.
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // track this with the analytics service
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // uses the service when it plays this playlist, else the local playlist
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // When the service plays something else, only the local selection moves and
                    // the list redraws to show it; nothing is played.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // uses the service when it plays this playlist, else the local playlist
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else  if (id == R.id.indicator_repeat) {
                // For example OFF becomes ONE_TRACK with the repeating_current_song toast, and a
                // tap in ALL_TRACKS returns to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    // hands the new playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. Playlist.prepare is called before
        // the service's playlist is compared with the current local one. When they differ and the
        // new playlist is not the service's playlist either, the service keeps what it has.
        // Otherwise the new playlist takes over the service's playback state, and when the lists
        // differ it also takes the index of the item the service is playing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // Compares with the local playlist as it is at the call, which in the receivers is
                // already the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // service and activity don't have the same playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing an unrelated playlist, so it is left alone and
                        // the new playlist is not handed over.
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // plays; otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. For example, a service playing URI X at index 3 whose list
                    // changed, with X at 5 in the new playlist, gives index 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The state is copied so the list shows playing or paused correctly for the
                // adopted index.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case it takes the new one
            // without index remapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles results of the playlist manager service. A loaded or expanded playlist is fetched
     * from Audio160191_PlaylistManager.getCurrentPlaylist() rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to manager results. LOADED and EXPANDED both fetch the playlist from the
         * manager's static getCurrentPlaylist, apply the stored modes, sync the service, rebuild
         * the list and indicators. LOADED also saves the playlist and refreshes the seek bar.
         * NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING stops the refresh
         * indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // determine what action was broadcast
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards isSamePlaylist would compare
                // the service against the new playlist. It is true when the service had no
                // playlist or was holding the previous one.
                boolean playlistWasSet = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the playlist is replaced, so the stored
                // user choice overrides whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio160191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // apply current playlist mode settings on loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist, now carrying the current modes, back to
                    // playlist_filename.
                    savePlaylist();
                    // Only a service that had no playlist or held the previous local one is
                    // switched to the new object; one playing another playlist keeps it.
                    if (playlistWasSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The seek bar and blink state are refreshed because the service may now be
                    // playing this playlist.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so the resource arrays are expanded instead,
                // which also starts the refresh indicator.
                expandPlaylist();
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as for a loaded playlist, without the save, because the expand
                // request already asked the manager to save its result.
                boolean playlistWasSet = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio160191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // apply current playlist mode settings on expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistWasSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stops even when no playlist came back, so the indicator cannot stay on after an
                // expansion.
                stopRefreshIndicator();
            } else if (!"ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; without the extra nothing happens.
                String status = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED updates the title, buttons, blink and seek bar for the new state and redraws
     * the list; POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR
     * shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // determine what action was broadcast
            String action = intent.getAction();
            // This filter keeps another playlist's playback from changing these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                    // retrieve the state change information
                    String stateName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                    intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                    boolean isStatePreparing = false;
                    boolean isStatePlaying = false;
                    boolean isStatePaused = false;
                    boolean isStateStopped = false;
                    // The STATE extra must be a PlaybackState constant name; a name that is not
                    // one makes valueOf throw.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            isStatePreparing = true;
                            break;

                        case Stopped:
                            isStateStopped = true;
                            break;

                        case Paused:
                            isStatePaused = true;
                            break;

                        case Playing:
                            isStatePlaying = true;
                            break;

                        default:
                            break;
                    }

                    // Preparing shows the new title, the pause button and the blinking time, and
                    // resets progress to 0:00 until the track is ready.
                    if (isStatePreparing) {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(CURRENT_TIME_EMPTY);
                    } else if (isStateStopped) {
                        // The bar is looked up again because onStop may have cleared the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(CURRENT_TIME_EMPTY);
                        updatePlayControls(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop a real title is cleared, while the no_track placeholder is
                        // left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } else if (isStatePlaying) {
                        // updateSeekBar sets the duration and restarts the one-second progress
                        // loop for the playing track.
                        updateSeekBar();
                        updatePlayControls(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } else if (isStatePaused) {
                        // Paused shows the play button and stops the blink timer.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }

                    // Rows show playback state, so every state change redraws the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; text arriving while the service
                    // is stopped blanks the title unless the placeholder is already shown.
                    if ((message == null) || (message.length() == 0)) {
                        message = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        // clear the text while the service is stopped
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);

                } else if (!"ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)
                        && "ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
                    // Only a non-null ERROR_MESSAGE replaces the title.
                    String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background check that brings cache entries in line with the playlist: saved entries whose
     * file cannot be confirmed are marked unsaved, queued items are downloaded when auto-download
     * is on, and stale playing or streaming marks are reset. The current item is also marked from
     * the service's state. doInBackground returns whether any entry changed, and onPostExecute
     * redraws the list for a true result unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, cache service
         * and audio service through it.
         */
        Audio160191 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean isChanged = (Boolean) result;
            // A cancelled task skips the redraw, so a task cancelled in onStop does not touch the
            // list.
            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // no work to do here
        }

        /**
         * With an audio service, the loop also updates playback marks; without one, only the
         * saved-file check runs.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean isChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When this is false no file check runs, so isFileFound stays false and every
                // saved entry gets marked unsaved.
                boolean autoDeleteEnabled = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();
                // The service's presence decides which of the two loops runs.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item for isSameAs.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The cancellation check in the loop condition lets onStop end the loop
                    // between rows.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentPlayingItem = audioItem.isSameAs(currentItem);
                            // audio save state
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.saved) {
                                    // validate that the file really is saved
                                    boolean isFileFound = false;
                                    // A saved mark counts only if the file at the cache service's
                                    // path for the key exists.
                                    if (autoDeleteEnabled) {
                                        if ((activity.cacheService != null) && (key != null) && (key.length() > 0)) {
                                            File file = new File(activity.cacheService.getFilePath(key));
                                            if (file.exists()) {
                                                isFileFound = true;
                                            }
                                        }
                                    }
                                    // A missing file clears the saved mark and counts as a change
                                    // that needs a redraw.
                                    if (!isFileFound) {
                                        activity.cacheService.setItemSaved(key, false);
                                        isChanged = true;
                                    }
                                }

                                // audio download state
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean isDownloadable = audioItem.isDownloadable();
                                    if (isDownloadable && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark on any item other than the one
                                    // the service plays from this playlist is reset to STOPPED.
                                    if (!isPlaying || !isCurrentPlayingItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // check for currently playing item
                            if (isPlaying && isCurrentPlayingItem) {
                                // The current item is marked STREAMING or PLAYING depending on the
                                // service's isStreaming, or PAUSED while paused; these writes also
                                // count as changes.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-file check runs; playback marks are left as
                    // they are.
                    String key;
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            key = audioItem.uri;
                            // audio save state
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.saved) {
                                    // validate that the file really is saved
                                    boolean isFileFound = false;
                                    if (autoDeleteEnabled) {
                                        if ((activity.cacheService != null) && (key != null) && (key.length() > 0)) {
                                            File file = new File(activity.cacheService.getFilePath(key));
                                            if (file.exists()) {
                                                isFileFound = true;
                                            }
                                        }
                                    }
                                    if (!isFileFound) {
                                        activity.cacheService.setItemSaved(key, false);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the untyped AsyncTask; onPostExecute casts it back to Boolean.
            return new Boolean(isChanged);
        }
    }
}
