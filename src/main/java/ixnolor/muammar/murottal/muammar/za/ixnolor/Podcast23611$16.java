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
    // Replaces dialog 3 with dialog 2. Every track-info field is reassigned, and null info gives
    // empty artist, album and year, so no previous track's values show.
    owner.removeDialog(3);
    Podcast23611.access$4700(owner);
    owner.trackInfoTitle   = item.title;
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
    Podcast23611.access$4400(owner);
    owner.showingTrackInfo = true;
    Podcast23611.access$4900(owner);
    owner.showDialog(2);
  }
}
