/*
 * Fills the track-info fields from the item alone, with no lookup result, in the same way as the
 * listener does for a null result.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23612$17 implements Runnable
{
    final AudioItem val$item;
    final Podcast23612 this$0;
	  
    Podcast23612$17(Podcast23612 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and clears the task and item fields before dialog 2 is shown with the
        // new values.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        // Artist, album, year and Shoutcast text are set empty rather than null.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
