/*
 * Shows a WebView screen that loads a bundled asset page or a configured URL, and decides for each
 * navigation whether the page loads in place or goes to another app through an intent.
 * PageViewClient makes that choice in handleUrl and keeps the last attempted address in lastUrl,
 * so that a later about:blank load can retry it. It also sets pageLoading, which the options menu
 * reads to show or hide the refresh indicator. GeoChromeClient answers page location prompts,
 * parking the WebView callback and origin in pendingGeoCallback and pendingGeoOrigin while a
 * permission request with code 1 is open; onRequestPermissionsResult answers and clears them.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Html55958 extends AndromoActivity {

	private final class GeoChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice what the page estimates it needs, so an estimated 5,000,000 bytes
			// yields a quota of 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation turned off the prompt is refused at once, and the third argument
			// false keeps WebView from remembering the answer.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Access is granted straight away only when both fine and coarse location are already
			// held; if either is missing, a request is made.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html55958.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html55958.this, Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				// Location permissions are not granted yet, go ahead and request.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// A rationale dialog is shown first when the system reports that the user has
				// already refused one of the permissions.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html55958.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html55958.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case android.content.DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;

								case android.content.DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the case handled in
									// onRequestPermissionsResult, or the pending callback is never
									// answered.
									ActivityCompat.requestPermissions(Html55958.this, LOCATION_PERMISSIONS, 1);
									break;
							}
						}
					};

					// Dismissing the dialog with back or an outside tap denies the page, the same
					// as the cancel button, so the page is not left waiting.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html55958.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
				} else {
					ActivityCompat.requestPermissions(Html55958.this, LOCATION_PERMISSIONS, 1);
				}
			}
		}
	}

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final class PageViewClient extends WebViewClient {
		/**
		 * Starts empty and is updated on nearly every navigation decision, including failed intent
		 * launches.
		 */
		String lastUrl = "";


		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// pageLoading is cleared before the indicator collapses; onCreateOptionsMenu reads it
			// if the menu is built in the middle of a load.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies to storage once a page has finished loading.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    // The request-based overload passes the Uri directly, while the string overload below
		    // parses it first; both share handleUrl.
		    return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed by returning true, so WebView loads nothing for it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
		
		/**
		 * Returns true when the URL was dealt with here and false to let WebView load it. The
		 * order of checks matters: internal URIs come first, then the special schemes, then the
		 * external-handling mode, and finally in-place loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();

			boolean urlHandled = true;

			String url = uri.toString();
			if (UriUtils.isInternalUri(uri)) {
				boolean success = IntentUtils.openUri(Html55958.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the dialer and does not place a call.
                startIntentOrToast(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(UriHelper.prepareUri(uri, 5432), scheme);
            } else if (("mailto".equals(scheme))) {
                startIntentOrToast(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            } else if (("geo".equals(scheme))) {
                startIntentOrToast(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if (("market".equals(scheme))) {
				startIntentOrToast(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if (("vnd.youtube".equals(scheme))) {
                startIntentOrToast(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (externalUrlHandling) {
                Uri externalUri = null;
                String rawUri = null;
                try {
                    // In external mode, local URIs still load inside WebView; anything else is
                    // converted and handed to a browser.
                    if (UriUtils.isLocalUri(uri)) {
						urlHandled = false;
						lastUrl = url;
                    } else {
                        externalUri = UriHelper.toExternalUri(uri);
                        rawUri = externalUri.toString();
                        try {
							IntentUtils.openInBrowser(view.getContext(), rawUri);
                        } catch (ActivityNotFoundException unused) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

						lastUrl = rawUri;
                    }
                } catch (Exception ex) {                    
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
                                UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = rawUri;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
                    }
                }
            } else {
                // Let the WebView load its own asset pages.
                if ("file:///android_asset/webkit/".equals(url))
                    urlHandled = false;
                else if ("about:blank".equalsIgnoreCase(url)) {
                    // refreshing the page with an about:blank url is useless.
                    // Instead, go with url of last load attempt.
                    boolean isSchemeWeHandle = false;
                    uri = Uri.parse(lastUrl);
                    if (uri != null) {
                        scheme = uri.getScheme();
                        isSchemeWeHandle = "andromo".equals(scheme) || "tel".equals(scheme) ||
                                "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) ||
                                "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                    }
                    if (isSchemeWeHandle)
                        handleUrl(view, uri);
                    else
                        view.loadUrl(lastUrl);                    
                } else {
                    // Ordinary URLs load inside WebView and become the retry target.
                    urlHandled = false;
                    lastUrl = url;
                }
            }

            return urlHandled;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override 
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
		    return super.shouldInterceptRequest(view, url); 
		}


		/**
		 * lastUrl is recorded before the launch, so a failed launch can still be retried; any
		 * exception becomes a toast and a false result.
		 */
		private boolean startUriIntent(Uri uri, String scheme) {
			boolean success = true;

			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                success = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

			return success;
		}

		/**
		 * Passing 0 as noAppErrorResId suppresses the toast while still returning false on
		 * failure.
		 */
		private boolean startIntentOrToast(String action, Uri uri, int noAppErrorResId) {
            boolean success = true;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                success = false;
                if (noAppErrorResId != 0) {
                    Toast.makeText(getApplicationContext(), noAppErrorResId, Toast.LENGTH_SHORT).show();
                }
            }            
            return success;
        }
		
	}

	/**
	 * Helper that invokes a method on WebView at runtime, if available.
	 */
	private void invokeWebViewMethod(String methodName) {
		// Looks up a public method with no arguments by name and calls it. A missing method or a
		// failing call is silently ignored, so callers get no sign that nothing happened.
		Method method = null;
		if (webView != null) {
			try {

				method = WebView.class.getMethod(methodName);
				method.invoke(webView);				
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}		
	}

	/**
	 * Returns true if the path of the given URL contains a ".." segment.
	 */
	private static boolean hasParentReference(String url) {
		// The segments come back decoded, so each one is also split on / and \. For example
		// "/a/%2E%2E/b" gives the segment "..", and "/a/..%5Cb" gives "..\b", which splits into
		// "..". Both return true.
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.split("[/\\\\]")) {
				if ("..".equals(part)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A single static helper is shared by every instance of this screen.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	WebView webView;

	MenuItem refreshItem;
	int pendingIndex = -1;
	private int lastIndex = -1;

	/**
	 * Decides whether non-special, non-local URLs are handed to a browser or loaded in place; it
	 * also changes how sms links are routed.
	 */
	private boolean externalUrlHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Requested together, and the result is granted only when every entry in it is granted.
	 */
	private final static String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed()  {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html55958_activity_title);
        // Must be created before the getInstance calls in onResume, onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

        // The chrome client is installed before any page loads, so location and quota callbacks
        // reach GeoChromeClient.
        webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(2); // WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // From Lollipop on, third-party cookies must be allowed on each WebView separately.
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag controls zoom and wide-viewport layout together; the on-screen zoom buttons
        // stay hidden, so only pinch zoom is available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A download is first offered to an app that can view its MIME type; if there is
				// none, the URL goes to a browser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// No app handles this type, open the URL externally instead.
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent navIntent = this.getIntent();
		if (navIntent != null) {
			pageName = navIntent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")
				&& !hasParentReference("file:///android_asset/Html55958" + pageName)) {
			String fullPath = "file:///android_asset/Html55958" + pageName;
			webView.loadUrl(fullPath);
		}
		else if (savedInstanceState != null) {
	        webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html55958_webview_content));
		}

		// Ad Settings
		findViewById(R.id.contentAdLayout);

		Navigation.ViewMode adMode = Navigation.ViewMode.NONE;
		AdManager.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Until this runs, refreshItem is null and startRefreshAnimation does nothing; a load
		// already in progress restarts the indicator here.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key moves through WebView history first and leaves the screen only when there
	    // is no page to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses WebView through reflection and stops cookie syncing; onResume undoes both in the
		// same order.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Access is allowed only when at least one result exists and every result is
				// granted; an empty result array, as from an interrupted request, denies. The
				// fields are cleared after answering so a later result cannot answer twice.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allow = false;
					if (grantResults.length > 0) {
						allow = true;
						for (int r : grantResults) {
							if (r != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			}
			// Falls through when no geolocation prompt is pending.

			default:
				// Also reached by code 1 when no prompt is pending, so the superclass still sees
				// the result.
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
		// Saves WebView history into the bundle that onCreate passes to restoreState when no page
		// extra is given.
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
		// The layout must contain the view with id webView1, which onCreate looks up and uses
		// without a null check.
		setContentView(R.layout.webview_main);
	}
	
    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is left to the shared helper, which is passed the
        // "material" argument.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html55958_activity_title);
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label reported as this screen's type for analytics.
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


}
