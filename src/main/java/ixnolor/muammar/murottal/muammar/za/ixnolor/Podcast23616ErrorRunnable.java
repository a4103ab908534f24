/*
 * Runnable that closes dialog 3 on the podcast and shows a long toast built from the
 * unable_to_get_track_info string.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23616ErrorRunnable implements Runnable {

  Podcast23616ErrorRunnable(Podcast23616 p) {
    podcast = p;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }

  final Podcast23616 podcast;
}
