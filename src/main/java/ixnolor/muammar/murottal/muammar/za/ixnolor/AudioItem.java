/*
 * Describes one playable item and its kind. The TrackType decides how AudioService opens the item:
 * assets from the package, files by path, and remote urls over the network or from the download
 * cache. isSameAs identifies an item by type and uri only, and the shared EMPTY placeholder never
 * matches anything. Parceling writes every field and reads them back in the same order, with the
 * type stored by enum name.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote audio file or a live
 * stream. Podcast feeds are entries of the track arrays only: expansion replaces each one with its
 * episodes.
 */
public class AudioItem implements Parcelable {
	/** Kind of a track, named in the track-type arrays by its lower-case name. */
	public enum TrackType {
		ASSET, FILE, URL, STREAM, PODCAST;

		/** Reads a token of a {@code <screen>_track_types} array, e.g. {@code asset}. */
		public static TrackType fromToken(String token) {
			// The token is trimmed and upper-cased with Locale.US, so " Stream " reads as STREAM
			// whatever the device locale. An unknown token throws IllegalArgumentException.
			return valueOf(token.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Only a podcast feed is replaced by the items it lists. */
		public boolean isExpandable() {
			return this == PODCAST;
		}
	}

	/**
	 * Built with a null uri and title. empty() returns this same instance, so callers can compare
	 * against it by reference.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	/** Asset file name, file path or URL: also the key of the download cache. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** Raw publication date, as the feed gives it (read with DateParser). */
	public String date;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A shared placeholder that matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isLocalFile() {
		return type == TrackType.FILE;
	}

	/** A remote file or a live stream. */
	public boolean isRemote() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	public boolean isDownloadable() {
		// A live stream is remote but excluded, so only the URL type can be downloaded.
		return isRemote() && !isLiveStream();
	}

	/** Whether the share text gets the item's address. */
	public boolean showsUrl() {
		return isRemote();
	}

	public boolean isSameAs(AudioItem other) {
		// Title and the other tags are ignored: the same type and uri make two items the same.
		// EMPTY on either side is never the same, not even as itself.
		return other != null && other != EMPTY && this != EMPTY
				&& type == other.type && TextUtils.equals(uri, other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Null-safe on both sides: a null first item gives false, and isSameAs rejects a null
		// second one.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The ASSET type here is a placeholder that is overwritten below. Java evaluates the
			// arguments left to right, which matches the write order of uri, title and
			// description.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.ASSET);
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			// valueOf throws for a name that this enum lacks.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
