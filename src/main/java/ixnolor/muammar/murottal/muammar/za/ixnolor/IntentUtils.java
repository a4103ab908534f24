/*
 * Turns links into intents and starts them. App links are resolved by reflection to a class of
 * this package, plain URLs go to a viewer app, and store links fall back from the app URL to the
 * web URL. A toast is shown when nothing can handle the link. FLAG_ACTIVITY_NEW_TASK is added
 * whenever the context is not an Activity, because an activity started from another context needs
 * a task of its own.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Builds and starts the intents that open links outside a screen.
 */
public final class IntentUtils {
	/** Extra that names the sub-page a web screen opens. */
	static final String NAVIGATION_PAGE = "ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE";

	/** Read once by the gallery: when set, it offers no "set as wallpaper". */
	static boolean wallpaperDisabled = false;

	private IntentUtils() {}

	/**
	 * Opens an app link, {@code andromo://<screen class>/<sub-page>}: an activity of this package
	 * is started (with the sub-page as NAVIGATION_PAGE), a store link runs its intent.
	 * @return false when the link names no screen of the app.
	 */
	static boolean openUri(Activity activity, Uri uri) {
		String name = uri.getHost();
		if (name == null || name.length() == 0) {
			return false;
		}
		try {
			// The host is taken as a simple class name of this package. Any failure to find,
			// instantiate or invoke that class lands in the catch and yields false, including a
			// reflective failure or an ActivityNotFoundException from openScreen.
			openScreen(activity, Class.forName(IntentUtils.class.getPackage().getName() + "." + name), uri.getPath());
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts a screen of the app, on its sub-page when one is given; a store link, which is no
	 * screen, runs its intent.
	 */
	static void openScreen(Activity activity, Class<?> target, String page) throws ReflectiveOperationException {
		if (Activity.class.isAssignableFrom(target)) {
			Intent intent = new Intent(activity, target);
			// A path of just "/" (length 1) names no sub-page, so it is not passed on as
			// NAVIGATION_PAGE.
			if (page != null && page.length() > 1) {
				intent.putExtra(NAVIGATION_PAGE, page);
			}
			activity.startActivity(intent);
		}
		else {
			// Any other class needs an accessible no-argument constructor and a public
			// runIntent(Context) method; otherwise the reflective exception reaches the caller.
			target.getMethod("runIntent", Context.class).invoke(target.newInstance(), activity);
		}
	}

	/** Opens the URL in the browser, or shows a toast when no app can take it. */
	static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		}
	}

	/** An sms or smsto link opens the messaging app (SENDTO); any other is viewed. */
	static Intent createIntent(Uri uri, String scheme) {
		boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The package of a {@code details?id=<package>} store link, or "" for any other link. */
	static String getAmazonAppId(String link) {
		Uri uri = Uri.parse("market://" + link);
		String id = link.startsWith("details?") ? uri.getQueryParameter("id") : null;
		return id != null ? id : "";
	}

	/** This build is for Google Play, not for another store. */
	static boolean isAlternateStore() {
		return false;
	}

	/** The other store's page for a link: no other store is set up, so there is none. */
	static String getAlternateStoreUrl(Context context, String link) {
		return null;
	}

	/**
	 * Opens a store link in the store app, or its web page when no app takes it; a toast tells
	 * when neither can be opened.
	 */
	static void openUrl(Context context, String appUrl, String webUrl) {
		// Both attempts use the same flags, so a non-Activity context starts either URL in a new
		// task.
		int flags = context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)).addFlags(flags));
		}
		catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(flags));
			}
			catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	static boolean isWallpaperDisabled() {
		return wallpaperDisabled;
	}
}
