/*
 * Handles track info for one audio item. It removes dialog 3, fills the activity's track-info
 * fields, and shows dialog 2. The title and description come from the item, and artist, album and
 * year come from the track info. When the track info is null, those three are set blank. The
 * Shoutcast text is always cleared and the scroll position reset.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23615$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast23615$16(Podcast23615 podcast23615, AudioItem audioitem)
    {
        podcast = podcast23615;
        item = audioitem;
    }

    final Podcast23615 podcast;

    final AudioItem item;
}
