/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using outer as the Context.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Audio160191$19 implements Runnable {
    Audio160191$19(final Audio160191 audio) {
        outer = audio;
    }

    final Audio160191 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
