/*
 * Runs a screen that lists the tracks of one playlist and drives their playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls and a
 * per-track context menu for sounds, sharing, track info and cache actions. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio160188_PlaylistManager,
 * which takes and returns it through a static slot and reports back with broadcasts that
 * PlaylistManagerReceiver applies. The local playlist field and the service's playlist are kept in
 * step by syncPlaylist, the player connection and repeated setPlaylist calls, and most UI updates
 * first check isPlayingCurrentPlaylist. onStart binds the service and registers the receivers, and
 * onStop saves, cancels, unbinds and unregisters in turn. Shuffle and repeat choices are stored in
 * shared preferences and override the modes of any playlist that gets loaded.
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity serves as its own click listener for the transport buttons, and as the episode
 * click and context menu callback that EpisodeListAdapter receives in refreshList.
 */
public class Audio160188
        extends AndromoActivity
        implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.ContextMenuCreator, ListenerHost.OnPlaylistChangeListener, ListenerHost.PlaylistEventListener
{
    /**
     * Shared by every instance because it is static; isParentReachable is its only use here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    private CacheListener cacheListener;
    /**
     * Assigned when cacheConnection connects. Several context menu actions send an intent to
     * AudioCacheService instead when this is null, and CacheUpdateTask does nothing without it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The refresh menu item, whose action view is expanded to show progress while the playlist is
     * being expanded; it is null before the menu exists and whenever the refresh item was removed.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set true just before the track info dialog (id 2) is shown and cleared by its OK and cancel
     * handlers; it is saved across recreation and decides whether onPrepareDialog fills the
     * dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string so that a stopped player blanks the
     * title only once.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set true whenever the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu acts on it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * controls loading in onCreate, saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The item whose info is being fetched for the progress dialog (id 3). It is saved as a
     * Parcelable so a recreated activity still knows a fetch was under way, and cleared when the
     * fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URL that isNewUrl rejects, so onPrepareDialog shows empty stream info for it
     * instead of querying it again. Declared volatile, so a write from any thread is visible to
     * later reads on the UI thread.
     */
    volatile String lastBadUrl;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The activity's own copy of the playlist. It can be replaced by the service's copy when the
     * player connects, or by a playlist the manager has loaded or expanded.
     */
    private Playlist playlist;
    /**
     * -1 is passed to getResourceName when no fallback name is set.
     */
    int fallbackNameRes = -1;
    /**
     * Request code for a pending sound-setting flow, or -1 when none is pending: 1 is ringtone, 2
     * notification sound and 3 alarm sound, matching the context menu group ids. It has to outlive
     * the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * When true, the next sync with the service (player connection or refreshList) starts track 0
     * and then clears it; onCreate resets it to false.
     */
    private boolean awaitingSync;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Reconciles the cache service's entries for every playlist item with the files on storage and
     * the player's state, in the background. doInBackground returns a Boolean telling whether any
     * entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio160188 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true as soon as any cache entry is written, which is what triggers the list
            // redraw.
            boolean updated = false;

            // Without both a playlist and a connected cache service there is nothing to reconcile,
            // so the task returns false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Read once per pass, so every item in the loop is judged against the same storage
                // and auto-download state.
                boolean mediaMounted = StorageUtils.isStorageAvailable();
                boolean wifiAllowed = StorageUtils.isAutoDownloadEnabled();

                // With a player connected, the pass can correct play states as well as saved
                // flags; without one, only saved flags are checked.
                if (activity.audioService != null)
                {
                    // Check audio service info for most up-to-date status
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds some other playlist, a placeholder item stands in for
                    // the current item, and matchesPlaylist being false keeps the current-item
                    // branch from running.
                    AudioItem item = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checked on every item, so cancel(true) from onStop stops the pass
                        // partway through a long playlist.
                        if (isCancelled()) break;

                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry == null) continue;
                        String from = entry.uri;
                        // Decides whether a PLAYING or STREAMING flag on this entry is believable.
                        boolean isCurrent = entry.isSameAs(item);

                        if (activity.cacheService.containsItem(from))
                        {
                            CacheItem found = activity.cacheService.getItem(from);
                            if (found.saved)
                            {
                                // Mark the item as not saved if its cached file is gone
                                boolean exists = mediaMounted && activity.cacheService != null && from != null && from.length() > 0 && (new File(activity.cacheService.getFilePath(from))).exists();

                                if (!exists)
                                {
                                    // The entry stays in the cache, but it no longer claims to
                                    // have a saved file.
                                    activity.cacheService.setItemSaved(from, false);
                                    updated = true;
                                }
                            }

                            // Is it queued and we can fix that?
                            CacheItem.CacheState state = found.state;
                            // Only with auto-download enabled is a queued entry restarted, using
                            // the same call form as the download-without-play menu action (group
                            // 12). Non-downloadable items and live streams are left queued.
                            if (wifiAllowed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (entry.isDownloadable() && !entry.type.isLiveStream())
                                {
                                    activity.cacheService.download(entry.uri, false, false);
                                }
                            }
                            // Is it marked as playing but isn't?
                            else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    &&
                                    (!matchesPlaylist || !isCurrent))
                            {
                                // Any entry still flagged as playing or streaming is reset to
                                // STOPPED unless it is the service's current item in this same
                                // playlist.
                                activity.cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Is current item in a new state?
                        if (matchesPlaylist && isCurrent)
                        {
                            // The current item's state is rewritten on every pass while it plays
                            // or is paused, so updated becomes true and the list redraws even when
                            // the state was already correct.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only check the cached files
                    int count = activity.playlist.size();
                    // Same loop as above, but it only checks that each saved file still exists.
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry == null) continue;
                        String from = entry.uri;
                        if (activity.cacheService.containsItem(from) &&
                                activity.cacheService.getItem(from).saved)
                        {
                            // Same short-circuit rule as in the other branch: unmounted storage, a
                            // null uri or an empty uri count as missing.
                            boolean exists = mediaMounted && activity.cacheService != null && from != null && from.length() > 0 && (new File(activity.cacheService.getFilePath(from))).exists();

                            if (!exists)
                            {
                                activity.cacheService.setItemSaved(from, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because AsyncTask passes results as Object here; onPostExecute casts it back.
            return new Boolean(updated);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
         * pass never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Checks isCancelled again as well, so a result arriving after cancel(true) is
            // ignored.
            if (!isCancelled() && updated.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the binding to AudioService started in onStart or playTrack. On connect it brings
     * the seek bar, blink state, playlist and mode indicators into line with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; the service object is read from its
            // serviceReference.
            ServiceBinder m_binder = (ServiceBinder) binder;
            audioService = (AudioService) m_binder.serviceReference.get();
            serviceBound = true;
            // Called before the playlist is reconciled, so the seek bar reflects whatever the
            // service is playing right now.
            updateSeekBar();

            // Blink the current time while paused
            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Set playlist in service
            if ((playlist != null) && (audioService != null))
            {
                // There are three cases. If the service has no tracks it gets this playlist. If it
                // holds the same playlist, the activity adopts the service's object so index and
                // state are shared. If it holds a different one, it keeps playing that and nothing
                // is swapped.
                Playlist other = audioService.getPlaylist();

                // No playlist in audio service, so set it
                if ((other == null) || (other.size() == 0))
                {
                    // playerType 0 and caching turned off go with every setPlaylist call in this
                    // class.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                }
                else if (playlist.isSamePlaylist(other))
                {
                    // Use the service's copy of the same playlist
                    playlist = other;
                    // Swapping in the service's copy means later index changes made here, such as
                    // in playTrack, act on the object the service plays from.
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    // The cast holds because refreshList only ever installs an EpisodeListAdapter
                    // adapter.
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(other);
                    }
                }

                // A pending auto-start happens only after the playlist question above is settled,
                // so track 0 refers to the right list.
                if (awaitingSync)
                {
                    playTrack(0);
                    awaitingSync = false;
                }
            }

            // The indicators reflect the stored preferences, which may differ from what the
            // service had.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the cache data file for this screen,
     * so its entries are kept apart from other screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder m_binder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) m_binder.serviceReference.get();
            cacheBound = true;
            // The file name ties cache entries to this activity.
            cacheService.switchCache("Audio160188_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself keeps its reference after a disconnect.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. The timer is started
     * while playback is paused and stopped, with the view forced visible, on Preparing, Playing
     * and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is looked up lazily in setCurrentTime, so early ticks may find it null and
            // do nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag holds the state to apply on the next tick, so the view alternates each
                // tick.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time label once a second. It posts itself again only while the
     * service reports playing, so after a pause or stop it ends, and updateSeekBar or a Playing
     * broadcast restarts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // The service returns -1 when it has no position; the label then reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.formatTime(pos);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Posting on the seek bar ties the delay to that view's message queue.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds a share message for an item. It uses the title, decorated as "Title (Album, Artist,
     * Year)" with only the parts that are present, or the uri when there is no title, and wraps
     * the result in the listening_to string. For example, title Song, album Live and artist Band
     * give "Song (Live, Band)".
     */
    private String nowPlayingText(AudioItem item)
    {
        // A null item is treated like one with an empty title.
        String description = (item != null) ? item.title : "";
        if ((description == null) || (description.length() == 0))
        {
            // With no title, the uri is the whole description, and no album, artist or year is
            // added.
            description = (item != null) ? item.uri : "";
            if ((description == null) || (description.length() == 0))
            {
                description = "";
            }
            else
            {
                description = (item != null) ? item.uri : "";
            }
        }
        else
        {
            // Make up a title for this item in the format SomeTitle (SomeAlbum, SomeArtist, SomeYear)
            String album = (item != null) ? item.album : "";
            String artist = (item != null) ? item.artist : "";
            String year = (item != null) ? item.date : "";
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // No parentheses are added when all three parts are empty. With only an artist, the
            // result is "Song (Band)".
            if (hasAlbum || hasArtist || hasYear)
            {
                description += " (";
                if (hasAlbum)
                {
                    description += album;
                    if (hasArtist)
                    {
                        description += (", " + artist);
                    }
                    if (hasYear)
                    {
                        description += (", " + year);
                    }
                }
                else if (hasArtist)
                {
                    description += artist;
                    if (hasYear)
                    {
                        description += (", " + year);
                    }
                }
                else if (hasYear)
                {
                    description += year;
                }
                description += ")";
            }

            // Add URL if we want it shown
            if (item.showsUrl())
            {
                // A space separates the URL from any text before it.
                if (description.length() > 0) description += " ";
                description += item.uri;
            }
        }

        // The description is inserted into the listening_to format string, so the result contains
        // that string's own text as well.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Continues a sound-setting request once external storage write permission is held. If
     * permission is missing and a rationale is due, a dialog runs first; if missing without a
     * rationale, the system request is made directly; if already granted, setRingtone runs at
     * once. Results of the system request come back to onRequestPermissionsResult.
     */
    private void requestWritePermission(int requestCode, int position)
    {
        // Stored first, because the dialog handlers and onRequestPermissionsResult read these
        // fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Need write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform says a rationale should be shown after the user has declined once
            // without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface arg0, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds requestCode, so the
                                        // result arrives with the code 1, 2 or 3 that
                                        // onRequestPermissionsResult expects.
                                        ActivityCompat.requestPermissions(Audio160188.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later
                                        // permission result has no position to act on.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface arg0)
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else
            {
                // Without a rationale the system prompt is shown directly, and the result comes
                // back under requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Codes other than 1, 2 and 3 do nothing here but still clear the pending fields
                // below.
                default:
                    break;

                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished, so the pending fields are cleared.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click handler, which branches on the button; the cancel handler
     * covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Explains the need for write settings permission. OK opens the system screen for this
     * package, and onActivityResult (request code 50) then continues with requestWritePermission
     * using the pending code and position, so a sound is set only once both permissions are held.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface arg0, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen for granting write settings permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package part of the URI names this app, so the settings
                                // screen opens on its entry.
                                intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
                                // Must match the request code that onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Delegates to the shared helper, passing "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Fills the track info fields from an item and optional stream stats. The song title is added
     * to the item title after a blank line ("Station", blank line, "Song"), and the stats become
     * five lines: status, current/unique listeners, peak, max and bitrate. Artist, album and year
     * are always cleared, so those rows stay hidden in the dialog.
     */
    private void applyTrackInfo(AudioItem pendingItem, ShoutcastInfo gotInfo)
    {
        // gotInfo is compared with this object by reference, so only the very object empty()
        // returns counts as no info.
        ShoutcastInfo info = ShoutcastInfo.empty();
        if ((gotInfo != null) && (gotInfo != info))
        {
            String eol = System.getProperty("line.separator");
            // An empty song title leaves the plain item title.
            if (gotInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = pendingItem.title + eol + eol + gotInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = pendingItem.title;
            }

            // A non-zero status reads as online; zero reads as offline.
            trackInfoShoutcast =
                    ((gotInfo.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + eol
                            + getString(R.string.metadata_current_listeners, gotInfo.currentListeners, gotInfo.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, gotInfo.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, gotInfo.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, gotInfo.bitrate);
        }
        else
        {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
        }

        // Cleared on every call, so values left from an earlier dialog never show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = pendingItem.description;
    }

    /**
     * Called when an info fetch finishes, possibly off the UI thread. It clears the fetch state at
     * once and posts the dialog swap to the handler, which was created on the UI thread with the
     * activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared before posting, so onSaveInstanceState no longer saves an item whose fetch has
        // ended.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // With no handler, nothing is shown and the progress dialog stays up.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so it is created fresh
                    // on the next showDialog(3).
                    removeDialog(3);
                    applyTrackInfo(item, info);

                    // Zero this out or scrollTo() won't scroll as far up or down as you want
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode resets the icon and dims it; shuffle mode only retints it with the accent
     * color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * indicator, stores the choice under PLAYLIST_MODE and shows an optional toast. getShuffleMode
     * reads the stored name back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        // Local playlist might not be sync'd with audio service at this time, so set its mode first
        Playlist p1 = playlist;
        // When the service holds the same playlist object, this shuffle already covers it.
        if (p1 != null)
        {
            p1.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                p1.shuffle();
            }
        }

        // Update audio service playlist
        Playlist p2 = (audioService != null) ? audioService.getPlaylist() : null;
        // The mode is always copied to the service's playlist; the shuffle itself is repeated only
        // for a playlist that differs from the local one.
        if (p2 != null)
        {
            p2.shuffleMode = mode;
            // If local playlist was null or didn't match, shuffle this as well
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no local playlist, sameAsLocal is true, so the service's playlist gets the
                // mode but is not shuffled here.
                boolean sameAsLocal = (p1 != null) ? p2.isSamePlaylist(p1) : true;
                if (!sameAsLocal)
                {
                    p2.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save as the new default mode
        SharedPreferences settings = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", 0);
        // Stored by enum name in a preferences file shared with setRepeatMode and the mode
        // getters.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the next getShuffleMode call, such as in
                // onPrepareOptionsMenu, already sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty toast, as from the options menu, means no message.
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                // Any mode not listed falls to the OFF look.
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Each active mode resets the drawable, because the icon differs between single
                // and all.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The last setColorFilter call is the one that takes effect.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a repeat mode on the service and on the local playlist, updates the indicator, stores
     * the choice under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Update audio service
        if (audioService != null)
        {
            // The service is told directly, so it holds the mode even when its playlist is not the
            // local one.
            audioService.setRepeatMode(mode);
        }

        // Update local copy
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Updated even without a service or playlist, so the button always shows the chosen mode.
        updateRepeatIndicator(mode);

        // Save as the new default mode
        SharedPreferences settings = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // The stored name is the one getRepeatMode passes to valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Looked up on first use and cached; updatePlayButtons and onCreate fill them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows either play or pause, never both. Pause shows only when playing is true and the
     * service holds this playlist; otherwise play shows, even if the service is playing another
     * playlist.
     */
    void updatePlayButtons(boolean playing)
    {
        // Current playlist is playing if audio service is active and has it
        boolean havePlaylist = playing && isPlayingCurrentPlaylist();

        // The lookup is retried while the view is missing, so calls made before the controls exist
        // do no harm.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (havePlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (havePlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url and for the one url stored in lastBadUrl; any other url counts as new.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Set by playerConnection and cleared only in onDestroy, so it can still hold the service
     * after onStop has unbound.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected and onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart doesn't bind twice while a connection is pending;
     * onStop clears it.
     */
    private boolean serviceBinding = false;
    /**
     * Looked up again on every updateSeekBar and nulled in onStop, so a stale view is not used
     * after the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playTrack nulls this so that the next updateSeekBar, which sets the title only while it is
     * null, loads the new track's title.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Placeholder tint until applyColors sets theme or toolbar colors.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    /**
     * Asks SetRingtoneService to use a playlist item as the ringtone, notification sound or alarm
     * sound named by type. It refuses, with a toast, when external storage isn't mounted, there's
     * no playlist, the index is invalid, the item is a live stream, or a ringtone is asked for
     * while isNotGsmPhone is false.
     */
    private void setRingtone(int position, int type)
    {
        // External storage must be mounted, or the toast names the sound type that couldn't be
        // set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position, including the -1 left after cleared pending fields,
                // gives a null item and the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // Make sure this isn't a live stream
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, permissionTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type is refused on a device whose phone type is 0;
                        // notification and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, playlist folder and type all travel as extras; the service
                        // needs the folder to locate asset files.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, permissionTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks an accent color (the given one, or the toolbar theme's text color when -1 is passed)
     * and a dim color (a style color from the toolbar theme, defaulting to the accent), then tints
     * the controls. Play, pause, previous, next and the time and title texts get the accent; the
     * shuffle and repeat indicators get the dim color.
     */
    private void applyColors(int toolbarColor)
    {
        // Get the accent color from the toolbar theme if none was passed
        if (toolbarColor == -1)
        {
            // If the theme attribute doesn't resolve (0), accentColor keeps its previous value.
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else
        {
            accentColor = toolbarColor;
        }

        // Starts equal to the accent, so the indicators fall back to it when no theme attribute is
        // found.
        dimColor = accentColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            dimColor = ThemeUtils.getStyleColorOrDefault(ThemeUtils.getThemedContext(this, attr), accentColor);
        }

        // Each view is optional; missing ones are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The indicators are dimmed here; updateShuffleIndicator and updateRepeatIndicator switch
        // them to the accent when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the toast already shown
     * instead of queueing another.
     */
    private Toast toast = null;

    // Callback for when a new item is selected
    @Override
    public final void onEpisodeClick(int listPosition)
    {
        // Negative positions are ignored; any other position starts that track.
        if (listPosition >= 0)
        {
            playTrack(listPosition);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    // Create a context menu for an item
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int listPosition)
    {
        // Each menu item's id is the list position and its group id selects the action in
        // onContextItemSelected: 15 play, 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share. Nothing is added for an invalid position.
        if ((playlist != null) && playlist.isValidIndex(listPosition))
        {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(15, listPosition, 0, R.string.audio_context_menu_play);
                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNotGsmPhone to be true, which matches the check in
            // setRingtone.
            if (ringtoneEnabled && isNotGsmPhone())
            {
                menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Created once with an empty text; setText then fills in each message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts the track at a list position. The playlist index is set first so the list shows the
     * selection even without a service; the service then gets the local playlist and a play intent
     * carrying the index, and is bound if it isn't already. Position 3, for example, travels as
     * TRACK_INDEX 3.
     */
    private void playTrack(int position)
    {
        // Set index first for GUI
        if (playlist != null) playlist.setCurrentIndex(position);

        // The list is expected to have an adapter; with none, item is null and nothing is sent to
        // the service.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; a null item, as for a bad position, stops the play
        // request.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);

            // Start or unpause selected track in audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the track to start from this extra.
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulled so that updateSeekBar reloads the title for the new track.
            trackTitleView = null;

            // Bind to the audio service if it's not already bound
            if (!serviceBound)
            {
                // The bind reuses the play intent; updateSeekBar then runs from
                // onServiceConnected.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up only until it's found, so later calls skip the search.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    // Blinky timer stuff for current time indicator when paused
    private final Handler handler = new Handler();
    /**
     * The visibility the blink tick applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the event name: "Audio" lowercased gives "audio", plus "_event" gives "audio_event".
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio160188_activity_title);
    }

    /**
     * Set in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the toolbar's palette color and text color. A color of -1 means none was found, so
     * the controls' background is left alone, but applyColors still runs and, for a textColor of
     * -1, falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // If a color was found, change music controls color to match
        if (color != -1)
        {
            // Stored before it is applied, for use with the transport controls.
            toolbarColor = color;
            LinearLayout transportControls = (LinearLayout) findViewById(R.id.music_controls);
            if (transportControls != null)
            {
                transportControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Stores the title before touching the view, so it is saved across recreation even if the view
     * isn't there yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * as JSON. It starts from an empty playlist carrying the id, the current modes and this
     * class's name, and the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio160188_PlaylistManager.class);

        // The shell holds no tracks; the manager fills it from the resource arrays given as
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio160188/playlist_630567_547916_160188";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Must be set before startService, because the manager takes the playlist from this static
        // slot, not from the intent.
        Audio160188_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids are sent rather than contents, so the manager reads the arrays itself.
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio160188_track_files);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio160188_track_titles);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio160188_track_descriptions);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio160188_track_types);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Audio160188_playlist.json");
        // The expanded playlist is written to the same file that LOAD reads in onCreate.
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress shows until hideRefreshAction runs on the EXPANDED or ERROR_EXPANDING
        // broadcast, or in onStop.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and only
     * swapping its playlist afterwards, then restores the saved scroll position. A pending
     * auto-start plays track 0 if the service is stopped, or paused on another playlist.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            // Set adapter if needed
            if (recyclerView.getAdapter() == null)
            {
                // The layout row resource is fixed here; this is the only place the adapter is
                // created, which is why other code can cast it to EpisodeListAdapter.
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio160188));
            }
            else
            {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Swapping the playlist keeps the adapter and its state.
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore previous scroll position after the adapter is set
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Written by savePosition; 0 when nothing was saved.
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(scrollPosition);
            }

            // Needs both a playlist and a service; otherwise the flag stays set for the next sync.
            if (awaitingSync && (playlist != null) && (audioService != null))
            {
                boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackStopped = audioService.isStopped();
                boolean trackPaused = audioService.isPaused();

                // A track paused on this same playlist is left paused, so the user's place isn't
                // lost.
                if (trackStopped || (trackPaused && !sameAsCurrentPlaylist))
                {
                    playTrack(0);
                }

                awaitingSync = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. The fallbacks to the playlist
     * and the service apply only if the stored lookup gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", 0);
        // valueOf throws IllegalArgumentException for a stored name that isn't a RepeatMode
        // constant.
        if (settings != null) mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // Reached only when no preferences object is returned.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored, with the same fallback
     * order as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Load saved shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioActivity", 0);
        if (settings != null)
        {
            // valueOf throws for a stored name that isn't a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under listIndex for refreshList, plus the playlist's
     * playback state and current index. Nothing is written without a layout manager.
     */
    private void savePosition()
    {
        int scrollPosition = 0;
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list.
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Stored as 0 in that case, so the list later scrolls to the top.
            if (scrollPosition == RecyclerView.NO_POSITION) scrollPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollPosition);
                    // Also, write back playlist state
                    if (playlist != null)
                    {
                        // Stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as the local one, whether it is playing,
     * paused or stopped; false without a service or playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Feature switches, all on; they gate the context menu entries, their handlers and the share
     * action in the menu bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Gives the display name for a RingtoneManager type, used in the refusal toasts.
     */
    private String permissionTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            // Callers pass only the three RingtoneManager types, so this throw is reached only for
            // some other value.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Below API 23 (M) the permission isn't granted at run time, so this counts as held.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * True when there's no TelephonyManager or the phone type isn't 0, the platform's
     * TelephonyManager.PHONE_TYPE_NONE.
     */
    private boolean isNotGsmPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony manager is treated the same as one with a radio.
        return (manager == null) || (manager.getPhoneType() != 0);
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * startProgressWhenReady if the menu isn't built yet.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            // The compat helper is used for the menu item's action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Menu isn't ready yet, so start it when it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one and always drops any deferred request.
     */
    void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu, so a later onCreateOptionsMenu doesn't show stale progress.
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play buttons with the service. The bar is enabled
     * only while the service holds this playlist; if the track is prepared it gets the duration,
     * position and total time, and the progress loop is started when playing. The change listener
     * is attached again on every call.
     */
    private void updateSeekBar()
    {
        // Looked up afresh each time, since onStop nulls the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar of another playlist's track is left disabled so the user can't seek in it.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Before preparation the duration isn't known, so the bar just sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only while the title view hasn't been cached, which
                    // playTrack and onStop arrange by nulling it.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position; the bar and label show the start.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second loop in progressRunnable; it stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // Progress is reset, but max keeps its earlier value.
                    seekBar.setProgress(0);
                }

                // Only user drags are acted on; progress set in code reports fromUser as false and
                // is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // The label follows the drag even if the service has moved to another
                        // playlist, but the seek itself happens only for the current one.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // The bar's max is the service's duration, so progress is passed
                                // to seekTo in the same units.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // The buttons follow the service's actual state each time the bar is synced.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled while another playlist, or none, is loaded in the service.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the return from the write settings screen (request code 50). If the permission is
     * now held, the stored sound request moves on to the storage permission step; otherwise it is
     * dropped. Other results pass to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Whether it was granted is checked again rather than read from resultCode, since the
        // settings screen's result code doesn't say.
        if (requestCode == 50)
        {
            // Continue the pending request once write settings permission is granted
            if (canWriteSettings())
            {
                // Both values must still be set; a dialog cancel may have cleared them.
                if ((pendingRequestCode != -1) && (pendingPosition != -1))
                {
                    requestWritePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                // Permission was denied, so give up
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        // Always forwarded, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the local playlist to the JSON file through the manager service; the playlist is
     * passed through the static slot before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.SAVE", null, this, Audio160188_PlaylistManager.class);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Audio160188_playlist.json");
        // Must come before startService, as in expandPlaylist.
        Audio160188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dispatches the transport and mode buttons. Play, pause and stop send intents to the service.
     * Previous and next go to the service when it holds this playlist, and otherwise only move the
     * local selection. Shuffle toggles its mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        // A null view does nothing.
        if (v == null) return;

        int id = v.getId();
        // Play does nothing until the service is connected.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Set playlist in case it's been expanded
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, playback starts at index 0.
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", position);
                // Also set as a field above, so the service sees the same player type either way.
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop go as intents even when the service is playing another playlist.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, the service moves the track and its broadcasts
            // update the list.
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            // Current playlist is playing, so let the service move to the previous track
            if (playingCurrentPlaylist)
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // Otherwise only move the selection in the list
            else
            {
                if (playlist != null)
                {
                    // Only the local index moves; nothing plays until the user presses play.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            // Current playlist is playing, so let the service move to the next track
            if (playingCurrentPlaylist)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // Otherwise only move the selection in the list
            else
            {
                if (playlist != null)
                {
                    // Passed as a manual advance, separate from advancing at the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Decides from the stored mode, not from the playlist, so the toggle stays right when
            // the two differ.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Any mode outside the three cases leaves the setting unchanged.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                // Off to single track
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                // Single track to all tracks
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                // All tracks to off
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Carries out context menu actions. The item id is the list position and the group id the
     * action; unknown groups and position -1 go to the superclass. Groups 1 to 3 start the
     * sound-setting permission chain; others share, show info, download, cancel, play, pause,
     * stop, restart or delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the list position, as set by menu.add(group, listPosition, ...) in
        // onCreateEpisodeContextMenu; the group id selects the action.
        int position = item.getItemId();
        boolean handled;
        // Every handled group sets handled to true below; only the default case returns the
        // superclass's answer directly.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // The chain is: write settings permission (API 23 and up), then storage write
                // permission, then setRingtone. The request code 1, 2 or 3 travels with the
                // position through each step.
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Already able to write settings, so the chain goes straight to the
                        // storage step.
                        if (canWriteSettings())
                        {
                            requestWritePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares the row's text, built the same way as the menu bar share fallback.
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null)
                            {
                                String message = nowPlayingText(selected);
                                // nowPlayingText wraps even an empty description in listening_to;
                                // the resource-name fallback uses fallbackNameRes.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, ResourceUtils.getResourceName(this, fallbackNameRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Sets the item to fetch and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            selected.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the track and then plays it, either through the bound cache service
                // or, without one, with a DOWNLOAD intent carrying AUTOPLAY true.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // The third argument is true here and false for group 12,
                                // mirroring the AUTOPLAY extra in the intent fallbacks.
                                cacheService.download(selected.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", selected.uri);
                                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Downloads without playing. With a bound cache service the break leaves the
                // switch before the intent is built.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // This break exits the switch, so the intent below is sent only
                                // without a cache service.
                                cacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", selected.uri);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; there's no intent fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track; 15 is the one onCreateEpisodeContextMenu
                // adds.
                case 14:
                {
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only if this row is the service's current track in this same playlist.
                case 16:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restarts a track. For the service's current track it seeks to 0 and resets the
                // cached progress; for any other row it only resets the cached progress, which
                // needs the cache service.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed;
                        // Matches only the service's current track in this same playlist.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            // Zeroes the saved progress, so the row no longer shows a resume
                            // point.
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the track's cached file through the cache service, or with a DELETE
                // intent when none is bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            if (cacheService != null)
                            {
                                // The break skips the intent fallback below.
                                cacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;

                // Returns at once, so handled isn't set for groups this switch doesn't know.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports the event as handled, even when its checks stopped it from
            // doing anything.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's results. LOADED and EXPANDED install the new playlist with the
     * stored modes, sync it with the service and refresh the list; NOT_LOADED starts an expansion;
     * ERROR with ERROR_EXPANDING hides the progress. PLAYLIST_SAVED is registered but matches no
     * branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Whether the service should get the new playlist, decided before the local playlist
            // is replaced.
            boolean updateService = true;
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it has none or the same one
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }
                // Read before the swap, so the stored modes replace whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio160188_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // The manager leaves the loaded playlist in its static slot; a null there
                    // leaves everything unchanged.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track index onto the new object, then hands the
                    // playlist to the service, unless the service holds a different playlist.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the playlist back with the stored modes
                    // and synced index.
                    savePlaylist();
                    // updateService is true only with a non-null service, so the calls below are
                    // safe from null.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Loaded state may reflect a track already playing, so the seek bar and blink
                    // timer are brought into line.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded playlist: the service keeps a different playlist it
                // already holds.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Taken from the same static slot that expandPlaylist filled.
                Playlist expanded = Audio160188_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when no playlist came back, so the progress view never stays up after
                // an expansion ends.
                hideRefreshAction();
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus name; valueOf throws for any other name.
                String status = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only an expansion error hides the progress; other statuses change nothing.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the service's broadcasts in the controls. It ignores every broadcast unless the
     * service holds this playlist, then handles state changes, position changes, now-playing text
     * and errors. TRACK_CHANGED is registered but matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read before the playlist check; the check below also returns early when there is no
            // service.
            String action = intent.getAction();

            // Make sure we're playing the current playlist
            if (!isPlayingCurrentPlaylist())
            {
                // Broadcasts about another playlist's playback are ignored, so this screen's
                // controls don't show it.
                return;
            }

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A track is starting, so the title is refreshed, pause shows, blinking ends
                    // and the bar and time reset to zero.
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            // Stop blinking and make sure the time is displayed
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // Play shows and the time label starts blinking.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                    break;

                    // updateSeekBar restarts the one-second progress loop, which ended when
                    // playback paused or stopped.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            // Stop blinking and make sure the time is displayed
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Resets bar and time, shows play, stops blinking and blanks the title.
                    case Stopped:
                    {
                        // The bar may have been nulled in onStop and not looked up since.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            // Stop blinking and make sure the time is displayed
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title already showing the no_track text is kept; any other title is
                        // blanked.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action))
            {
                // Change the SeekBar position
                if (seekBar != null)
                {
                    // The service's position is trusted as is; a missing extra reads as 0.
                    int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.formatTime(position);
                    setCurrentTime(time);
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0))
                {
                    // Blank the text while the player is stopped
                    if (audioService != null)
                    {
                        // A new text arriving while stopped is blanked, unless the title already
                        // shows the no_track text.
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                else
                {
                    // An empty or missing text shows the no_track placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Sets up the controls and list, restores saved state, and then either asks the manager to
     * load an expandable playlist or builds the fixed playlist at once. If the manager is already
     * loading, it leaves that alone and shows progress when an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before any content lookup; the title comes from a string resource.
        setToolbarTitle(R.string.Audio160188_activity_title);

        // The controls slot is a ViewStub that gets the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups must follow the stub's inflation, because the buttons live in the inflated
        // layout.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain this RecyclerView; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean showingOrGettingInfo;
        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string is used as it stands, matching onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was under way, which counts the same as
            // the info dialog showing.
            showingOrGettingInfo = (pendingItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog wasn't showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once instead of waiting for a broadcast.
            if (statusText != null) setTrackTitle(statusText);

            // Restored so an expansion's progress can be shown once the new menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            // A fresh start has no info dialog to protect.
            showingOrGettingInfo = false;
        }

        // If the playlist manager is loading the playlist, don't interfere
        awaitingSync = false;
        // True while the manager is already loading this playlist; a second LOAD is then not sent.
        boolean loadingPlaylist = Audio160188_PlaylistManager.isLoading(this);
        if (!loadingPlaylist)
        {
            // Decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio160188_track_types, R.array.Audio160188_track_files);

            if (playlistExpandable)
            {
                // An expandable playlist always offers the refresh action.
                needRefreshAction = true;

                // Don't let the saved playlist expire while track info is being shown
                long expireTimeMillisecs = (!showingTrackInfo && !showingOrGettingInfo)
                        ? 86400000L
                        : 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles once onStart has registered it.
                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.LOAD", null, this, Audio160188_PlaylistManager.class);
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Audio160188_playlist.json");
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. showingOrGettingInfo already
                // includes showingTrackInfo, so the value is 0 whenever info is showing or being
                // fetched.
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMillisecs);
                startService(intent);
            }
            // Otherwise build the static list now
            else
            {
                // A fixed playlist is built here from the same four resource arrays and the stored
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio160188/playlist_630567_547916_160188";
                // fromResources returns the builder that is configured and built below.
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio160188_track_files, R.array.Audio160188_track_titles, R.array.Audio160188_track_descriptions, R.array.Audio160188_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                // A fixed playlist needs no manager round trip, so the list can be filled right
                // away.
                playlist = withTracks.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a restored start keeps the saved flags.
            if (savedInstanceState == null)
            {
                // Both flags get the same value: an expandable playlist needs the refresh action.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio160188_track_types, R.array.Audio160188_track_files);
            }

            // Show refreshing action if playlist manager is expanding current playlist
            if (Audio160188_PlaylistManager.isExpanding(this))
            {
                // Shows progress for an expansion started before this instance existed.
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        // Ads are initialized once per creation; onRestart refreshes them.
        AdManager.initialize();

        // Remember the current orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be missing, in which case lastRotation stays -1.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied first; onToolbarSwatchReady may apply toolbar colors later.
        applyColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog, whose inflated view is kept for
     * onPrepareDialog, and id 3 is the indeterminate progress dialog shown during an info fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // Inflated without a parent; the dialog hosts it.
                View entryView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(entryView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing the flag stops the dialog from being reshown after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();

                // Kept so onPrepareDialog and onSaveInstanceState can reach the info views and
                // their scroll.
                trackInfoView = entryView;
                break;

            case 3:
                // Cancelling it stops the running fetch.
                ProgressDialog dialogProgress = new ProgressDialog(this);
                dialog = dialogProgress;
                dialogProgress.setMessage(getString(R.string.getting_track_info));
                dialogProgress.setIndeterminate(true);
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface curDialog)
                    {
                        // Only a running fetch is cancelled and cleared; with no task, the cancel
                        // just closes the dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Other ids go to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share item to the bar when sharing is on, and keeps the
     * refresh item only for an expandable playlist, starting its progress view if that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share button action bar options
        if (shareMenuEnabled)
        {
            // Share is shown as an always-visible bar action with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is shown while the playlist is being expanded
        if (needRefreshAction)
        {
            // The item stays null when the menu has no refresh entry, which showRefreshAction
            // checks.
            refreshItem = menu.findItem(R.id.refresh);
            // Carries out a progress request made before the menu existed.
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            // Cleared so the progress helpers don't act on an item that has been removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stop any running task
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Cleared whether or not a task was running.
        pendingItem = null;

        // Binding was already undone in onStop; this only drops the field.
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands again; go-to-current
     * scrolls to the current row; share builds a listening message; the repeat and shuffle items
     * set modes without a toast; stop sends a stop intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The position is saved first, so refreshList can return to it after expansion.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // isPlayingCurrentPlaylist guarantees a non-null playlist before its index is read.
            case R.id.goto_current_track:
                // Scrolls to the current row while the service holds this playlist
                if (isPlayingCurrentPlaylist() && (playlist.getCurrentIndex() != -1))
                {
                    // Offset 0 puts the current row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The message comes from the service's now-playing text and URL when a track is
            // prepared, otherwise from the playlist's current item, and finally from the resource
            // name for fallbackNameRes.
            case R.id.share:
            {
                // Build message
                String message = "";
                // The service's text is used only when a track is prepared and the text isn't the
                // no_track placeholder.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    // The URL is added only for items that ask to show it.
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.showsUrl())
                    {
                        if (message.length() > 0) message += " ";
                        message += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used only when the service has nothing prepared and the playlist has a
                    // current index.
                    message = nowPlayingText(playlist.getCurrentItem());
                }

                // The last fallback passes fallbackNameRes, which defaults to -1.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ResourceUtils.getResourceName(this, fallbackNameRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The repeat items count as handled only when a playlist exists; otherwise the event
            // passes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle items leave handled false, so the superclass also receives these selections
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items, and the shuffle items, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs after the superclass, while the layout manager still exists.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For id 2, fills each section of the info dialog and hides it when its text is empty,
     * restoring the scroll after layout. For id 3, starts the info fetch for pendingItem: a stream
     * query for live streams, an asset query for asset items, and a remote query otherwise.
     * Without a pending item, a posted callback runs instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Filling happens only while showingTrackInfo is true and the view exists.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing title shows the track_has_no_title text instead of leaving the
                    // field empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together, so an empty section
                // leaves no gap.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section holds the block built by applyTrackInfo and is hidden for
                // non-stream items, whose block is empty.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after layout; scrolling earlier would
                            // be cut short by the unmeasured content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Read into a local, so clearing the field elsewhere doesn't affect this pass.
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried by URL; other items by asset or remote file.
                boolean isLiveStream = item.type.isLiveStream();

                if (isLiveStream)
                {
                    // Don't query again a stream URL that already failed
                    if (isNewUrl(item.uri))
                    {
                        // Set again so the field still names this item while the task runs.
                        pendingItem = item;
                        // The callback receives this activity and the item the fetch is for.
                        Audio160188$16 callback = new Audio160188$16(this, item);
                        DownloadTask task = new DownloadTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // A URL that already failed is not queried again; the dialog opens with
                        // empty stream info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio160188$17 callback = new Audio160188$17(this, item);
                    // Asset items are read through an asset file descriptor; others go through
                    // RemoteInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            // Add asset folder to file name if needed
                            String path = item.uri;
                            // The playlist must exist here, since the folder is read without a
                            // null check.
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                path = folder + "/" + path;
                            }

                            // With folder "audio" and uri "track.mp3", for example, the asset
                            // opened is "audio/track.mp3"; with no folder, the uri is used as is.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On an open failure the fetch state is cleared and a posted callback,
                            // built with the item, runs on the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Audio160188$18(this, item));
                        }
                    }
                    else
                    {
                        // The remote task gets the item's uri as its only argument.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, as when the field was cleared before the dialog was
                // prepared, a posted callback runs instead.
                if (handler != null) handler.post(new Audio160188$19(this));
            }
        }
    }

    /**
     * Checks the stored shuffle and repeat modes in their submenus each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // If shuffle mode item exists, check the current choice below it
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                // Anything other than SEQUENTIAL checks the shuffle-on item.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem mode = subMenu.findItem(itemId);
                if (mode != null) mode.setChecked(true);
            }
        }

        // If repeat mode item exists, check the current choice below it
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any mode not listed checks the off item.
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = subMenu.findItem(itemId);
                if (mode != null) mode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request. For codes 1 to 3 the sound is set only when the
     * first result is granted; other codes go to the superclass. The pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                // An empty results array, which the platform sends when the request is
                // interrupted, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        // Cleared for every code, including those the superclass handled.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Runs when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads refresh only when the playlist is expandable.
        if (playlistExpandable) AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the track info fields, the refresh flags and the title text,
     * under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is running; onCreate reads a missing key as null.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key string is used as it stands, matching onCreate.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Also save scroll position of the track info text
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The live scroll offset is captured here, because the field isn't updated while
                // the user scrolls.
                trackInfoScrollY = scrollView.getScrollY();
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
     * Reads the play mode, binds to AudioService unless bound or binding, registers the three
     * receivers if they aren't already registered, and syncs the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a change made elsewhere takes effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to playback service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection doesn't bind
            // again.
            serviceBinding = true;

            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver for audio service if needed
        if (audioServiceReceiver == null)
        {
            // Registered here and unregistered in onStop, so service broadcasts reach the activity
            // only while it is started.
            IntentFilter intentFilter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR");
            // The default category is added to the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Registered before any manager result can arrive for a load started in onCreate.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so it usually just disables the bar until
        // onServiceConnected syncs it.
        updateSeekBar();
    }

    /**
     * Tears down what onStart set up, in order: saves an expandable playlist unless a save is
     * already under way, cancels the cache task, unbinds the service, unregisters the receivers,
     * drops cached views and hides progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // If playlist has tracks, save playlist
        if (playlistExpandable && !Audio160188_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is already saving, to avoid starting a second save.
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; the task's loop checks isCancelled
        // on each item.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding here means audioService may still be set while unbound until the next connect
        // or onDestroy.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is nulled after unregistering, so onStart registers a fresh one.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // No progress view stays up while the activity is stopped.
        hideRefreshAction();
    }

    /**
     * Carries the service's current track over to a newly loaded playlist, then hands that
     * playlist to the service. Callers pass the playlist field itself, so this.playlist and the
     * parameter are the same object. If the service holds a different playlist, it returns without
     * handing anything over.
     */
    private void syncPlaylist(Playlist playlist)
    {
        // Keep the track the service is playing selected in the new playlist
        if ((audioService != null) && (playlist != null))
        {
            // With no service playlist, the new playlist is given to the service directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service's playlist equals this one, only the playback state is copied
                // below.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // If the new playlist isn't the service playlist, do nothing
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // See if current service track is at the same position on the new playlist
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is reused when its item there is the current item.
                    // Otherwise the current item is searched for in the new playlist, first as an
                    // item and then by uri. For example, with the service at index 4 whose item is
                    // X, the new playlist's index becomes 4; if the service's index is -1 while it
                    // plays X and X sits at 6 in the new list, 6 is used.
                    if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // The uri search below is a second try for when the item itself isn't
                            // found.
                            position = playlist.indexOf(item);
                            if (position == -1)
                            {
                                // Still -1 if the uri isn't in the playlist either.
                                position = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // An index of -1, or any other invalid one, leaves the playlist's own index as
                    // it was.
                    if (playlist.isValidIndex(position))
                    {
                        playlist.setCurrentIndex(position);
                    }
                }
                // Copied so the list rows show the service's play state.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // The service ends up with the same object as the activity, so later index changes are
            // shared.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * The empty body means the superclass's version doesn't run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
