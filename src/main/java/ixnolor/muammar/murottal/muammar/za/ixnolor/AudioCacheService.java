/*
 * Keeps an in-memory map of audio cache items and runs the slow work for it in other services:
 * downloads go to FileDownloader, and persistence goes to AudioCacheSaver and AudioCacheLoader.
 * Each is started with an intent, and its answer comes back as a broadcast. Three inner receivers,
 * registered in onCreate and removed in onDestroy, match those answers to the item or file in
 * flight, update the map and rebroadcast an AudioCache action for the rest of the app. All shared
 * state lives in this instance: the current map, the names being saved or loaded, the loaded name
 * and a load that waits behind a save. switchCache depends on an order of steps: the loaded map is
 * saved first, and the pending one is loaded when the save reply arrives.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheListener itself by forwarding to the current map, so bound clients can query and
 * change items without holding the map, which a finished load can replace.
 */
public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Current map; a LOADED reply replaces it with the parceled map, and onDestroy sets it to
     * null, so every use below checks for null first.
     */
    private CacheListener cache;
    /**
     * Outside listener; it gets each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheListener listener;
    private final Handler handler;

    private FileDownloaderReceiver downloaderReceiver;

    private boolean saving;
    /**
     * Name of the save in flight; saveCache uses it to drop a repeated request for the same name,
     * and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;

    private boolean loading;
    /**
     * Name of the load in flight; it plays the same dedup and reply-matching role for loads as
     * savingFilename does for saves.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name whose contents the current map holds; it stays empty until the first LOADED reply, and
     * onDestroy saves under this name.
     */
    private String loadedFilename = "";
    /**
     * Load queued by switchCache until the save of the current map finishes; it is empty when
     * nothing waits.
     */
    private String pendingFilename = "";

    /**
     * Starts with an empty map so the queries work before any load; onCreate keeps this map unless
     * it is null or EMPTY.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }
    /**
     * Each query below forwards to the current map and returns a neutral value (false, -1, NONE,
     * an empty item or an empty string) once onDestroy has set the map to null.
     */
    @Override
    public final boolean containsItem(String filename) {
        return (this.cache != null)
               ? this.cache.containsItem(filename)
               : false;
    }
    @Override
    public final boolean isDownloaded(String filename) {
        return (this.cache != null)
               ? this.cache.isDownloaded(filename)
               : false;
    }
    @Override
    public final int getProgress(String filename) {
        return (this.cache != null)
              ? this.cache.getProgress(filename)
              : -1;
    }
    @Override
    public final CacheItem.CacheState getStatus(String filename) {
        return (this.cache != null)
              ? this.cache.getStatus(filename)
              : CacheItem.CacheState.NONE;
    }
    @Override
    public final CacheItem getItem(String filename) {
        return (this.cache != null)
               ? this.cache.getItem(filename)
               : CacheItem.empty();
    }
    @Override
    public final String getCacheDirectory() {
        return (this.cache != null)
               ? this.cache.getCacheDirectory()
               : "";
    }
    @Override
    public final String getFilePath(String filename) {
        return (this.cache != null)
               ? this.cache.getFilePath(filename)
               : "";
    }
    @Override
    public final String getFileName(String filename) {
        return (this.cache != null)
               ? this.cache.getFileName(filename)
               : "";
    }
    @Override
    public final String createFilePath(String filename) {
        return (this.cache != null)
               ? this.cache.createFilePath(filename)
               : "";
    }

    /**
     * Each setter below forwards to the map and does nothing when the map is null; status changes
     * reach broadcasts only through the listener installed on the map.
     */
    @Override
    public final void setItemProgress(String filename, int currentProgress) {
        if (this.cache != null)
            this.cache.setItemProgress(filename, currentProgress);
    }
    @Override
    public final void setItemStatusWithProgress(String filename, int currentProgress, CacheItem.CacheState status) {
        if (this.cache != null)
            this.cache.setItemStatusWithProgress(filename, currentProgress, status);
    }
    @Override
    public final void setItemPath(String filename, String filePath) {
        if (this.cache != null)
            this.cache.setItemPath(filename, filePath);
    }
    @Override
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (this.cache != null)
            this.cache.setItemStatus(filename, status);
    }
    @Override
    public final void setItemSaved(String filename, boolean saved) {
        if (this.cache != null)
            this.cache.setItemSaved(filename, saved);
    }
    @Override
    public final void setListener(final CacheListener.AudioCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when a download was started or the file was found already cached, and false for
     * a null map, a null or empty name, or unavailable storage.
     */
    public final boolean download(final String filename, final boolean overwrite, final boolean autoplay) {
        boolean result = false;

        if ((this.cache != null) && (filename != null) && (filename.length() > 0)) {
            // A new download happens when overwrite is asked, when the item is not marked
            // downloaded, or when it is marked but its file is gone from disk; for example,
            // overwrite=false with a downloaded item whose file exists takes the else branch and
            // touches no network.
            if (overwrite || !this.cache.isDownloaded(filename) || !new File(this.cache.getFilePath(filename)).exists()) {
                // Without storage the item keeps its old status and the method returns false.
                if (StorageUtils.isStorageAvailable()) {
                    this.cache.setItemStatus(filename, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory before the downloader is asked to write into it.
                    new File(this.cache.getCacheDirectory()).mkdirs();

                    // Creates the target path and stores it on the item; the TO_PATH extra below
                    // reads it back through getFilePath.
                    final String toPath = this.cache.createFilePath(filename);
                    this.cache.setItemPath(filename, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    // The item name doubles as the source URI for the downloader.
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH", this.cache.getFilePath(filename));
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", autoplay);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.OVERWRITE", false);
                    // text/html is passed to the downloader as an unacceptable response type.
                    final ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    this.startService(intent);

                    result = true;
                }
            }
            else {
                // Already-cached branch: the item is set to READY and ALREADY_IN_CACHE is
                // broadcast with the path and the autoplay flag, so listeners can act as if the
                // download had just finished.
                cache.setItemStatus(filename, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH", this.cache.getFilePath(filename));
                intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(intent);

                result = true;
            }
        }

        return result;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is an empty string, so receivers cannot tie
     * it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * Reached from the listeners installed on the map; the status goes out as its enum name, so
     * receivers must parse it with CacheState.valueOf.
     */
    final void broadcastStatusChange(final String filename, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATUS", status.name());
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcel; a null or empty name, a null map, or the
     * name already being saved is ignored, so a second save request for the same file while one is
     * in flight is dropped.
     */
    final void saveCache(final String filename) {
        if ((filename != null) && (filename.length() > 0) && (this.cache != null) && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", filename);
            // Set before the service starts so that the reply is matched against savingFilename in
            // AudioCacheSaverReceiver.
            this.saving = true;
            this.savingFilename = filename;
            this.startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the map is replaced only when LOADED arrives, and a
     * repeat request for the name already loading is ignored.
     */
    final void loadCache(final String filename) {
        if ((filename != null) && (filename.length() > 0) && (this.cache != null) && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFilename = filename;
            this.startService(intent);

            // A direct load of the pending name satisfies the queued switch, so the saver receiver
            // will not start it a second time.
            if (filename.equals(this.pendingFilename))
                this.pendingFilename = "";
        }
    }

    /**
     * Makes the named file the active cache. For example, with a.dat loaded, switchCache("b.dat")
     * queues b.dat, saves a.dat, and the saver reply then calls loadCache("b.dat"). With nothing
     * loaded it loads at once, and asking for the name already loaded only drops any queued
     * switch.
     */
    public final void switchCache(final String filename) {
        if (filename.length() > 0) {
            if ((this.loadedFilename == null) || (this.loadedFilename.length() == 0))
                this.loadCache(filename);
            else if (!filename.equals(this.loadedFilename)) {
                // Save the current cache first; the pending one is loaded once saving finishes
                this.pendingFilename = filename;
                this.saveCache(this.loadedFilename);
            }
            else
                this.pendingFilename = "";
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL action sent to FileDownloader; a QUEUED item
     * or one in any other state is left as it is. The CANCELLED broadcast for that name, handled
     * in FileDownloaderReceiver, sets CANCELLED and rebroadcasts it.
     */
    public final void cancelDownload(final String filename) {
        if ((this.cache != null) && (filename != null) && (filename.length() > 0)) {
            CacheItem.CacheState status = this.cache.getStatus(filename);

            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent intent = new Intent("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as a downloaded item is found with storage available, before the file
     * is actually deleted, because deletion runs in DeleteFileTask and reports through the
     * callback. It returns false for a null map, a null or empty name, unavailable storage, or an
     * item not marked downloaded.
     */
    public final boolean deleteCachedFile(final String filename) {
        boolean result = false;

        if (this.cache != null) {
            if ((filename != null) && (filename.length() > 0)) {
                if (StorageUtils.isStorageAvailable()) {
                    if (this.cache.isDownloaded(filename)) {
                        result = true;

                        final String path = this.cache.getFilePath(filename);
                        // An empty stored path leaves the item unchanged even though the result is
                        // already true.
                        if ((path != null) && (path.length() > 0)) {
                            if (new File(path).exists()) {
                                // On success the item is cleared of its saved flag and set back to
                                // READY before DELETED is broadcast; on failure an ERROR carrying
                                // a formatted message is broadcast and the item is left unchanged.
                                new DeleteFileTask(
                                  new DeleteFileTask.DeleteFileCallback() {
                                      @Override
                                      public final void onFinished(boolean deleted) {
                                          if (deleted) {
                                              cache.setItemSaved(filename, false);
                                              cache.setItemStatus(filename, CacheItem.CacheState.READY);
                                              broadcastDeleted(filename, path);
                                          }
                                          else
                                              broadcastDeleteFileError(filename, path);
                                      }
                                  }
                                ).execute(path);
                            }
                            else {
                                // When the file is already gone, the item is reset in place with
                                // no DELETED broadcast.
                                cache.setItemSaved(filename, false);
                                cache.setItemStatus(filename, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Shared by download, save and load cancellations, so the FROM_URI extra holds a cache file
     * name in the last two cases.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH", path);
        AudioCacheService.this.sendBroadcast(intent);
    }

    final void broadcastDeleteFileError(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");

        // The message comes from the unable_to_delete_file string resource, formatted with the
        // path.
        final String error = getString(R.string.unable_to_delete_file, path);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE", error);
        intent.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into item status updates and AudioCache broadcasts; replies
     * for names that are not in the current map are ignored, which also covers a map replaced by a
     * load during a download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (cache.containsItem(filename)) {
                        final String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH");

                        // Marks the item DOWNLOADING, which is the state cancelDownload requires
                        // before it sends a cancel.
                        cache.setItemStatus(filename, CacheItem.CacheState.DOWNLOADING);

                        Intent intent2 = new Intent();
                        intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory("android.intent.category.DEFAULT");

                        intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
                        intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH", path);
                        sendBroadcast(intent2);
                    }
                }
            }

            // This chain is checked separately from the DOWNLOADING test above; an intent carries
            // one action, so at most one branch runs.
            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (cache.containsItem(filename)) {
                        final String path = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH");
                        // The saved flag is set before the status so that anything reacting to the
                        // DOWNLOADED status change already sees the item as saved.
                        cache.setItemSaved(filename, true);
                        cache.setItemStatus(filename, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag given to download() comes back through the downloader
                        // and is passed on to listeners unchanged.
                        final boolean autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

                        Intent intent2 = new Intent();
                        intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.DOWNLOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");

                        intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
                        intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.TO_PATH", path);
                        intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(intent2);
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (cache.containsItem(filename)) {
                        cache.setItemStatus(filename, CacheItem.CacheState.CANCELLED);
                        broadcastCancelled(filename);
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (cache.containsItem(filename)) {
                        cache.setItemStatus(filename, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is forwarded with the item name;
                        // otherwise only the generic ERROR without a file is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent intent2 = new Intent();
                            intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.ERROR");
                            intent2.addCategory("android.intent.category.DEFAULT");

                            intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.ERROR_MESSAGE", errorMessage);
                            intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI", filename);
                            sendBroadcast(intent2);
                        }
                        else
                            broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; only a reply whose name equals savingFilename counts, so a
     * late reply for an earlier save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    Intent intent2 = new Intent();
                    intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");

                    intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", filename);
                    sendBroadcast(intent2);

                    // Clears the in-flight save so the same name can be saved again.
                    saving = false;
                    savingFilename = "";

                    // Every outcome, including cancel and error below, releases the queued load,
                    // so a switch still proceeds when the old map could not be saved.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies; as with saves, only the name in loadingFilename is
     * accepted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    loadedFilename = filename;

                    // The loaded parcel replaces the whole map, and items of the previous map are
                    // dropped from memory without being merged.
                    cache = (AudioCacheMap) intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    // The listener installed in onCreate stays on the old map, so the new map gets
                    // its own, which again broadcasts each status change and forwards it to
                    // listener.
                    cache.setListener(new CacheListener.AudioCacheListener() {
                        @Override
                        public final void onStatusChanged(final String filename, final CacheItem.CacheState status) {
                            broadcastStatusChange(filename, status);
                            if (listener != null)
                                listener.onStatusChanged(filename, status);
                        }
                    });

                    Intent intent2 = new Intent();
                    intent2.setAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.broadcast.LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");

                    intent2.putExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME", filename);
                    sendBroadcast(intent2);

                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Dispatches on the intent action; with START_NOT_STICKY the system does not restart the
     * service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough
        }
        else if (action.equals("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
            // When no file name is given, saving and loading fall back to the same default cache
            // file name.
            this.saveCache(((filename == null) || (filename.length() == 0)) ? "ixnolor.muammar.murottal.muammar.za.ixnolor_cache.dat" : filename);
        }
        else if (action.equals("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FILENAME");
            this.loadCache(((filename == null) || (filename.length() == 0)) ? "ixnolor.muammar.murottal.muammar.za.ixnolor_cache.dat" : filename);
        }
        else if (action.equals("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DOWNLOAD")) {
            // The downloader's OVERWRITE and AUTOPLAY extras default to false when absent.
            final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.AUTOPLAY", false);

            this.download(filename, overwrite, autoPlay);
        }
        else if (action.equals("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCache.action.DELETE")) {
            final String filename = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.FROM_URI");
            this.deleteCachedFile(filename);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, so clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Keeps the map made in the constructor unless it is null or the shared EMPTY map.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
            this.cache = new AudioCacheMap();

        // Status changes reported by the map become STATUS_CHANGE broadcasts and are forwarded to
        // the outside listener, which may be set later through setListener.
        this.cache.setListener(new CacheListener.AudioCacheListener() {
            @Override
            public final void onStatusChanged(final String filename, final CacheItem.CacheState status) {
                broadcastStatusChange(filename, status);
                if (listener != null)
                    listener.onStatusChanged(filename, status);
            }
        });

        // Each receiver is created and registered only once, with the DEFAULT category that the
        // senders are expected to add, as this service does for its own broadcasts.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            // Registering the saver receiver also resets the save tracking, so a name left over
            // from an earlier instance cannot block a save.
            if (this.saverReceiver != null) {
                this.registerReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("ixnolor.muammar.murottal.muammar.za.ixnolor.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies to the final save are not handled by this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }

        // Saves the map under the loaded name before it is dropped; saveCache ignores an empty
        // name, so nothing is saved when no file was ever loaded, and this must run before the map
        // is set to null.
        this.saveCache(this.loadedFilename);
        // Detaches the listener so the map no longer calls back into this service.
        if (this.cache != null)
            this.cache.setListener(null);

        this.cache = null;
    }
}
