/*
 * Hosts a WebView that shows a page from the app's assets or from a string resource. Link taps are
 * routed by URI scheme either to other apps (dialer, messaging, mail, maps, store, video, browser)
 * or back into the WebView. The WebView can also ask for location on a page's behalf. onCreate
 * configures the WebView and attaches both inner clients: LinkWebViewClient decides for each URL
 * who handles it, while ChromeWebViewClient answers storage-quota and geolocation prompts. A
 * geolocation callback and its origin are parked in fields between the prompt and
 * onRequestPermissionsResult, which answers and clears them. The loading flag and refreshMenuItem
 * tie page start and finish events to the toolbar refresh action view, whichever of the menu or
 * the page becomes ready first.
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

public class Html55961 extends AndromoActivity {

    /**
     * The value -1 means the theme has not been resolved yet; onCreate fills it from ThemeUtils
     * only while it still holds that value.
     */
    int themeResId = -1;

    WebView webView;
    MenuItem refreshMenuItem;

    /**
     * Fine and coarse location are always requested together, and onRequestPermissionsResult
     * counts the request as granted only when every returned entry is granted.
     */
    private static String [] LOCATION_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Request code that onRequestPermissionsResult matches to send a permission answer back to the
     * pending geolocation callback.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * A single helper shared by all instances; here it is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private int unusedIndex = -1;

    /**
     * When true, sms and smsto links skip their own branch in handleUrl, and every link not caught
     * by an earlier scheme branch goes to the external browser instead of the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * refresh progress when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives zoom support, built-in pinch zoom, overview mode and wide viewport together in
     * onCreate; the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomControlsEnabled = true;

    /**
     * Held from the geolocation prompt until the permission result; both this and pendingGeoOrigin
     * must be non-null for the result to be delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class ChromeWebViewClient extends WebChromeClient {

        @Override public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size whatever the current quota is, e.g. an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument false means the decision is not remembered, so the page is asked
            // again on its next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // Missing either permission triggers a request for both.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html55961.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (android.support.v4.content.ContextCompat.checkSelfPermission(Html55961.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // Stored before any dialog or request because the answer arrives
                    // asynchronously, through the dialog listeners or onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system advises explaining the request, a dialog is shown first: OK
                    // goes on to the system request, while Cancel or dismissal denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html55961.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html55961.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String str = Html55961.this.getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons; -2 and -1 are
                                // DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
                                switch (which) {
                                    case -2:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Html55961.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Back or a tap outside closes the dialog without a button, so this also
                        // denies, keeping the page from waiting forever.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html55961.this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                        return;
                    }
                    // No explanation is needed, so permissions are requested directly and the
                    // answer comes through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html55961.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST);
                    return;
                }
                // Both permissions are already held: allow the origin, again without remembering
                // the decision.
                callback.invoke(origin, true, false);
            }
        }

    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrl dealt with, whether the WebView loaded it or another app
         * received it; the about:blank branch replays it.
         */
        String currentUrl = "";

        /**
         * Builds the intent through IntentUtils with the scheme as its second argument. It returns
         * true if an activity started, or false after a toast on any exception. currentUrl is set
         * first, so it records the attempt even when it fails.
         */
        private boolean startIntentForUri(Uri uri, String str) {
            boolean z = false;
            currentUrl = uri.toString();
            try {
                startActivity(IntentUtils.createIntent(uri, str));
                z = true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return z;
        }

        /**
         * Like startIntentForUri but sends a plain intent with the given action; an errorMessage
         * of 0 suppresses the toast. handleUrl ignores the return value.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessage) {
            boolean z = false;
            currentUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                z = true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return z;
        }

        @Override public void onLoadResource(WebView webView, String str) {
        }

        /**
         * Clears loading, collapses the refresh view expanded in onPageStarted, and syncs cookies
         * to storage.
         */
        @Override public void onPageFinished(WebView webView, String str) {
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * updateRefreshItem does nothing until the menu exists; the loading flag lets
         * onCreateOptionsMenu catch up later.
         */
        @Override public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            loading = true;
            updateRefreshItem();
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based callback used on API 24 and up; both overloads end in handleUrl.
         */
        @TargetApi(24) @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // A null or empty URL is consumed: returning true stops the WebView from loading it.
            if (urlStr == null || urlStr.equals("")) {
                currentUrl = urlStr;
                return true;
            } else {
                return handleUrl(view, Uri.parse(urlStr));
            }
        }

        /**
         * Returns true when the app handled the URL itself so the WebView must not load it, and
         * false to let the WebView load it. Branches are checked in order: internal URIs, tel,
         * sms/smsto (only when openExternally is false), mailto, geo, market, vnd.youtube, the
         * openExternally fallback, the asset webkit URL, about:blank, then anything else. So even
         * with openExternally on, a mailto link still reaches the mail app.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean shouldOverrideUrlLoading = true;
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            // Internal URIs go to IntentUtils.openUri; a false result shows a toast, and the link
            // is consumed either way.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openUri(Html55961.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(UriHelper.prepareUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                // Local URIs still load in the WebView. Others are converted and handed to the
                // browser while the WebView keeps its current page.
                Uri urlToOpen = null;
                String urlToOpenStr = null;
                try {
                    if (UriUtils.isLocalUri(uri)) {
                        currentUrl = urlStr;
                        shouldOverrideUrlLoading = false;
                    } else {
                        urlToOpen = UriHelper.toExternalUri(uri);
                        urlToOpenStr = urlToOpen.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), urlToOpenStr);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        currentUrl = urlToOpenStr;
                    }
                } catch (Exception ex) {
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        currentUrl = urlStr;
                    } else if (urlToOpen != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlToOpen)), Toast.LENGTH_SHORT).show();
                        currentUrl = urlToOpenStr;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        currentUrl = urlStr;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                shouldOverrideUrlLoading = false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // Re-dispatch the last URL if it used a scheme handled by an external app
                boolean isActionScheme = false;
                Uri lastUri = Uri.parse(currentUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isActionScheme = true;
                    }
                }
                if (isActionScheme) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(currentUrl);
                }
            } else {
                // Any other URL, such as http, https or other asset pages, loads in the WebView
                // and becomes currentUrl.
                shouldOverrideUrlLoading = false;
                currentUrl = urlStr;
            }
            return shouldOverrideUrlLoading;
        }

    }

    /**
     * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
     * Before the menu is created this does nothing.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Skipped when webView is null. Reflection failures are swallowed so the lifecycle method
        // that called this carries on.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html55961_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        // The parent class names come from an array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the "material" style name.
        return helper.isParentReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only once, while the field still holds its -1 value.
        if (themeResId == -1) {
            themeResId = ThemeUtils.getThemeResId(this);
        }
        setToolbarTitle(R.string.Html55961_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first page's events and link
        // taps already pass through them.
        webView.setWebChromeClient(new ChromeWebViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView databases under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and up, mixed content is allowed in compatibility mode and this WebView
        // accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
        // Downloads are offered to any app that can view the URL with its MIME type; if none can,
        // the URL opens in the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String str = "";
        Intent intent = getIntent();
        if (intent != null) {
            str = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
        }
        // A missing extra arrives as null and is treated like an empty one: restore the saved
        // history if there is any, otherwise load the URL from the string resource.
        if (str == null || str.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(this.getString(ixnolor.muammar.murottal.muammar.za.ixnolor.R.string.Html55961_webview_content));
            }
        } else {
            str = "file:///android_asset/Html55961" + str;
            webView.loadUrl(str);
        }
        findViewById(R.id.contentAdLayout);
        Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;
        AdManager.initialize();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading, the progress view is shown now, because onPageStarted
        // found no item to expand.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back first walks the WebView's history; the activity handles Back only when there is
        // none, and it always handles other keys.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            webView.goBack();
            handled = true;
        }
        return handled;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // The refresh item is consumed even when there is no WebView to reload.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Location is granted only if the results are non-empty and every entry is granted. For
     * example, fine granted with coarse denied is a denial, and an empty result from an
     * interrupted request also denies. The callback is answered once and cleared, so a later
     * result with this code finds nothing pending and falls to the default handling.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted;
                    if (grantResults.length > 0) {
                        granted = true;
                        int length = grantResults.length;
                        for (int i = 0; i < length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                // no pending request: falls through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history in the bundle that onCreate restores when no page extra is
        // supplied.
        webView.saveState(outState);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void setContentView() {
        // The layout must contain webView1, which onCreate looks up immediately after this.
        setContentView(R.layout.webview_main);
    }
}
