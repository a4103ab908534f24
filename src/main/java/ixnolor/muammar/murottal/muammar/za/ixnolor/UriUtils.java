/*
 * Classifies a URI by its scheme alone and builds plain text for dialogs and dialer intents.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.net.Uri;

/**
 * Tells the kinds of links in a web page apart, and turns them into text for messages.
 */
public final class UriUtils {
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriUtils() {}

	/** {@code andromo:} links are handled by the app itself. */
	static boolean isInternalUri(Uri uri) {
		// Comparing from the constant makes a null scheme return false instead of throwing.
		return "andromo".equals(uri.getScheme());
	}

	/** Bundled pages and script, data and blank URIs stay in the WebView. */
	static boolean isLocalUri(Uri uri) {
		String scheme = uri.getScheme();
		// A null scheme means a relative link, which resolves against the current page.
		return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
				|| "javascript".equals(scheme);
	}

	/** Only the number of a tel: link goes to the dialer. */
	static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.parse("tel:" + number);
	}

	static String toDisplayString(Uri uri) {
		// Decoding turns escapes such as %20 back into characters for reading.
		return Uri.decode(uri.toString());
	}

	/** Drops the bundled-asset prefix and shortens long text. */
	static String formatForDisplay(String text) {
		if (text.startsWith(ASSET_PREFIX)) {
			text = text.substring(ASSET_PREFIX.length());
		}
		if (text.length() > MAX_DISPLAY_LENGTH) {
			// Example: a 75-character text keeps its first 60 characters plus an ellipsis, 61 in
			// all.
			text = text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026";
		}
		return text;
	}
}
