package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when AdManager runs it, after its interstitial.
 */
public class EpisodeLaunchAction implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public EpisodeLaunchAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
