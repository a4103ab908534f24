/*
 * IntentService that runs load, expand and save requests for one static current playlist, one at a
 * time on its worker thread, and reports each outcome in a broadcast with CATEGORY_DEFAULT. Load
 * reads a file through PlaylistLoader and accepts it only when it is not older than a maximum age.
 * Expand builds a new playlist from the current one plus four string-array resources through
 * PlaylistExpander and may save the result. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving queries work
 * from other components. A cancel request is acted on in onStartCommand, which sets flags that the
 * worker checks once its work returns.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio160188_PlaylistManager extends IntentService {
    /**
     * Actions for incoming requests; onHandleIntent and onStartCommand match them with equals.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_SERVICE =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.action.CANCEL";
    /**
     * Actions for outgoing broadcasts; each is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOAD_ERROR =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys shared by requests and broadcasts: filename and playlist id tell receivers which
     * operation a broadcast is about.
     */
    private static final String EXTRA_STATUS =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final boolean EXTRA_DEFAULT_SAVE_AFTER_EXPANDING = false;
    /**
     * 86,400,000 ms is 24 hours, the maximum playlist age used when a load request omits the
     * extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Used as the SharedPreferences file name, so setStatus and getStatus must keep using the same
     * value to see each other's writes.
     */
    private static final String ACTIVITY_NAME =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Audio160188.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile       Playlist.PlaylistLoader   loader;
    private volatile       Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag, so once set, every later load or expand on this
     * instance reports cancellation.
     */
    private volatile       boolean          cancelled;
    private volatile       PlaylistStatus   status  = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and can be read through getCurrentPlaylist; a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio160188_PlaylistManager() {
        super("Audio160188_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the loader was not cancelled, did not fail and the file is fresh.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
     * caller's LOADING status left in place when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before the blocking load so a cancel arriving meanwhile can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before loading so the time spent reading the file does not count toward the
            // playlist's age.
            final long loadStart = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled()) {
                if (!loader.hasFailed()) {
                    // Age is the time from the list's last expansion, stored in the file, to the start of this load.
                    // Example: a list expanded 2 hours ago has an age of 7,200,000 ms, which is
                    // within the default limit.
                    final long loadElapsed = loadStart - loader.timestamp;

                    // A max age of 0 or less turns off the age check. A negative age, meaning a
                    // expansion time in the future, counts as stale.
                    if ((maxAgeMillis <= 0) || ((loadElapsed >= 0) && (loadElapsed <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status field, so callers set the status first. The filename and id are added only
     * when non-null, which lets receivers tell a failed load or save from a failed expand.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_LOAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success sets
     * SAVED, sends PLAYLIST_SAVED and returns early, while an IOException falls through to the
     * error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Replacing the loader field means a cancel during the save reaches this loader,
                // but onDestroy leaves it alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();

                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a status query made right after this call sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING also counts as loading, and below as saving, because an expand may end with a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; setStatus stores status.name(), which
     * valueOf turns back into the enum.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy, while a running or pending expander always
        // is.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs each request on the worker thread in arrival order, and a request that is not handled
     * leaves the status unchanged.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean saveAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default, while a value of 0 or less turns the
                // age check off inside loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and outranks whatever the
                    // load produced.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent playlistIntent = new Intent();

                                playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so a receiver that calls
                                // getCurrentPlaylist gets the new list.
                                currentPlaylist = loadedPlaylist;
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistIntent);
                            }
                        } else {
                            // The broadcast carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                            // when the loader reported failure.
                            final Intent playlistIntent = new Intent();

                            playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist.
                final Playlist basePlaylist = Audio160188_PlaylistManager.currentPlaylist;

                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // A missing extra gives id 0, which is not a valid resource id, so
                    // getStringArray then throws Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check, so saving can be requested and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, EXTRA_DEFAULT_SAVE_AFTER_EXPANDING);
                    }

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        // reported as CANCELLED_EXPANDING below
                    } else {
                        final Resources resources =
                            ((basePlaylist != null) ? getResources() : null);

                        if (resources != null) {
                            // Stored in the field so a cancel can reach it during the expand; the
                            // base playlist's metadata is copied so the expanded list keeps it.
                            expander =
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                expander.link = basePlaylist.link;
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.source = basePlaylist.source;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.activityClassName = basePlaylist.activityClassName;

                                // The four arrays are passed side by side to expand.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation outranks a finished expansion, so the result is dropped and the
                    // base playlist stays current.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent playlistIntent = new Intent();

                            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, which carries the playlist id and no
                            // filename.
                            Audio160188_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(playlistIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no base playlist the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio160188_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; savePlaylist reports a null playlist as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_SERVICE.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once even while the
     * worker is busy. The flag and the loader and expander cancels are checked by the running
     * work, and stopSelf asks the service to stop. The intent still goes to super, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL_SERVICE.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
