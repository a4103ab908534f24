/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a named file through a
 * PlaylistLoader and keeps it only if it is fresh enough. An expand intent rebuilds the current
 * playlist's tracks from four string-array resources through a PlaylistExpander, and a save intent
 * writes the current playlist to a file. Results go into a static current playlist and are
 * announced by broadcasts. Each step records a PlaylistStatus in a field and in private shared
 * preferences. A cancel intent is caught on the main thread in onStartCommand, while
 * onHandleIntent may still be busy.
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

public class Podcast23612_PlaylistManager extends IntentService {
    // The current customisable playlist of tracks
    private static Playlist currentPlaylist = null;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * they are volatile to let a cancel reach the object currently in use. The loader field is
     * replaced by each load and by each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, so every later intent handled by this same instance is treated as
     * cancelled.
     */
    private volatile boolean cancelled;

    // Current status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast23612_PlaylistManager() {
        super("Podcast23612_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the file write can finish; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to dispatch, so it is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a value of
            // 0 or less turns the age check off inside loadPlaylist.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            // A missing or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist customPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel arriving during loadPlaylist, through the flag, the loader or an
                // expander left from an earlier expand, discards the result and overwrites the
                // status set by loadPlaylist with CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (customPlaylist != null) {
                        if (customPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            Podcast23612_PlaylistManager.setCurrentPlaylist(customPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever playlist a previous load or expansion stored; with none,
            // ERROR_EXPANDING is broadcast without a filename or id.
            final Playlist anonPlaylist = Podcast23612_PlaylistManager.getCurrentPlaylist();
            if (anonPlaylist != null) {
                String playlistId = anonPlaylist.id;
                // Each id defaults to 0 when its extra is absent, and getStringArray cannot
                // resolve 0, so it throws Resources.NotFoundException; callers must supply all
                // four.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                if (cancelled) {
                    // reported as CANCELLED_EXPANDING below
                } else if (anonPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander replaces any earlier one, so a cancel from onStartCommand
                        // reaches this expansion; the remaining playlist details are copied onto
                        // it before expand runs.
                        expander = new Playlist.PlaylistExpander(anonPlaylist.id, anonPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy the Playlist's details to the expander before building the tracks
                            expander.description =
                                    anonPlaylist.description;
                            expander.link =
                                    anonPlaylist.link;
                            expander.author =
                                    anonPlaylist.author;
                            expander.imageUrl =
                                    anonPlaylist.imageUrl;
                            expander.source = anonPlaylist.source;
                            expander.shuffleMode = anonPlaylist.shuffleMode;
                            expander.repeatMode = anonPlaylist.repeatMode;
                            expander.activityClassName = anonPlaylist.activityClassName;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, and build turns the expanded data into the new
                            // playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } // else failed to create a new expander
                    }
                }

                // Cancellation is checked after expanding, so a cancel that arrives mid-expansion
                // wins and the built playlist is dropped.
                if (cancelled || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, as in the load branch; the optional save
                        // that follows replaces the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        Podcast23612_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    // Reached when no playlist was built without a cancel, for example when
                    // getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Podcast23612_PlaylistManager.EXTRA_FILENAME);
            // With no current playlist or an empty filename, savePlaylist reports ERROR_SAVING
            // instead of writing.
            savePlaylist(Podcast23612_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stop this service
                stopSelf();
            }
        }

        // The superclass queues every intent, the cancel one included, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        // The status is read from preferences rather than the field, so callers need only a
        // context, not this service instance; an expansion counts as loading here.
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // An expansion also counts as saving.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Sets the current Playlist
    static void setCurrentPlaylist(Playlist customPlaylist) {
        currentPlaylist = customPlaylist;
    }

    /**
     * Preference file that holds the single "STATUS" key written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.broadcast.ERROR";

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

    private static final String ACTION_CANCEL =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23612.PlaylistManager.action.SAVE";

    /**
     * Keeps the new loader in the field so a cancel can reach it. Returns null unless the file
     * loaded, was neither cancelled nor failed, and was fresh. A cancelled or failed load leaves
     * the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist customPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load, not its end.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // check loading wasn't cancelled and didn't fail
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastChanged = loader.timestamp;
                    // For example, with the timestamp at 1,000 and now at 86,401,000, the age is
                    // 86,400,000. That equals the default maximum, so the playlist counts as
                    // fresh. A negative age, from a timestamp in the future, counts as stale.
                    final long ageMillisecs = (currentTimeMillis - lastChanged);
                    // if the maxAgeMillisecs is 0 or less, then don't check the age of the Playlist
                    // if the age is less than 0 or greater than the maximum age, the Playlist is stale
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        // The playlist is read only once the file is known to be fresh; a stale
                        // one is never returned.
                        customPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return customPlaylist;
    }

    /**
     * Writes a playlist and reports SAVED or ERROR_SAVING by broadcast. The loader field is
     * replaced with one wrapping the playlist, so a cancel action still reaches the save, although
     * onDestroy leaves it alone while saving.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        // Invalid input never touches the loader and goes straight to the error path.
        if ((playlist == null) || (filename == null) || "".equals(filename))
            error = true;
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast goes out only after save has returned without an
                    // IOException.
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status comes from the field, so callers set the error status first; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(errorIntent);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no preference file entry the result is UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        } else
            status = PlaylistStatus.UNKNOWN;

        return status;
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set before the preference write, so broadcastError reads the new value even
        // if the write is skipped.
        status = newStatus;

        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }
}
