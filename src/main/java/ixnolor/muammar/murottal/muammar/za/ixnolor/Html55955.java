/*
 * Hosts a WebView screen that loads a bundled asset page or a page named in a string resource, and
 * decides for each link whether the WebView loads it or another app handles it. PageClient
 * receives navigation callbacks and routes them by URI scheme through handleUrl. It records the
 * last handled URL in lastUrl so an about:blank navigation can replay it. ChromeClient answers
 * geolocation prompts, and when it must ask for runtime permission it parks the WebView callback
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult completes it. The
 * loading flag and refreshItem link page start and finish events to the refresh indicator in the
 * options menu.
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

public class Html55955 extends AndromoActivity
{
    int pendingIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * When true, sms links skip their own branch, and any link not matched by an earlier scheme
     * goes to an external browser unless it is local. Nothing in this class changes it from false.
     */
    private boolean externalSchemeMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the refresh indicator.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every prompt in ChromeClient;
     * while false, every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView callback and its origin between a permission request and
     * onRequestPermissionsResult, which invokes them and resets both to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, which is the case
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    WebView webView;
    MenuItem refreshItem;
    /**
     * Static, so one helper serves every instance; isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {}

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
            }
            else
            {
                // 0 is PackageManager.PERMISSION_GRANTED, and both permissions must hold before
                // access is granted without asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html55955.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Html55955.this, "android.permission.ACCESS_COARSE_LOCATION") == 0)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored before any request is made, because the user's answer arrives later
                    // in onRequestPermissionsResult or in the dialog listeners.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale dialog appears only when the system reports that one should be
                    // shown for either permission; otherwise the request goes straight out below.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html55955.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html55955.this, "android.permission.ACCESS_COARSE_LOCATION"))
                    {
                        String locPermRationale = getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html55955.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Only the negative button denies here; the positive
                                        // button leaves the callback pending until the permission
                                        // result arrives.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Cancelling the dialog with back or an outside tap also denies, so the
                        // page is never left waiting for an answer.
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html55955.this).setMessage(locPermRationale).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        });
                        alert.create().show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Html55955.this, locationPermissions, 1);
                    }
                }
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Raises the quota to twice the estimate; for example an estimatedSize of 5 MB yields
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Routes navigation for the WebView; lastUrl is shared by all branches of handleUrl and by the
     * two launch helpers.
     */
    private final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the URI was dealt with here and the WebView must not load it, and
         * false when the WebView should load it. The branches are tested in order, so internal
         * URIs and the named schemes win over externalSchemeMode.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean consumed = false;
            String scheme = uri.getScheme();
            String strUri = uri.toString();

            if (UriUtils.isInternalUri(uri)) {
                // lastUrl is recorded whether the open succeeded or the failure toast was shown.
                if (!IntentUtils.openUri(Html55955.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                consumed = true;
            }
            else if ("tel".equals(scheme)) {
                // The tel URI becomes a dial URI, and ACTION_DIAL opens the dialer with the number
                // filled in rather than placing the call.
                Uri tmp = UriUtils.toDialUri(uri);
                tmp = UriHelper.prepareUri(tmp, 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, tmp, ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.dialer_not_available);
                consumed = true;
            }
            else if (!externalSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri tmp = UriHelper.prepareUri(uri, 5432);
                launchIntentForUri(tmp, scheme);
                consumed = true;
            }
            else if ("mailto".equals(scheme)) {
                Uri tmp = UriHelper.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, tmp, ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.no_email_clients_configured);
                consumed = true;
            }
            else if ("geo".equals(scheme)) {
                Uri tmp = UriHelper.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, tmp, ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.no_app_found_to_open_map_location);
                consumed = true;
            }
            else if ("market".equals(scheme)) {
                Uri tmp = UriHelper.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, tmp, ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.no_app_found_to_open_market_link);
                consumed = true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri tmp = UriHelper.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, tmp, ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.no_app_found_to_open_url);
                consumed = true;
            }
            else if (externalSchemeMode) {
                Uri tmp = null;
                String out = null;
                // Starts as consumed; only a local URI resets it to false so that the WebView
                // loads that URI itself.
                consumed = true;
                try {
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = strUri;
                        consumed = false;
                    }
                    else {
                        tmp = UriHelper.toExternalUri(uri);
                        out = tmp.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), out);
                        }
                        catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = out;
                    }
                }
                catch (Exception e) {
                    // The toast shows the URI reached before the failure: the original for local
                    // URIs, the converted tmp if conversion had succeeded, and otherwise the
                    // original.
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = strUri;
                    }
                    else if (tmp != null) {
                        Toast.makeText(getApplicationContext(), getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.failed_to_open_url, UriUtils.toDisplayString(tmp)), Toast.LENGTH_SHORT).show();
                        lastUrl = out;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = strUri;
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(strUri)) {
                // Left to the WebView
            }
            else if ("about:blank".equalsIgnoreCase(strUri)) {
                // Re-handle the last special URL, or load the last URL again
                Uri tmp = Uri.parse(lastUrl);
                // For example, if the dialer was opened last, lastUrl is a tel URI, so the dialer
                // is opened again; if the last URL was an ordinary web page, the WebView reloads
                // that page.
                boolean fixVisit = false;
                if (tmp != null) {
                    String tmpScheme = tmp.getScheme();
                    if ("andromo".equals(tmpScheme) || "tel".equals(tmpScheme) || "mailto".equals(tmpScheme) || "geo".equals(tmpScheme) || "market".equals(tmpScheme) || "vnd.youtube".equals(tmpScheme) || "sms".equals(tmpScheme) || "smsto".equals(tmpScheme)) {
                        fixVisit = true;
                    }
                }
                if (fixVisit) {
                    handleUrl(view, tmp);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                consumed = true;
            }
            else {
                // Any other URI is recorded and returned unconsumed, so the WebView loads it.
                lastUrl = strUri;
            }
            return consumed;
        }

        /**
         * lastUrl is set before the launch is tried, so about:blank replay works even after a
         * failed launch. Returns true only if startActivity did not throw.
         */
        private boolean launchIntentForUri(Uri navUri, String scheme) {
            boolean retVal = false;
            lastUrl = navUri.toString();
            try {
                Intent it = IntentUtils.createIntent(navUri, scheme);
                startActivity(it);
                retVal = true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return retVal;
        }

        /**
         * Same pattern as launchIntentForUri, but with an explicit action; a failMsgId of 0
         * suppresses the toast on failure.
         */
        private boolean launchIntentWithFallback(String action, Uri navUri, int failMsgId) {
            boolean retVal = false;
            lastUrl = navUri.toString();
            try {
                Intent it = new Intent(action, navUri);
                startActivity(it);
                retVal = true;
            }
            catch (Exception e) {
                if (failMsgId != 0) {
                    Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return retVal;
        }

        @Override
        public final void onLoadResource(WebView view, String urlNewResource) {
        }

        @Override
        public final void onPageFinished(WebView wv, String urlStr) {
            // Clears the loading state, collapses the refresh indicator if the menu exists, and
            // pushes cookies to persistent storage.
            loading = false;

            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView wv, String urlStr, Bitmap bitmap) {
            // Sets loading before showing the indicator, so a menu created during the load can
            // restore the indicator from the flag.
            loading = true;
            showRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView wv, int errorCode, String description, final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // A null or empty URL is consumed, so nothing loads, and it is still stored in
            // lastUrl.
            if (url == null || url.equals("")) {
                handled = true;
                lastUrl = url;
            }
            else {
                Uri uri = Uri.parse(url);
                handled = handleUrl(view, uri);
            }
            return handled;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based overload used on API 24 and later; it skips the null/empty check
            // and delegates straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String name) {
        // Looks up the public no-argument method with getMethod; with no WebView it does nothing.
        // Only the three checked reflection exceptions are caught.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException nsme) {
                // Ignore
            }
            catch (IllegalAccessException iae) {
                // Ignore
            }
            catch (InvocationTargetException ite) {
                // Ignore
            }
        }
    }

    protected final void showRefreshItem() {
        // Expanding the action view shows the loading indicator; it does nothing before the
        // options menu has been created.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Activity option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page has started loading, so the loading flag is checked
        // here to show the indicator late.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) showRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html55955_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients and all settings are installed before any loadUrl or restoreState below, so
        // the first page already uses them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // Set up database
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebSQL storage at the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Allows some insecure subresources on secure pages, and accepts third-party cookies
            // for this WebView; both calls need API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom-related settings follow zoomEnabled; the on-screen zoom buttons stay hidden, so
        // only pinch zoom is available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Offers the download to an app that can view its MIME type; if no such app
                // exists, the URL is passed to a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    IntentUtils.openInBrowser(webView.getContext(), url);

                }

            }
        });

        // Load content based on extra Activity value
        String page = "";
        Intent i = getIntent();
        if (i != null) {
            // Source precedence: a non-empty page extra, then the saved WebView state, then the
            // default URL from the string resource.
            page = i.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
        }

        if (page != null && ! page.equals("")) {
            String url = "file:///android_asset/Html55955";
            url += page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.Html55955_webview_content));
        }

        findViewById(ixnolor.muammar.murottal.muammar.za.ixnolor.R.id.contentAdLayout);
        Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;
        AdManager.initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item reloads the current page and reports the menu event handled; other
        // items go to the superclass.
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back walks the WebView history first and leaves the screen only when no earlier page
        // exists.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses WebView processing through reflection and stops cookie syncing; onResume reverses
        // both steps in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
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
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String tmp = getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.Html55955_activity_title);
        return tmp;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the string "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from an array resource.
        String[] array = getResources().getStringArray(ixnolor.muammar.murottal.muammar.za.ixnolor.R.array.activity_000_classes);
        return array;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Runs only if a geolocation callback is pending; if none is, the case falls
                // through to default and the superclass receives the result.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean success = true;
                    // Every result must be granted; for example results of [GRANTED, DENIED] deny
                    // access, and an empty array, which a cancelled request can produce, also
                    // counts as denied.
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                success = false;
                                break;
                            }
                        }
                    }
                    else {
                        success = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
                    // Cleared after invoking, so a later result cannot answer the same prompt
                    // twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the bundle so onCreate can restore it when no page extra
        // is given.
        webView.saveState(outState);
    }
}
