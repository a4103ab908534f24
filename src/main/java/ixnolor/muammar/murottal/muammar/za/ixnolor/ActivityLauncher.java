/*
 * Sends every screen start through AdManager.runAfterAd, wrapping the activity and the intent in
 * an EpisodeLaunchAction that runs afterwards.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen through AdManager, so that an interstitial may come first.
 */
public final class ActivityLauncher {
	private ActivityLauncher() {}

	static void launch(Activity activity, Intent intent) {
		AdManager.runAfterAd(activity, new EpisodeLaunchAction(activity, intent));
	}
}
