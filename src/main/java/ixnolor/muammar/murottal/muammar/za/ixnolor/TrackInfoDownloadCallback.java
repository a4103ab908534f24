package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Download callback for track information.
 *
 */
final class TrackInfoDownloadCallback
             implements DownloadTask.DownloadCallback
{
	/** 
	 * Constructor.
	 * 
	 * @param podcast
	 *            the podcast this is associated with
	 * @param item
	 *            the audio item to show info about
	 */
	TrackInfoDownloadCallback(final Podcast23609 podcast, final AudioItem item)
	{
		owner = podcast;
		this.item = item;
	}

	/** the podcast activity. */
	private final Podcast23609 owner;
	/** the audio item to show info about. */
	private final AudioItem item;

	/**
	 * Called if downloading failed.
	 * 
	 * @param reason
	 *            the reason for failure
	 * @param statusCode
	 *            the status code of the failure
	 */
	@Override
	public final void onError(final String reason, final int statusCode)
	{
		// The reason is kept only for status codes -3 and -1. All other failures are dropped
		// without any change to the owner.
		switch (statusCode)
		{
			case -3:
			case -1:
				owner.lastErrorHtml = reason;
				break;

			default:
				break;
		}
	}

	/**
	 * Called when the track info has been downloaded.
	 * 
	 * @param trackInfo
	 *            the downloaded track info
	 */
	@Override
	public final void onSuccess(final ShoutcastInfo trackInfo)
	{
		// The item given at construction is passed along so the info is shown against the track
		// that asked for it.
		owner.showTrackInfo(item, trackInfo);
	}
}
