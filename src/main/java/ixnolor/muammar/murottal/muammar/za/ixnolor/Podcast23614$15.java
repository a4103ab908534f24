/*
 * Download callback for one audio item that keeps the error text for two error codes and, on
 * success, shows the Shoutcast info for that item.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23614$15
    implements DownloadTask.DownloadCallback
{
    final Podcast23614 this$0;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastErrorHtml; 0 and any other code are
        // ignored.
        switch(i)
        {
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastErrorHtml = s;
            break;
        }
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    Podcast23614$15(Podcast23614 podcast23614, AudioItem audioitem)
    {
        this$0 = podcast23614;
        item = audioitem;
    }
}
