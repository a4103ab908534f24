/*
 * Listener that dismisses dialog 3, clears the pending task and item, copies the track's title and
 * description together with any artist, album and year into the track info fields, and shows
 * dialog 2 scrolled to the top.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23614$16
    implements TrackInfoListener
{
    final Podcast23614 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank and only the
        // item's title and description shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast23614$16(Podcast23614 podcast23614, AudioItem audioitem)
    {
        this$0 = podcast23614;
        item = audioitem;
    }
}
