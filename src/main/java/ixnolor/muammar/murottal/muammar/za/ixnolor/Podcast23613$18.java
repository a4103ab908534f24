/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got; no track-info or
 * pending-request fields are changed.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23613$18 implements Runnable {

    final Podcast23613 podcast;

    Podcast23613$18(Podcast23613 activity) {
        podcast = activity;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
