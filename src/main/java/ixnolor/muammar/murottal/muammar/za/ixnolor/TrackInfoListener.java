package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Hears the tags that an AssetInfoTask or a RemoteInfoTask read, on the UI thread.
 */
public interface TrackInfoListener {
	/** @param info the tags, or null when the file has none or can't be read */
	void onTrackInfo(TrackInfo info);
}
