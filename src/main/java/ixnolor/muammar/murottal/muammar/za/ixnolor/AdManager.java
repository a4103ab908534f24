/*
 * Gives the screens hooks for banners and interstitials. Every hook is empty except runAfterAd,
 * which runs its action synchronously on the caller's thread before it returns.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Activity;

/**
 * Stand-in for the ad service: there is no ad network here, so no ad is ever shown. The calls
 * that wait for an interstitial run their action at once.
 */
public final class AdManager {
	private AdManager() {}

	/** Prepares the banner of a screen: there is none. */
	static void initialize() {
	}

	/** Reloads the banner when a screen restarts: there is none. */
	static void refresh() {
	}

	/** Shows an interstitial, then runs the action; with no ads it runs at once. */
	static void runAfterAd(Activity activity, Runnable action) {
		// The action runs inside this call, so any code a caller places after runAfterAd executes
		// after the launch.
		action.run();
	}

	/** Tells the ad service that a screen stopped. */
	static void onActivityStop(Activity activity) {
	}
}
