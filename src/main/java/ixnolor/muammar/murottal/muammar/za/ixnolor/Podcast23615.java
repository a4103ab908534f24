/*
 * Runs a podcast episode list: a Playlist is shown through EpisodeListAdapter, played by a bound
 * AudioService, downloaded by a bound AudioCacheService, and loaded, expanded and saved by
 * Podcast23615_PlaylistManager, which reports back by broadcast. The playlist field is the shared
 * state. Manager broadcasts replace it, onServiceConnected and syncPlaylistWithService reconcile
 * it with the service's playlist, and CacheRefreshTask walks it in the background to align cache
 * flags and statuses with files and playback. onStart binds both services and registers four
 * receivers; onStop saves, cancels the refresh task, unbinds and unregisters. Context menu entries
 * carry an action in the group id and a playlist index in the item id.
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
 * refreshAdapter passes this activity as the first three EpisodeListAdapter constructor arguments,
 * so the adapter calls back into onEpisodeClick and onCreateEpisodeContextMenu here, while onClick
 * serves the player buttons.
 */
public class Podcast23615 extends AndromoActivity
        implements View.OnClickListener,
                   EpisodeListAdapter.EpisodeClickListener,
                   EpisodeListAdapter.ContextMenuCreator,
                   ListenerHost.OnPlaylistChangeListener,
                   ListenerHost.PlaylistEventListener {
    /**
     * Static, so it is shared by every instance; when false, onCreateEpisodeContextMenu leaves out
     * the "download and play" (group 11) and "download" (group 12) entries.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Used only by isParentReachable, which passes this activity and the "material" key to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Passed to ResourceUtils.getResourceName to build the fallback share text when a description
     * comes out empty, both in the share context action and in the toolbar share item.
     */
    int defaultShareIndex = -1;
    /**
     * Carries the ringtone request across the permission dialogs, the system settings screen and
     * onRequestPermissionsResult: 1 is ringtone, 2 notification sound, 3 alarm, and -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist index of the chosen episode, because
     * onContextItemSelected passes the menu item id (the index) as requestType; -1 means nothing
     * is pending.
     */
    private int pendingRequestType = -1;
    /**
     * May be replaced by the service's own instance in onServiceConnected, so the activity and
     * AudioService then share one object with one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Set when showRefreshAction runs before refreshMenuItem exists; onCreateOptionsMenu checks it
     * and starts the refresh spinner once the item is found. It is kept in the saved instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * onCreate sets this to false. When it is true, onServiceConnected and refreshAdapter each
     * start track 0 and then clear the flag, so the first track starts at most once per set.
     */
    private boolean pendingExpand;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set from
     * playlistExpandable in onCreate and restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * Chooses the path in onCreate: when true the playlist comes from the manager's saved file or
     * expansion, and when false it is built straight from the resource arrays. It also gates the
     * save in onStop and AdManager.refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheSnapshot;
    /**
     * Holds the most recently started refresh task; every launch replaces it, and onStop cancels
     * whichever one is current.
     */
    private Podcast23615.CacheRefreshTask cacheTask;
    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast is created lazily and reused by setRepeatMode, so each new repeat message updates
     * the same toast's text instead of creating another.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Updated by onToolbarSwatchReady, which ignores a background color of -1 and keeps the
     * previous value.
     */
    private int toolbarColor;
    /**
     * Last error text put into the track title view; onSaveInstanceState writes it and onCreate
     * shows it again after recreation.
     */
    private String statusText;

    /**
     * Builds "podcast_event" ("Podcast" lowercased plus "_event").
     */
    private static String eventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Supplies the shuffle mode given to every playlist built or loaded here: in onCreate, in
     * expandPlaylist and in both playlist-manager receiver branches.
     */
    private Playlist.ShuffleMode currentPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playbackOrder == null) {
            // Try getting it from the currently-active playlist.
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            }
            else {
                // If we don't have an active playlist, get playing mode from the audio service.
                if (audioService != null) {
                    playbackOrder = audioService.getShuffleMode();
                }
                else {
                    playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playbackOrder;
    }

    /**
     * True between onServiceConnected and onStop (or a disconnect); onStop unbinds only when it is
     * set.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService call so startAudioService and playTrackAt do not bind a second
     * time while a connection is still on its way; onStop clears it together with audioBound.
     */
    private boolean audioBindPending = false;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * This flag and the two after it gate the ringtone, notification and alarm actions (groups 1,
     * 2 and 3) in onContextItemSelected; while false those groups do nothing but still count as
     * handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both adding the share entry (group 4) in the context menu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and
     * onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshAction and hideRefreshAction check for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation read once in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set when the connection arrives, and cacheBinding from bindService until
     * onStop; onStart binds only when both are false, so a restart does not bind twice.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The connection reconciles the service's playlist with this screen's playlist as soon as the
     * binder arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read through the binder's serviceReference and checked for
            // null before any use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // Reconciliation needs both a playlist and a service; without a playlist only the menu
            // is refreshed.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist, it is adopted only when it is
                // the same playlist, so playback continues where it left off; a different playlist
                // in the service is left as it is.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // The audio service has an active and non-empty playlist.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Replaces the local playlist with the service's object and points the
                        // adapter at it, so rows show the service's current index and state.
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else {
                    // The audio service has no active playlist. Give it the current playlist.
                    audioService.setPlaylist(playlist);
                    // The service had no playlist or an empty one, so it is given this screen's
                    // playlist along with the same player type and caching setting used elsewhere.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Starts a fresh cache pass so that rows for the track now playing are marked
                // PLAYING, STREAMING or PAUSED.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }

                // Plays the first track once the service exists, then clears the flag so it
                // happens only once.
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            // Enable/disable menu items, depending on whether we're playing.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the cache service from the binder, as the audio connection does.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file name is "Podcast23615_cache.dat"; the LOADED branch of
            // AudioCacheServiceReceiver compares the broadcast file name against this same string.
            String cacheName = "Podcast23615" + "_cache.dat";
            // Points the cache service at this screen's cache file before anything else reads or
            // changes its entries.
            audioCacheService.switchCache(cacheName);

            if (audioService != null && playlist != null) {
                // When the service is already playing this screen's playlist, caching is turned
                // back on for it.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // We were already playing the audio service's playlist. Keep it going.
                    audioService.setCacheEnabled(true);
                }
            }

            // Listen for cache changes so we can update our playlist items.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter becomes a listener of the cache service so rows can follow changes
                // to cache items.
                adapter.setCacheListener(audioCacheService);
            }

            // Starts a cache pass now that the cache service is available, since CacheRefreshTask
            // does nothing without it.
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // Drops the snapshot and detaches the adapter so no row keeps reading a disconnected
            // cache service.
            cacheSnapshot = null;

            // Stop listening for cache changes.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((CacheListener) null);
            }
        }
    };

    /**
     * Runs on a background thread, reading the activity's playlist and both services, and returns
     * whether any cache entry changed so onPostExecute can redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache entry is changed on this pass.
            boolean resultChanged;

            // Without a playlist or a cache service the pass changes nothing and returns false.
            if (playlist != null && audioCacheService != null) {
                boolean storageMounted = StorageUtils.isStorageAvailable();
                boolean autoCacheEnabled = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Status updates for the current track apply only when the service is playing
                    // this playlist; otherwise a placeholder item is used, and every PLAYING or
                    // STREAMING entry is treated as stale.
                    boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = playingFromPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = playlist.size();
                    resultChanged = false;

                    // Checks isCancelled on every item, so a cancelled pass stops part way and
                    // returns whatever it has already changed.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem curItem = playlist.getItem(i);
                        if (curItem != null) {
                            String curUri = curItem.uri;
                            boolean isCurrentTrack = curItem.isSameAs(currentTrack);

                            if (audioCacheService.containsItem(curUri)) {
                                // The track is present in the cache. Make various updates, as necessary.
                                CacheItem curCacheItem = audioCacheService.getItem(curUri);

                                // The item is marked as saved, but its file can't be found.
                                if (curCacheItem.saved && !(storageMounted && isCachedFilePresent(curUri))) {
                                    audioCacheService.setItemSaved(curUri, false);
                                    resultChanged = true;
                                }

                                CacheItem.CacheState cacheState = curCacheItem.state;

                                // With auto-download on, a QUEUED entry starts its download here,
                                // but only for remote items that are not live streams.
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Auto-cache is enabled, and the current item is queued in the cache.
                                    // If it's not a live stream, kick off the download.
                                    if (curItem.isRemote() && !curItem.type.isLiveStream()) {
                                        audioCacheService.download(curItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingFromPlaylist || !isCurrentTrack)) {
                                    // We're not playing this track - transition it out of the PLAYING/STREAMING state.
                                    audioCacheService.setItemStatus(curUri, CacheItem.CacheState.STOPPED);
                                    resultChanged = true;
                                }
                            }

                            // The current track's status follows the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED, and any other state leaves it unchanged. Because this
                            // marks a change on each pass while playing or paused, the list is
                            // redrawn every time.
                            if (playingFromPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(curUri, CacheItem.CacheState.STREAMING);
                                        resultChanged = true;
                                    }
                                    else {
                                        audioCacheService.setItemStatus(curUri, CacheItem.CacheState.PLAYING);
                                        resultChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(curUri, CacheItem.CacheState.PAUSED);
                                    resultChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service instance we don't know the currently-playing track,
                    // so just check cache items to see if they're downloaded.
                    int cnt = playlist.size();
                    resultChanged = false;

                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem curItem = playlist.getItem(i);
                        if (curItem != null) {
                            String curUri = curItem.uri;

                            if (audioCacheService.containsItem(curUri) && audioCacheService.getItem(curUri).saved
                                    && !(storageMounted && isCachedFilePresent(curUri))) {
                                audioCacheService.setItemSaved(curUri, false);
                                resultChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                resultChanged = false;
            }

            // The boxed result is read back in onPostExecute.
            return new Boolean(resultChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean resultChanged = (Boolean) object;

            // If the cache was modified, notify the adapter to change views as necessary.
            if (!isCancelled() && resultChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called from the background pass. It returns false for a null or empty URI or when no cache
     * service is bound; otherwise it checks that the file at the cache service's path for that URI
     * exists.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True only when both services' state is known and the service holds the same playlist as this
     * screen; receivers and buttons use it to decide whether to act on the service or only on the
     * local playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * The intent carries only the file name, so the playlist object itself is handed to the
     * manager through the static setCurrentPlaylist before the service starts. The name
     * "Podcast23615_playlist.json" is the same one the LOAD request in onCreate and expandPlaylist
     * use.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.SAVE",
                null, this, Podcast23615_PlaylistManager.class);
        String filename = "Podcast23615_playlist.json";

        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
        Podcast23615_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds share text as the title, optional details in parentheses, then the URI. For example,
     * title "Ep 1", artist "A", album "B", no date and URI "u" give "Ep 1 (A, B) u". Without a
     * title the URI alone is used, or an empty string, and every result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String description;

        if (audioItem != null) {
            description = audioItem.title;

            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    // The details follow a fixed order, artist, album, date, joined by ", ", and
                    // only the present ones appear; the parentheses are added only when at least
                    // one is present.
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasDate) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date without the time.
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    else if (hasAlbum) {
                        description += album;

                        if (hasDate) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    else if (hasDate) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }

                    description += ")";
                }

                // Here the description already holds the non-empty title, so a space always
                // separates it from the URI.
                if (description.length() > 0) {
                    description += " ";
                }

                description += audioItem.uri;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
                else {
                    description = "";
                }
            }
        }
        else {
            description = "";
        }

        // Every path, the empty one included, goes through this wrapper, so the returned text is
        // the listening_to message with the description filled in.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Applies the mode to the service, when bound, and to the playlist, then stores its name under
     * "REPEAT_MODE" in the preferences file named by the string below. A null or empty msg makes
     * the change silent, as the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Persist the repeat mode to shared preferences.

        SharedPreferences sharedPref = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast is shown.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * menuItemId is the playlist index of the chosen episode. Each failed check (storage not
     * mounted, no playlist, invalid index, live stream, ringtone on a device without telephony)
     * shows a long toast; otherwise SetRingtoneService receives the item, the playlist folder and
     * the ringtone type.
     */
    private void setRingtone(int menuItemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                        boolean tmIsMobile = true;
                        // A device reporting PHONE_TYPE_NONE has no telephony; when the
                        // TelephonyManager is null the device is still treated as a phone.
                        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            tmIsMobile = false;
                        }

                        // Only the plain ringtone type is refused on a device without telephony;
                        // notification and alarm sounds still go ahead.
                        if (!tmIsMobile && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Non-phone devices cannot set ringtones.
                            String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Records the request first so later callbacks can pick it up. With the permission already
     * held it acts at once and clears the pending state; otherwise it asks, with a rationale
     * dialog when the system suggests one, and the answer arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The positive button asks for the permission using the stored pendingRequestCode; the
            // negative button, any other button and cancelling all clear the pending request.
            if (shouldShow) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast23615.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; requestType is the
            // episode index that setRingtone expects.
            switch (requestCode) {
                case 1:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Always shows the explanation dialog first. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with the storage step when the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for granting the write-settings permission.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The "package:" URI makes the settings screen open for this
                                // application's own package.
                                intent.setData(Uri.parse("package:ixnolor.muammar.murottal.muammar.za.ixnolor"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Only the first grant result is checked because a single permission is requested. A denial
     * does nothing, and the pending request is cleared for every request code, those handed to
     * super included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, as the callers'
     * switch statements do.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * setRingtone is only ever called with the three RingtoneManager types, so the exception
     * branch marks a caller passing any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Reacts to cache-service broadcasts: redraws rows, starts playback after an autoplay
     * download, reports deletions and errors, and reruns the refresh pass when this screen's cache
     * file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change just rebinds every row, which re-reads the cache states.
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike; the URI names the item the
                // broadcast is about.
                String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    int position = -1;

                    if (playlist != null) {
                        position = playlist.indexOfUri(uri);
                    }

                    // Acts only when the URI belongs to this playlist (position is not -1) and the
                    // broadcast carries AUTOPLAY true, the key that context action 11 sets when it
                    // starts a download through an intent.
                    if (position != -1 && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }

                        // Playback is started through an explicit PLAY intent holding the track
                        // index and player type, and startAudioService then binds unless a binding
                        // already exists or is pending.
                        Intent audioIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.PLAY", null, Podcast23615.this, AudioService.class);
                        audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                        startService(audioIntent);
                        startAudioService();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only for a URI that belongs to this playlist.
                String uri = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast23615.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache service reports loads of any cache file, so only a load of this
                // screen's "Podcast23615_cache.dat" starts a new refresh pass and redraw.
                String fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                String cacheName = "Podcast23615" + "_cache.dat";

                if (fileName != null && fileName.equals(cacheName)) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR".equals(action)) {
                // A cache error is shown only when the broadcast carries a non-empty message.
                String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast23615.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's playback does not move this list or its seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                // A state change only triggers a redraw; the rows read the new state when they
                // rebind.
                if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                    int playerType = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while seekBar is set; onStop sets it to null.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        // The time view is looked up lazily and cached, because onStop drops view
                        // references.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                }
                else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do here.
                }
                else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                }
                else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.ERROR".equals(action)) {
                    // A player error replaces the track title text through showStatusText, which
                    // also keeps it for recreation.
                    String message = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                    if (message != null) {
                        showStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState saves it, then writes it to the track
     * title view, finding that view again after onStop or playTrackAt has cleared the reference.
     */
    private void showStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Routes the player buttons. Play, pause and stop need a bound service; previous and next act
     * on the service when it plays this playlist, and otherwise move the local playlist's current
     * index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // The service is given this playlist before the play intent, so TRACK_INDEX (the
            // playlist's current index, or 0 with no playlist) refers to this list.
            if (viewId == R.id.play) {
                // Tell the audio service to start playing the current playlist item.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast23615.this, audioService.getClass());
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    eventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast23615.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast23615.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Without a service playing this playlist, previous only moves the highlighted
                // track and redraws; no audio starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast23615.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(Podcast23615.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast23615.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // A MANUAL advance is used for next, as opposed to an automatic advance at the
                    // end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(Podcast23615.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                String msg;

                if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                String msg;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Each case maps a mode to its successor (OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF) and applies it through setRepeatMode, which also
                // persists it and shows the message.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces this screen's
     * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The comparison runs against the old playlist, before the field is replaced
                // below, so it records whether the service was free or playing this screen's
                // previous list.
                boolean updatePlaybackState = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Podcast23615.this.playlist)) {
                        updatePlaybackState = true;
                    }
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // The loaded playlist arrives through the manager's static holder, not in the
                // broadcast intent.
                Playlist playlist = Podcast23615_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // Repeat is reset to OFF on every load, while the shuffle mode comes from
                    // currentPlaybackOrder.
                    repeatMode = Playlist.RepeatMode.OFF;
                    shuffleMode = currentPlaybackOrder();

                    // Now assign the new playlist to the adapter.
                    Podcast23615.this.playlist = playlist;
                    Podcast23615.this.playlist.repeatMode = repeatMode;
                    Podcast23615.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state over into the new
                    // list before the adapter is refreshed.
                    syncPlaylistWithService(Podcast23615.this.playlist);

                    refreshAdapter();

                    // The freshly loaded playlist is written back to "Podcast23615_playlist.json"
                    // right away.
                    savePlaylistToFile();

                    // Only when the service was free or was playing this screen's old list does it
                    // get the new list with the player type set.
                    if (updatePlaybackState) {
                        audioService.setPlaylist(Podcast23615.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Enable/disable menu items, depending on whether we're playing.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We didn't get a copy of the playlist from our saved playlist. Refresh it.
                expandPlaylist();
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch, but without savePlaylistToFile, because
                // expandPlaylist already passes SAVE_AFTER_EXPANDING to the manager.
                boolean updatePlaybackState = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Podcast23615.this.playlist)) {
                        updatePlaybackState = true;
                    }
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist = Podcast23615_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    shuffleMode = currentPlaybackOrder();

                    // Now assign the new playlist to the adapter.
                    Podcast23615.this.playlist = playlist;
                    Podcast23615.this.playlist.repeatMode = repeatMode;
                    Podcast23615.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Podcast23615.this.playlist);

                    refreshAdapter();

                    if (updatePlaybackState) {
                        audioService.setPlaylist(Podcast23615.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Enable/disable menu items, depending on whether we're playing.
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no playlist came back.
                hideRefreshAction();
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // Only an expansion error stops the refresh spinner; any other status
                        // leaves it running.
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

    // Synchronizes the audio service's playlist and playback state with the given playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no service playlist, the new list is simply handed over. A service playing a
        // different playlist is left alone and the method returns early without handing anything
        // over; otherwise the service's current track is located in the new list and the list is
        // given to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // At both call sites the playlist field already holds newPlaylist, so an equal
                // service playlist needs no index search.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing a different playlist, so nothing is handed over
                        // and its playback is untouched.
                        return;
                    }

                    // Try to find the most-recently-played item in the new playlist.
                    int index = audioPlaylist.getCurrentIndex();

                    // The service playlist's own current index is trusted only while the new
                    // playlist holds the item the service is playing at that index. Otherwise the
                    // playing item is looked up in the new playlist, first by item equality and
                    // then by URI, so a rebuilt item with the same URI is still found.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // For example, if the service's index is 3 but item 3 of the new list is
                        // not the playing item, the playing item is searched for first as an item
                        // and then by URI; if neither finds it, index stays -1.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; otherwise the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Save the playlist's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, or was playing the same one; the early
            // return above skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Scroll offset of the track-info ScrollView; showTrackInfo resets it to 0,
     * onSaveInstanceState captures it, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is up; the OK button and cancelling clear it, and it is
     * saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched; onPrepareDialog reads it to start a task, and it
     * is saved under "GettingTrackInfo" while set.
     */
    AudioItem pendingItem;

    /**
     * Compared against item URIs by isNewHtml and kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean timeVisible = false;
    /**
     * Each run swaps the time view's visibility: when timeVisible is false the view is hidden and
     * the flag set to true, so the next run shows it again.
     */
    private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Inverts the flag for the next run.
                timeVisible = !timeVisible ? true : false;
            }
        }});

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every 1000
     * ms while the service plays; once playback stops or the seek bar is cleared, the loop ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getCurrentPosition();

                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(currentSeekPosition));
                        }
                    }
                    else {
                        // A position of -1 from the service still goes into the seek bar, while
                        // the time text shows "0:00".
                        seekBar.setProgress(currentSeekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // For TRACK_INFO
    String trackInfoTitle;
    /**
     * These track-info strings are filled by showTrackInfo, drawn by onPrepareDialog, and saved
     * and restored with the instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative indexes are ignored. The episode screen receives the index in its intent and the
     * playlist through the manager's static holder, and the launch runs inside
     * AdManager.runAfterAd.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast23615_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast23615_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.runAfterAd(this, new EpisodeLaunchAction(this, intent));
        }
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri)) {
                    // The item is remote and not downloaded. Add the download and stream options.
                    if (downloadMenuEnabled) {
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while the item
                        // streams.
                        if (isAvailableForCacheOperation(item.uri)) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // "Cancel download" (group 13) appears only while the cache reports
                    // DOWNLOADING.
                    boolean isDownloading = false;
                    String from = item.uri;
                    if (audioCacheService != null) {
                        if (audioCacheService.getStatus(from) == CacheItem.CacheState.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }

                    if (isDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String remoteUri = item.uri;
                    boolean availableForStream = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(remoteUri);
                        // Streaming (group 14) is offered unless the item is already streaming,
                        // downloading, downloaded or playing.
                        if (cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING) {
                            availableForStream = true;
                        }
                    }

                    if (availableForStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // True only for the row that is the current track of the playlist the service
                    // holds.
                    boolean isPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlaylist && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for that row while it plays or is paused, and rewind only
                    // when the service position is past 0; for other rows, rewind depends on
                    // progress stored in the cache.
                    if (isPlaylist &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    // This branch reads the playback state stored in the playlist by
                    // syncPlaylistWithService instead of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Show "Play" unless the audio service is playing the requested track.
                    if (!isPlaylist || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlaylist) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered for the current row in every state except Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete (group 19) is offered only when the cache has the file downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        // The current item is in the cache.
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (group 4) is added for every valid index while sharing is enabled.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False with no cache service. Otherwise true for any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING; STREAMING counts as available.
     */
    private boolean isAvailableForCacheOperation(String uri) {
        boolean available = false;

        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
            if (cacheState == CacheItem.CacheState.QUEUED ||
                    cacheState == CacheItem.CacheState.DOWNLOADING ||
                    cacheState == CacheItem.CacheState.DOWNLOADED ||
                    cacheState == CacheItem.CacheState.PLAYING) {
                available = false;
            }
            else {
                available = true;
            }
        }

        return available;
    }

    /**
     * The item id is the playlist index set in onCreateEpisodeContextMenu. An id of -1 means the
     * item is not one of this screen's, so it goes to super, as do unknown groups. Every group
     * handled here returns true, even when a guard inside skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int index = item.getItemId();
        boolean handled;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // With write-settings access already granted, the storage step runs straight
                    // away and break skips the settings dialog; otherwise the settings dialog
                    // comes first and onActivityResult continues the chain.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // describeItem wraps even an empty description, so this fallback
                                // to the resource-name text is reached only if that wrapped string
                                // is itself empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ResourceUtils.getResourceName(this, defaultShareIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem has to be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch task.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads are started only for remote items that are not live streams.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A bound cache service downloads directly; without one, a
                                // DOWNLOAD intent with AUTOPLAY true starts the service, and
                                // AudioCacheServiceReceiver reads that same key to begin playback.
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            eventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                // break skips the intent fallback once the bound service has taken
                                // the request.
                                break;
                            }

                            Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling needs a bound cache service; there is no intent fallback.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Stream (14) and play (15) share the same path through playTrackAt.
                    playTrackAt(index);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only for the row that is the current track of the service's
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the current track the service seeks to 0 and the stored progress is reset.
                // For any other row only the stored progress is reset, so a later playTrackAt
                // sends SEEK_TO 0.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts it, and the DELETED broadcast later shows the
                                // toast.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }

                            Intent cacheIntent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's result at once, bypassing the handled flag
                    // below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Null HTML counts as not new. For example, with lastBadHtml null any non-null string is new,
     * and a string equal to lastBadHtml is not.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Callable from the info tasks' callbacks as well as from onPrepareDialog. Clearing
     * currentTask and pendingItem first stops onSaveInstanceState from storing a fetch that has
     * finished, and the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            // Post so the dialog is shown by the main thread.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed, not just dismissed, so the next info
                            // request builds a fresh one.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                            String title = "";
                            String album = "";
                            String artist = "";
                            String year = "";
                            String shoutcast = "";

                            // Compares by reference with ShoutcastInfo.empty(), so only a result
                            // holding real data adds the status lines.
                            if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                String eol = System.getProperty("line.separator");

                                if (shoutcastInfo.getSongTitle().length() > 0) {
                                    // The song title goes under the item title after two line
                                    // separators, e.g. "Radio", blank line, "Song".
                                    title = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
                                }
                                else {
                                    title = audioItem.title;
                                }

                                // A non-zero status selects the online text; listener counts and
                                // bitrate follow, one per line.
                                shoutcast = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                shoutcast += eol + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                                shoutcast += eol + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                                shoutcast += eol + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                                shoutcast += eol + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                            }
                            else {
                                title = audioItem.title;
                            }

                            trackInfoTitle = title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = audioItem.description;

                            // The scroll offset is reset so that new track info opens at the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);

                            isNewHtml(audioItem.uri);
                        }
                    }
            );
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids 2 and 3 are built here; onCreateDialog hands any other id to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The running info task; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask currentTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches the startActivityForResult call made for the write-settings
        // screen.
        if (requestCode == 50) {
            // Returning from the system settings screen. If the write-settings permission
            // was granted, continue setting the ringtone; if not, cancel the operation.

            if (canWriteSettings()) {
                // The pending values survive the trip to the settings screen; -1 in either means
                // the request was already dropped.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs are built once per id and reused by showDialog until removeDialog discards
     * them; onPrepareDialog fills them in each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case TRACK_INFO_DIALOG:
                // This dialog displays the information for a track.

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the OK button and cancelling clear showingTrackInfo, so a recreated
                // activity does not bring the dialog back.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // This dialog is used to make the user wait while the track information is gathered.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and clears pendingItem; if no task is running, nothing
                // is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * For the info dialog it writes the stored strings into the inflated view; for the progress
     * dialog it starts the task that fetches information for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Fills the view only while the dialog is marked as showing and the view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text in its place.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown or hidden together, so a
                // missing value leaves no empty heading behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // No artist was found, so don't leave "Artist" partially visible.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // No album was found, so don't leave "Album" partially visible.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // No year was found, so don't leave "Year" partially visible.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream status block follows the same rule and appears only when
                // showTrackInfo built status text.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the text has been set, since the text changes the height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after layout has measured the new
                        // text height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    // No description was found, so don't leave "Description" partially visible.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // With an item pending, a task is started for it; without one, the dialog is removed
            // and a not-found toast shown.
            AudioItem item = pendingItem;

            if (item != null) {
                // A live stream whose URI equals lastBadHtml skips the download and shows its info
                // at once with empty stream data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        DownloadTask.DownloadCallback taskCallback = new Podcast23615$15(this, item);

                        DownloadTask shoutcastTask = new DownloadTask(taskCallback);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Non-live items are read either from the app's assets or from their remote
                    // URI, and both tasks report through the same callback.
                    pendingItem = item;

                    TrackInfoListener taskCallback = new Podcast23615$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                        currentTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);

                            if (folder != null && !"".equals(folder)) {
                                // The playlist folder prefixes the asset path, e.g. folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3".
                                filename = folder + "/" + filename;
                            }

                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                final AudioItem errorItem = item;

                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                                String title;
                                                if (errorItem != null) {
                                                    title = errorItem.title;
                                                } else {
                                                    title = "";
                                                }

                                                Toast toast = Toast.makeText(Podcast23615.this, getString(R.string.audio_item_not_found, title), Toast.LENGTH_LONG);
                                                if (toast != null) {
                                                    toast.show();
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(taskCallback);
                        currentTask = remoteTask;

                        final String from = item.uri;
                        remoteTask.execute(new String[] { from });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                    Toast toast = Toast.makeText(Podcast23615.this, R.string.audio_item_not_found2, Toast.LENGTH_LONG);
                                    if (toast != null) {
                                        toast.show();
                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23615_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is told its size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfoAlwaysAfterRefresh = false;

        // Restore global state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An open info dialog or pending fetch before recreation forces a fresh playlist load
            // further down.
            showTrackInfoAlwaysAfterRefresh = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored error text is put back into the track title view.
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;

        // A new LOAD request is sent only when the manager is not already loading; otherwise that
        // load's broadcast is awaited.
        if (!Podcast23615_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23615_track_types, R.array.Podcast23615_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track info was showing or pending, else 86400000 ms (24 hours),
                // and is passed as MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || showTrackInfoAlwaysAfterRefresh ? 0L : 86400000L;
                Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.LOAD",
                        null, this, Podcast23615_PlaylistManager.class);
                String filename = "Podcast23615_playlist.json";

                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);
            }
            else {
                // Build the playlist from the internal playlist arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast23615/podcast_playlist_630567_547916_23615";
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, so the list appears without waiting for the
                // manager.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast23615_track_files,
                        R.array.Podcast23615_track_titles,
                        R.array.Podcast23615_track_descriptions,
                        R.array.Podcast23615_track_types
                );
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = currentPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615_Episode";

                playlist = loaded.build();

                refreshAdapter();
            }
        }
        else {
            // When a load is already running, the flags are recomputed only on a cold start; after
            // recreation their restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23615_track_types, R.array.Podcast23615_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner, deferred until the menu exists if needed.
            if (Podcast23615_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // The current rotation is recorded once per creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the spinner that was deferred while refreshMenuItem was still null.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Items handled here return true; the rest, including the shuffle items, fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String description = "";

                // A prepared service supplies the now-playing text (skipped when it equals the
                // no_track string) followed by the current item's URI; otherwise the playlist's
                // current item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem curItem = audioService.getCurrentItem();

                    if (curItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += curItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();

                        description = describeItem(item1);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceUtils.getResourceName(this, defaultShareIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);

                eventHandled = true;
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode;

                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist and show no toast, because msg is
                // null.
                if (item.getItemId() == R.id.repeat_mode_off) {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        eventHandled = true;
                    }
                }
                else if (item.getItemId() == R.id.repeat_mode_single) {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        eventHandled = true;
                    }
                }
                else if (item.getItemId() == R.id.repeat_mode_all) {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        eventHandled = true;
                    }
                }

                break;

            // Opens the episode screen only when the service plays this playlist and a track is
            // current; otherwise a toast is shown. Either way the item counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentSelectedTrack = playlist.getCurrentIndex();

                    if (playingThisPlaylist && currentSelectedTrack != -1) {
                        Intent intent = new Intent(this, Podcast23615_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentSelectedTrack);
                        Podcast23615_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                eventHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so that refreshAdapter can scroll back to it
                // once the expanded list arrives.
                savePositionState();
                expandPlaylist();

                eventPrefix();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast23615.this, audioService.getClass());
                    startService(intent);
                }

                eventHandled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                eventHandled = true;
                break;

            default:
                break;
        }

        // super runs only when nothing here handled the item.
        return eventHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playback state name
     * and the current track index in this activity's private preferences; refreshAdapter reads
     * "listIndex" back.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position for the next refreshAdapter.
        savePositionState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int itemIndex = playlist.getCurrentIndex();
                visible = isPlaylist && itemIndex != -1;
            }
            else {
                visible = false;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save global state.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        startAudioService();

        // Bind to the audio cache service.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(
                    "ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START",
                    null, this, AudioCacheService.class);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter, which then matches broadcasts that carry
            // that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast23615_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);

            audioBound = false;
            audioBindPending = false;
        }

        // The adapter stops listening to the cache before the cache connection is released below.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((CacheListener) null);
        }

        if (cacheBound) {
            // Detach our existing connection.
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Clearing these references makes showStatusText and the receivers look the views up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int dividerColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The first call creates the adapter with the current playlist and cache service; later calls
     * swap the playlist and reattach the cache. Each call then scrolls to the saved "listIndex"
     * and handles a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23615));
            }
            else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (audioCacheService != null) {
                        adapter.setCacheListener(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingExpand && playlist != null && audioService != null) {
                boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on a different playlist; a
                // paused track from this same playlist is left paused.
                boolean playTrack = audioService.isStopped() || (audioService.isPaused() && !trackIsPlaying);
                if (playTrack) {
                    playTrackAt(0);
                }

                pendingExpand = false;
            }
        }
    }

    // ------------------------------------------------------------------------
    // PlaylistManager-controlling methods
    // ------------------------------------------------------------------------

    private void expandPlaylist() {
        // Sends the manager an EXPAND request carrying the four resource array ids, the file name
        // and SAVE_AFTER_EXPANDING; the result comes back as PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast23615_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast23615/podcast_playlist_630567_547916_23615";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615_Episode";

        // A playlist built from the expander's id, source, modes and activity class is handed to
        // the manager through the static holder before the request starts.
        Podcast23615_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resources to expand, and save after expanding.
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23615_track_files);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23615_track_titles);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23615_track_descriptions);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23615_track_types);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", "Podcast23615_playlist.json");
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Collapses the refresh action view and clears any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // ------------------------------------------------------------------------
    // AudioService wrapper methods
    // ------------------------------------------------------------------------

    private void playTrackAt(int position) {
        // Setting the current index first makes the rows and the playlist handed to the service
        // agree on which track is current.
        if (playlist != null) {
            // Set playback state indicators for the tapped track.
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            // Tell the audio service to start playing this item.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, Podcast23615.this, audioService.getClass());
                audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TRACK_INDEX", position);

                // The stored progress becomes SEEK_TO when it is 0 or more, e.g. 0 resumes at the
                // start and -1 adds no extra.
                if (audioCacheService != null) {
                    int offset = audioCacheService.getProgress(audioItem.uri);
                    if (offset >= 0) {
                        audioIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.SEEK_TO", offset);
                    }
                }

                startService(audioIntent);
                // The title view is looked up again the next time it is needed.
                trackTitleView = null;

                // The play intent is reused for binding when no binding exists yet.
                if (!audioBound) {
                    audioBindPending = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 writing settings needs no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Remember to show the refresh action once the menu item is available.
            startProgressWhenReady = true;
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed and starts no playback;
     * audioBindPending blocks repeat binds until onStop.
     */
    private void startAudioService() {
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;

            // Bind to the audio service, creating it if necessary.
            Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.audio.action.START", null, Podcast23615.this, AudioService.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
