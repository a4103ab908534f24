/*
 * Hosts bundled HTML content in a WebView inside a toolbar activity, sends links with native
 * schemes to other apps, and connects page geolocation prompts to Android runtime location
 * permissions. onCreate configures the WebView and attaches UrlLoadingClient, which decides per
 * URL whether the WebView loads it or an intent is launched, and ChromeClient, which answers
 * storage quota and geolocation prompts. The page-load callbacks drive the refresh menu item
 * through the shared loading flag and refreshItem. A geolocation prompt that needs a permission
 * request is parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it under request code 1. Pause and resume are forwarded to the WebView, and cookie
 * syncing is stopped and started with them.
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

public class Html55960 extends AndromoActivity 
{
	///////////////////////////////////////////////////////////////////////////
	// private static data
	///////////////////////////////////////////////////////////////////////////
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Static helper shared by every instance; isParentReachable is the one place the shown code
	 * uses it.
	 */
	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

	///////////////////////////////////////////////////////////////////////////
	// private data
	///////////////////////////////////////////////////////////////////////////
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null, because page events can
	 * arrive before the menu exists.
	 */
	MenuItem refreshItem;
	/**
	 * The value -1 means the theme has not been resolved yet; onCreate fills it in once.
	 */
	int themeId = -1;
	private int unusedIndex = -1;
	/**
	 * When true, sms links skip their own branch, and any URL without a special scheme is stayed
	 * in the WebView if local or opened in an external browser if not.
	 */
	private boolean handleAllUrls = false;
	/**
	 * Set on page start and cleared on page finish, so a menu created mid-load can show the
	 * loading state at once.
	 */
	private boolean loading = false;
	/**
	 * When false, every geolocation prompt is denied at once and the WebView geolocation setting
	 * is left untouched.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
	 * together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a prompt between the permission request and its result; cleared once the result has
	 * been delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/////////////////////////////////////////////////////////////////////////////
	// private classes
	/////////////////////////////////////////////////////////////////////////////
	private final class UrlLoadingClient extends WebViewClient
	{
		/**
		 * Most recent URL that was handled, launched or loaded; an about:blank navigation replays
		 * it.
		 */
		String lastUrl = "";

		/**
		 * Starts an intent built from action and uri and reports whether it started. Any exception
		 * is caught; a toast is shown only when errorMessageResId is nonzero. lastUrl is recorded
		 * before the attempt, so a replay still sees this URI after a failure.
		 */
		private boolean launchIntent( String action, Uri uri, int errorMessageResId )
		{
			boolean launched = false;
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				launched = true;
			}
			catch( Exception e )
			{
				// No app installed to handle the intent.
				if( errorMessageResId != 0 )
				{
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
			}
			return launched;
		}

		/**
		 * Like launchIntent, but IntentUtils builds the intent from the URI and its scheme, and a
		 * failure always shows the generic no-app toast.
		 */
		private boolean launchIntentForUrl( Uri uri, String scheme )
		{
			boolean launched = false;
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent( uri, scheme );
				startActivity(intent);
				launched = true;
			}
			catch( Exception e )
			{
				// No SMS app installed.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return launched;
		}

		/**
		 * Path for API 24 and later; returning true tells the WebView the URL was handled here and
		 * must not be loaded.
		 */
		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest resourceRequest )
		{
			Uri uri = resourceRequest.getUrl();
			return handleUrlLoading( view, uri );
		}

		/**
		 * Tests the branches in a fixed order and the first match wins. It returns false, letting
		 * the WebView load the URL, only for a local URI under handleAllUrls, for the webkit asset
		 * root, and for any unmatched URL when handleAllUrls is false; every other path returns
		 * true. For example, "mailto:a@b" reaches the mailto branch, is launched with ACTION_VIEW,
		 * and returns true.
		 */
		private boolean handleUrlLoading( WebView view, Uri uri )
		{
			String scheme = uri.getScheme();
			String urlToLoad = uri.toString();

			Uri fallbackUri = null;
			String fallbackUrl = null;
			// Internal URIs are tested before any scheme, so they never reach the scheme branches;
			// a failure shows a toast with the URI's display form.
			if( UriUtils.isInternalUri(uri) )
			{
				if(!IntentUtils.openUri(Html55960.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			else if( "tel".equals(scheme) )
			{
				// The tel URI is turned into a dial URI first; ACTION_DIAL opens the dialer
				// without placing the call.
				uri = UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432);
				launchIntent( Intent.ACTION_DIAL, uri, R.string.dialer_not_available );
			}
			else if( !handleAllUrls && ("sms".equals(scheme) || "smsto".equals(scheme)) )
			{
				// Taken only when handleAllUrls is false; otherwise sms links fall through to the
				// handleAllUrls branch.
				uri = UriHelper.prepareUri(uri, 5432);
				launchIntentForUrl(uri, scheme);
			}
			else if( "mailto".equals(scheme) )
			{
				uri = UriHelper.prepareUri(uri, 5418);
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured );
			}
			else if( "geo".equals(scheme) )
			{
				uri = UriHelper.prepareUri(uri, 5418);
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location );
			}
			else if( "market".equals(scheme) )
			{
				uri = UriHelper.prepareUri(uri, 5432);
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link );
			}
			else if( "vnd.youtube".equals(scheme) )
			{
				uri = UriHelper.prepareUri(uri, 5383);
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url );
			}
			else if( handleAllUrls )
			{
				// The outer try covers both the URI conversion and the browser launch; the catch
				// picks its toast text by how far the work got.
				try
				{
					if( !UriUtils.isLocalUri(uri) )
					{
						// Open the resolved URL outside of the WebView.
						fallbackUri = UriHelper.toExternalUri(uri);
						fallbackUrl = fallbackUri.toString();
						try
						{
							// ActivityNotFoundException is handled here, so lastUrl still becomes
							// the fallback URL; other exceptions go to the outer catch.
							IntentUtils.openInBrowser(view.getContext(), fallbackUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = fallbackUrl;
					}
					else
					{
						// Let the WebView load it itself.
						lastUrl = urlToLoad;
						return false;
					}
				}
				catch( Exception e )
				{
					// A non-null fallbackUri means the conversion worked and opening failed; a
					// null one means toExternalUri itself threw.
					if( UriUtils.isLocalUri(uri) )
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlToLoad;
					}
					else if( fallbackUri != null )
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlToLoad;
					}
				}
			}
			else if( "file:///android_asset/webkit/".equals(urlToLoad) )
			{
				// The webkit asset root is always loaded by the WebView itself.
				return false;
			}
			else if( "about:blank".equalsIgnoreCase(urlToLoad) )
			{
				// An about:blank navigation replays lastUrl. A native scheme is sent back through
				// handleUrlLoading, which launches its intent again; anything else is loaded in
				// the WebView. For example, lastUrl "tel:123" goes through the tel branch again.
				uri = Uri.parse(lastUrl);
				if( uri != null )
				{
					boolean useUriHandling = false;
					scheme = uri.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme) ||
						"mailto".equals(scheme) || "geo".equals(scheme) ||
						"market".equals(scheme) || "vnd.youtube".equals(scheme) ||
						"sms".equals(scheme) || "smsto".equals(scheme) )
					{
						useUriHandling = true;
					}

					// did the last URL point to a native URL scheme?
					if( useUriHandling )
						handleUrlLoading( view, uri );
					else
						view.loadUrl(lastUrl);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
			}
			else
			{
				// Default case: the WebView loads the URL, and it is remembered as lastUrl.
				lastUrl = urlToLoad;
				return false;
			}
			return true;
		}

		/**
		 * Legacy string overload. A null or empty URL is consumed by returning true, without
		 * loading it, and is stored as lastUrl.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String urlToLoad )
		{
			if( urlToLoad != null && urlToLoad.equals("") == false )
			{
				Uri uri = Uri.parse(urlToLoad);
				return handleUrlLoading(view, uri);
			}

			lastUrl = urlToLoad;
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest( WebView view, String url )
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
		}

		/**
		 * Clears the loading state, collapses the refresh action view and syncs cookies to
		 * storage. The CookieSyncManager instance has to be created first, which onCreate does.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if( refreshItem != null )
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		/**
		 * Marks the page as loading and expands the refresh item if the menu exists.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshing();
		}
	}

	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * Grants twice the estimated size each time the quota is exceeded; an estimate of 5 MB
		 * yields a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Has three outcomes: deny when geolocation is disabled, allow when both location
		 * permissions are already granted, or park the callback and request the permissions,
		 * through a rationale dialog when the system asks for one. Every invoke passes retain as
		 * false, so the WebView does not remember the decision.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if( geolocationEnabled == false )
			{
				callback.invoke(origin, false, false);
				return;
			}

			// Even though we'll charge right into requesting permissions here, make sure we still have them...
			if( android.support.v4.content.ContextCompat.checkSelfPermission(Html55960.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				android.support.v4.content.ContextCompat.checkSelfPermission(Html55960.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Remember the prompt until the permission result arrives.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// A rationale is shown if the system suggests one for either permission.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Html55960.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
			   ActivityCompat.shouldShowRequestPermissionRationale(Html55960.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				String Html55960_permission_request = getString(R.string.location_permission_request);

				// Optionally provide a more human-friendly explanation of why a permission is needed.
				// We call requestPermissions() from the message box.
				DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int whichButton )
					{
						switch( whichButton )
						{
						// Uses request code 1, which onRequestPermissionsResult matches to deliver
						// the answer to the parked callback.
						case DialogInterface.BUTTON_POSITIVE:
							// Make an attempt to request permissions here.
							ActivityCompat.requestPermissions(Html55960.this, locationPermissions, 1);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};
				// Dismissing the dialog without a button denies the prompt, just as Cancel does.
				DialogInterface.OnCancelListener oncancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				// Both buttons share one listener, which tells them apart by whichButton.
				new android.support.v7.app.AlertDialog.Builder(Html55960.this).setMessage(Html55960_permission_request).setPositiveButton(android.R.string.ok, onclickListener).setNegativeButton(android.R.string.cancel, onclickListener).setOnCancelListener(oncancelListener).create().show();
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Html55960.this, locationPermissions, 1);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// private methods
	///////////////////////////////////////////////////////////////////////////
	private void invokeWebViewMethod(String operation)
	{
		// Looks up a public no-argument WebView method by name and invokes it on the current
		// WebView. A missing method or a failed call is ignored, and nothing happens while webView
		// is null.
		if( webView != null )
		{
			try
			{
				Method method = WebView.class.getMethod(operation);
				method.invoke(webView);
			}
			catch( NoSuchMethodException e )
			{
				// ignore
			}
			catch( IllegalAccessException e )
			{
				// ignore
			}
			catch( InvocationTargetException e )
			{
				// ignore
			}
		}
	}

	/**
	 * Switches the refresh menu item into its loading state.
	 */
	protected final void startRefreshing()
	{
		// The null check covers page starts that happen before the options menu is built.
		if( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// protected methods - based on AndromoActivity
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html55960_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper and passes the fixed key "material".
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/////////////////////////////////////////////////////////////////////////////
	// methods - based on Activity
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass runs first, before the WebView is looked up by id and configured.
		super.onCreate(savedInstanceState);

		// The theme is resolved only while themeId still holds the -1 marker.
		if( themeId == -1 )
		{
			themeId = ThemeUtils.getThemeResId(this);
		}

		setToolbarTitle(R.string.Html55960_activity_title);

		// initialize cookies
		CookieSyncManager.createInstance(this);

		// set up new WebView
		webView = (WebView) findViewById(R.id.webView1);

		// set up the chrome client
		webView.setWebChromeClient(new ChromeClient());
		// ChromeClient checks the same flag again when a prompt arrives.
		if( geolocationEnabled )
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		// set up client for handling URL loading
		webView.setWebViewClient(new UrlLoadingClient());

		// Set defaults
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are set only on API 21 and later.
		if( Build.VERSION.SDK_INT >= 21 )
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// allow third-party cookies in the WebView
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		// Plugin state is set only above SDK version 7.
		if( Build.VERSION.SDK_INT > 7 )
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// apply current zoom settings 
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom can still work while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// handle file downloads
		webView.setDownloadListener(new DownloadListener()
		{
			// Hands the download URL to an app registered for its MIME type; if no app matches, it
			// opens the URL in a browser instead.
			@Override
			public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength )
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch( ActivityNotFoundException ex )
				{
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		Intent intent = this.getIntent();
		String nav_url = "";
		if (intent != null )
		{
			nav_url = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
		}

		if(nav_url == null || nav_url.equals(""))
		{
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Html55960_webview_content));
			}
		}
		else
		{
			String url = "file:///android_asset/Html55960" + nav_url;
			webView.loadUrl(url);
		}
	
		findViewById(R.id.contentAdLayout);
		Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;
		AdManager.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The refresh item is captured here, and if a page is already loading it switches to the
		// loading state at once.
		refreshItem = menu.findItem(R.id.refresh);
		if( loading )
		{
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key first steps back through WebView history and falls back to the default
		// behaviour when there is no history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch( item.getItemId() )
		{
		// The reload triggers onPageStarted, which then shows the loading state.
		case R.id.refresh:
			if (webView != null)
			{
				webView.reload();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// in the opposite order.
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
		// Code 1 matches the requests made in ChromeClient.
		case 1:
			// a pending geolocation prompt is waiting for the result
			if(pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				boolean granted = false;
				// The prompt is granted only when the results are non-empty and every entry is
				// granted; [GRANTED, DENIED] stops at the second entry and denies.
				if(grantResults.length > 0)
				{
					int status = PackageManager.PERMISSION_GRANTED;
					for (int result : grantResults)
					{
						if(result != status)
						{
							status = PackageManager.PERMISSION_DENIED;
							break;
						}
					}
					if(status == PackageManager.PERMISSION_GRANTED)
					{
						granted = true;
					}
				}

				// The callback is answered once and then cleared, so a later result for code 1
				// with nothing pending falls through to the superclass.
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// no pending callback; let the base class handle it

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the WebView history in the bundle, which onCreate restores when no navigation
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	///////////////////////////////////////////////////////////////////////////
	// protected methods
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void setContentView()
	{
		// The layout must contain the webView1 view that onCreate looks up.
		setContentView(ixnolor.muammar.murottal.muammar.za.ixnolor.R.layout.webview_main);
	}
}
