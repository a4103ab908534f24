/*
 * Shows the track-info dialog with no lookup result: closes dialog 3, clears the pending lookup,
 * keeps only the item's title and description, and shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23610$17 implements Runnable { 
	final Podcast23610 podcast;
	final AudioItem item;

	Podcast23610$17(Podcast23610 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
