/*
 * Runs playlist work off the UI thread as an IntentService: callers send LOAD, EXPAND, SAVE or
 * CANCEL intents, and results come back as broadcasts in the default category carrying a filename,
 * playlist id or status name. LOAD reads a stored playlist through Playlist.PlaylistLoader and
 * rejects it when it is older than a maximum age. EXPAND builds a new playlist from the current
 * one plus string-array resources through Playlist.PlaylistExpander, and can save it afterwards.
 * SAVE writes the current playlist. Each status change is stored in a volatile field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read
 * progress from any context. The static current playlist passes data between steps, so EXPAND and
 * SAVE need an earlier LOAD or setCurrentPlaylist.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents reach onHandleIntent one at a time on a single worker
 * thread, while onStartCommand runs on the main thread.
 */
public class Audio160191_PlaylistManager extends IntentService {

    // Helper for tasks that are too time-consuming to run on the UI thread.
    // Handles loading, expanding and saving playlists.

    public static final String ACTION_LOAD = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.action.CANCEL";

    /**
     * Result actions; every broadcast built here uses one of these with Intent.CATEGORY_DEFAULT,
     * so receivers must match that category.
     */
    public static final String ACTION_BROADCAST_ERROR = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by the request intents and the result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus constant name.
     */
    public static final String EXTRA_STATUS = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds only the last status, under KEY_STATUS.
     */
    private static final String PREFS_FILENAME = "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160191.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000; default maximum age when a LOAD request gives none.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy
     * while the worker thread replaces them; the loader is reused for saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by ACTION_CANCEL and checked by the worker after loading or
     * expanding; it is never reset, so it lasts for this service instance.
     */
    private volatile boolean cancelled;

    // playlist most recently loaded or expanded, shared with the rest of the app
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipping the loader while SAVING means destroying the service never interrupts a write
        // in progress; only a pending or running load is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in the queue so it takes effect at once, even
            // while onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent is still passed to super below, so it is queued as well and then
                // ignored by the empty CANCEL branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio160191_PlaylistManager() {
        super("Audio160191_PlaylistManager");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoading reports true for the whole read;
                // loadPlaylist then replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A zero or negative value turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as an error even if a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before receivers
                            // are told, so a receiver calling getCurrentPlaylist sees it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from whatever LOAD or setCurrentPlaylist last stored;
                // with none, it ends in ERROR_EXPANDING with no id.
                Playlist basePlaylist = loadedPlaylist;
                Playlist playlist = null;
                int filesArrayId = 0;
                int titlesArrayId = 0;
                int descsArrayId = 0;
                int trackTypesArrayId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (basePlaylist != null) {
                    String baseId = basePlaylist.id;
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // reported as CANCELLED_EXPANDING below
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the base id and title, and the lines below
                            // copy the rest of the base metadata, so only the track list changes.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                // Each resource id defaults to 0 when the extra is missing; the
                                // four arrays are read by position and handed to expand together.
                                String[] filenames = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.link = basePlaylist.link;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.source = basePlaylist.source;
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                playlistExpander.repeatMode = basePlaylist.repeatMode;
                                playlistExpander.activityClassName = basePlaylist.activityClassName;
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, and the error carries the base id
                    // so receivers know which expansion stopped.
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // broadcast
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base one as the shared current
                            // playlist before the save below writes it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread, so it finishes before the next
                        // queued intent; status moves from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or empty filename still goes through savePlaylist, which
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends the status that is current at call time, so callers set the error status with
     * updateStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Cancelled or failed loads return null without changing status here; only an
                // exception or the age check below sets an error status.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    loadPlaylist = null;
                } else {
                    // Example with the one-day default: a timestamp two hours old gives 7,200,000
                    // ms, under 86,400,000, so the file is read and marked FRESH; one 25 hours old
                    // gives 90,000,000 and is STALE.
                    long fileAge = now - playlistFile.timestamp;
                    // A negative age means the timestamp is later than now, and it is treated as
                    // stale as well.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        loadPlaylist = null;
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        loadPlaylist = playlistFile.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
                loadPlaylist = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                loadPlaylist = null;
            }
        }
        return loadPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The playlistFile field is replaced by a loader wrapping the playlist to save; the
            // SAVING status set just above keeps onDestroy from cancelling it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    saved = true;
                    updateStatus(PlaylistStatus.SAVED);
                    // broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Each path that did not save, whether a null playlist, an empty name or an IOException,
        // ends here with ERROR_SAVING and an error broadcast.
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set before the local variable of the same name hides it below, so
        // broadcasts built on this thread use the new value.
        status = newStatus;
        SharedPreferences status = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (status != null) {
            SharedPreferences.Editor editor = status.edit();
            if (editor != null && editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously, so once this returns the static readStatus checks
                // already see the new status.
                editor.commit();
            }
        }
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // With no stored key the result is UNKNOWN, which none of the isLoading, isExpanding or
        // isSaving checks count as busy.
        SharedPreferences channel = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (channel != null && channel.contains(KEY_STATUS)) {
            // The stored text goes through PlaylistStatus.valueOf, so it must match a constant
            // name exactly, as updateStatus writes it.
            status = PlaylistStatus.valueOf(channel.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
