/*
 * Shows bundled or remote HTML in a WebView, loading either a page named by an intent extra, if it
 * stays inside the asset folder, or a default URL from resources, and restoring saved history when
 * the activity is recreated. A chrome client grows database quotas and answers geolocation
 * prompts; when a runtime permission is needed, it parks the callback and origin in fields until
 * onRequestPermissionsResult or a rationale dialog answers them. A web view client sends links to
 * dialer, messaging, mail, map, market, video or browser intents by scheme, and records lastUrl so
 * a move to about:blank can replay it. Page start and finish flip pageLoading and expand or
 * collapse the refresh item, which onCreateOptionsMenu also checks. Lifecycle methods pass pause
 * and resume to the WebView by reflection and stop or start cookie syncing.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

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


public class Html55954 extends AndromoActivity {

	/**
	 * Requested together under request code 1; onRequestPermissionsResult allows geolocation only
	 * when every entry comes back granted.
	 */
	private static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	/**
	 * Shared by all instances and used here only to decide whether the parent is reachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	WebView webView;

	/**
	 * Set in onCreateOptionsMenu and null until the menu is inflated, so every use checks for null
	 * first.
	 */
	MenuItem refreshItem;

	int unusedInt = -1;
	private int unusedIndex = -1;
	/**
	 * When true, ordinary links are sent to an external browser, and sms/smsto links skip their
	 * own branch and take the external-link path.
	 */
	private boolean externalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the loading
	 * state if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * Read when setting up the WebView in onCreate and in the geolocation prompt; when false,
	 * every origin is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Controls built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback while a permission request or rationale dialog is
	 * open; onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are swallowed, so a missing method does nothing. Nothing happens before
	 * the WebView is created.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = android.webkit.WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch ( NoSuchMethodException ignored ) {
			} catch ( IllegalAccessException ignored ) {
			} catch ( InvocationTargetException ignored ) {
			}
		}
	}

	private static boolean isInAssetFolder(String url, String basePath) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		// Paths with backslashes are rejected outright, because URI normalization treats only
		// forward slashes as separators.
		if (!"file".equals(uri.getScheme()) || path == null || path.indexOf('\\') >= 0) {
			return false;
		}
		try {
			// A URI built from the path alone lets normalize() collapse "." and ".." segments; a
			// path that cannot form a valid URI throws URISyntaxException and is rejected.
			String normalized = new java.net.URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith(basePath);
		} catch (java.net.URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html55954_activity_title);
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
		return helper.isParentReachable(this, "material");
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

		// Set the toolbar title
		setToolbarTitle( R.string.Html55954_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are inner classes that read and write this activity's fields, such as the
		// pending geolocation callback and refreshItem.
		webView.setWebChromeClient( new ArchiveChromeClient() );
		// Geolocation is switched on in settings only when the flag allows it, matching the chrome
		// client's refusal otherwise.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled( true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, so the data stays under this app's own
		// data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and the third-party cookie setting exist only from Lollipop on, hence
		// the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		// Plugin state is set only on versions above Eclair MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls( zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

                // Hands each download to an app that can view the URL with its MIME type; if none
                // is found, the URL opens in a browser instead.
                webView.setDownloadListener(new DownloadListener() {

                    public void onDownloadStart(final String url, final String userAgent,
                                                final String contentDisposition, final String mimetype,
                                                final long contentLength) {

                        final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                        downloadIntent.setDataAndType(Uri.parse(url), mimetype);

                        try {
                            startActivity(downloadIntent);

                        } catch (final ActivityNotFoundException e) {
                            // Fall back to opening the link
                            IntentUtils.openInBrowser(webView.getContext(), url);
                        }
                    }
                });

		String value = "";
		Intent intent = getIntent();
		if (intent != null) {
			value = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
		}
		// With no extra, a recreated activity restores the WebView's saved history instead of
		// reloading the default page.
		if (value == null || value.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html55954_webview_content));
			}
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("file:///android_asset/Html55954");
			builder.append(value);
			String pageUrl = builder.toString();
			// A value whose normalized path leaves the asset folder falls back to the default
			// page.
			if (isInAssetFolder(pageUrl, "/android_asset/Html55954")) {
				webView.loadUrl(pageUrl);
			} else {
				webView.loadUrl(getString(R.string.Html55954_webview_content));
			}
		}

		findViewById(R.id.contentAdLayout);

		Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;
		AdManager.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate( R.menu.webview_options_menu, menu );
		// Kept so the page start and finish callbacks can toggle the loading indicator later.
		refreshItem = menu.findItem(R.id.refresh);

		// If a page began loading before the menu existed, the indicator is shown now.
		if (pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

                super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result = false;

		// Back walks the WebView's history first; the activity handles the key normally only when
		// there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, keyEvent);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();
		// Refresh reloads the current page, and the item counts as handled even when the WebView
		// is null.
		if (itemId == R.id.refresh) {
			if ( webView != null) {
				webView.reload();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reflection calls WebView.onPause only where it exists; cookie syncing stops while the
		// activity is not in front.
		invokeWebViewMethod( "onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult( int i, String[] strings, int[] ii) {
		// Code 1 is the geolocation request made by the chrome client.
		switch (i) {
			case 1:
				if (this.pendingCallback != null && this.pendingOrigin != null) {
					boolean flag = true;
					// Allowed only if the result array is not empty and every entry is
					// PERMISSION_GRANTED; an empty array, as from an interrupted request, counts
					// as denied.
					if (ii.length > 0) {
						for (int result : ii) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								flag = false;
								break;
							}
						}
					} else {
						flag = false;
					}
					// The final false tells the WebView not to keep the decision, so the origin is
					// asked again next time.
					this.pendingCallback.invoke(this.pendingOrigin, flag, false);
					// With both fields cleared, a later code-1 result that has no pending prompt
					// goes to the default handler.
					this.pendingCallback = null;
					this.pendingOrigin = null;
					break;
				}
				// No pending request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(i, strings, ii);
		}
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Restarts the cookie syncing that onPause stopped.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history so onCreate can restore it when no navigation extra is
		// given.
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

	private final class ArchiveChromeClient extends WebChromeClient {

		/**
		 * The platform passes the estimated database size as the fourth argument, and the new
		 * quota is twice that; for example an estimate of 5 MB grants 10 MB.
		 */
		@Override
		public final void onExceededDatabaseQuota( String s, String s2, long l, long l2, long l3, WebStorage.QuotaUpdater quotaUpdater) {
			long quota = 2L * l2;
			quotaUpdater.updateQuota(quota);
		}

		/**
		 * Grants the prompt at once when both location permissions are already held; otherwise it
		 * parks the callback and answers later, from the permission result or the rationale
		 * dialog.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled ) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission( Html55954.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission( Html55954.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);

				} else {
					pendingCallback = callback;
					pendingOrigin = origin;
					// When neither permission needs a rationale, the system request is made
					// directly.
					if (!ActivityCompat.shouldShowRequestPermissionRationale( Html55954.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale( Html55954.this, "android.permission.ACCESS_COARSE_LOCATION") ) {
						ActivityCompat.requestPermissions( Html55954.this, LOCATION_PERMISSIONS, 1);

					} else {
						// Otherwise a dialog explains the request: OK makes the system request,
						// while Cancel or dismissing the dialog denies the origin.
						String rationale = getString(R.string.location_permission_request);
                                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                                                switch (i) {
                                                                        case DialogInterface.BUTTON_NEGATIVE: {
                                                                                // Cancel denies the origin without asking the
                                                                                // system.
                                                                                pendingCallback.invoke(pendingOrigin, false, false);
                                                                                break;
                                                                        }

                                                                        case DialogInterface.BUTTON_POSITIVE: {
                                                                                ActivityCompat.requestPermissions( Html55954.this, LOCATION_PERMISSIONS, 1);
                                                                                break;
                                                                        }
                                                                        default: {
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                };
                                                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public final void onCancel(DialogInterface dialogInterface) {
                                                                pendingCallback.invoke(pendingOrigin, false, false);
                                                        }
                                                };

						new android.support.v7.app.AlertDialog.Builder( Html55954.this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	};

	private final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Last URL sent out or let through; handleUrl replays it when the WebView moves to
		 * about:blank.
		 */
		String lastUrl = "";

		/**
		 * Builds the intent through IntentUtils and starts it; any failure shows a generic no-app
		 * toast and returns false. lastUrl is set before the attempt, so it records the URI even
		 * when the launch fails.
		 */
		private boolean launchIntent(Uri uri, String rejectMessage) {
			boolean result = false;

			lastUrl = uri.toString();

			try {
				Intent intentToStart = IntentUtils.createIntent(uri, rejectMessage);
				startActivity(intentToStart);

				result = true;
			} catch (Exception e) {
				// Show message if we couldn't open anything
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return result;
		}

		/**
		 * Starts a plain intent with the given action; on failure it shows the given message,
		 * unless the id is 0.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
			boolean result = false;

			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);

				result = true;
			} catch (Exception ex) {
				// Show a message if the intent could not be started
				if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return result;
		}

		@Override
		public final void onLoadResource(WebView webview, String s) {

		}

                @Override
		public final void onPageFinished(WebView view, String url) {

			// Clears the loading flag, collapses the indicator, then syncs cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Marks the page as loading and shows the indicator, which does nothing until the menu
			// exists.
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public final void onReceivedError( WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest( WebView webview, String url) {
			return super.shouldInterceptRequest(webview, url);
		}

		/**
		 * The request-based overload is used from Nougat on; both overloads go through handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request) {
			return handleUrl( view, request.getUrl() );
		}

		@Override
		public final boolean shouldOverrideUrlLoading( WebView view, String url) {
			boolean result = true;

			// A null or empty URL is recorded and still reported as handled, so the WebView does
			// not load it.
			if (url == null || url.equals("")) {
				lastUrl = url;
			} else {
				result = handleUrl( view, Uri.parse( url) );                            
			}

			return result;
		}

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, and false
		 * to let the WebView load it. Branches are tested in order, so internal URIs and special
		 * schemes win over externalLinks; for example "tel:123" goes to the dialer even when
		 * externalLinks is true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean result;

			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Internal URIs are opened through IntentUtils; a failure only shows a toast.
			if ( UriUtils.isInternalUri(uri) ) {
				result = true;

				if ( !IntentUtils.openUri(Html55954.this, uri) ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				result = true;

				// Tel links open the dialer with the number filled in rather than placing a call.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if ( !externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				result = true;

				launchIntent( UriHelper.prepareUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				result = true;

				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme) ) {
				result = true;

				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme) ) {
				result = true;

				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme) ) {
				result = true;

				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if ( externalLinks ) {
				result = true;

                                Uri newUri = null;
				String newUrlString = null;
				try {
					if ( !UriUtils.isLocalUri(uri) ) {
                                                newUri = UriHelper.toExternalUri(uri);
						newUrlString = newUri.toString();
                                                try {
                                                    IntentUtils.openInBrowser(view.getContext(), newUrlString);
                                                } catch (final ActivityNotFoundException e) {
                                                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                                }

						lastUrl = newUrlString;
					} else {
						lastUrl = uriString;
						result = false;
					}
                                }
                                catch ( Exception ex ) {
                                        // If conversion or the browser call throws, the toast
                                        // shows the most specific URI known: the local one, the
                                        // converted one, or the original.
                                        if ( UriUtils.isLocalUri(uri) ) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay( UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
                                        }
                                        else if ( newUri != null ) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri) ), Toast.LENGTH_SHORT).show();
						lastUrl = newUrlString;
                                        }
                                        else {
                                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri) ), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
                                        }
                                }
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				result = false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				boolean specialUri = false;

				Uri parsedUri = Uri.parse(lastUrl);
				if (parsedUri != null) {
					String aboutScheme = parsedUri.getScheme();
					if (	"andromo".equals(aboutScheme) ||
							"tel".equals(aboutScheme) ||
							"mailto".equals(aboutScheme) ||
							"geo".equals(aboutScheme) ||
							"market".equals(aboutScheme) ||
							"vnd.youtube".equals(aboutScheme) ||
							"sms".equals(aboutScheme) ||
							"smsto".equals(aboutScheme) ) {
						specialUri = true;
					}
				}

				if ( specialUri) {
					handleUrl( view, parsedUri );
				} else {
					view.loadUrl( lastUrl );
				}
				result = true;
			} else {
				// Every other URL is recorded and loaded in the WebView as usual.
				lastUrl = uriString;
				result = false;
			}

			return result;
		}
	};
}
