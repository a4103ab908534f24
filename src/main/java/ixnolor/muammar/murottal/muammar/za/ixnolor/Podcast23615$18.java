/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23615$18
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast23615$18(Podcast23615 podcast23615)
    {
        podcast = podcast23615;
    }

    final Podcast23615 podcast;
}
