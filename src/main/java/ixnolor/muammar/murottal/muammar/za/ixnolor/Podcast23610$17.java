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
		Podcast23610.access$4700(podcast);
		Podcast23610.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast23610.access$4400(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
