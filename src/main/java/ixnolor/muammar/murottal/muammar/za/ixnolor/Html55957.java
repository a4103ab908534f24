/*
 * Shows bundled HTML pages, or a start URL held in a string resource, in a WebView inside a
 * toolbar activity, and sends links with other schemes to other apps. onCreate configures the
 * WebView and attaches ChromeClient, which handles storage quota and geolocation prompts, and
 * UrlClient, which routes links and tracks page loading. UrlClient's page callbacks set the shared
 * loading flag, and the refresh menu item shows that flag as an expanded action view. A
 * geolocation prompt that needs a runtime permission parks its callback and origin in two fields
 * until onRequestPermissionsResult answers them under request code 0x01. Pause and resume are
 * forwarded to the WebView and to cookie syncing.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html55957 extends AndromoActivity {
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Both permissions are requested together under code 0x01, and the geolocation prompt checks
	 * the same two permissions.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	int pendingState = -1;
	private int unusedState = -1;
	WebView webView;

	/**
	 * Private and only set here, so handleUrl always sends sms/smsto links to startIntentForUri
	 * and never reaches its external-browser branch.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * Set by UrlClient when a page starts and cleared when it finishes; onCreateOptionsMenu reads
	 * it because the menu may be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * Private and false, so onCreate leaves WebView geolocation off and every prompt that reaches
	 * ChromeClient is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five WebView zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	MenuItem refreshMenuItem;
	/**
	 * Set together with pendingGeoOrigin while a permission request is outstanding, and cleared
	 * once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Use java reflection to call the WebView methods only if they exist.
	private void invokeWebViewMethod(String methodName) {
		// Looks up a public no-argument WebView method by name; a missing method or a failed call
		// is swallowed, so the WebView is simply left as it was.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

    /**
     * Expands the refresh item's action view as a loading indicator; does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

	private static boolean isAssetPage(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null) {
			return false;
		}
		// Backslashes count as separators and segments are trimmed, so "\.." and " .. " are
		// rejected too.
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return path.startsWith("/android_asset/Html55957");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html55957_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup action bar
		setToolbarTitle(R.string.Html55957_activity_title);

		// The CookieSyncManager.getInstance calls in onResume, onPause and onPageFinished rely on
		// this instance already existing.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		ChromeClient cc = new ChromeClient();
		webView.setWebChromeClient(cc);
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed HTTP/HTTPS content is allowed in compatibility mode, and
		// third-party cookies are accepted for this WebView.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			//noinspection WrongConstant
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			// Hands each download URL to any app that views its MIME type; if no app can, the URL
			// is opened in a browser instead.
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("") && isAssetPage("file:///android_asset/Html55957" + navigationPage)) {
			String content = "file:///android_asset/Html55957" + navigationPage;
			webView.loadUrl(content);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html55957_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;

		AdManager.initialize();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks can expand and collapse it; if a load began
		// before the menu existed, the indicator catches up here.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// Back walks the WebView's history first and only leaves the activity once there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Location is granted only if at least one result came back and every result is
			// granted, so an empty result array counts as a denial. If no callback is pending, the
			// case falls through to default.
			case 0x01:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean yesSelected = false;
					if (grantResults.length > 0) {
						yesSelected = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								yesSelected = false;
								break;
							}
						}
					}
					// With retain false, the WebView does not remember this answer for the origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, yesSelected, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history in the bundle so that onCreate can restoreState it when there
		// is no navigation extra.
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
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated size, e.g. an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// If location is already granted, the origin is allowed at once. Otherwise the
			// callback is parked and the permissions are requested, with an explanation dialog
			// first when Android asks for a rationale.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html55957.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html55957.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We already have permission - allow geolocation for this origin
					callback.invoke(origin, true, false);
				} else {
					// We don't have permission granted by the user yet, so present a dialog asking
					// for permission to allow geolocation for this origin
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html55957.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html55957.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Create a dialog with an explanation as to why the user should grant this
						// permission
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// OK requests the permissions, and its answer arrives in
								// onRequestPermissionsResult. Cancel denies the parked callback
								// directly, and so does dismissing the dialog.
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html55957.this, locationPermissions, 0x01);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html55957.this);
						alertDialogBuilder.setMessage(message);
						alertDialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
						alertDialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
						alertDialogBuilder.setOnCancelListener(cancelListener);
						alertDialogBuilder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html55957.this, locationPermissions, 0x01);
					}
				}
			} else {
				// Geolocation is disabled for this app, so deny the request
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlClient extends WebViewClient {

		/**
		 * Last URL that handleUrl recorded; an about:blank load replays or reloads it.
		 */
		String lastUrl = "";


		/**
		 * Returns true when the app has dealt with the URL and the WebView must not load it, and
		 * false to let the WebView load it. The branches are tested in order, so internal URIs and
		 * the tel scheme are checked before the other schemes.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			boolean handled = true;
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Internal URIs are opened through IntentUtils, with a toast naming the URI if that
			// fails.
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openUri(Html55957.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// tel links open the dialer with the number converted to a dial URI.
				startActionForUri(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUri(UriHelper.prepareUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (externalSchemeHandling) {
				Uri webUri = null;
				String webUriString = null;
				try {
					if (!UriUtils.isLocalUri(uri)) {
						webUri = UriHelper.toExternalUri(uri);
						webUriString = webUri.toString();
						try {
							IntentUtils.openInBrowser(view.getContext(), webUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = webUriString;
					} else {
						lastUrl = uriString;
						handled = false;
					}
				} catch (Exception e) {
					if (UriUtils.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else if (webUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();
						lastUrl = webUriString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				// Don't process the URL - just allow it to load as normal
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// If URL is about:blank, reload old URL
				Uri oldUri = Uri.parse(lastUrl);
				boolean isKnownScheme = false;
				if (oldUri != null) {
					String oldUrlScheme = oldUri.getScheme();
					isKnownScheme = "andromo".equals(oldUrlScheme) ||
									"tel".equals(oldUrlScheme) ||
									"mailto".equals(oldUrlScheme) ||
									"geo".equals(oldUrlScheme) ||
									"market".equals(oldUrlScheme) ||
									"vnd.youtube".equals(oldUrlScheme) ||
									"sms".equals(oldUrlScheme) ||
									"smsto".equals(oldUrlScheme);
				}
				if (isKnownScheme) {
					handleUrl(view, oldUri);
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				// Ordinary web and asset URLs load in the WebView and become lastUrl.
				lastUrl = uriString;
				handled = false;
			}

			return handled;
		}


		/**
		 * Records lastUrl before launching so that a later about:blank can replay it. An
		 * errorMessageResId of 0 suppresses the toast, and handleUrl ignores the returned success
		 * flag.
		 */
		private boolean startActionForUri(String action, Uri uri, int errorMessageResId) {
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				final Intent launchIntent = new Intent(action, uri);
				startActivity(launchIntent);
				handled = true;
			} catch (Exception e) {
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
			}
			return handled;
		}


		/**
		 * Like startActionForUri, but IntentUtils builds the intent from the URI and its scheme,
		 * and a failure always shows the generic toast.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				final Intent launchIntent = IntentUtils.createIntent(uri, scheme);
				startActivity(launchIntent);
				handled = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}


		public final void onLoadResource(final WebView view, String url) {
		}


		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears loading, collapses the refresh indicator and flushes cookies to storage.
			loading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}


		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshing();
		}


		@Override
		public final void onReceivedError(final WebView webview, int errorCode, String description, String failingUrl) {
		}


		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		/**
		 * Used on Android 7.0 and later, which passes the request's Uri directly; older versions
		 * call the String overload below.
		 */
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri u = request.getUrl();
			return handleUrl(view, u);
		}


		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			// Note that url can be null in some cases
			if (url == null || url.equals("")) {
				result = true;
				lastUrl = url;
			} else {
				result = handleUrl(view, Uri.parse(url));
			}
			return result;
		}
	}
}
