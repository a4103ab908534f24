/*
 * Holds one cached audio entry (whether the file is complete, its CacheState, the saved position
 * and the file path) and carries these fields across a Parcel. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them. The state travels as its enum name and
 * comes back through valueOf.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache.
 */
public class CacheItem implements Parcelable
{
    /** The state of an item, shown to the user through getLabel. */
    public enum CacheState
    {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        /**
         * A string resource id, looked up through the given Context on every getLabel call, so the
         * label follows the current locale.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(this.labelId);
        }
    }

    /** True once the file at path has been downloaded whole. */
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /** The saved playback position in milliseconds, -1 if none. */
    public int progress = -1;
    /**
     * Starts as the empty string, not null.
     */
    public String path = "";

    public CacheItem() {
    }

    /**
     * Must read in the same order writeToParcel writes. valueOf throws when the written name is no
     * constant of CacheState.
     */
    CacheItem(Parcel in) {
        this.saved = (in.readInt() != 0);
        this.state = CacheState.valueOf(in.readString());
        this.progress = in.readInt();
        this.path = in.readString();
    }

    /** A new item with nothing known; getters of the cache return it for unknown urls. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // saved goes out as 1 or 0 and is read back as true for any nonzero value.
        out.writeInt(this.saved ? 1 : 0);
        out.writeString(this.state.name());
        out.writeInt(this.progress);
        out.writeString(this.path);
    }

    /**
     * The platform uses this to rebuild single items and arrays of items from a Parcel.
     */
    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
