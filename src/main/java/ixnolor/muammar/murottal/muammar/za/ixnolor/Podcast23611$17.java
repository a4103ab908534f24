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
    // Fallback used when no info is fetched: only title and description are kept, and every other
    // field is emptied before dialog 2 opens.
    owner.removeDialog(3);
    Podcast23611.access$4700(owner);
    Podcast23611.access$4900(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast23611.access$4400(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
