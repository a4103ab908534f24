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
		Podcast23610.access$4700(podcast);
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
		Podcast23610.access$4400(podcast);
		podcast.showingTrackInfo = true;
		Podcast23610.access$4900(podcast);
		podcast.showDialog(2);
	}
}
