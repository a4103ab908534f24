/*
 * Runnable that shows track info when only the item's own data is on hand. Title and description
 * come from the item, and artist, album, year and Shoutcast text are blanked. It closes dialog 3,
 * stops the refresh indicator, updates the play controls, refreshes the adapter, sets
 * showingTrackInfo and then shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Audio160191$18 implements Runnable {
    Audio160191$18(final Audio160191 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    final Audio160191 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshIndicator();
        outer.updatePlayControls(outer.audioService != null && outer.audioService.isPlaying());
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
