/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action. LOAD reads a file and rejects it when it is older than a
 * maximum age. EXPAND builds a new playlist from the current one plus four string-array resources.
 * SAVE writes the current playlist to a file. Each outcome is recorded in a status field mirrored
 * to SharedPreferences and announced by a broadcast. The static currentPlaylist links the steps,
 * since EXPAND and SAVE both work from whatever LOAD or EXPAND last stored there, while CANCEL is
 * acted on in onStartCommand on the main thread through volatile fields the worker checks
 * afterwards.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23616_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; null until a LOAD or EXPAND succeeds or a caller
     * sets it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the running job, kept so CANCEL and onDestroy can reach them from
     * the main thread; each new load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status this instance set; updateStatus keeps it and the stored copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast23616_PlaylistManager() {
        super("Podcast23616_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null for a missing, unreadable, stale, cancelled or failed load. Status changes only
     * to STALE, FRESH, NOT_FOUND or ERROR_LOADING, so a cancelled or failed load leaves it at the
     * LOADING the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecsSinceLastLoad) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from when this load began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long millisecsSinceLastLoad = currentTimeMillis - loader.timestamp;
                    // A max age of zero or less turns the check off. With the default 86400000 ms,
                    // a file stamped 25 hours ago has an age of 90000000 ms and is STALE; a stamp
                    // in the future gives a negative age and is STALE too. A stale file is not
                    // read, so null is returned.
                    if (maxMillisecsSinceLastLoad > 0L
                            && (millisecsSinceLastLoad < 0L || millisecsSinceLastLoad > maxMillisecsSinceLastLoad)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the shared ERROR broadcast with the current status name; filename and playlist id are
     * added only when non-null, so LOAD and SAVE errors carry a filename and EXPAND errors carry
     * an id when a base playlist existed.
     */
    private void broadcastError(String playlistFileName, String customPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extra keys use the PlaylistManager.extra prefix while actions use
        // Podcast23616.PlaylistManager; receivers must match each string exactly.
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null)
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlistFileName);
        if (customPlaylistId != null)
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", customPlaylistId);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename, otherwise reports ERROR_SAVING at
     * once. On success the status becomes SAVED before PLAYLIST_SAVED is sent, so a receiver
     * reading the status sees the final value.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null
                && playlistFileName != null && !"".equals(playlistFileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the field points a CANCEL at this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Keeps the status in the field and in private SharedPreferences under STATUS; commit writes
     * synchronously, so the value is stored before any broadcast that follows and the static
     * readers below, which have no service instance, see it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving; an expand with SAVE_AFTER_EXPANDING ends in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored string goes to Enum.valueOf, so
     * it must be a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels outstanding work when the service stops, including after CANCEL calls stopSelf. The
     * loader is left alone during SAVING so a save in progress is not cut off; the expander is
     * cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; CANCEL needs nothing here because
     * onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.LOAD".equals(action)) {
                // Marked before the extras are read, so isLoading reports true for the whole job.
                updateStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
                // The default max age of 86400000 ms is 24 hours.
                long maxMillisecsSinceLastLoad = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxMillisecsSinceLastLoad);
                    // Any cancel wins: the service flag, the loader's state or a leftover
                    // expander's state turns the result into CANCELLED_LOADING even when a
                    // playlist was read.
                    if(!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if(playlist!=null){
                            if(playlist!=null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast(intent2);
                            }
                        } else {
                            // Sent for stale, missing, unreadable or failed files; the STATUS
                            // extra tells which, e.g. STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // when the loader failed without an exception.
                            Intent intent2 = new Intent();
                            intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(intent2);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works from currentPlaylist, so a LOAD, an earlier EXPAND or
                // setCurrentPlaylist must have set it; otherwise ERROR_EXPANDING is reported with
                // no id.
                Playlist basePlaylist = currentPlaylist;
                String customPlaylistId = null;
                if (basePlaylist != null) {
                    customPlaylistId = basePlaylist.id;
                    // Each of the four resource ids is 0 when its extra is absent.
                    int filesId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save, but a null one passes this test, so
                    // with SAVE_AFTER_EXPANDING true and no FILENAME extra savePlaylist gets null
                    // and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName)
                            && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // reported as CANCELLED_EXPANDING below
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title, and the
                            // assignments below copy the rest of its metadata, so the expanded
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;
                                expander.source = basePlaylist.source;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.activityClassName = basePlaylist.activityClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel overrides a finished build; && binds
                    // tighter, so this reads cancelled || (expander exists and is cancelled).
                    if (cancelled || expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, customPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if(playlist!=null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, set before the broadcast; the expanded playlist
                            // replaces the base one.
                            currentPlaylist = playlist;
                            intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
                        // and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, customPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, customPlaylistId);
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist as it is when this intent is handled; a null playlist, or
                // a null or empty filename, ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFileName);
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each start intent arrives, before it is queued, so CANCEL can act
     * while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23616.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first, then the loader and expander are cancelled, so the worker
                // sees the cancel whichever check it reaches next.
                cancelled = true;
                if (loader != null)
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation of
                // pending or running work.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
