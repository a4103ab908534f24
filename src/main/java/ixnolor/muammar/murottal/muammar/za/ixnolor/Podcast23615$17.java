/*
 * Shows track info for one audio item without any fetched metadata. It removes dialog 3, sets the
 * title and description from the item, blanks the artist, album, year and Shoutcast fields, resets
 * the scroll position, and shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23615$17
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast23615$17(Podcast23615 podcast23615, AudioItem audioitem)
    {
        podcast = podcast23615;
        item = audioitem;
    }

    final Podcast23615 podcast;

    final AudioItem item;
}
