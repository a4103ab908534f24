/*
 * Runnable that swaps dialog 3 for dialog 2 after loading one audio item into the podcast's
 * track-info fields; artist, album, year and Shoutcast are blanked so nothing from a previous
 * track remains.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Podcast23616ShowInfoRunnable implements Runnable {

  Podcast23616ShowInfoRunnable(Podcast23616 p, AudioItem ai) {
    podcast = p;
    item = ai;
  }

  @Override
  public final void run() {

    podcast.removeDialog(3);

    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // The scroll position returns to 0 for the new content.
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }

  final Podcast23616 podcast;
  final AudioItem item;
}
