/*
 * Background task that reads a bundled track's tags through MediaMetadataRetriever. It hands the
 * TrackInfo, or null on failure, to the listener in onPostExecute.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track: execute(getAssets().openFd(path)). The asset must be stored
 * uncompressed; the descriptor is closed when the tags are read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset's bytes out of the package file. This is why
			// the asset must be stored uncompressed.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source that the retriever rejects yields null, so the listener has to accept null.
			return null;
		} finally {
			try {
				// The retriever is released and the descriptor closed on success and on failure
				// alike.
				retriever.release();
				file.close();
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
