/*
 * Listener that, once track info arrives for one audio item, closes dialog 3, fills the podcast's
 * track-info fields and opens dialog 2; the title and description always come from the item, not
 * from the info.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23616TrackInfoListener implements TrackInfoListener {

  Podcast23616TrackInfoListener(Podcast23616 p, AudioItem ai) {
    podcast = p;
    item = ai;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    podcast.removeDialog(3);

    podcast.trackInfoTitle = item.title;

    // A null info blanks artist, album and year, so no values from a previous track remain.
    if (ti != null) {
      podcast.trackInfoArtist = ti.artist;
      podcast.trackInfoAlbum = ti.album;
      podcast.trackInfoYear = ti.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on both paths.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }

  final Podcast23616 podcast;
  final AudioItem item;
}
