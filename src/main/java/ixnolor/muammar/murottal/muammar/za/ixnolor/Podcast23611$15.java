/*
 * Download callback tied to one owner and one audio item: on success it passes the received info
 * and that item to owner.showTrackInfo, while error statuses -3 and -1 store the returned content
 * in owner.lastBadHtml, and other statuses are ignored.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23611$15 implements DownloadTask.DownloadCallback {
  final Podcast23611 owner;
  final AudioItem item;
  
  Podcast23611$15(final Podcast23611 owner, final AudioItem item) {
    this.owner = owner;
    this.item  = item;
  }
  
  @Override
  public final void onError(final String content, final int status) {
    switch (status) {
      case -3: {
        owner.lastBadHtml       = content;
        break;
      }
      case -1: {
        owner.lastBadHtml       = content;
        break;
      }
    }
  }

  @Override
  public final void onSuccess(final ShoutcastInfo info) { owner.showTrackInfo(item, info); }
}
