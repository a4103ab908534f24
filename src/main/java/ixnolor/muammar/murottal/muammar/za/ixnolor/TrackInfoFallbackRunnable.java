package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Fallback runnable to call in case track info could not otherwise be obtained.
 *
 */
final class TrackInfoFallbackRunnable
        implements Runnable
{
	/** the show track info class. */
	private final Podcast23609 owner;
	/** audio item loaded. */
	private final AudioItem item;
	
	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the class that this is for
	 * @param item the audio item for this info request
	 */
	TrackInfoFallbackRunnable(final Podcast23609 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/** show the track info dialog with the audio item's own details. */
	@Override
	public final void run()
	{
		// Same sequence as a load with null info. Artist, album, year and shoutcast are always
		// empty here.
		owner.removeDialog(3);
		owner.cancelTrackInfoListener();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
