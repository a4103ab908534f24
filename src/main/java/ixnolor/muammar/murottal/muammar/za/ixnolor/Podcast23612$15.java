/*
 * Handles the result of a download for one audio item. On success it passes the item and the
 * Shoutcast info to showTrackInfo. Error codes -1 and -3 store the cause text in lastBadHtml, and
 * other codes are ignored.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23612$15 implements DownloadTask.DownloadCallback
{
    final AudioItem val$item;
    final Podcast23612 this$0;
	  
    Podcast23612$15(Podcast23612 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String cause, int code)
    {
        switch (code) {
			case -1:
			case -3:
			    this$0.lastBadHtml = cause;
		}
    }
}
