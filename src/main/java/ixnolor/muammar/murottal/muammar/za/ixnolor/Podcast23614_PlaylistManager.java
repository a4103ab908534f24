/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and cancels
 * them on request. The playlist in use is held in one static field that all callers share. LOAD
 * reads a saved playlist and rejects it when it is older than a maximum age. EXPAND builds a
 * larger playlist from the current one plus string-array resources, and can then save it. SAVE
 * writes the current playlist to a file. Each step records its status in a field and in shared
 * preferences so the static query methods can read it from any context. Each result is reported as
 * a broadcast.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23614_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Podcast23614_PlaylistManager() {
        super("Podcast23614_PlaylistManager");
    }

    /**
     * Shared across every instance of the service and every caller. It is null until a LOAD or
     * EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the saved playlist only when the loader neither failed nor was cancelled and the
     * copy is recent enough; otherwise it returns null. The status it sets (FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING) is what onHandleIntent later reports. A new loader replaces
     * this.loader so that CANCEL and onDestroy act on this load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist2 = playlist;
        if (this.loader != null) {
            try {
                // The current time is taken before loading, so elapsed is measured from the start
                // of this request.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this,filename);
                // A cancelled or failed load returns null without changing the status, so it stays
                // LOADING as set by the caller.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    playlist2 = playlist;
                } else {
                    // load playlist
                    long elapsed = timeNow - this.loader.timestamp;
                    // A maxAge of 0 or less turns the age check off. For example, with maxAge
                    // 86400000 and a timestamp 25 hours old, elapsed is 90000000, which is over
                    // the limit, so the status is STALE. A timestamp in the future gives a
                    // negative elapsed, which is also treated as stale.
                    if ((0L < maxAge) && ((elapsed < 0L) || (elapsed > maxAge)))
                    {
                        // saved copy is too old: do not use it
                        setStatus(PlaylistStatus.STALE);
                        playlist2 = playlist;
                    } else {
                        // saved copy is recent enough
                        playlist2 = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist2 = playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist2 = playlist;
            }
        }
        return playlist2;
    }

    /**
     * Broadcasts the current status name. Filename and playlist id are added only when they are
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);

    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * the playlist through a new loader and ends in either SAVED plus a PLAYLIST_SAVED broadcast,
     * or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing this.loader makes the save loader the one that CANCEL can reach. onDestroy
            // does not cancel it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null)
            {
                return;
            } else {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * The value goes both to the field, which broadcasts use, and to shared preferences, which the
     * static readers use. commit writes synchronously, so the new status is stored before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // True only while an EXPAND is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as LOADING.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, whether or not a save after expanding was requested.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns UNKNOWN when the key has never been written. The stored status outlives the service
     * because it sits in shared preferences.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            if(preferences.contains("STATUS"))
            {
                // valueOf needs the stored string to match a constant name exactly. setStatus only
                // ever stores name() values.
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

   @Override
   public void onDestroy() {
      // A running or pending load is marked cancelled unless the status is SAVING, so a save in
      // progress is not cut off. A running or pending expander is cancelled in every case.
      if(!(status == PlaylistStatus.SAVING))
      {
          if((this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
          {
              this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
          }
      }
      if((this.expander != null) && (expander.isRunning()|| expander.isPending()))
      {
          expander.cancel();
      }
       super.onDestroy();
   }


    /**
     * IntentService calls this on its worker thread, one intent at a time in arrival order.
     * Cancellation is checked before results are used, so a cancelled request reports
     * CANCELLED_LOADING or CANCELLED_EXPANDING even if it produced a playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if(intent != null) {
            action = intent.getAction();
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
                // If the intent gives no maximum age, the default is 24 hours (24 × 60 × 60 × 1000
                // ms).
                long maxAge = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The service-wide flag is checked along with the loader and expander flags,
                    // so a CANCEL received before or during this load is caught either way.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // playlist not loaded
                        Intent broadcast = new Intent();
                        // The status extra explains the failure: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed or was cancelled.
                        broadcast.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the shared current playlist. If there is none, the
                // request goes straight to ERROR_EXPANDING with no ids.
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String oldPlaylistId = null;
                boolean bSaveAfterExpanding = false;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // The four resource ids must name string-array resources in this app.
                    int filesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A null filename does not: in that case
                    // savePlaylist later sets ERROR_SAVING and sends an error broadcast.
                    bSaveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (this.cancelled) {
                        // reported as CANCELLED_EXPANDING below
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the old id and title, and the old
                            // playlist's remaining metadata is copied onto the expander.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.link = oldPlaylist.link;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.source = oldPlaylist.source;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.activityClassName = oldPlaylist.activityClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation outranks both failure and success.
                    if (this.cancelled || (this.expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist == null) {
                        // error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                             Intent broadcast = new Intent();
                             broadcast.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                             broadcast.addCategory("android.intent.category.DEFAULT");
                             setCurrentPlaylist(expandedPlaylist);
                             // The id in this broadcast is the old playlist's id, because the
                             // expander was created with it.
                             broadcast.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                             sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING.
                        if (bSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at the moment this intent is handled, which
                // may be null. savePlaylist then reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do: cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. This lets CANCEL
     * reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null)
        {
            String action = intent.getAction();
            if("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23614.PlaylistManager.action.CANCEL".equals(action))
            {
                // set flag checked by other operations
                cancelled = true;
                // also call cancel on any worker objects that support this
                if(loader != null)
                {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then repeats the cancellation of any loader
                // or expander that is still running.
                stopSelf();
            }
        }
        // CANCEL is still passed to super and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so one playlist is shared by every service instance and by the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true. For the rest of this service instance, every later LOAD and EXPAND
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) both read and write them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
