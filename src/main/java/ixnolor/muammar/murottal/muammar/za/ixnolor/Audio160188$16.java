/*
 * Download callback tied to one Audio160188 and one AudioItem. On success it passes the item and
 * its ShoutcastInfo to showTrackInfo. On error codes -1 and -3 it records the URL in lastBadUrl;
 * any other code is ignored.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Audio160188$16 implements DownloadTask.DownloadCallback {
    Audio160188$16(final Audio160188 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    final Audio160188 outer;
    final AudioItem item;

    @Override
    public final void onError(final String url, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadUrl = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSuccess(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }
}
