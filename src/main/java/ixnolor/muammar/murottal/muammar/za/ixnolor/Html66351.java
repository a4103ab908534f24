/*
 * Shows bundled HTML pages from the app's assets in a WebView, with JavaScript, DOM storage,
 * databases, cookies and zoom configured in onCreate. onCreate picks the first page: a navigation
 * extra appended to the asset path, else a saved WebView state, else the configured main page.
 * ArchiveWebClient routes each link, sending phone, SMS, mail, map, store and video schemes to
 * other apps through intents and loading ordinary pages in place. It also drives the refresh
 * indicator through the shared pageLoading flag and refreshItem. ArchiveChromeClient answers
 * geolocation prompts, parking the callback and origin so onRequestPermissionsResult can complete
 * them once the runtime permission dialog returns.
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


public class Html66351 extends AndromoActivity 
{
  // WebView for this screen
  WebView webView;
  // Refresh button - loading resources indicator
  MenuItem refreshItem;
  int navigationIndex = -1;
  private int requestIndex = -1;
  /**
   * When true, handleUrl skips the SMS branch and sends SMS links and any other unmatched scheme
   * into its custom branch, which opens non-local URIs in a browser. While false, those links
   * instead load inside the WebView.
   */
  private boolean customSchemeHandling = false;
  // Used to detect page loading start/stop events in order to display load indicator
  private boolean pageLoading = false;
  /**
   * Read both in onCreate and in ArchiveChromeClient; while false, WebView geolocation is never
   * switched on and every page prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate; the
   * on-screen zoom buttons stay hidden either way.
   */
  private boolean zoomControlsEnabled = true;
  // Geolocation
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  /**
   * Set together with pendingGeoCallback while a runtime permission request is outstanding, and
   * cleared together once onRequestPermissionsResult has answered the page.
   */
  private String pendingGeoOrigin = null;

  /**
   * Requested as one batch under request code 1, the same code that onRequestPermissionsResult
   * matches.
   */
  private final static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

  /**
   * Static, so one helper instance is shared by every instance of this activity.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  // Calls a no-argument WebView method by name, ignoring failures
  private void callWebViewMethod(String method)
  {
    // Lifecycle callbacks such as onPause can run when webView has not been assigned.
    if (webView == null)
      return;

    try
    {
      // Looks the method up by name at run time, so a name the running platform lacks is silently
      // skipped through NoSuchMethodException instead of failing.
      Class<WebView> c = WebView.class;
      Method m = c.getMethod(method);
      m.invoke(webView);
    }
    catch (NoSuchMethodException e)
    {
    }
    catch (IllegalAccessException e)
    {
    }
    catch (InvocationTargetException e)
    {
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html66351_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Html66351_activity_title);

    // The CookieSyncManager singleton must exist before onPause, onResume and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    // Setup our screen
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ArchiveChromeClient());

    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);

    webView.setWebViewClient(new ArchiveWebClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Builds the databases folder under the app's private data directory from its package name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and the third-party cookie setting exist only from API 21, so older
    // devices skip both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // Accept cookies set by third party content, e.g. inside iframes
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7)
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomControlsEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
    webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

    // Downloads go to whatever app accepts the URL with its MIME type; if no activity matches, the
    // URL is opened in a browser instead.
    webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);

        try
        {
          startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
          // That one didn't work
          IntentUtils.openInBrowser(webView.getContext(), url);
        }
      }
    });

    String navigation;

    navigation = "";
    Intent intent = getIntent();
    if (intent != null)
      navigation = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
    if (navigation != null && !navigation.equals(""))
    {
      // Opened from Navigation link - load specific page
      navigation = "file:///android_asset/Html66351" + navigation;
      webView.loadUrl(navigation);
    }
    else if (savedInstanceState != null)
    {
      // Restore the UI to its previous state if activity was recycled
      webView.restoreState(savedInstanceState);
    }
    else
    {
      // Otherwise load main page
      webView.loadUrl(getString(R.string.Html66351_webview_content));
    }

    findViewById(R.id.contentAdLayout);
    Navigation.ViewMode adType = Navigation.ViewMode.NONE;
    AdManager.initialize();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The menu can be built after a page has already started loading, when onPageStarted found
    // refreshItem still null. Checking pageLoading here starts the indicator late instead of
    // missing it.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading)
      startRefreshAnimation();
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Expanding the refresh item's action view shows the loading indicator; onPageFinished collapses
   * it again.
   */
  protected final void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // Reloads the current page, which fires onPageStarted and so restarts the indicator.
        if (webView != null)
          webView.reload();
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Pauses the WebView through reflection; onResume makes the matching call.
    callWebViewMethod("onPause");

    // Sync is stopped while the activity is hidden and restarted in onResume.
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      // Code 1 is the code used by both requestPermissions calls in ArchiveChromeClient.
      case 1:
      {
        if (pendingGeoCallback != null && pendingGeoOrigin != null)
        {
          // The page is allowed only if every entry is granted, and an empty grantResults array
          // also counts as a denial.
          boolean allGranted = true;
          if (grantResults.length > 0)
            for (int grantResult : grantResults)
            {
              if (grantResult != PackageManager.PERMISSION_GRANTED)
              {
                allGranted = false;
                break;
              }
            }
          else
            allGranted = false;

          // The false third argument tells WebView not to retain the decision, so the page will
          // prompt again next time.
          pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
          pendingGeoCallback = null;
          pendingGeoOrigin = null;
          // This break sits inside the if. When nothing is pending, control falls through to
          // default and the superclass receives the result.
          break;
        }
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    callWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    // Stores the WebView's back/forward history in the bundle that onCreate later hands to
    // restoreState.
    webView.saveState(bundle);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean consumed = false;
    // Back first walks the WebView history; only when no earlier page remains does the key reach
    // the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
    {
      webView.goBack();
      consumed = true;
    }
    else
      consumed = super.onKeyDown(keyCode, event);

    return consumed;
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

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  private final class ArchiveWebClient extends WebViewClient
  {
    /**
     * Most recent URL this client handled or launched, kept so that a later about:blank navigation
     * can re-handle it.
     */
    String lastUrl = "";

    /**
     * Builds the intent through IntentUtils.createIntent with the scheme passed as appName. It
     * records the URI in lastUrl even if the launch fails, and shows a toast instead of throwing
     * when no activity accepts it.
     */
    private boolean launchExternalUri(Uri uri, String appName)
    {
      boolean launched = false;
      lastUrl = uri.toString();
      try
      {
        Intent intent = IntentUtils.createIntent(uri, appName);
        startActivity(intent);
        launched = true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return launched;
    }

    /**
     * Returns true when the navigation has been dealt with here and WebView must not load it, and
     * false to let WebView load it. Branches are tested in order, so internal URIs win over every
     * scheme check, and custom handling applies only to schemes not matched above it.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      boolean consumed = true;

      String scheme = uri.getScheme();
      Uri newUri = null;
      String newUrl = null;
      String url = uri.toString();

      // Internal URIs are opened through IntentUtils and always consumed. The checks below turn
      // tel into a dial URI for ACTION_DIAL, and send sms/smsto, mailto, geo, market and
      // vnd.youtube to external apps, each through UriHelper.prepareUri. All of them are consumed
      // whether or not an app is found.
      if (UriUtils.isInternalUri(uri))
      {
        if (!IntentUtils.openUri(Html66351.this, uri))
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = uri.toString();
      }
      else if ("tel".equals(scheme))
        launchIntent(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
      else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
        launchExternalUri(UriHelper.prepareUri(uri, 5432), scheme);
      else if ("mailto".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
      else if ("geo".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
      else if ("market".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
      else if ("vnd.youtube".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
      else if (customSchemeHandling)
      {
        // A local URI is left for WebView to load. Anything else is converted by
        // UriHelper.toExternalUri and opened in a browser, with lastUrl holding the converted
        // form.
        try {
          if (UriUtils.isLocalUri(uri))
          {
            // Don't handle inside this App
            consumed = false;
            lastUrl = uri.toString();
          }
          else
          {
            newUri = UriHelper.toExternalUri(uri);
            newUrl = newUri.toString();

            try {
              IntentUtils.openInBrowser(view.getContext(), newUrl);
            }
            catch (ActivityNotFoundException anfe)
            {
              // That one didn't work
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = newUrl;
          }
        }
        catch (Exception e)
        {
          // The toast names the URI that got furthest: the original when it is local, the
          // converted one if conversion succeeded before the failure, otherwise the original.
          if (UriUtils.isLocalUri(uri))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = uri.toString();
          }
          else if (newUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
            lastUrl = newUrl;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = uri.toString();
          }
        }
      }
      else if ("file:///android_asset/webkit/".equals(url))
      {
        // This exact asset URL is left for WebView to load itself.
        consumed = false;
      }
      else if ("about:blank".equalsIgnoreCase(url))
      {
        // Re-handle the last URL when the page navigates to a blank page
        Uri uriLast = Uri.parse(lastUrl);
        // For example, if lastUrl holds a tel: URL, a following about:blank re-launches the
        // dialer; for an http lastUrl the page is reloaded in the WebView instead. Either way the
        // blank navigation itself is consumed.
        if (uriLast != null)
        {
          scheme = uriLast.getScheme();
          if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
            handleUrl(view, uriLast);
          else
            view.loadUrl(lastUrl);
        }
        else
          view.loadUrl(lastUrl);
      }
      else
      {
        // Anything else is loaded inside the WebView
        lastUrl = uri.toString();
        // Unmatched URLs are remembered so a later about:blank can reload them.
        consumed = false;
      }

      return consumed;
    }

    /**
     * Records the URI in lastUrl before attempting the launch. Passing 0 as the string id
     * suppresses the toast when no app can take the intent.
     */
    private boolean launchIntent(String action, Uri uri, int noAppsErrorStringId)
    {
      // Return true if we launched intent
      boolean launched = false;
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        launched = true;
      }
      catch (Exception e)
      {
        if (noAppsErrorStringId != 0)
          Toast.makeText(getApplicationContext(), noAppsErrorStringId, Toast.LENGTH_SHORT).show();
      }

      return launched;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      // Passes every request through unchanged.
      return super.shouldInterceptRequest(view, url);
    }

    // There 2 "shouldOverrideUrlLoading" methods and both needs to be here. Newer method is called from API 24 (Android 7) while older is covering older API levels.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      boolean consumed = true;

      // A null or empty URL is not parsed; it is stored in lastUrl and consumed, so WebView does
      // not load it.
      if (url == null || url.equals(""))
        lastUrl = url;
      else
        consumed = handleUrl(view, Uri.parse(url));

      return consumed;
    }

    // There 2 "shouldOverrideUrlLoading" methods and both needs to be here. Newer method is called from API 24 (Android 7) while older is covering older API levels.
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // Devices on API 24 and later call this overload; it routes through handleUrl exactly like
      // the string version, minus the empty-URL check.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The flag lets onCreateOptionsMenu start the indicator if the menu is built while this page
      // is still loading.
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      pageLoading = false;
      // The menu may not exist yet, leaving refreshItem null.
      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

      // Flushes cookies set by the finished page to persistent storage.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }
  }

  private final class ArchiveChromeClient extends WebChromeClient
  {
    @Override
    public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater)
    {
      // Each time a page's database outgrows its quota, the new quota becomes twice the estimated
      // size; for example, an estimated 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      // If both location permissions are already granted, the page is allowed at once. Otherwise
      // the callback and origin are parked in the activity fields until the permission flow ends.
      if (geolocationEnabled)
      {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66351.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Html66351.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
          callback.invoke(origin, true, false);
        }
        else
        {
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // When the system reports a rationale should be shown, a dialog explains the request
          // first. Otherwise the system permission request goes out directly under code 1.
          boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html66351.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html66351.this, Manifest.permission.ACCESS_COARSE_LOCATION);
          if (!showRationale)
            ActivityCompat.requestPermissions(Html66351.this, locationPermissions, 1);
          else
          {
            // Explain why the permission is needed before requesting it
            String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  // OK issues the same request as the no-rationale path, so
                  // onRequestPermissionsResult finishes the prompt; Cancel denies the page
                  // directly.
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html66351.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };

            // Dismissing the dialog without pressing a button also denies the page, so the pending
            // prompt is still answered.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder questionDialog = new android.support.v7.app.AlertDialog.Builder(Html66351.this);
            questionDialog.setMessage(message);
            questionDialog.setPositiveButton(android.R.string.ok, listener);
            questionDialog.setNegativeButton(android.R.string.cancel, listener);
            questionDialog.setOnCancelListener(cancelListener);
            questionDialog.create().show();
          }
        }
      }
      else
        callback.invoke(origin, false, false);
    }
  }
}
