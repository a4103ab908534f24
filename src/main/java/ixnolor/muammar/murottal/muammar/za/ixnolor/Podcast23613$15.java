/*
 * Receives the result of a download for one track: a success passes the Shoutcast info with that
 * track to the podcast's showTrackInfo.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23613$15 implements DownloadTask.DownloadCallback {

    final Podcast23613 podcast;
    final AudioItem track;

    Podcast23613$15(Podcast23613 activity, AudioItem totallyLegit) {
        podcast = activity;
        track = totallyLegit;

    }

    @Override
    public void onError(String html, int statusCode) {
        // The HTML is kept in lastBadHtml only for status codes -1 and -3; any other code leaves
        // the earlier value in place.
        switch (statusCode) {
            case -1:
            case -3:
                podcast.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(final ShoutcastInfo info) {
        podcast.showTrackInfo(track, info);
    }
}
