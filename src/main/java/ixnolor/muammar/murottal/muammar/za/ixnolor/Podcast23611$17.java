/*
 * Runnable that shows track info for one item without fetched metadata: it removes dialog 3,
 * clears the owner's task and pending track, takes the title and description from the item, blanks
 * the other fields, and shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23611$17 implements Runnable {
  final Podcast23611 owner;
  final AudioItem item;

  Podcast23611$17(final Podcast23611 owner, final AudioItem item) {
    this.owner = owner;
    this.item  = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingTrack = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
