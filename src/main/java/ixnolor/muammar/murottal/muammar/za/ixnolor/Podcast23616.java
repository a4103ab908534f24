/*
 * Runs an Android episode-list screen for one podcast playlist. It loads or expands the playlist
 * through a playlist-manager service, shows it in a RecyclerView, and routes play, pause,
 * download, delete, share, ringtone and track-info actions to a bound audio service and a bound
 * audio cache service. onStart binds both services and registers four broadcast receivers, and
 * onStop saves the playlist, cancels background work, unbinds and unregisters, so the service
 * fields are null until their connections fire. The playlist field is shared state that the
 * service connections, the receivers and syncServicePlaylist may replace with the service's or the
 * manager's instance, after which refreshList points the adapter at it. A CacheSyncTask reconciles
 * cache records with files on disk and with what the audio service really plays, and track-info
 * dialogs start lookup tasks in onPrepareDialog whose results return through scheduleTrackInfo.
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
 * Activity listing the episodes of one playlist; it is also the adapter's click callback,
 * context-menu builder and playlist listener, which is why refreshList passes this instance to the
 * adapter three times.
 */
public class Podcast23616 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator,
        ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener
{
    /**
     * Gate for the download entries of the episode context menu; when false, "download" and
     * "download and play" are not offered, while cancel, stream and playback entries still are.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Lower-cases the activity type and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    // Feature flags with fixed values
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean isPlayerControlsEnabled()
    {
        return false;
    }

    /**
     * Returns true, so every setCacheEnabled(isCacheEnabled()) call in this class switches the
     * audio service's cache on.
     */
    private static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Background pass that reconciles the cache service's per-uri records with reality: files
     * deleted from disk, queued downloads still pending, and play states that no longer match the
     * audio service. startCacheSync launches a new instance after each service connects and after
     * the cache file loads, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        /**
         * Returns Boolean true when any cache record was changed, so onPostExecute knows whether
         * the list must be redrawn. Nothing is checked unless both the playlist and the cache
         * service exist, and each loop tests isCancelled before every item so a cancel from onStop
         * ends the pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean needRefresh = false;

            if(playlist != null && audioCacheService != null)
            {
                // When storage is unavailable checkFiles is false, so every record marked saved
                // below is flipped to unsaved instead of being checked on disk.
                boolean checkFiles = StorageUtils.isStorageAvailable();
                // Queued downloads are only started when auto-download is enabled; otherwise they
                // stay queued until a later pass.
                boolean allowDownloads = StorageUtils.isAutoDownloadEnabled();
                AudioItem currentItem;

                if(audioService != null)
                {
                    // Play-state reconciliation uses the service's current item only when the
                    // service runs this same playlist; otherwise currentItem is AudioItem.empty()
                    // and, because isCurrentPlaylist is false, every PLAYING or STREAMING record
                    // is reset to STOPPED.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(isCurrentPlaylist)
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();

                    // Walks rows in playlist order; null rows are skipped rather than ending the
                    // pass.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if(audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A record marked saved whose file is gone is marked unsaved so
                                // its row stops showing it as downloaded.
                                if(cacheItem.saved) // downloaded
                                {
                                    if(!(checkFiles && cachedFileExists(uri)))
                                    {
                                        audioCacheService.setItemSaved(uri, false);
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued live stream or non-downloadable item is never
                                // downloaded here; the call uses the same arguments as the plain
                                // Download context action, so no autoplay follows.
                                if(allowDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // handle pending downloads
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left as playing or streaming from an earlier
                                    // session or another track is reset to STOPPED unless it is
                                    // the row the service is really on.
                                    if(!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        // item is marked as playing or streaming but isn't really
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The row the service is on takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // while stopped. Each of these sets marks needRefresh even if the
                            // state was already the same, so while anything plays or pauses every
                            // pass triggers a redraw.
                            if(isCurrentPlaylist && isCurrentItem)
                            {
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if(audioService.isPaused())
                                {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // check if any downloaded files have been deleted
                    int count = playlist.size();

                    // Without a bound audio service only the deleted-file check runs; play states
                    // are left as they are.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String url = item.uri;

                            if(audioCacheService.containsItem(url) && audioCacheService.getItem(url).saved &&
                                    !(checkFiles && cachedFileExists(url)))
                            {
                                // file has been deleted
                                audioCacheService.setItemSaved(url, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask passes results as Object; the cast in
            // onPostExecute relies on this always being a Boolean.
            return (new Boolean(needRefresh));
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean result = (Boolean) resultObj;

            // Redraws only when the pass was not cancelled and changed at least one record, and
            // only if the list exists.
            if(!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Builds the share sentence for one episode: the title, then album, artist and formatted date
     * in parentheses (whichever are present, comma-separated), then a space and the uri, all
     * placed into the listening_to string. For example title "Ep 1", no album, artist "Ann" and a
     * date give "Ep 1 (Ann, <date>) " followed by the uri. An item without a title contributes
     * only its uri, or an empty string when that is missing too, and a null item contributes an
     * empty string; the listening_to template is applied in every case.
     */
    private String getListeningToText(AudioItem item)
    {
        String title = "";

        if(item != null)
        {
            title = item.title;

            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if(hasAlbum || hasArtist || hasDate)
                {
                    title += " (";

                    if(hasAlbum)
                    {
                        title += album;

                        if(hasArtist)
                        {
                            title += (", " + artist);
                        }

                        if(hasDate)
                        {
                            // Dates are parsed by DateParser and formatted as an abbreviated date
                            // without a time of day.
                            title += (", " + DateUtils.formatDateTime(Podcast23616.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if(hasArtist)
                    {
                        title += artist;

                        if(hasDate)
                        {
                            title += (", " + DateUtils.formatDateTime(Podcast23616.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if(hasDate)
                    {
                        title += DateUtils.formatDateTime(Podcast23616.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if(title.length() > 0)
                {
                    title += " ";
                }

                title += item.uri;
            }
            else
            {
                String remoteUri = item.uri;

                if(remoteUri != null && remoteUri.length() > 0)
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
        }

        // listening_to is a format string that takes the built text as its single argument.
        title = getString(R.string.listening_to, title);
        return title;
    }

    // Save / restore instance state keys
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Bundle key for refreshPending: whether the refresh spinner must start once the refresh menu
     * item exists.
     */
    private static final String PROGRESS_VISIBLE_KEY = "StartProgressWhenActionReady";
    /**
     * Bundle key for refreshNeeded, which decides whether the refresh action stays in the options
     * menu.
     */
    private static final String ACTION_READY_KEY = "NeedRefreshAction";
    /**
     * Bundle key for playlistExpandable, so a recreated activity that finds a load in progress
     * keeps the earlier decision instead of recomputing it.
     */
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: 2 shows the gathered track details, 3 is the spinner shown while
     * onPrepareDialog fetches them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys for the in-progress lookup item and the filled-in track info, so both dialogs can be
     * rebuilt with the same content after recreation.
     */
    private static final String INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String INFO_IS_SHOWING_KEY = "ShowingTrackInfo";
    private static final String INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * True when the track resources need the playlist manager to expand them; then the list is
     * loaded from or expanded into a saved JSON file and saved again on stop, otherwise it is
     * built straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Item whose track info is being fetched; while non-null, onPrepareDialog restarts the lookup
     * for it when the progress dialog is shown again.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a live stream whose info page is not fetched again; isNewBadHtml compares against it,
     * and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    int shareLabelId = -1;

    // Pending ringtone setting
    private int pendingRingtoneType = -1;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and row position carried across
     * permission prompts; -1 in both means nothing is pending.
     */
    private int pendingItemPosition = -1;

    // UI state
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a retained instance across a configuration change; onPause
     * clears it.
     */
    private boolean retainingInstance;
    /**
     * Set when an expand starts before the refresh menu item exists; onCreateOptionsMenu then
     * starts the animation.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; keeps the refresh action in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * Last message shown in the track title view, saved so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * True while the track-info details dialog is open; cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private Podcast23616.PlaylistManagerReceiver playlistReceiver;
    // Playback info
    private Playlist playlist;
    private CacheListener cacheListener;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Single reusable toast for repeat-mode messages, created on first use.
     */
    private Toast statusToast = null;
    private int savedTrackIndex = -536870913;
    private int savedSeekPosition = -536870913;
    /**
     * True only between the audio connection firing and onStop unbinding it.
     */
    private boolean audioBound = false;
    /**
     * Blocks a second bindService while a bind is already in flight; onStop resets it with
     * audioBound.
     */
    private boolean audioBindRequested = false;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private Podcast23616.AudioServiceReceiver audioServiceReceiver;

    private Podcast23616.SetRingtoneReceiver ringtoneReceiver;
    // Feature enablement
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blink timer
    private boolean timeBlinkOn = false;
    /**
     * Main-thread handler; lookup results are posted to it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Cache syncing
    private boolean cacheServiceBound;
    /**
     * Stops onStart from binding the cache service again before the connection has fired; onStop
     * clears it together with cacheServiceBound after unbinding.
     */
    private boolean cacheServiceBinding;

    /**
     * Null until the cache connection fires.
     */
    private AudioCacheService audioCacheService;
    /**
     * Null until the audio connection fires; onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Audio service connection: adopts or supplies the playlist, turns caching on, resyncs cache
     * states and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderBridge)
        {
            ServiceBinder binder = (ServiceBinder) binderBridge;

            // Unwraps the service from the binder so its methods can be called directly in this
            // process.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            isSeekBarEnabled();

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist replaces ours, so the
                // list and the service share one object and one current index; a non-empty but
                // different playlist keeps playing and ours stays separate.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // check if the running playlist is shared with us
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An idle service, with no playlist or an empty one, is given ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                isCacheEnabled();
                // Cache states depend on what the service plays, so the sync runs again now that
                // the service is known.
                startCacheSync();

                // Autoplay waits for the service: the first track starts here once the service is
                // bound and the playlist exists, and the flag is cleared so it runs once.
                if(pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so the goto_current_track entry reflects the service's
            // playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioBound = false;
        }
    };

    /**
     * Cache service connection: switches the service to this screen's cache file, enables caching
     * for a matching running playlist, and wires the adapter to cache updates.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderBridge)
        {
            ServiceBinder binder = (ServiceBinder) binderBridge;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file; the LOADED broadcast
            // carrying this same file name later triggers another sync.
            audioCacheService.switchCache("Podcast23616_cache.dat");
            isCacheEnabled();

            // If the audio service already plays this same playlist, its caching is switched on
            // now that the cache is available.
            if(audioService != null)
            {
                if(playlist != null)
                {
                    // check if the running playlist is shared with us
                    if(playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        audioService.setCacheEnabled(true);
                    }
                }
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                // listen for cache changes and update the UI
                adapter.setCacheListener(audioCacheService);
            }

            // Runs the reconciliation pass as soon as the cache records are reachable.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears the binding flag and detaches the adapter so rows stop receiving cache
            // updates from the lost service.
            cacheServiceBound = false;
            cacheListener = null;
            isCacheEnabled();

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setCacheListener(null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; how often it runs is left to
     * BlinkTimer.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(timeBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself after 1000 ms
     * while the service is playing, so the updates stop on their own once playback stops. A
     * position of -1 is written to the bar as is and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    isSeekBarEnabled();
                }
            }
        }
    };

    /**
     * Turns a position into display text through TimeFormatter.
     */
    private static String formatTime(int seconds)
    {
        return TimeFormatter.formatTime(seconds);
    }

    /**
     * Looks the label up lazily and does nothing when the layout has no time_current view.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise asks the
     * cache for the file path and checks that file on disk.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts a fresh task on each call because an AsyncTask instance can run only once; the field
     * keeps the newest so onStop can cancel it.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new Podcast23616.CacheSyncTask();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Sets an episode as ringtone, notification or alarm sound once storage write permission is
     * held. Without it, the request type doubles as the permission request code, and
     * onRequestPermissionsResult finishes the job from the pending fields. With it, the matching
     * RingtoneManager type is applied at once and the pending fields are cleared.
     */
    private void startRingtoneSetting(int ringtoneType, int position)
    {
        boolean ok = true;

        pendingRingtoneType = ringtoneType;
        pendingItemPosition = position;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user declined before, a rationale dialog comes first; OK asks again, while
            // Cancel, back or dismissing clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);

                showPermissionDialog(prompt, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch(button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast23616.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            default:
                                // treat other buttons such as "BACK" as negative response
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, ringtoneType);
            }
            // Permission is not yet held, so the ringtone is left to the permission result.
            ok = false;
        }

        if(ok)
        {
            switch(ringtoneType)
            {
                // Type codes 1, 2 and 3 match the context-menu group ids and the permission
                // request codes.
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed; the two flags make repeated
     * calls from onStart and the download-autoplay path do nothing until onStop resets them.
     */
    private void bindAudioService()
    {
        if(!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            // The START action and a PLAYER_TYPE of 2 travel with the bind intent, the same player
            // type this screen sets on the service everywhere else.
            Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the button constant; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, item not a live
     * stream, and for TYPE_RINGTONE a phone radio; each failure shows a long toast naming the
     * reason. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the RingtoneManager type, and its result comes back as a broadcast.
     */
    private void setAsRingtone(int position, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if(item != null)
                {
                    if(item.type.isLiveStream()) // is stream?
                    {
                        String typeString = getRingtoneTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeString);
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this, message, duration).show();
                    }
                    else
                    {
                        // A device whose phone type is NONE cannot take a ringtone, but
                        // notification and alarm sounds are still allowed; if no TelephonyManager
                        // is returned the check is skipped and the ringtone is attempted.
                        TelephonyManager telephonyManager = (TelephonyManager)
                                                                    getSystemService(Context.TELEPHONY_SERVICE);
                        boolean canSetRingtone = true;

                        if(telephonyManager != null)
                        {
                            canSetRingtone = telephonyManager.getPhoneType() !=
                                    TelephonyManager.PHONE_TYPE_NONE;
                        }

                        if(!canSetRingtone && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            int duration = Toast.LENGTH_LONG;

                            Toast.makeText(this, message, duration).show();
                        }
                        else
                        {
                            Intent service = new Intent(this, SetRingtoneService.class);

                            service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeString = getRingtoneTypeLabel(type);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeString);
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three ringtone types.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }

        return(label);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it to Podcast23616_playlist.json. The expander's settings (id, manual source, current
     * shuffle mode, repeat off, episode activity) are handed to the manager through
     * setCurrentPlaylist before the service is started. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Class<?> pmClass = Podcast23616_PlaylistManager.class;
        Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), pmClass);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Podcast23616/podcast_playlist_630567_547916_23616";
        expander.source = Playlist.PlaylistSource.MANUAL;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616_Episode";
        Podcast23616_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast23616_track_files);
        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast23616_track_titles);
        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast23616_track_descriptions);
        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast23616_track_types);
        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                "Podcast23616_playlist.json");
        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(service);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on first use and afterwards only swaps in the current playlist and cache
     * service, then scrolls to the row saved as listIndex by savePlaybackState, or row 0 when none
     * was saved.
     */
    private void refreshList()
    {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast23616));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheListener(this.audioCacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int last = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(last);
                }
            }
            // A pending autoplay starts track 0 only when the service is stopped, or paused on
            // another playlist, so active playback of another playlist and a pause of this one are
            // not replaced; the flag is cleared either way.
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every call, because the local is set to it before the null check.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }  else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat is fixed at OFF for this screen; onClick and the playlist receivers read it from
     * here, not from the stored preference.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it, and shows the message in a
     * toast when one is given; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Stored under REPEAT_MODE in the preferences file named "...SoundBoardActivity"; commit
        // writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", 0);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            if(message != null && message.length() > 0)
            {
                // One toast is created and then reused, so quick repeated taps replace the text
                // instead of queueing several toasts.
                if(statusToast == null)
                {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(statusToast != null)
                {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index to this activity's private preferences. Nothing is
     * saved when the layout manager is missing. Called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", position);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as ours; prev/next
     * and the audio receiver use it to choose between driving the service and moving the local
     * cursor.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlayingPlaylist = false;

        if(audioService != null && playlist != null)
        {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return(isPlayingPlaylist);
    }

    /**
     * Expands the refresh action view to show progress; when the menu item does not exist yet,
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any recorded request, so a later
     * menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * The playlist to save is handed over through the manager's static setCurrentPlaylist, so it
     * is set before the service starts with the SAVE action and the JSON file name.
     */
    private void savePlaylist()
    {
        Class<?> pmClass = Podcast23616_PlaylistManager.class;
        Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.SAVE", null,
                this, pmClass);

        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                "Podcast23616_playlist.json");
        Podcast23616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's place: the current index
     * is carried over and the playback state copied from the service. When the service already
     * holds another playlist (not equal to the playlist field and not the same playlist as
     * newPlaylist) it returns without touching the service. Callers assign the playlist field to
     * newPlaylist first, so the equality check compares against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.prepare();

                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Prefer the service playlist's own current index, but only while newPlaylist
                    // holds the item the service reports as current at that index. Otherwise
                    // search newPlaylist for that item, and then for its uri.
                    int index = servicePlaylist.getCurrentIndex();

                    // For example, with service index 3 but newPlaylist reordered so row 3 holds
                    // another episode, indexOf finds the playing episode at, say, row 5 and row 5
                    // becomes current; if neither search finds it, index stays -1 and the current
                    // index is left alone.
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the playlists are equal, so the rows show the service's playing
                // or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // onCreate(), onDestroy(), onStart(), onStop()
    // ---------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23616_activity_title);

        // The list uses a fixed-size linear layout; its adapter arrives later through refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isTrackInfoShowing = false;

        // restore saved state
        if(savedInstanceState != null)
        {
            // Restores the track-info dialog state; a saved pending lookup or an open details
            // dialog marks track info as showing, which affects the maximum playlist age chosen
            // below.
            showingTrackInfo = savedInstanceState.getBoolean(INFO_IS_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(INFO_ITEM_KEY);
            isTrackInfoShowing = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if(statusText != null)
            {
                showStatusText(statusText);
            }

            // Restores the refresh flags so the options menu and spinner come back as they were.
            refreshPending = savedInstanceState.getBoolean(PROGRESS_VISIBLE_KEY);
            refreshNeeded = savedInstanceState.getBoolean(ACTION_READY_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        // Autoplay starts off on every creation; only refreshList and the audio connection consume
        // it.
        pendingAutoPlay = false;
        // When the manager is not already loading, this screen picks the source: expandable tracks
        // are loaded from the saved JSON through the manager and arrive by broadcast, other tracks
        // are built at once from the resource arrays.
        if(!Podcast23616_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast23616_track_types,
                            R.array.Podcast23616_track_files);

            if(playlistExpandable)
            {
                refreshNeeded = true;

                long maxAgeMillis;

                if(!showingTrackInfo && !isTrackInfoShowing)
                {
                    // A saved playlist up to 24 hours old (86400000 ms) is accepted.
                    maxAgeMillis = 86400000L;
                }
                else
                {
                    // With the track-info dialog up, a maximum age of 0 is passed instead.
                    maxAgeMillis = 0;
                }

                Class<?> pmClass = Podcast23616_PlaylistManager.class;
                Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.LOAD", null,
                        this, pmClass);

                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                        "Podcast23616_playlist.json");
                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(service);
            }
            else
            {
                // Non-expandable tracks become a playlist synchronously and are shown without any
                // broadcast round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Podcast23616/podcast_playlist_630567_547916_23616";
                expander = expander.fromResources(this, R.array.Podcast23616_track_files,
                        R.array.Podcast23616_track_titles, R.array.Podcast23616_track_descriptions,
                        R.array.Podcast23616_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616_Episode";
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // A load is already running; expandability is recomputed only on a fresh start because
            // otherwise it came from the bundle, and the spinner resumes if the manager is
            // expanding.
            if(savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast23616_track_types,
                                R.array.Podcast23616_track_files);
                refreshNeeded = playlistExpandable;
            }

            if(Podcast23616_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            // Rotation at creation time, kept in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart()
    {
        // Reads the play mode, binds the audio and cache services, and registers receivers for
        // cache, audio, ringtone and playlist-manager broadcasts. Each step is guarded by its flag
        // or null field so a second onStart without onStop neither binds nor registers twice;
        // onStop undoes all of it.
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        bindAudioService();

        if(!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheServiceReceiver == null)
        {
            // Lists every cache broadcast that AudioCacheServiceReceiver handles.
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if(cacheServiceReceiver != null)
            {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if(audioServiceReceiver == null)
        {
            // Lists every audio service broadcast that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            // Lists every playlist-manager broadcast that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Handles the player control buttons; each control that drives the service does nothing
        // until the service is bound.
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        // Our playlist is handed to the service first so TRACK_INDEX refers to it;
                        // with no playlist index 0 is sent.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent service = new Intent(audioService.getPlayAction(), null,
                                (Context) this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                        startService(service);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if(audioService != null)
                    {
                        Intent service = new Intent(audioService.getPauseAction(), null,
                                (Context) this, audioService.getClass());
                        startService(service);
                    }

                    break;

                case R.id.stop:
                    if(audioService != null)
                    {
                        Intent service = new Intent(audioService.getStopAction(), null,
                                (Context) this, audioService.getClass());
                        startService(service);
                    }

                    break;

                case R.id.prev:
                    // When the service plays this playlist it moves to the previous track itself;
                    // otherwise only the local cursor moves and the list is redrawn, and with no
                    // playlist a toast appears.
                    if(isPlayingPlaylist())
                    {
                        Intent service = new Intent(audioService.getPreviousAction(), null,
                                (Context) this, audioService.getClass());
                        startService(service);
                    }
                    else if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    // Same split as previous: the service advances when it plays this playlist,
                    // otherwise the local cursor advances as a manual step.
                    if(isPlayingPlaylist())
                    {
                        Intent service = new Intent(audioService.getNextAction(), null,
                                (Context) this, audioService.getClass());
                        startService(service);
                    }
                    else if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    String message;

                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF from the current mode; since
                    // getRepeatMode returns OFF, a tap sets ONE_TRACK.
                    switch(getRepeatMode())
                    {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onEpisodeClick(int idx)
    {
        // Opens the episode screen for the tapped row, ignoring negative indices. The intent
        // carries only the index, so the playlist is handed over through the manager's static
        // setCurrentPlaylist, and the launch runs after AdManager.runAfterAd. CLEAR_TOP reuses an
        // episode screen already on the back stack.
        if(idx >= 0)
        {
            Intent viewIntent = new Intent(Podcast23616.this, Podcast23616_Episode.class);

            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewIntent.putExtra("TRACK_INDEX", idx);
            Podcast23616_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.runAfterAd(this,
                    new EpisodeLaunchAction(this, viewIntent));
        }
    }

    /**
     * Builds the long-press menu for the row at position. Each entry's group id is the action code
     * that onContextItemSelected switches on, and its item id is the position, so the two methods
     * must keep the same numbers: 4 share, 6 track info, 11 download and play, 12 download,
     * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position)
    {
        // Builds nothing for a missing playlist or an invalid position.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered for any real item, before the cache service is consulted.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null)
            {
                // Remote downloadable items that are not yet downloaded get download-related
                // entries; local files, downloaded items and items that cannot be downloaded get
                // the plain playback entries in the else branch.
                if(item != null && item.isDownloadable() && !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri))
                {
                    if(downloadEnabled)
                    {
                        String uri = item.uri;
                        boolean canDownload = false;

                        if(audioCacheService != null)
                        {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                            // Download is blocked while the item is queued, downloading, already
                            // downloaded or playing; a STREAMING item may still be downloaded, but
                            // without the download-and-play entry.
                            canDownload = (cacheState != CacheItem.CacheState.QUEUED) &&
                                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                    (cacheState != CacheItem.CacheState.PLAYING);
                        }

                        if(canDownload)
                        {
                            if(audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;

                    if(audioCacheService != null &&
                            audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;

                    if(audioCacheService != null)
                    {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamable = (cacheState != CacheItem.CacheState.STREAMING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                (cacheState != CacheItem.CacheState.PLAYING);
                    }

                    if(streamable)
                    {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service runs this same playlist and
                    // the row is the playlist's current index.
                    boolean isCurrentItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if(isCurrentItem && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind appears for the current item once the service position is past 0, or
                    // for any other row with saved progress above 0.
                    if(isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if(audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(audioCacheService.getProgress(item.uri) > 0)
                    {
                        // stopped... allow changing starting position
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrentItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own playbackState rather than the service:
                    // Play is hidden only on the current row while Playing, Pause shows while
                    // Playing or Preparing, and Stop whenever the state is not Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;

                    if(!isCurrentItem || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if(isCurrentItem)
                    {
                        if(state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if(audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items whose file the cache reports as downloaded.
                    if(item != null && audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added last, for any valid row.
            if(shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches a context entry by group id (the action) and item id (the row position) as
        // set by onCreateEpisodeContextMenu. An item id of -1 and any unknown group go to the base
        // class; every listed group reports handled, even when its own checks stop it from acting.
        boolean handled;

        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 set the row as ringtone, notification or alarm sound, each
                    // behind its allow flag; without WRITE_SETTINGS the settings screen is
                    // requested first and the job resumes in onActivityResult.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneSetting(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneSetting(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneSetting(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;

                        // Share sends the episode's listening_to text as plain text through a SEND
                        // intent; a missing playlist or item shows a toast and sends nothing.
                        if (this.playlist != null) {
                            AudioItem episode = this.playlist.getItem(position);
                            if (episode != null) {
                                String shareText = getListeningToText(episode);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceUtils.getResourceName(this, this.shareLabelId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem episode = this.playlist.getItem(position);
                        if (episode != null) {
                            episode.type.isLiveStream();
                            // Track info only stores the item and shows the progress dialog;
                            // onPrepareDialog starts the actual lookup.
                            this.pendingInfoItem = episode;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem episode = this.playlist.getItem(position);
                        // Download-and-play passes autoplay true, so the DOWNLOADED broadcast
                        // starts playback in AudioCacheServiceReceiver. Without a bound cache
                        // service the same request goes out as a DOWNLOAD intent with FROM_URI and
                        // AUTOPLAY extras.
                        if (episode != null && episode.isDownloadable() && !episode.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(episode.uri, false, true);
                            } else {
                                Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", episode.uri);
                                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                                startService(service);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem episode = this.playlist.getItem(position);
                        // Plain download uses the same two routes with autoplay false.
                        if (episode != null && episode.isDownloadable() && !episode.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(episode.uri, false, false);
                            } else {
                                Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", episode.uri);
                                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem episode = this.playlist.getItem(position);
                        if (episode != null) {
                            this.audioCacheService.cancelDownload(episode.uri);
                        }
                    }
                    break;
                case 14:
                    // Stream and play both go through playTrack, which resumes from cached
                    // progress when there is any.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the service's current item of this playlist, and
                    // switch caching on before sending the action.
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changedPosition = false;
                        // Rewinding the current item seeks the service to 0 and clears its stored
                        // progress; for any other row only the stored progress is cleared, and
                        // nothing happens when no cache service is bound. The list is redrawn only
                        // if something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            changedPosition = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            changedPosition = true;
                        }
                        if (changedPosition) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem episode = this.playlist.getItem(position);
                        if (episode != null) {
                            // Delete goes through the bound cache service, or a DELETE intent when
                            // none is bound; the DELETED broadcast then shows a toast.
                            if (this.audioCacheService != null) {
                                String fromUri = episode.uri;
                                this.audioCacheService.deleteCachedFile(fromUri);
                            } else {
                                Intent service = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", episode.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // Keeps the request in the pending fields and asks to open the system write-settings
        // screen for this package; OK starts it for result code 50, handled in onActivityResult,
        // while Cancel, back or dismissing clears the request.
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = position;

        String prompt = getString(R.string.write_settings_permission_request);

        showPermissionDialog(prompt, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch(button)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;

                    default:
                        // treat other buttons such as "BACK" as negative response
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Result of the storage permission asked in startRingtoneSetting, whose request code is
        // the ringtone type. On grant the pending row is set with the matching RingtoneManager
        // type; on refusal nothing is set. The pending fields are cleared afterwards in every
        // case, including unrelated request codes.
        switch(requestCode)
        {
            case Podcast23616.REQUEST_PERMISSION_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Podcast23616.REQUEST_PERMISSION_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Podcast23616.REQUEST_PERMISSION_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen, the result code is ignored and
        // canWriteSettings is checked again; if writing is now allowed the pending request
        // restarts through startRingtoneSetting, which may still ask for storage permission,
        // otherwise it is dropped.
        switch(requestCode)
        {
            case Podcast23616.REQUEST_PERMISSION_WRITE_SETTINGS:
                if(canWriteSettings())
                {
                    if(pendingRingtoneType != -1 && pendingItemPosition != -1)
                    {
                        startRingtoneSetting(pendingRingtoneType, pendingItemPosition);
                    }
                } else
                {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void showStatusText(String message)
    {
        // Remembers the message for onSaveInstanceState and shows it in the track title view when
        // the layout has one.
        statusText = message;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    private void playTrack(int itemIndex)
    {
        // Makes itemIndex current, then, if the adapter has that row and the service is bound,
        // gives the service this playlist with caching on and starts its play action for that
        // index. The index is set even when nothing ends up playing, so the row still shows as
        // current.
        if(playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(itemIndex);
        }

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Context context = this;
            Intent service = new Intent(audioService.getPlayAction(), null, context,
                    audioService.getClass());

            service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", itemIndex);

            if(audioCacheService != null)
            {
                // use most recent progress if using cache
                int seekTo = audioCacheService.getProgress(item.uri);

                // Cached progress of 0 or more is sent as SEEK_TO, so playback resumes where it
                // stopped; a negative value sends no seek.
                if(seekTo >= 0)
                {
                    service.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", seekTo);
                }
            }

            startService(service);
            trackTitleView = null;

            // If the service is not bound, it is bound with the same play intent so the screen
            // gets the connection callbacks.
            if(!audioBound)
            {
                audioBindRequested = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Tears down in this order: saves an expandable playlist unless a save is already running,
        // cancels the cache sync, unbinds the audio service, detaches the adapter from the cache
        // before unbinding it, unregisters the four receivers, drops view references and collapses
        // the refresh action.
        super.onStop();

        if(playlistExpandable)
        {
            if(!Podcast23616_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

        if(adapter != null)
        {
            adapter.setCacheListener(null);
        }

        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if(cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    void scheduleTrackInfo(final AudioItem item, final ShoutcastInfo icyInfo)
    {
        // Called when a lookup finishes; the task and pending item are cleared at once so a
        // progress dialog shown again does not restart the lookup.
        infoTask = null;
        pendingInfoItem = null;

        // must post
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Swaps the spinner for the details dialog, starting at the top of its text.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, icyInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo icyInfo)
    {
        // empty() is compared by reference, so only that exact object counts as no Shoutcast data.
        if(icyInfo != null && icyInfo != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            String nowPlaying = icyInfo.getSongTitle();

            if(nowPlaying.length() > 0)
            {
                // With a now-playing song the title shows the episode title, a blank line, and the
                // song.
                trackInfoTitle = item.title + separator + separator + nowPlaying;
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines of station data: online or offline, current and unique listeners, peak,
            // maximum and bitrate.
            StringBuilder msgBuf = new StringBuilder();
            msgBuf.append((icyInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            msgBuf.append(separator).append(getString(R.string.metadata_current_listeners, icyInfo.currentListeners, icyInfo.uniqueListeners));
            msgBuf.append(separator).append(getString(R.string.metadata_peak_listeners, icyInfo.peakListeners));
            msgBuf.append(separator).append(getString(R.string.metadata_max_listeners, icyInfo.maxListeners));
            msgBuf.append(separator).append(getString(R.string.metadata_bitrate, icyInfo.bitrate));
            trackInfoShoutcast = msgBuf.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared in both branches, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String remoteUri)
    {
        // True for a non-null uri other than lastBadHtml; a null uri is never new, and while
        // lastBadHtml is null every non-null uri is.
        boolean isNew = false;

        if(remoteUri != null && !remoteUri.equals(lastBadHtml))
        {
            isNew = true;
        }

        return(isNew);
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor)
    {
        // A value of -1 leaves the current toolbar color unchanged.
        if(darkVibrantColor != -1)
        {
            toolbarColor = darkVibrantColor;
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 writing system settings needs no runtime grant, so the result is
        // true; from 6.0 Settings.System.canWrite decides.
        boolean flag = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flag = Settings.System.canWrite(this);
        }

        return(flag);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        Object o = super.onRetainCustomNonConfigurationInstance();

        return(o);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves scroll position and playback state each time the screen loses the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return(activityHelper.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track is shown only when the service plays this same playlist and it has a
        // current index; the supportInvalidateOptionsMenu calls after binding and loading make
        // this run again.
        final MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if(gotoCurrentTrack != null)
        {
            boolean enable = false;

            if(playlist != null && audioService != null)
            {
                if(playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if(currentTrackIndex != -1)
                    {
                        enable = true;
                    }
                }
            }

            gotoCurrentTrack.setVisible(enable);
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog, refresh and status state restored in onCreate.
        super.onSaveInstanceState(outState);

        // Save UI state

        if(pendingInfoItem != null)
        {
            outState.putParcelable(INFO_ITEM_KEY, pendingInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(INFO_IS_SHOWING_KEY, showingTrackInfo);
        // The scroll offset is read only while the details dialog is showing, so otherwise the key
        // is left out and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(INFO_YEAR_KEY, trackInfoYear);
        outState.putString(INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_VISIBLE_KEY, refreshPending);
        outState.putBoolean(ACTION_READY_KEY, refreshNeeded);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is shown in the toolbar when room allows, with its share icon, or
        // removed when the share menu is disabled.
        if(shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps refreshMenuItem only when refreshNeeded; otherwise removes it and nulls the field
        // so start and stop fall back to refreshPending. A spinner requested earlier starts now
        // that the item exists.
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        boolean retVal = super.onCreateOptionsMenu(inflater, menu, true);

        return(retVal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isActionHandled;

        // Items left unhandled here, including the shuffle entries and repeat entries while there
        // is no playlist, fall through to the base class.
        switch(item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent((Context) this, (Class<?>) PodcastPreferences.class));
                isActionHandled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            (Context) this, audioService.getClass());
                    startService(service);
                }

                isActionHandled = true;
                break;

            case R.id.goto_current_track:
                // Uses the same conditions as onPrepareOptionsMenu; when they fail a toast says
                // there is no current track.
                boolean gotoCurrentTrackOk = false;

                if(playlist != null && audioService != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        int currentTrackIndex = playlist.getCurrentIndex();

                        if(currentTrackIndex != -1)
                        {
                            Intent intent = new Intent((Context) this, (Class<?>) Podcast23616_Episode.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrackIndex);
                            Podcast23616_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                            gotoCurrentTrackOk = true;
                        }
                    }
                }

                if(!gotoCurrentTrackOk)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                isActionHandled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first so refreshList can restore it after the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isActionHandled = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                isActionHandled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isActionHandled = true;
                    break;
                }
                isActionHandled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isActionHandled = true;
                    break;
                }
                isActionHandled = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isActionHandled = true;
                    break;
                }
                isActionHandled = false;
                break;

            case R.id.share:
                String shareText = "";

                // Prefers the service when it is prepared: its now-playing text unless that equals
                // the no_track placeholder, followed by the current item's uri; otherwise the
                // playlist's current item through getListeningToText. Empty text falls back to a
                // sentence built from shareLabelId's resource name.
                if(audioService != null && audioService.isPrepared())
                {
                    // get current track from audio service
                    String trackTitle = audioService.getNowPlayingText();

                    if(trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null)
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ResourceUtils.getResourceName(this, shareLabelId));
                }

                Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                isActionHandled = true;

                break;

            default:
                isActionHandled = false;
                break;
        }

        return(isActionHandled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if(playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including when the activity shows one again
        // after recreation. For the details dialog it fills artist, album, year, Shoutcast and
        // description, hiding heading, divider and text of each empty one. For the progress dialog
        // it starts the lookup for pendingInfoItem and stores the task in infoTask.
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(title != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title.setText(trackInfoTitle);
                    }
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;

                            // Posted so the stored offset is applied after the dialog has laid out
                            // its text; it is restored only when there is a description to scroll.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingInfoItem;

            if(item != null)
            {
                // Live streams fetch their page with DownloadTask unless the uri is the one in
                // lastBadHtml, in which case the details open at once with no Shoutcast data.
                if(item.type.isLiveStream())
                {
                    if(isNewBadHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        DownloadTask.DownloadCallback listener = new Podcast23616DownloadCallback(this, item);
                        DownloadTask task = new DownloadTask(listener);

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        scheduleTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new Podcast23616TrackInfoListener(this, item);

                    // Asset items are read from the app's assets, under the playlist folder when
                    // one is set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        infoTask = task;

                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch(IOException e)
                        {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // details dialog opens with only the item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scheduleTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Every other item is looked up remotely by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if(handler != null)
            {
                // No pending item, as after a finished or cancelled lookup, leaves the spinner
                // with nothing to wait for, so its removal is posted.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Details dialog: the inflated view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and OK or cancel clears showingTrackInfo. Progress dialog: an
        // indeterminate spinner with the getting_track_info message.
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                int layoutId = R.layout.audio_track_info;

                trackInfoView = LayoutInflater.from(this).inflate(layoutId, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels a running lookup and removes the dialog so it is
                        // rebuilt next time; with no task running the dialog is only dismissed.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops a running lookup so its result does not reach a destroyed activity, and drops the
        // service reference.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    protected void setContentView()
    {
        // Layout used for this screen; onCreate looks up its recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Podcast";

        return activityType;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Podcast23616_activity_title);
        return title;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to cache broadcasts: redraws on status changes, starts playback of a
            // just-downloaded episode requested with autoplay, toasts when one of this playlist's
            // files is deleted, resyncs when this screen's cache file has loaded, and toasts cache
            // errors.
            isCacheEnabled();
            String action = intent.getAction();

            if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    int index = (playlist != null) ? playlist.indexOfUri(fromUri) : -1;

                    // Autoplay applies only to a uri found in this playlist; the play intent names
                    // AudioService by class, so it works before the service is bound, and binding
                    // follows.
                    if(index != -1 && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false))
                    {
                        if(audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(isCacheEnabled());
                        }

                        Intent playServiceIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY",
                                null, Podcast23616.this, AudioService.class);

                        playServiceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                        startService(playServiceIntent);
                        bindAudioService();
                    }
                }
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if(uri != null && uri.length() > 0)
                {
                    // Deletions of files that belong to other playlists are not announced.
                    if(playlist != null && playlist.indexOfUri(uri) != -1)
                    {
                        Toast.makeText(Podcast23616.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");

                // LOADED broadcasts for other screens' cache files are ignored.
                if(filename != null && filename.equals("Podcast23616_cache.dat"))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                if(errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast23616.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignores every broadcast unless the bound service is playing this same playlist.
            String action = intent.getAction();

            if(isPlayingPlaylist())
            {
                if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                    intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates move the seek bar and time label when the seek bar exists.
                    if(seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else
                    {
                        isSeekBarEnabled();
                    }
                }
                else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTextEnabled();
                }
                else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                    // Playback errors replace the track title text and are remembered for instance
                    // state.
                    if(errorMessage != null)
                    {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to playlist-manager broadcasts: adopts a loaded or expanded playlist, expands
            // when nothing could be loaded, and stops the refresh spinner when expansion ends or
            // fails.
            String action = intent.getAction();

            if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean keepAudioServicePlaylist = true;

                // Decided before the playlist field is replaced: false when the service is unbound
                // or holds a different playlist, true when it holds none or this same playlist.
                if(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    keepAudioServicePlaylist = false;
                }

                // The loaded list is forced to repeat OFF and sequential shuffle.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast23616_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The freshly loaded list is written back to the JSON file.
                    savePlaylist();

                    if(keepAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isPlayerControlsEnabled();
                    isSeekBarEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is expanded from the resources instead.
                expandPlaylist();
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean keepAudioServicePlaylist = true;

                if(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    keepAudioServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast23616_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if(keepAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager had no playlist to hand over.
                Podcast23616.this.stopRefreshAnimation();
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");

                if(statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            Podcast23616.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request codes; 1 to 3 are also the ringtone type codes and context-menu group ids, so the
     * three uses must stay aligned, and 50 marks the write-settings activity result.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

}
