/*
 * Runnable that shows track info when only the item's own data is on hand. Title and description
 * come from the item, and artist, album, year and Shoutcast text are blanked. It closes dialog 3,
 * updates the play buttons, refreshes the list, sets showingTrackInfo and then shows dialog 2.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

final class Audio160188$18 implements Runnable {
    Audio160188$18(final Audio160188 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    final Audio160188 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.updatePlayButtons(outer.audioService != null && outer.audioService.isPlaying());
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
