/*
 * A two-value setting that the episode screen reads to choose between streaming and download-first
 * playback.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * How an episode that is not cached yet is played: streamed at once, or downloaded first and
 * played from the cache. Stored by name under the preference DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
