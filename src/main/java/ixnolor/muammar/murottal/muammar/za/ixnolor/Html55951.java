package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;


/**
 * Shows bundled HTML assets or a start page in a WebView. Link handling, location permission
 * prompts and downloads are sent to apps or dialogs as needed.
 */
public class Html55951 extends AndromoActivity {
	// constants
	private static String[] LOCATION_PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	// Activity variables
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	WebView webView;
	int pendingRequest = -1;
	MenuItem refreshItem;
	private int unusedCode = -1;
	private boolean externalLinks = false;
	private boolean pageLoading = false;
	/**
	 * Field initializers run in declaration order, so zoomEnabled takes this value once, when the
	 * object is built. Changing geolocationEnabled later will not turn zoom back off.
	 */
	private boolean geolocationEnabled = false;
	// zoom will always be enabled, except if the geolocation feature is enabled
	private boolean zoomEnabled = !geolocationEnabled;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name. It does nothing when the WebView is null
	 * or the method cannot be called.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// method not available on this WebView
			}
		}
	}

	/**
	 * Starts the menu item refresh animation
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html55951_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html55951_activity_title);

		// web settings
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new LinkChromeClient()); // handles database quota and geolocation prompts
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new LinkWebViewClient()); // handle shouldOverrideUrlLoading calls internally
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under this app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			// Compatibility mode lets some insecure content load on secure pages. That setting
			// exists only from API 21.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// From API 21, third-party cookies are off by default and must be enabled for each
			// WebView.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// enable plugins if SDK is 'Froyo' (2.2) or newer
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false); // suppress on-screen zoom controls
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// add a download listener
		webView.setDownloadListener(new DownloadListener() {
			/** Called to download a file. */
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
				// Offers the download to an app that can view its MIME type. If none exists, the
				// URL goes to the browser.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException ignored) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// did we get a sub-page location?
		String html = "";
		final Intent intent = getIntent();
		if (intent != null) {
			html = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
		}
		if (html != null && !html.equals("")) {
			final String url = "file:///android_asset/Html55951" + html;
			webView.loadUrl(url);
		} else {
			// Saved state is used only when no navigation extra was given. A requested sub-page
			// takes priority over the restored history.
			if (savedInstanceState != null) {
				// restore previous page
				webView.restoreState(savedInstanceState);
			}
			else {
				// load the default (start) page
				webView.loadUrl(getString(R.string.Html55951_webview_content));
			}
		}

		// initialize ad layout
		findViewById(R.id.contentAdLayout);
		final Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;
		AdManager.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// inflate menu items
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// if this page is already loading, then initiate the "refreshing" animation
		refreshItem=menu.findItem(R.id.refresh);
		// The menu can be built after onPageStarted has already run, so the pageLoading flag
		// carries the loading state over to the new refresh item.
		if (pageLoading) { startRefreshAnimation(); }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key first steps back through WebView history. It only reaches the activity once
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// refresh current page
			case R.id.refresh:
				if (webView != null) { webView.reload(); }
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// pause the WebView (looked up via reflection)
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request code 1 must match the code passed to requestPermissions in the geolocation
			// prompt. With no pending callback, control falls through to the superclass handler.
			case 1: { // LOCATION
				if (pendingGeoCallback!=null && pendingGeoOrigin!=null) {
					// If request is cancelled, the result arrays are empty.
					boolean allow = true;
					if (grantResults.length>0) {
						for (int i : grantResults) {
							if (i != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					else {
						allow = false;
					}
					// Location is allowed only when every entry in grantResults is granted. An
					// empty array counts as a refusal. The pending pair is cleared right after, so
					// a later result for code 1 goes to the superclass.
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback=null;
					pendingGeoOrigin=null;
					break;
				}
				// no pending request: fall through to the default handling
			}
			default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// resume the WebView (looked up via reflection)
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the WebView history into the bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// show WebView UI
		setContentView(R.layout.webview_main);
	}

	// nested classes
	private final class LinkChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String origin, final String databaseId, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size the page asks for. For example, an estimate of 5 MB
			// raises the quota to 10 MB.
			quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				boolean locationIsGranted =
						(android.support.v4.content.ContextCompat.checkSelfPermission(Html55951.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
								(android.support.v4.content.ContextCompat.checkSelfPermission(Html55951.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				if (locationIsGranted) {
					callback.invoke(origin, true, false);
				}
				else {
					// The callback and origin are kept until the permission result or the dialog
					// answer arrives. A second prompt before then replaces the first pair.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html55951.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html55951.this, Manifest.permission.ACCESS_COARSE_LOCATION)
							) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html55951.this, LOCATION_PERMISSIONS, 1);
										break;
									default:
										break;
								}
							}
						};
						// deny location access if the dialog is cancelled
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html55951.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else {
						ActivityCompat.requestPermissions(Html55951.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class LinkWebViewClient extends WebViewClient {
		/** Stores the last URL. */
		String lastUrl = "";

		/**
		 * Open an URL using the OS.
		 * @param androidOSUri URI scheme that can be handled by an application on the system.
		 * @param uriScheme    URI scheme of the androidOsUri (used to build the intent).
		 * @return If an intent was found, returns true.
		 */
		private boolean openWithIntent(final Uri androidOSUri, final String uriScheme) {
			// remember the URL
			lastUrl = androidOSUri.toString();

			// create the intent and start activity
			boolean successful;
			try {
				final Intent intent = IntentUtils.createIntent(androidOSUri, uriScheme);
				startActivity(intent);
				successful = true;
			}
			catch (Exception ignored) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();
				successful = false;
			}
			return successful;
		}

		/**
		 * Return whether this URL is handled here, or if the WebView should load it.
		 * @param view WebView.
		 * @param uri  URI to handle.
		 * @return 'true' if the URL was handled here, false if the WebView should load it
		 */
		private boolean handleUrl(WebView view, final Uri uri) {
			// get the URI scheme
			final String uriScheme = uri.getScheme();
			final String url = uri.toString();

			// default to handling URLs here
			boolean handled = true;

			// links opened by the app itself
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openUri(Html55951.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			// telephone
			else if ("tel".equals(uriScheme)) {
				// open 'dialer' screen, if possible
				startIntent(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			}
			// short-messaging (SMS)
			else if (!externalLinks && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				// This branch is reached only when externalLinks is false. Otherwise, sms and
				// smsto links go on to the external-links branch below.
				openWithIntent(UriHelper.prepareUri(uri, 5432),uriScheme);
			}
			// e-mail
			else if ("mailto".equals(uriScheme)) {
				// open 'e-mail' screen, if possible
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			}
			// map location
			else if ("geo".equals(uriScheme)) {
				// open map app, if possible
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			}
			// Android Market / Play Store
			else if ("market".equals(uriScheme)) {
				// open Play Store, if possible
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			}
			// YouTube
			else if ("vnd.youtube".equals(uriScheme)) {
				// open YouTube app, if possible
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			}
			// should we open external links externally?
			else if (externalLinks) {
				// These stay null until conversion succeeds. The catch block uses that to pick
				// which URL to show in the error and store as lastUrl.
				Uri androidOSUri = null;
				String androidOSUrl = null;
				try {
					if (!UriUtils.isLocalUri(uri)) {
						// open external links in another app
						androidOSUri = UriHelper.toExternalUri(uri);
						androidOSUrl = androidOSUri.toString();
						try {
							IntentUtils.openInBrowser(view.getContext(), androidOSUrl);
						}
						catch (ActivityNotFoundException ignored) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = androidOSUrl;
					}
					else {
						// internal links are loaded by the WebView
						lastUrl = url;
						// Internal links return false so the WebView loads them itself. External
						// ones return true because another app has been asked to open them.
						handled = false;
					}
				}
				catch (Exception ignored) {
					// failed to open the page, show an error message
					if (UriUtils.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else if (androidOSUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(androidOSUri)), Toast.LENGTH_SHORT).show();
						lastUrl = androidOSUrl;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
			}
			// let the WebView load the webkit asset page
			else if ("file:///android_asset/webkit/".equals(url)) {
				handled = false;
			}
			// about:blank
			else if ("about:blank".equalsIgnoreCase(url)) {
				// handle the last URL again if it has an external scheme, otherwise reload it
				final Uri lastKnownExternalUrl = Uri.parse(lastUrl);
				// check if we can handle this through intent
				boolean canHandle = false;
				// Only the listed schemes are replayed through handleUrl. This cannot loop back
				// here, because an about:blank URL never has one of those schemes. Any other last
				// URL is loaded again in the WebView.
				if (lastKnownExternalUrl != null) {
					final String scheme = lastKnownExternalUrl.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
						canHandle = true;
					}
				}
				// handle
				if (canHandle) {
					handleUrl(view,lastKnownExternalUrl);
				}
				else {
					// handled stays true, so the about:blank navigation is cancelled and the last
					// URL is loaded in its place.
					view.loadUrl(lastUrl);
				}
			}
			// let the WebView load any other URL
			else {
				handled = false;

				// remember the URL
				lastUrl = url;
			}

			return handled;
		}

		/**
		 * Start an activity using an intent.
		 * @param intentAsString           Intent as a string.
		 * @param uri						  URI to load.
		 * @param failedIntentStringResId String resource used as an error message if an intent could not be handled.
		 * @return <b>true</b> if an app could be found to handle the URI and it was opened, false otherwise.
		 */
		private boolean startIntent(final String intentAsString, final Uri uri, final int failedIntentStringResId) {
			boolean responsive = false;

			// remember the URL
			lastUrl = uri.toString();

			// try to start the intent
			try {
				final Intent intent = new Intent(intentAsString, uri);
				startActivity(intent);
				responsive = true;
			}
			catch (Exception ignored) {
				// show the error message (if one has been provided)
				if (failedIntentStringResId != 0) {
					// A resource id of 0 means no message is shown when the launch fails.
					Toast.makeText(getApplicationContext(), failedIntentStringResId,Toast.LENGTH_SHORT).show();
				}
			}

			return responsive;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// stop the refresh animation
			pageLoading = false;
			// pageLoading is cleared first, so a menu created after this point does not start the
			// animation.
			if (refreshItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); }

			// Cookies are flushed to storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// remember we're still loading this page
			pageLoading = true;
			startRefreshAnimation();

		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			// pass to super
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads go through handleUrl, so every API level follows the same routing
			// rules.
			return handleUrl(view,request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String urlWithEncoding) {
			final boolean canOpen;
			// A null or empty URL is reported as handled, so the WebView loads nothing, and
			// lastUrl takes that value.
			if (urlWithEncoding != null && !urlWithEncoding.equals("")) {
				final Uri uri = Uri.parse(urlWithEncoding);
				canOpen = handleUrl(view,uri);
			}
			else {
				lastUrl = urlWithEncoding;
				// do nothing and don't continue processing
				canOpen = true;
			}
			return canOpen;
		}
	}
}
