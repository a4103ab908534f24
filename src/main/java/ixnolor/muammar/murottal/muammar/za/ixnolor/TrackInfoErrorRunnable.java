package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.widget.Toast;

/**
 * Error runnable to call in case track info could not be loaded.
 *
 */
final class TrackInfoErrorRunnable
        implements Runnable
{
	/** the show track info class. */
	private final Podcast23609 owner;
	
	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the class that this is for
	 */
	TrackInfoErrorRunnable(final Podcast23609 owner)
	{
		this.owner = owner;
	}

	/** close the progress dialog and tell the user the track info is unavailable. */
	@Override
	public final void run()
	{
		// Only dialog 3 is removed. No track info fields are set and dialog 2 is not shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
