/*
 * Runnable that opens the track info dialog for an item with only its title and description, with
 * artist, album, year and Shoutcast text blank, after dismissing dialog 3 and clearing the pending
 * task and item.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23614$17
    implements Runnable
{
    final Podcast23614 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast23614$17(Podcast23614 podcast23614, AudioItem audioitem)
    {
        this$0 = podcast23614;
        item = audioitem;
    }
}
