/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through broadcasts. The latest state is kept both in a field
 * and in private shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context without a reference to the service. A successful load or expand
 * replaces the static current playlist, which a later save or expand then reads as its input, so
 * an expand needs a playlist already loaded or set. A cancel intent is acted on in onStartCommand
 * on the main thread, where it can reach a job still running on the worker.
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

public class Podcast23611_PlaylistManager extends IntentService {

   /**
    * Written by setStatus on the worker thread and read on the main thread by onDestroy; volatile
    * makes the worker's writes visible there.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel intent, and checked by load and expand before they publish a result.
    */
   private volatile boolean cancelRequested;
   /**
    * Replaced by each load and each save, and held in a field so that onStartCommand and onDestroy
    * can cancel it from the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives any one service instance; save and expand read it as their input, and
    * load and expand replace it on success.
    */
   private static Playlist currentPlaylist;

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Gives UNKNOWN when the preferences or the STATUS key are missing; valueOf throws
    * IllegalArgumentException for a stored name that is not a PlaylistStatus constant, and
    * setStatus only ever stores constant names.
    */
   private static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager",
            Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
         status = PlaylistStatus.valueOf(prefs.getString("STATUS",
               PlaylistStatus.UNKNOWN.name()));

      return status;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
    * sees an expand in progress.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
   }

   public Podcast23611_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Podcast23611_PlaylistManager");
   }

   /**
    * Sends the current status name so that receivers can tell which failure occurred; callers call
    * setStatus first, and filename and playlistId are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(
            "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS",
            status.name());
      if (filename != null)
         intent.putExtra(
               "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
               filename);
      if (playlistId != null)
         intent.putExtra(
               "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID",
               playlistId);
      sendBroadcast(intent);
   }

   /**
    * commit writes synchronously and blocks the worker thread until it finishes, so the static
    * status checks see the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(
            "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager",
            Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.CANCEL"
               .equals(action)) {
            cancelRequested = true;
            // The loader is cancelled by writing its cancelState field, while the expander is
            // cancelled through its own method.
            if (loader != null)
               loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // A loader is left alone while SAVING so that a save in progress can finish writing its
      // file; a running or pending expander is always cancelled.
      if (status != PlaylistStatus.SAVING && loader != null) {
         if (loader.isRunning() || loader.isPending())
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if (expander != null) {
         if (expander.isRunning() || expander.isPending())
            expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.LOAD"
               .equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                  "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
            // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
            final long maxAge = intent.getLongExtra(
                  "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  24L * 60L * 60L * 1000L);
            Playlist playlist = null;
            // A missing or empty filename skips loading and is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxAge);

               // The result is published only if nothing was cancelled; an expander left from an
               // earlier expand that was cancelled also sends this load down the CANCELLED_LOADING
               // path.
               if (!cancelRequested
                     && (loader == null || !loader.isCancelled())
                     && (expander == null || !expander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                              "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                              "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                              filename);
                        sendBroadcast(broadcast);
                     }
                  } else {
                     // Carries the status that loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                     // or LOADING when the loader failed without throwing.
                     Intent broadcast = new Intent();
                     broadcast.setAction(
                           "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra(
                           "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.STATUS",
                           status.name());
                     broadcast.putExtra(
                           "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                           filename);
                     sendBroadcast(broadcast);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.SAVE"
               .equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static current playlist is at this moment; savePlaylistFile sets
            // SAVED or ERROR_SAVING itself.
            savePlaylistFile(currentPlaylist, intent.getStringExtra(
                  "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME"));
         } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.EXPAND"
               .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Playlist playlist = null;
            // A local copy of the static field, so a setCurrentPlaylist call during the expand
            // does not change its source.
            final Playlist parent = currentPlaylist;
            if (parent != null) {
               playlistId = parent.id;
               // Each id must name a string-array resource; a missing extra gives 0.
               final int filesId = intent.getIntExtra(
                     "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILES_RES_ID",
                     0);
               final int titlesId = intent.getIntExtra(
                     "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TITLES_RES_ID",
                     0);
               final int descriptionsId = intent.getIntExtra(
                     "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                     0);
               final int typesId = intent.getIntExtra(
                     "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                     0);
               final String filename = intent.getStringExtra(
                     "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME");
               // A null filename still passes the empty check, and savePlaylistFile then reports
               // it as ERROR_SAVING.
               boolean saveAfterExpanding = false;
               if (!"".equals(filename))
                  saveAfterExpanding = intent.getBooleanExtra(
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
               if (!cancelRequested) {
                  if (parent != null) {
                     Resources resources = getResources();
                     if (resources != null) {
                        // Assigned to the field before expand runs, so a cancel can reach it; the
                        // metadata copied below carries the parent's settings into the built
                        // playlist.
                        expander = new Playlist.PlaylistExpander(parent.id, parent.title);
                        if (expander != null) {
                           final String[] files = resources
                                 .getStringArray(filesId);
                           final String[] titles = resources
                                 .getStringArray(titlesId);
                           final String[] descriptions = resources
                                 .getStringArray(descriptionsId);
                           final String[] types = resources
                                 .getStringArray(typesId);

                           expander.description = parent.description;
                           expander.link = parent.link;
                           expander.author = parent.author;
                           expander.imageUrl = parent.imageUrl;
                           expander.source = parent.source;
                           expander.shuffleMode = parent.shuffleMode;
                           expander.repeatMode = parent.repeatMode;
                           expander.activityClassName = parent.activityClassName;

                           playlist = expander.expand(files, titles,
                                 descriptions, types).build();
                        }
                     }
                  }
               } else {
                  // reported as CANCELLED_EXPANDING below
               }
               // && binds tighter than ||, so this reads as cancelRequested || (expander != null
               // && expander.isCancelled()).
               if (cancelRequested || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else
                  if (playlist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                           "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, which carries the
                        // id of the new playlist rather than the parent's.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                              "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.PLAYLIST_ID",
                              playlist.id);
                        sendBroadcast(broadcast);
                     }
                     // The save runs after the EXPANDED broadcast and overwrites that status with
                     // SAVING, then SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                        savePlaylistFile(playlist, filename);
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
            } else {
               // With no current playlist there is nothing to expand, so playlistId is still null
               // in the error broadcast.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.action.CANCEL"
               .equals(action)) {}
      }
   }

   private Playlist loadPlaylist(final String filename, final long maxAge) {
      Playlist playlist = null;
      // Kept in the field so that a cancel arriving on the main thread can reach this load.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Age is measured from before the load started. For example, with maxAge 86,400,000
            // and the list expanded 90,000,000 ms earlier, the result is STALE. An expansion
            // time in the future gives a negative age, which is also STALE.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed loader leaves the playlist null and the status unchanged.
            if (loader.isCancelled() || loader.hasFailed())
               ;
            else {
               final long age = now - loader.timestamp;
               // a non-positive max age disables the staleness check
               if (maxAge > 0L && (age < 0L || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // The file contents are read only when the playlist is fresh, or when the age
                  // check is disabled; a stale file yields null.
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylistFile(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
      // an error broadcast.
      boolean error = (playlist == null);
      if (!error) {
         error = (filename == null || "".equals(filename));
         if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so onDestroy, which
            // skips the loader while SAVING, leaves this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
               try {
                  loader.save(this, filename);
                  // SAVED is set before the broadcast, so a receiver checking isSaving already
                  // sees that the save is finished.
                  setStatus(PlaylistStatus.SAVED);
                  Intent broadcast = new Intent();
                  broadcast.setAction(
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.Podcast23611.PlaylistManager.broadcast.PLAYLIST_SAVED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(
                        "ixnolor.muammar.murottal.muammar.za.ixnolor.PlaylistManager.extra.FILENAME",
                        filename);
                  sendBroadcast(broadcast);
               } catch (IOException e) {
                  e.printStackTrace();
                  error = true;
               }
            } else
               return;
         }
      }
      if (error) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
}
