/*
 * Reads a track's tags from the first given URI with a MediaMetadataRetriever, then hands the
 * resulting TrackInfo, or null on failure, to the listener given at construction through
 * onPostExecute.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the network or on the device: execute(uri).
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A runtime failure, such as a source that cannot be opened, becomes a null result, so
			// the listener must handle null.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
