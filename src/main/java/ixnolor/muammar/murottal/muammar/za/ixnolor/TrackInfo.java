/*
 * Plain holder that readTags fills and TrackInfoListener hands to the screens.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Tags read from an audio file (ID3 or similar); any of them may be null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
