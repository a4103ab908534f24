/*
 * Shows an HTML page in a WebView inside a toolbar activity and decides, link by link, whether a
 * URL loads in place or goes to another app. onCreate sets up the WebView with a chrome client for
 * geolocation and storage quota and a web client that routes URLs through handleUrl. The page
 * comes from a navigation-page extra, then saved state, then a string resource, in that order. The
 * web client's currentUrl remembers the last handled URL so an about:blank navigation can be
 * redirected. A geolocation prompt that needs runtime permission parks its callback and origin in
 * fields, and onRequestPermissionsResult answers and clears them.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.Manifest;
import android.annotation.TargetApi;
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


public class Html55952 extends AndromoActivity
{
  int unusedCode = -1;
  private int unusedState = -1;
  WebView webView;
  /**
   * Only assigned here, so with false the sms/smsto branch of handleUrl is taken and its
   * custom-handling branch is not reached.
   */
  private boolean useCustomUrlHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load still shows the refresh animation.
   */
  private boolean pageLoading = false;
  /**
   * Null until onCreateOptionsMenu runs, so every use checks it first.
   */
  MenuItem refreshMenuItem;
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static helper with the key "material".
    return helper.isParentReachable(this, "material");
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
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Check if webview is supposed to support zooming
   */
  private boolean zoomEnabled = true;


  /**
   * Check if webview is supposed to support geolocation
   */
  private boolean geolocationEnabled = false;

  /**
   * Required for location aware WebViews
   */
  private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * For request location permissions
   */
  private static final int REQUEST_LOCATION_PERMISSION_RESULT = 1;
  /**
   * Pending callback from javascript
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  /**
   * Set together with pendingGeoCallback while a location permission request is outstanding;
   * onRequestPermissionsResult clears both after answering.
   */
  private String pendingGeoOrigin = null;

  /**
   * Static, so one helper instance is shared by every instance of this activity.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // WebView history is handled in onKeyDown, so this only runs the default back behaviour.
    super.onBackPressed();
  }

  /**
   * Does nothing before the menu exists; onCreateOptionsMenu calls this again if a page is still
   * loading by then.
   */
  protected final void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private final class ArchiveWebViewClient extends WebViewClient
  {
    // Keep track of the current URL in order to handle relative urls
    String currentUrl = "";

    /** Start an intent, but fall back to displaying a toast message if it fails. */
    private boolean startIntentWithFallback(final String action, final Uri uri, final int errorToastId)
    {
      // Returns true only when startActivity did not throw; an errorToastId of 0 suppresses the
      // toast. currentUrl is recorded before the attempt, so it holds the URL even if the launch
      // fails.
      boolean success = false;
      currentUrl = uri.toString();
      try
      {
        final Intent intent = new Intent(action, uri);
        startActivity(intent);
        success = true;
      }
      catch (final Exception e)
      {
        if (errorToastId != 0)
        {
          Toast.makeText(getApplicationContext(), errorToastId, Toast.LENGTH_SHORT).show();
        }
      }
      return success;
    }

    private boolean openExternalIntent(final Uri uri, final String scheme)
    {
      boolean result = false;
      currentUrl = uri.toString();
      try
      {
        // The intent is built from both the URI and its scheme; any exception during creation or
        // launch ends in the same "no app found" toast.
        final Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        result = true;
      }
      catch (final Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return result;
    }

    /** Handle a URL, including relative URLs */
    private boolean handleUrl(WebView view, Uri uri)
    {
      boolean override = true;
      final String scheme = uri.getScheme();
      final String newUrl = uri.toString();
      if (UriUtils.isInternalUri(uri))
      {
        // Always override
        override = true;
        // Internal URIs are opened by IntentUtils with this activity as context; currentUrl is
        // updated even when that fails.
        final boolean success = IntentUtils.openUri(Html55952.this, uri);
        if (!success)
        {
          Toast.makeText(Html55952.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        currentUrl = uri.toString();
      }
      else if ("tel".equals(scheme))
      {
        // Hand phone number links to the dialer
        startIntentWithFallback(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
      }
      else if (!useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
      {
        // Always handle sms links
        openExternalIntent(UriHelper.prepareUri(uri, 5432), scheme);
      }
      else if ("mailto".equals(scheme))
      {
        // Hand mail links to the mail app
        startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
      }
      else if ("geo".equals(scheme))
      {
        // Hand map links to the map app
        startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
      }
      else if ("market".equals(scheme))
      {
        // Hand market links to the market app
        startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
      }
      else if ("vnd.youtube".equals(scheme))
      {
        // Hand YouTube links to the YouTube app
        startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
      }
      else if (useCustomUrlHandling)
      {
        // Override unless the link is loaded in the web view
        override = true;
        // Stays null if conversion throws, which lets the catch block choose which URI to show in
        // its error toast.
        Uri cloakUri = null;
        String cloakUrl = null;
        try
        {
          // Local URIs load in the WebView (override false); any other URI is converted and handed
          // to the browser.
          if (!UriUtils.isLocalUri(uri))
          {
            cloakUri = UriHelper.toExternalUri(uri);
            cloakUrl = cloakUri.toString();

            try
            {
              IntentUtils.openInBrowser(view.getContext(), cloakUrl);
            }
            catch (final android.content.ActivityNotFoundException e)
            {
              Toast.makeText(Html55952.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            currentUrl = cloakUrl;
          }
          else
          {
            currentUrl = newUrl;
            override = false;
          }
        }
        catch (final Exception e)
        {
          // Error toast text depends on how far the try got: the formatted local URI, else the
          // converted URI if one was made, else the original.
          if (UriUtils.isLocalUri(uri))
          {
            Toast.makeText(Html55952.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            currentUrl = newUrl;
          }
          else if (cloakUri != null)
          {
            Toast.makeText(Html55952.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(cloakUri)), Toast.LENGTH_SHORT).show();
            currentUrl = cloakUrl;
          }
          else
          {
            Toast.makeText(Html55952.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            currentUrl = newUrl;
          }
        }
      }
      else if ("file:///android_asset/webkit/".equals(newUrl))
      {
        // Ignore, just load in web view normally
        override = false;
      }
      else if ("about:blank".equalsIgnoreCase(newUrl))
      {
        // Try last current URL since sometimes about:blank gets called before the custom scheme
        uri = Uri.parse(currentUrl);
        // The about:blank load itself is always cancelled (override stays true). If the previous
        // URL had one of the listed schemes it is dispatched again; since that URI is not
        // about:blank, the recursive call cannot come back here.
        boolean is_special = false;
        if (uri != null)
        {
          final String lastScheme = uri.getScheme();
          is_special = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                  || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                  || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }

        if (is_special)
        {
          handleUrl(view, uri);
        }
        else
        {
          // Otherwise the last recorded URL is reloaded in place of the blank page.
          view.loadUrl(currentUrl);
        }
      }
      else
      {
        // Check if it's a relative link or it's simply an http/https link
        override = false;
        // Plain links are recorded so a later about:blank can fall back to them.
        currentUrl = newUrl;
      }

      return override;
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
    {
      // Passes every request through unchanged, so the WebView fetches resources itself.
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
    {
      // API 24+ entry point; both overloads end in handleUrl so routing is the same on every
      // version.
      final Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      boolean override;

      // A null or empty URL has nowhere to go, so the event is consumed and that value becomes
      // currentUrl.
      if (url != null && !url.equals(""))
      {
        final Uri uri = Uri.parse(url);
        override = handleUrl(view, uri);
      }
      else
      {
        // We don't know where to go to, so just consume the event
        override = true;
        currentUrl = url;
      }

      return override;
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      // Clears the loading flag, stops the refresh animation and flushes cookies; the
      // CookieSyncManager instance exists because onCreate created it.
      pageLoading = false;
      if (refreshMenuItem != null)
      {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Marks the page as loading before starting the animation so a menu created later picks up
      // the state.
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }
  }

  private final class ArchiveChromeClient extends WebChromeClient
  {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the size the page estimates, e.g. an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      // With the field false as declared, every prompt is denied in the else branch and the
      // permission flow below is not reached.
      if (geolocationEnabled)
      {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html55952.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Html55952.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
          // Both permissions already held: allow, with retain false so the decision is not stored
          // for the origin.
          callback.invoke(origin, true, false);
        }
        else
        {
          // Kept so the answer can be given later from the dialog or from
          // onRequestPermissionsResult.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // When Android says to explain the request, a dialog appears first; otherwise permission
          // is requested straight away.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html55952.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Html55952.this, Manifest.permission.ACCESS_COARSE_LOCATION))
          {
            final String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch(which)
                {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The result arrives in onRequestPermissionsResult under
                    // REQUEST_LOCATION_PERMISSION_RESULT.
                    ActivityCompat.requestPermissions(Html55952.this, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION_RESULT);
                    break;

                };
              }
            };

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                // Dismissing the dialog counts as a refusal, like the negative button.
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html55952.this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
          }
          else
          {
            ActivityCompat.requestPermissions(Html55952.this, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION_RESULT);
          }
        }
      }
      else
        callback.invoke(origin, false, false);
    }
  }

  /**
   * Calls a public no-argument WebView method by name; does nothing if webView is null, and a
   * missing method or a failed call is ignored.
   */
  private void invokeWebViewMethod(String methodName){
    if(webView!=null){
      try{
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      }catch(NoSuchMethodException e){}
      catch(IllegalAccessException e){}
      catch(InvocationTargetException e){}
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Html55952_activity_title);

    // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
    // onResume.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    // Clients are set before any URL is loaded below, so the first navigation is already routed
    // through handleUrl.
    webView.setWebChromeClient(new ArchiveChromeClient());
    if (geolocationEnabled)
    {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // Makes scrolling slightly more responsive. Disables text selection.
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/"+ getPackageName()+"/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are API 21 settings, so they are applied only
    // from that level on.
    if(Build.VERSION.SDK_INT>=21)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7)
    {
      // Enable flash if it's available
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Enable zoom controls if enabled for the activity
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Hide zoom controls.
    webView.getSettings().setDisplayZoomControls(false);
    // All zoom-related settings follow zoomEnabled; built-in zoom works while the on-screen
    // buttons stay hidden.
    webView.getSettings().setSupportZoom(zoomEnabled);
    // Necessary to make content fit and zoom controls work
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Try to send any files that the web view attempts to download to the appropriate app
    webView.setDownloadListener(new DownloadListener(){
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
        // Offers the download to an app that can view its MIME type; if none is found the URL is
        // opened in a browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          startActivity(intent);
        }
        catch (final android.content.ActivityNotFoundException e)
        {
          IntentUtils.openInBrowser(webView.getContext(), url);
        }
      }
    });

    String pageName = "";
    Intent intent =  getIntent();
    if(intent!=null){
      String navPage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
      pageName = navPage;
    }
    if(pageName!=null && !pageName.equals("")){
      String pageUrl = "file:///android_asset/Html55952" + pageName;
      webView.loadUrl(pageUrl);
    }else if(savedInstanceState!=null)
      webView.restoreState(savedInstanceState);
    else
      webView.loadUrl(getString(R.string.Html55952_webview_content));

    /**
     * Add advert
     */
    findViewById(R.id.contentAdLayout);
    final Navigation.ViewMode bannerAdLayout = Navigation.ViewMode.NONE;
    AdManager.initialize();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Stores the WebView history that onCreate restores when no navigation page extra is given.
    webView.saveState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);
    // Captured so page callbacks can start and stop the refresh animation; if loading began before
    // the menu existed, the animation starts now.
    refreshMenuItem = menu.findItem(R.id.refresh);
    if(pageLoading)
      startRefreshAnimation();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id)
    {
      // Reload triggers onPageStarted, which restarts the animation; the event is reported as
      // consumed.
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
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = false;

    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    {
      webView.goBack();
      handled = true;
    }

    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // system behavior (probably exit the activity)
    if (!handled)
    {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Pauses the WebView through reflection and stops cookie syncing until onResume starts it
    // again.
    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Mirrors onPause: resumes the WebView, then restarts cookie syncing.
    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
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
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html55952_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
  {
    switch(requestCode)
    {
      case REQUEST_LOCATION_PERMISSION_RESULT:
        if(pendingGeoCallback != null && pendingGeoOrigin != null)
        {
          // Needs a non-empty result and every entry granted: [GRANTED, DENIED] gives false, and
          // an empty array from an interrupted request also gives false.
          boolean allGranted = grantResults.length > 0;
          for (final int grantResult : grantResults)
          {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
              allGranted = false;
              break;
            }
          }
          // The callback and origin are cleared after answering, so a repeated result for the same
          // code goes to the default handling.
          pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
          pendingGeoCallback = null;
          pendingGeoOrigin = null;
          break;
        }
        // No pending geolocation request: fall through to the default handling
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

}
