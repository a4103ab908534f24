/*
 * Holds one download record per url and answers the CacheListener queries about them. Lookups go
 * through getItem, which falls back to CacheItem.empty() for unknown urls. Setters go through
 * obtainItem, which creates the record on the first write. Only setItemStatus notifies the
 * listener. Parceling writes a count followed by key and item pairs, and CREATOR reads them back
 * in that order; the listener is not parceled.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from url to CacheItem. It travels between AudioCacheService and the
 * saver and loader services as a parcelable extra; the listener stays behind.
 */
public class AudioCacheMap implements CacheListener, Parcelable
{
    /** A shared placeholder, compared by reference; nothing is to be written into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so that AudioCacheSaver and AudioCacheLoader can read and fill it directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public boolean containsItem(String url) {
        // This is the only query that tells a real record apart from the fallback that getItem
        // returns.
        return this.items.containsKey(url);
    }
    @Override
    public boolean isDownloaded(String url) {
        return this.getItem(url).saved;
    }
    @Override
    public int getProgress(String url) {
        return this.getItem(url).progress;
    }
    @Override
    public CacheItem.CacheState getStatus(String url) {
        return this.getItem(url).state;
    }
    @Override
    public CacheItem getItem(String url) {
        final CacheItem item = this.items.get(url);
        // Unknown urls get CacheItem.empty() instead of null, so the getters above do no null
        // check of their own.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage, so it needs no Context. Callers check
     * StorageUtils.isStorageAvailable() and create the folder.
     */
    @Override
    public String getCacheDirectory() {
        // The path is built from the package name, so it lands in the app's own folder under
        // Android/data on external storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }
    @Override
    public String getFilePath(String url) {
        return this.getItem(url).path;
    }
    @Override
    public String getFileName(String url) {
        // Only the last component of the stored path.
        return new File(this.getFilePath(url)).getName();
    }

    /**
     * The name is the url's hash, so each url gets its own file, followed by the extension of the
     * url's last path segment.
     */
    @Override
    public String createFilePath(String url) {
        // Example: a url ending in /ep.mp3 whose hashCode is 255 gives ff.mp3 in the cache
        // directory. A negative hash such as -1 gives ffffffff. A last segment without a dot, or
        // no segment at all, adds no extension.
        final String name = Uri.parse(url).getLastPathSegment();
        final int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return new File(this.getCacheDirectory(), Integer.toHexString(url.hashCode()) + ((dot >= 0) ? name.substring(dot) : "")).getPath();
    }

    /**
     * The record is created and stored on the first write, so the setters never write into the
     * fallback from getItem.
     */
    private CacheItem obtainItem(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    @Override
    public void setItemProgress(String url, int progress) {
        this.obtainItem(url).progress = progress;
    }
    @Override
    public void setItemStatusWithProgress(String url, int progress, CacheItem.CacheState status) {
        this.obtainItem(url).progress = progress;
        // The status is set last, through setItemStatus, so the listener already sees the new
        // progress when it is called.
        this.setItemStatus(url, status);
    }
    @Override
    public void setItemPath(String url, String path) {
        this.obtainItem(url).path = path;
    }
    @Override
    public void setItemStatus(String url, CacheItem.CacheState status) {
        this.obtainItem(url).state = status;
        // Only a status change notifies; progress, path and saved updates are silent.
        if (this.listener != null)
            this.listener.onStatusChanged(url, status);
    }
    @Override
    public void setItemSaved(String url, boolean saved) {
        this.obtainItem(url).saved = saved;
    }
    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count must come before the entries, because CREATOR reads it first to know how many
        // pairs follow.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Reads the key and then the item, mirroring writeToParcel. The listener is not
            // restored, so a map received this way has none.
            for (int i = in.readInt(); i > 0; --i)
                map.items.put(in.readString(), new CacheItem(in));
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
