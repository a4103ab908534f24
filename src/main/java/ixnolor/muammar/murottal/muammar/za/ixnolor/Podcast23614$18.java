/*
 * Runnable that dismisses dialog 3 and shows a toast saying track info could not be fetched.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23614$18
    implements Runnable
{
    final Podcast23614 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast23614$18(Podcast23614 podcast23614)
    {
        this$0 = podcast23614;
    }
}
