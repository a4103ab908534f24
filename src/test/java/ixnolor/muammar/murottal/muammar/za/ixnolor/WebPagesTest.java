/*
 * Runs the same checks against 13 activities, Html55951 through Html66352, each loaded by name
 * through reflection. Before each test, open() builds the page with no sub-page and keeps its
 * WebView and the shadow application, through which the tests read started activities. follow()
 * hands a URL to the page's own WebViewClient as a main-frame GET with a user gesture and returns
 * whether the client took the load over. followed() also requires that this started an activity.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The 13 web pages: their bundled pages, refresh, history, link routing and Up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * "{0}" names each run after its class, e.g. WebPagesTest[Html55951].
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		List<Object[]> pages = new ArrayList<>();
		for (String id : new String[] { "55951", "55952", "55953", "55954", "55955", "55957", "55958", "55959",
				"55960", "55961", "66350", "66351", "66352" }) {
			pages.add(new Object[] { "Html" + id });
		}
		return pages;
	}

	private final String name;
	private Activity activity;
	private WebView webView;
	private ShadowApplication app;

	public WebPagesTest(String name) {
		this.name = name;
	}

	@Before
	public void open() throws Exception {
		activity = start(null);
		webView = activity.findViewById(R.id.webView1);
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	@SuppressWarnings("unchecked")
	private Activity start(String subPage) throws Exception {
		// The class is looked up in this test's package by the parameter, e.g.
		// "...ixnolor.Html55951", so every page must be an Activity in that same package.
		Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
		if (subPage != null) {
			// The extra is added only when a sub-page is given, so open() starts each page with no
			// NAVIGATION_PAGE at all.
			intent.putExtra(IntentUtils.NAVIGATION_PAGE, subPage);
		}
		// setup() takes the activity through create, start and resume, so the page has already
		// loaded its URL when the tests read it.
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	private boolean follow(final String url) {
		// The client is the one the activity installed, and calling it directly tests link routing
		// without loading anything.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	private Intent followed(String url) {
		// true means the client handled the URL itself instead of letting the WebView load it.
		assertTrue(url, follow(url));
		// getNextStartedActivity removes the intent it returns, so consecutive calls see
		// consecutive starts.
		Intent started = app.getNextStartedActivity();
		assertNotNull(url, started);
		return started;
	}

	@Test
	public void showsItsBundledPageOrTheSubPageItIsGiven() throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + name + "/index.html", url);
		assertNotNull(activity.getAssets().open(name + "/index.html"));
		// Each page needs a string resource named name + "_activity_title"; getIdentifier gives 0
		// without one, and getString then throws.
		assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string",
				activity.getPackageName())), activity.getTitle().toString());

		// The sub-page is appended to the asset folder as given, so "/more.html" becomes
		// .../Html55951/more.html.
		WebView sub = start("/more.html").findViewById(R.id.webView1);
		assertEquals("file:///android_asset/" + name + "/more.html", shadowOf(sub).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndBackStepsThroughTheHistory() {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// canGoBack is forced to true so that Back takes the history branch and calls goBack
		// instead of finishing the activity.
		shadowOf(webView).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void linksGoToTheAppsThatTakeThem() {
		Intent dial = followed("tel:+10000000000");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+10000000000", dial.getDataString());
		// sms: links open with SENDTO, not DIAL or VIEW.
		assertEquals(Intent.ACTION_SENDTO, followed("sms:+10000000000").getAction());
		for (String url : new String[] { "mailto:info@example.com", "geo:0,0?q=x", "market://details?id=x", "vnd.youtube:abc" }) {
			Intent view = followed(url);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		assertEquals(Html55952.class.getName(), followed("andromo://Html55952/more.html").getComponent().getClassName());

		// false leaves the load to the WebView, so web links and the bundled pages stay in the
		// page.
		assertFalse(follow("https://example.com/page.html"));
		assertFalse(follow("file:///android_asset/" + name + "/more.html"));

		// The arguments are url, user agent, content disposition, MIME type and length; the
		// download is handed on as a VIEW of its URL.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost/file.pdf", "", "", "application/pdf", 10);
		Intent download = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://localhost/file.pdf", download.getDataString());
	}

	@Test
	public void linksThatNoAppTakesShowAToast() {
		// checkActivities(true) makes startActivity throw when no activity resolves the intent,
		// and none does in the test, so the pages' fallback toasts appear.
		app.checkActivities(true);
		follow("mailto:info@example.com");
		assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		// An andromo link naming no class gives failed_to_open_url formatted with the whole URL.
		follow("andromo://NoSuchScreen");
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheDashboard() {
		// android.R.id.home is the action bar's Up item.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent up = app.getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP brings an existing Dashboard forward instead of stacking a new one, and the
		// page finishes itself.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}
}
