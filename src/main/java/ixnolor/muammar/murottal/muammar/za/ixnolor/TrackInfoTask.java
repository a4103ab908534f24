/*
 * Adds nothing to AsyncTask beyond the shared readTags helper, which subclasses use to turn a
 * MediaMetadataRetriever's keys into a TrackInfo.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of a track's details for the track-info dialog. A screen keeps the running lookup in one
 * field, whatever its kind, so that it can cancel it; results reach their listener on the UI
 * thread, and none after cancel().
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The tags of the retriever's source, or null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// extractMetadata gives null for an absent key; when all four are absent the listener gets
		// null rather than an empty TrackInfo.
		if (info.title == null && info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}
}
