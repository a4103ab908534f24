package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Listener that shows the track info dialog once the track info has been loaded.
 *
 */
final class TrackInfoLoadListener
        implements TrackInfoListener
{
	/** the show track info class. */
	private final Podcast23609 owner;
	/** audio item loaded. */
	private final AudioItem	item;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the class that this is for
	 * @param item
	 *            the audio item for this info request
	 */
	TrackInfoLoadListener(final Podcast23609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * 
	 * @param info
	 *            the track info that was loaded, or null
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed and the listener cancelled before any fields are filled. Then dialog
		// 2 is shown last, once every field is set.
		owner.removeDialog(3);
		owner.cancelTrackInfoListener();
		owner.trackInfoTitle = item.title;

		// A null info gives empty strings, so nothing from an earlier track is left in the dialog.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is always cleared, whether or not info came back.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
