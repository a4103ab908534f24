/*
 * Track-info listener for one audio item: it removes dialog 3, clears the owner's current task and
 * pending track, fills the owner's track-info fields from the item and the received info, then
 * sets showingTrackInfo and shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23611$16 implements TrackInfoListener {
  final Podcast23611 owner;
  final AudioItem item;
  
  Podcast23611$16(final Podcast23611 owner, final AudioItem item) {
    this.owner = owner;
    this.item  = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingTrack = null;
    owner.trackInfoTitle   = item.title;
    // A null info leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      owner.trackInfoArtist    = info.artist;
      owner.trackInfoAlbum     = info.album;
      owner.trackInfoYear      = info.year;
    }
    else {
      owner.trackInfoArtist    = "";
      owner.trackInfoAlbum     = "";
      owner.trackInfoYear      = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
