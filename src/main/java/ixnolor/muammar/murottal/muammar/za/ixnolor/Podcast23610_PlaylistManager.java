/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and accepts it
 * only if it is recent enough, EXPAND builds a new playlist from the current one plus string-array
 * resources named in the intent, and SAVE writes the current playlist to a file. Successful loads
 * and expansions replace the static currentPlaylist, which later EXPAND and SAVE requests read, so
 * one of them must succeed before those requests can work. Each step records its state through
 * setStatus in private SharedPreferences, which the static isLoading, isSaving and isExpanding
 * queries read, and outcomes are announced by broadcast. CANCEL is intercepted in onStartCommand
 * on the main thread, so it can flag running tasks while the worker is busy.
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

public class Podcast23610_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and by callers through the static accessors; replaced only after a
   * successful LOAD or EXPAND and never cleared here.
   */
  private static Playlist      currentPlaylist       = null;
  /**
   * Written from onStartCommand on the main thread and read on the worker thread, hence volatile;
   * it is never reset, so after a CANCEL every later LOAD or EXPAND handled by this instance is
   * reported as cancelled.
   */
  private volatile boolean       cancelled             = false;
  /**
   * Holds the most recent loader or saver, so onStartCommand and onDestroy can mark it cancelled
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader      playlistTask    = null;
  private volatile Playlist.PlaylistExpander    expandTask      = null;
  /**
   * Mirrors the last value given to setStatus; broadcasts read this copy, while the static queries
   * read the persisted one.
   */
  private volatile PlaylistStatus      status          = PlaylistStatus.UNKNOWN;

  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Returns the parsed playlist only when the loader finished without being cancelled or failing
   * and its timestamp is recent enough; otherwise it returns null, and the status tells why
   * (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a silent failure or a cancellation).
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistTask = new Playlist.PlaylistLoader();
    if (playlistTask != null) {
      try {
        // Captured before load, so the age is measured from when the request started rather than
        // after the file read.
        long now = System.currentTimeMillis();
        playlistTask.load(this, filename);
        if (!playlistTask.isCancelled()) {
          if (!playlistTask.hasFailed()) {
            long age = now - playlistTask.timestamp;
            // A maxAge of zero or less turns the check off, and a timestamp in the future gives a
            // negative age that counts as stale; with the one-day default of 86400000 ms, a file
            // stamped 2 hours earlier has age 7200000 and is read, while one stamped 25 hours
            // earlier (90000000) becomes STALE.
            if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
              playlist = playlistTask.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
            else setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
      catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
    }
    return playlist;
  }

  /**
   * Writes through a loader wrapped around the playlist and broadcasts PLAYLIST_SAVED with the
   * filename on success; a null playlist, a null or empty filename, or an IOException ends instead
   * in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in playlistTask, so while status is SAVING onDestroy leaves it alone, though a CANCEL
    // still flags it.
    playlistTask = new Playlist.PlaylistLoader(playlist);
    if (playlistTask == null) return;
    try {
      playlistTask.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(broadcastIntent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes the status synchronously on the worker thread before returning, so a component
   * calling isLoading or isSaving right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * The static queries read the persisted status instead of the field, so they need no service
   * instance; EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Falls back to UNKNOWN when no status has been written yet.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Podcast23610_PlaylistManager() { super("Podcast23610_PlaylistManager"); }

  @Override
  public void onCreate() { super.onCreate(); }

  /**
   * Marks a pending or running loader as cancelled unless a save is in progress, so a save is not
   * flagged when the service stops; an expander is cancelled whether it is pending or running.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistTask != null) {
        if (playlistTask.isPending()) playlistTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        else {
          if (playlistTask.isRunning()) playlistTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
      }
    }
    if (expandTask != null) {
      if (expandTask.isPending()) expandTask.cancel();
      else if (expandTask.isRunning()) expandTask.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the single worker thread, one intent at a time in arrival order; each branch first
   * sets an in-progress status, so the static queries report it while the work goes on.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the caller sends no age limit.
        long maxAge = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && ("".equals(filename) == false)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked before the result, so a cancellation wins even when a playlist was read, and
          // that playlist is then dropped.
          if ((cancelled == true) || ((playlistTask != null) && (playlistTask.isCancelled() == true)) ||
                                     ((expandTask != null) && (expandTask.isCancelled() == true))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            // The STATUS extra lets receivers tell a stale file from a missing or unreadable one.
            if (playlist == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
            else {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers reacting to PLAYLIST_LOADED find
                // the new playlist through getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
              }
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion starts from the last loaded or expanded playlist; without one the request
        // fails with ERROR_EXPANDING and an ERROR broadcast that carries neither a filename nor an
        // id.
        Playlist basePlaylist = currentPlaylist;
        String playlistId = null;
        if (basePlaylist != null) {
          playlistId = basePlaylist.id;
          // The four ids name the string arrays for files, titles, descriptions and track types;
          // each is 0 when the extra is absent.
          int filesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so a save is still attempted and
          // savePlaylist reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            // reported as CANCELLED_EXPANDING below
          }
          else {
            if (basePlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                String[] files  = null;
                String[] titles = null;
                String[] descs  = null;
                String[] types  = null;
                // The expander takes the id and title in its constructor and the remaining
                // metadata by field, so the built playlist keeps the base playlist's identity and
                // settings.
                expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (expandTask != null) {
                  files  = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descs  = resources.getStringArray(descriptionsResId);
                  types  = resources.getStringArray(trackTypesResId);
                  expandTask.author = basePlaylist.author;
                  expandTask.imageUrl = basePlaylist.imageUrl;
                  expandTask.description = basePlaylist.description;
                  expandTask.link = basePlaylist.link;
                  expandTask.source = basePlaylist.source;
                  expandTask.shuffleMode = basePlaylist.shuffleMode;
                  expandTask.repeatMode = basePlaylist.repeatMode;
                  expandTask.activityClassName = basePlaylist.activityClassName;
                  playlist = expandTask.expand(files, titles, descs, types).build();
                }
              }
            }
          }
          // A CANCEL that arrives during expand is caught here even though the playlist was built,
          // and that playlist is then neither published nor saved.
          if (cancelled || (expandTask != null) && (expandTask.isCancelled() == true)) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
            else {
              setStatus(PlaylistStatus.EXPANDED);
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, as for LOAD; the save below then writes this
                // same playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding) savePlaylist(playlist, filename);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist is current when this intent is handled; because intents run in
        // order, a SAVE queued after a LOAD or EXPAND sees that request's result.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(Podcast23610_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME"));
      }
      else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL can set the flag and mark both
   * tasks while onHandleIntent is still busy with an earlier intent; the intent still goes on to
   * super, and onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistTask != null) {
        playlistTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if (expandTask != null) expandTask.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * STATUS comes from the field, so callers set the status first; the filename and playlist id are
   * added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23610.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcastIntent);
  }
}
