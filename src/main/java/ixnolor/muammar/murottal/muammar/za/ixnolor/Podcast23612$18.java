/*
 * Ends a failed track-info lookup by removing dialog 3 and showing the unable-to-get-track-info
 * string as a toast.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23612$18 implements Runnable
{
    final Podcast23612 this$0;
	
    Podcast23612$18(Podcast23612 podcast)
    {
        this.this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
