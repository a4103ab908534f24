/*
 * Handles track info arriving for one track. It removes dialog 3 and clears the pending request
 * fields, then fills the podcast's track-info fields from the track and the result before calling
 * showDialog(2).
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23613$16 implements TrackInfoListener {

    final Podcast23613 podcast;
    final AudioItem track;


    Podcast23613$16(Podcast23613 activity, AudioItem totallyLegit) {
        podcast = activity;
        track = totallyLegit;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingTrack = null;
        podcast.trackInfoTitle = track.title;
        // A null result leaves artist, album and year as empty strings rather than null, so
        // readers of these fields never get null from here.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
