/*
 * Receives a download task's result for one audio item: success hands the Shoutcast info to the
 * podcast to schedule track info, and error codes -3 and -1 store the returned html in
 * lastBadHtml.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23616DownloadCallback implements DownloadTask.DownloadCallback {

  Podcast23616DownloadCallback(Podcast23616 p, AudioItem ai) {
    podcast = p;
    item = ai;
  }

  @Override
  public final void onError(String html, int code) {
    // Any other code is ignored.
    switch(code) {

      // keep the returned html for these result codes
      case -3:
      case -1:
        podcast.lastBadHtml = html;
        break;
    }
  }

  @Override
  public final void onSuccess(ShoutcastInfo sci) {

    podcast.scheduleTrackInfo(item, sci);
  }

  final Podcast23616 podcast;
  final AudioItem item;
}
