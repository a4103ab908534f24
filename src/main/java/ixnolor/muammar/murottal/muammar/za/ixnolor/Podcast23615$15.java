/*
 * Receives the result of a download task for one audio item. On success it passes the Shoutcast
 * info and the item to the Podcast23615 activity for display. For error codes -3 and -1 it keeps
 * the response text in lastBadHtml. Other codes are ignored.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23615$15
    implements DownloadTask.DownloadCallback
{

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo)
    {
        podcast.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String response, int code)
    {
        switch(code)
        {
        case -3:
        case -1:
            podcast.lastBadHtml = response;
            break;
        default:
            break;
        }
    }

    Podcast23615$15(Podcast23615 podcast23615, AudioItem audioitem)
    {
        podcast = podcast23615;
        item = audioitem;
    }

    final Podcast23615 podcast;

    final AudioItem item;
}
