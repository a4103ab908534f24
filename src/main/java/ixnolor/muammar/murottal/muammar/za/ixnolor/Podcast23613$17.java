/*
 * Does what the track-info listener does when no result arrives. It removes dialog 3 and clears
 * the pending request. It sets the title and description from the track, empties every other info
 * field, then calls showDialog(2) once the fields are set.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Podcast23613$17 implements Runnable {

    final Podcast23613 podcast;
    final AudioItem track;

    Podcast23613$17(Podcast23613 activity, AudioItem totallyLegit) {
        podcast = activity;
        track = totallyLegit;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingTrack = null;

        podcast.trackInfoTitle = track.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
