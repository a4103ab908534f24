/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

final class Podcast23611$18 implements Runnable {
  final Podcast23611 owner;

  Podcast23611$18(final Podcast23611 owner) { this.owner = owner; }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
