/*
 * Receives a track-info result, closes dialog 3, clears the pending lookup fields, fills the
 * podcast's track-info fields from the item and result (empty strings when the result is null),
 * resets scrolling and shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23610$16 implements TrackInfoListener {
	final Podcast23610 podcast;
	final AudioItem item;

	Podcast23610$16(Podcast23610 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
