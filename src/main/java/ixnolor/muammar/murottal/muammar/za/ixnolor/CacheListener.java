/*
 * Declares the cache that maps each audio url to a CacheItem. It has readers for each field and
 * for the file's name and path, and writers that set one field, or the state and position
 * together. A listener is told of state changes.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * The audio cache: one entry per url, with its download state, the saved playback position and
 * the path of the downloaded file. Getters on unknown urls return false, -1, NONE, an empty item
 * or ""; setters create the entry.
 */
public interface CacheListener
{
    boolean containsItem(String url);
    /** True when the url's file has been downloaded. */
    boolean isDownloaded(String url);
    /** The saved playback position in milliseconds, -1 if none. */
    int getProgress(String url);
    CacheItem.CacheState getStatus(String url);
    CacheItem getItem(String url);
    String getCacheDirectory();
    /**
     * The path recorded for the url, "" when there is none. createFilePath is the method that
     * picks a new one.
     */
    String getFilePath(String url);
    String getFileName(String url);
    /** A new path in the cache directory for the url's file. */
    String createFilePath(String url);

    void setItemProgress(String url, int progress);
    void setItemStatusWithProgress(String url, int progress, CacheItem.CacheState status);
    void setItemPath(String url, String path);
    void setItemStatus(String url, CacheItem.CacheState status);
    void setItemSaved(String url, boolean saved);
    /** The listener is told of every status change. */
    void setListener(AudioCacheListener listener);

    interface AudioCacheListener
    {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
