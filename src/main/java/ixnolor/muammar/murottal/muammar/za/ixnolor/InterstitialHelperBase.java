/*
 * Shares static playback state across the app through a broadcast receiver. AudioServiceReceiver
 * listens for the audio state-change broadcast, and when the state is Paused while
 * awaitingCurrentItem is set, it copies the broadcast's current item into currentItem and clears
 * the flag. Setting the flag again is what allows the next capture, so each request takes one
 * snapshot.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
    //region Public Classes

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("ixnolor.muammar.murottal.muammar.za.ixnolor.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if (awaitingCurrentItem) {
                                currentItem = (AudioItem)intent.getParcelableExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Static Variables
    static AudioServiceReceiver stateReceiver = null;
    static AudioItem currentItem = null;
    /**
     * Must be true before the Paused broadcast arrives for currentItem to be captured; the
     * receiver resets it after each capture.
     */
    static boolean awaitingCurrentItem = false;
    //endregion
}
