/*
 * Holds the parsed figures of a station's status page; the counts are public fields filled in
 * after construction, while the song title is fixed and never null.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Status of a SHOUTcast station, as its {@code /7.html} page gives it:
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 */
public class ShoutcastInfo {
	/**
	 * All counts are 0, so status reads as offline.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	/** 0 when the station is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance that stands for "no info"; callers compare it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
