package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23610$15 implements DownloadTask.DownloadCallback {
	final Podcast23610 podcast;
	final AudioItem item;

	Podcast23610$15(Podcast23610 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Only status codes -3 and -1 keep the stream's uri in lastBadHtml, so it is not asked again.
	 * All other codes are ignored.
	 */
	@Override
	public final void onError(String error, int statusCode) {
		switch (statusCode) {
		case -3: 
		case -1:
			podcast.lastBadHtml = error;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onSuccess(ShoutcastInfo result) {
		podcast.showTrackInfoDialog(item, result);
	}
}
