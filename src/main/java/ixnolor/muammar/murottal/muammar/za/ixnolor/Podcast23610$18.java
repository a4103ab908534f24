/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23610$18 implements Runnable {
	final Podcast23610 podcast;

	Podcast23610$18(Podcast23610 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
