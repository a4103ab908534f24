package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Shows dialog 2 with only the item's title and description. Here prepareInfoDialog runs before
 * the fields are set.
 */
final class Podcast23616ShowInfoRunnable implements Runnable {

  Podcast23616ShowInfoRunnable(Podcast23616 p, AudioItem ai) {
    podcast = p;
    item = ai;
  }

  @Override
  public final void run() {

    podcast.removeDialog(3);

    Podcast23616.clearDisplayedInfo(podcast);

    Podcast23616.prepareInfoDialog(podcast);

    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast23616.updateTrackInfoViews(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }

  final Podcast23616 podcast;
  final AudioItem item;
}
