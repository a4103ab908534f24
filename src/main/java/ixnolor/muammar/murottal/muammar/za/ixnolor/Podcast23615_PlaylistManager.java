/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * keeping the result in the static currentPlaylist and reporting each outcome by a broadcast with
 * the DEFAULT category. LOAD reads a file and rejects it when too old; EXPAND builds a new
 * playlist from currentPlaylist plus four string-array resources and may then save it; SAVE writes
 * currentPlaylist to a file. Each step records a status through setStatus into SharedPreferences,
 * which the static isLoading, isSaving and isExpanding read from any component. CANCEL is acted on
 * in onStartCommand on the main thread: it sets the cancelled flag, cancels the active loader or
 * expander, and stops the service.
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

public class Podcast23615_PlaylistManager extends IntentService {

  // onHandleIntent runs on its own worker thread, so these fields are volatile
  // to let onStartCommand signal cancellation to it

  private volatile boolean cancelled;
  /**
   * Replaced by each load and each save, so cancellation reaches whichever loader this instance
   * created last.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
   * extra and onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives the service instance that set it; LOAD and EXPAND replace it while
   * EXPAND and SAVE read it, so those two depend on an earlier LOAD, EXPAND or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Podcast23615_PlaylistManager() {
    super("Podcast23615_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the data is
   * young enough; a maxAgeMillis of zero or less turns the age check off. A missing file sets
   * NOT_FOUND, any other IOException sets ERROR_LOADING, and a failed or cancelled load leaves the
   * status at LOADING, all of these returning null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Now is taken before loading, so the age is measured from when the load began.
        long l = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          // Age of the data: the start time minus the timestamp the loader read from the file.
          long l2 = l - playlistStore.timestamp;
          // A negative age means the file claims to be expanded in the future, and it counts as
          // stale too. Example: with a max age of 86400000 ms and a file 25 hours old, the age is
          // 90000000 ms, so the result is STALE and null.
          if (maxAgeMillis > 0 && (l2 < 0 || l2 > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfExcep) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioExcep) {
        ioExcep.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
   * are added only when non-null, so receivers must allow either to be absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Any null or empty argument, or an IOException from save, ends with ERROR_SAVING and an error
   * broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          saved = true;
          setStatus(PlaylistStatus.SAVED);
          Intent i = new Intent();
          i.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(i);
        } catch (IOException ioExcep) {
          // saved stays false, so the error status and broadcast below still run.
          ioExcep.printStackTrace();
        }
      } else {
        return;
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Stores the field first, then the preferences; commit() writes synchronously, so another
   * component reading the status after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus enumStat) {

    status = enumStat;

    // persist the status so it can be queried from other components
    SharedPreferences sp = getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager",
        Context.MODE_PRIVATE);

    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("STATUS", enumStat.name());
        spe.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so while an expansion runs all
   * three checks return true.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus enumStat = getStatus(cw);
    return enumStat == PlaylistStatus.LOADING || enumStat == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus enumStat = getStatus(cw);
    return enumStat == PlaylistStatus.SAVING || enumStat == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the status persisted by setStatus, or UNKNOWN when the key was never stored; setStatus
   * writes the enum's name(), which valueOf maps back to the constant.
   */
  private static PlaylistStatus getStatus(ContextWrapper cw) {

    PlaylistStatus enumStat = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      enumStat = PlaylistStatus.valueOf(statusName);
    }
    return enumStat;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // signal cancellation to any running load or expansion; a save is left to finish

    if (status != PlaylistStatus.SAVING) {
      // The loader is cancelled by setting its cancelState directly, the expander below through
      // cancel(); the SAVING test reads the in-memory status field, not the stored one.
      if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
        playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  // this is run on its own thread so each method can take its time
  @Override
  protected void onHandleIntent(Intent intent) {

    // IntentService delivers intents here one at a time in arrival order, so a SAVE sent after a
    // LOAD sees the playlist that LOAD produced.
    if (intent != null) {

      final String action = intent.getAction();

      if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.LOAD".equals(action)) {

        Playlist playlist;
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, which is one day (24 × 3600 × 1000).
        long maxAgeMillis = intent.getLongExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the result, so a playlist read before the cancel
          // arrived is dropped and currentPlaylist keeps its old value.
          if (cancelled
              || (playlistStore != null && playlistStore.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {

            if (playlist != null) {
              Intent i = new Intent();
              i.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);

              // Set before sending, so a receiver that calls getCurrentPlaylist gets the new
              // playlist.
              currentPlaylist = playlist;

              i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            }
          } else {
            // playlist is null here and status still holds what loadPlaylist left (STALE,
            // NOT_FOUND, ERROR_LOADING or LOADING); the STATUS extra lets receivers tell these
            // apart.
            Intent i = new Intent();
            i.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          }
        } else {
          // A missing or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.EXPAND".equals(action)) {

        Playlist source;

        // Set before the source check, so isLoading, isSaving and isExpanding report true for the
        // whole expansion.
        setStatus(PlaylistStatus.EXPANDING);
        source = currentPlaylist;
        if (source != null) {

          // Captured from the source so the cancel and error broadcasts below can name the
          // playlist even when no expanded one is built.
          final String playlistId = source.id;

          // Each resource id defaults to 0 when its extra is absent.
          int filesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
          // True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a null
          // filename passes this test, and savePlaylist then ends with ERROR_SAVING.
          boolean b = !"".equals(filename)
              && intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist playlist = null;

          // A cancel that arrived before this point skips expansion entirely and is reported
          // below.
          if (cancelled) {
            // reported as CANCELLED_EXPANDING below
          } else if (source != null) {

            Resources r = getResources();
            if (r != null) {

              // The expander starts from the source's id and title, and the fields copied below
              // carry the rest of its metadata into the built playlist.
              playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);

              if (playlistExpander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);

                playlistExpander.description = source.description;
                playlistExpander.link = source.link;
                playlistExpander.author = source.author;
                playlistExpander.imageUrl = source.imageUrl;
                playlistExpander.source = source.source;
                playlistExpander.shuffleMode = source.shuffleMode;
                playlistExpander.repeatMode = source.repeatMode;
                playlistExpander.activityClassName = source.activityClassName;

                // The four arrays come from the resource ids above and are passed together to
                // expand, whose result builds the new playlist.
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, as in LOAD, so a cancel during expansion discards the built
          // playlist.
          if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaces the source, so a later SAVE or EXPAND works on the expanded playlist.
              currentPlaylist = playlist;

              i.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(i);
            }
            // The save runs on this thread after the EXPANDED broadcast, moving the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (b) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist the error broadcast carries neither a filename nor a playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again only for valid input; a null or empty filename, or no
        // current playlist, goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
   * may still be busy with an earlier request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // handle actions which need to be executed immediately, as soon as possible
    if (intent != null) {

      final String action = intent.getAction();

      if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23615.PlaylistManager.action.CANCEL".equals(action)) {

        // Only ever set to true, so every LOAD or EXPAND this instance handles afterwards is
        // reported as cancelled.
        cancelled = true;

        if (playlistStore != null) {
          playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Stopping the service leads to onDestroy, which repeats the cancellation.
        stopSelf();
      }
    }

    // The super call still queues the intent; a queued CANCEL reaches onHandleIntent, which does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
