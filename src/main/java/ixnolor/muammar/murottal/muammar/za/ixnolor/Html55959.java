/*
 * Shows a web page inside a screen, from an app asset path passed as an intent extra, from saved
 * state, or from a default URL in resources. ArchiveWebViewClient routes each link by scheme: some
 * go to dialer, mail, map, store or video apps, some to an external browser, and others load in
 * place. It records the last target in lastUrl so a later about:blank can repeat it.
 * ArchiveChromeClient answers geolocation prompts after the runtime location permission flow,
 * parking the callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * replies. pageLoading and refreshItem link page load events to the toolbar's loading indicator,
 * and cookie syncing follows the resume and pause lifecycle.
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

public class Html55959 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION
        ,Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static ActivityHelper permissionChecker = new ActivityHelper();

    /**
     * Decides for each navigation whether the WebView loads the URL itself (false) or the activity
     * handles it (true), and keeps lastUrl so an about:blank navigation can repeat the previous
     * target.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Starts empty and is updated by most branches of handleUrl and by both launch helpers, so
         * it holds the latest URL handed to another app or loaded in place.
         */
        String lastUrl = "";

        /**
         * Newer API overload; passes the request's Uri straight to handleUrl, so the null-or-empty
         * check of the String overload does not apply here.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bUrlHandled = false;
            // A null or empty URL is swallowed: returning true stops the WebView from loading it,
            // and lastUrl records it unchanged.
            if (url != null && ! url.equals("")) {
                Uri uri = Uri.parse(url);
                bUrlHandled = handleUrl(view, uri);
            }
            else {
                lastUrl = url;
                bUrlHandled = true;
            }
            return bUrlHandled;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            // Defaults to true, so every external-scheme branch below stops the WebView loading
            // whether or not its launch succeeded; only branches that set false let the page load
            // in place.
            boolean bUrlHandled = true;
            String schemeFromUrl = uri.getScheme();
            String urlFromUrl = uri.toString();
            // andromo: URLs are handled by the app
            if (UriUtils.isInternalUri(uri)) {
                bUrlHandled = true;
                if (! IntentUtils.openUri(Html55959.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            }
            // tel:
            else if ("tel".equals(schemeFromUrl)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; tel is handled even when externalLinksOnly is set.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            }
            // sms: / smsto:
            else if (! externalLinksOnly && ("sms".equals(schemeFromUrl) || "smsto".equals(schemeFromUrl))) {
                launchExternalIntent(UriHelper.prepareUri(uri, 5432), schemeFromUrl);
            }
            // mailto:
            else if ("mailto".equals(schemeFromUrl)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            }
            // geo:
            else if ("geo".equals(schemeFromUrl)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            // market:
            else if ("market".equals(schemeFromUrl)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            // vnd.youtube:
            else if ("vnd.youtube".equals(schemeFromUrl)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            }
            // If external browsing is enabled then redirect everything I can to the external browser
            // URLs matched by isInternalUri stay in the WebView
            else if (externalLinksOnly) {
                Uri extUri = null;
                String extUrl = null;
                try {
                    if (! UriUtils.isLocalUri(uri)) {
                        extUri = UriHelper.toExternalUri(uri);
                        extUrl = extUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), extUrl);
                            bUrlHandled = true;
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            bUrlHandled = true;
                        }
                        lastUrl = extUrl;
                    } else {
                        lastUrl = urlFromUrl;
                        bUrlHandled = false;
                    }
                }
                catch (Exception e) {
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlFromUrl;
                    } else if (extUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(extUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = extUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlFromUrl;
                    }

                }
            }
            // The webkit asset URL is left to the WebView
            else if ("file:///android_asset/webkit/".equals(urlFromUrl)) {
                bUrlHandled = false;
            }
            // about:blank relaunches the last external scheme or reloads the last URL
            else if ("about:blank".equalsIgnoreCase(urlFromUrl)) {
                boolean lastWasExternalScheme = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String schemeFromLastUri = lastUri.getScheme();

                    lastWasExternalScheme = "andromo".equals(schemeFromLastUri)
                            || "tel".equals(schemeFromLastUri)
                            || "mailto".equals(schemeFromLastUri)
                            || "geo".equals(schemeFromLastUri)
                            || "market".equals(schemeFromLastUri)
                            || "vnd.youtube".equals(schemeFromLastUri)
                            || "sms".equals(schemeFromLastUri)
                            || "smsto".equals(schemeFromLastUri);
                }

                if (lastWasExternalScheme) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
            }
            else {
                // Any other URL is loaded by the WebView itself and remembered as lastUrl.
                lastUrl = urlFromUrl;
                bUrlHandled = false;
            }

            return bUrlHandled;
        }


        /**
         * Records the target in lastUrl before trying, so a later about:blank can retry it even
         * when the launch failed. Any exception is caught, and a fallbackId of 0 suppresses the
         * toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackId) {
            boolean bHandled = false;
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                bHandled = true;
            }
            catch (Exception e) {
                if (fallbackId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackId, Toast.LENGTH_SHORT).show();
                }
            }
            return bHandled;
        }

        /**
         * Same pattern as launchIntentWithFallback, but the intent comes from
         * IntentUtils.createIntent using the URI and its original scheme, and the failure toast is
         * fixed.
         */
        private boolean launchExternalIntent(Uri intentUri, String origScheme) {
            boolean bHandled = false;
            lastUrl = intentUri.toString();
            try {
                Intent smsIntent = IntentUtils.createIntent(intentUri, origScheme);
                startActivity(smsIntent);
                bHandled = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return bHandled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag lets a menu created mid-load still show the indicator, as
            // onCreateOptionsMenu checks it.
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag and collapses the refresh action view that showLoadingIndicator
            // expanded, then asks CookieSyncManager to sync cookies.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default, so every resource is fetched normally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        }


    }

    private final class ArchiveChromeClient extends WebChromeClient {
        // Called when a page requests geolocation access.
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled the origin is denied without asking; the last false means
            // the decision is not retained.
            if (! geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (
                android.support.v4.content.ContextCompat.checkSelfPermission(
                    Html55959.this, Manifest.permission.ACCESS_FINE_LOCATION)
                !=
                PackageManager.PERMISSION_GRANTED
                ||
                android.support.v4.content.ContextCompat.checkSelfPermission(
                    Html55959.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // We don't have permissions yet
                pendingGeoCallback = callback;
                // The callback and origin are parked on the activity so the dialog or
                // onRequestPermissionsResult can answer later; a newer prompt overwrites an older
                // pending one.
                pendingGeoOrigin = origin;
                // If neither permission needs a rationale, the system request is made at once;
                // otherwise a dialog explains first, and only OK leads to the request.
                if (! ActivityCompat.shouldShowRequestPermissionRationale(Html55959.this,Manifest.permission.ACCESS_FINE_LOCATION)
                    &&
                    ! ActivityCompat.shouldShowRequestPermissionRationale(Html55959.this,Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    ActivityCompat.requestPermissions(
                        Html55959.this
                        ,locationPermissions
                        ,1);
                }
                else {
                    String permRequest = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Html55959.this
                                        ,locationPermissions
                                        ,1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // The cancel button and dismissing the dialog both deny the
                                    // pending origin without retaining the choice.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Cancelling is treated like the negative button
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html55959.this)
                        .setMessage(permRequest)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create()
                        .show();
                }
            }
            else {
                // Both permissions already granted: allow the origin without retaining the choice.
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                        WebStorage.QuotaUpdater quotaUpdater){
            // Each time the quota is exceeded, the new quota is twice the page's estimated size
            // regardless of the current quota; for example, an estimate of 5 MB yields 10 MB.
            long newQuotaSize = 2 * estimatedSize;
            quotaUpdater.updateQuota(newQuotaSize);
        }
    }

    /**
     * Set by onPageStarted and cleared by onPageFinished; read in onCreateOptionsMenu.
     */
    private boolean pageLoading = false;
    /**
     * Stays false here, so onCreate skips the WebView geolocation setting and the chrome client
     * denies every prompt without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate; the on-screen zoom buttons are
     * hidden either way.
     */
    private boolean zoomControlsEnabled = true;


    @Override
    public void onBackPressed() {
        // Defers to the base class; back navigation within the page history is handled in
        // onKeyDown.
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return permissionChecker.isParentReachable(this, "material");
    }

    int defaultRequestCode = -1;

    WebView webView;
    MenuItem refreshItem;

    private int lastRequestCode = -1;
    /**
     * Stays false here, so sms links open their app and ordinary links not matched earlier load
     * inside the WebView.
     */
    private boolean externalLinksOnly = false;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html55959_activity_title);

        // Must exist before CookieSyncManager.getInstance is used in onPageFinished, onResume and
        // onPause.
        CookieSyncManager.createInstance(this);


        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go to the app's private databases directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // enable third-party cookies for this webview
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
        // Downloads are handed to an app that can view the file's MIME type; if none exists, the
        // URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });


        String navVal = "";
        Intent navIntent = getIntent();
        if (navIntent != null) navVal = navIntent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");

        if ((navVal != null) && (! navVal.equals(""))) {
            String requestUrl = "file:///android_asset/Html55959" + navVal;
            webView.loadUrl(requestUrl);
        } else {
            // Set up content
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String defaultUrl = getString(R.string.Html55959_webview_content);
                webView.loadUrl(defaultUrl);
            }
        }


        // Add ad if configured
        findViewById(R.id.contentAdLayout);
        Navigation.ViewMode navigationViewMode = Navigation.ViewMode.NONE;
        AdManager.initialize();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the web client and showLoadingIndicator can expand or collapse its action view;
        // if a page is already loading when the menu is built, the indicator appears at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is none does the activity handle
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Calls a no-argument WebView method by name through reflection, so a missing method or a
     * failed call is ignored; does nothing before webView is set.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException nsme) { /* Ignore this */ }
            catch (IllegalAccessException iae) { /* Ignore this */ }
            catch (InvocationTargetException ite) { /* Ignore this */ }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and then restarts cookie syncing; onPause pauses both in the same
        // order.
        invokeWebViewMethod("onResume");
        // start cookie syncing
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // stop cookie syncing
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html55959_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh reloads the current page and consumes the event; other items go to the base
            // class.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The expanded action view of the refresh item acts as the loading indicator; before the menu
     * exists this does nothing, and onCreateOptionsMenu catches up.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Set when a geolocation prompt must wait for the runtime permission answer; cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Without a pending callback, case 1 falls through into default and the base class
                // receives the result.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean grantedPerms =
                        grantResults.length > 0 ;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            grantedPerms = false;
                            break;
                        }
                    }

                    // If permission granted call through to the pending callback that we had
                    if (grantedPerms) {
                        // Either way the callback is answered once and then cleared, so a later
                        // result cannot reuse it.
                        pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                    } else {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                    }
                    // Returning here keeps a handled result from falling through to the base
                    // class.
                    return;
                }
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }


}
