/*
 * Both methods return their argument unchanged, so every caller launches exactly the URI it parsed
 * from the page.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.net.Uri;

/**
 * Prepares the URIs that a web page hands to other apps.
 */
public final class UriHelper {
	private UriHelper() {}

	/**
	 * The URI to launch for a link. The code names the kind of link (5432 phone, sms and store,
	 * 5418 mail and map, 5383 video); all of them are launched as they are.
	 */
	static Uri prepareUri(Uri uri, int code) {
		return uri;
	}

	/** The URI that the browser opens for an external link: the link itself. */
	static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
