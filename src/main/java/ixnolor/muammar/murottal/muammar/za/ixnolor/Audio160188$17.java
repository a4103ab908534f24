/*
 * Fills the outer screen's track-info fields when track details arrive. It closes dialog 3 and
 * hides the refresh action, then copies the title and description from the item and the artist,
 * album and year from the details. It refreshes the list, sets showingTrackInfo, syncs the play
 * buttons with the service state and then shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Audio160188$17 implements TrackInfoListener {
    Audio160188$17(final Audio160188 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    final Audio160188 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track do not carry
        // over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        // Without a service the buttons are shown as not playing.
        outer.updatePlayButtons(outer.audioService != null && outer.audioService.isPlaying());
        outer.showDialog(2);
    }
}
