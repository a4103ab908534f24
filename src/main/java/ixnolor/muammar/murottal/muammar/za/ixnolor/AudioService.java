package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. For now it holds only the playback states that a playlist
 * records; the player itself comes with the playback issue.
 */
public class AudioService extends Service {
	/** State of the player, stored by name with a playlist. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
