/*
 * Shows HTML pages in a WebView inside a toolbar activity, loading either a bundled asset named by
 * the launching intent, the saved WebView state, or a URL from a string resource.
 * ArchiveWebViewClient decides which link clicks leave the WebView: it sends phone, SMS, mail,
 * map, store and video links to other apps, and remembers the last handled URL so a later
 * about:blank navigation can be replayed. ArchiveChromeClient connects the page's location prompts
 * to the runtime permission flow, which onRequestPermissionsResult completes through the pending
 * callback and origin fields. The page-start and page-finish callbacks set the loading flag and
 * the refresh spinner, and the lifecycle methods pause, resume and sync the WebView and its
 * cookies.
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

public class Html66350 extends AndromoActivity {
    //region MUTABLE
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so each spinner call checks it first.
     */
    MenuItem refreshItem;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ArchiveChromeClient
     * grants or refuses location prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to five WebView zoom and viewport settings in onCreate, so one flag turns pinch zoom
     * and the wide overview layout on or off together.
     */
    private boolean zoomEnabled = true;
    private int savedIndex = -1;
    int lastIndex = -1;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built while a page is loading
     * can start its spinner at once.
     */
    private boolean loading = false;
    /**
     * Holds the WebView prompt while the system permission dialog is open;
     * onRequestPermissionsResult answers it with pendingGeoOrigin and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * When true, SMS links are no longer sent to the messaging intent, and every link no earlier
     * branch handles goes to the custom scheme branch of handleUrl.
     */
    private boolean customSchemeHandling = false;
    //endregion

    //region onCreate

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String name) {
        // Looks up a public no-argument method by reflection and swallows each lookup or
        // invocation failure, so a missing method is a no-op.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    protected final void startRefreshSpinner() {
        if (this.refreshItem != null) {
            // Expanding the refresh item's action view shows the spinner; onPageFinished collapses
            // it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html66350_activity_title);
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
            return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper even though it is reached through this.
        return this.reachabilityChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the system Back key goes through the WebView history, in onKeyDown; this method
        // just defers to the parent activity.
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html66350_activity_title);


        //region startup
        CookieSyncManager.createInstance(this);

        // CookieSyncManager.createInstance above must run before the getInstance calls in onPause,
        // onResume and onPageFinished.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the storage path from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content in Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets HTTPS pages load some HTTP content, and third-party cookies
            // are accepted; both calls exist only from API 21 on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // add ability to download files from the web view
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands each download to whichever app views that MIME type, and opens the URL in
                // a browser when no such app exists.
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String fileName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // Stays null when the extra is missing, which the check below treats like an empty
            // name.
            fileName = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
        }

        if (fileName != null && !fileName.equals("")) {
            String path = "file:///android_asset/Html66350";
            String url = path + fileName;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            // Used only when there is neither a file name nor saved state.
            webView.loadUrl(getString(R.string.Html66350_webview_content));
        }


        // ads
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        //endregion
    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is captured here so page callbacks can drive its spinner; if a page is already
        // loading, the spinner starts now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    webView.reload();
                }

                // The event counts as handled even when there is no WebView to reload.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Activity Overrides
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by reflection and stops cookie syncing; onResume undoes both in
        // reverse order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requests made in ArchiveChromeClient.
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean success = true;
                    // Location counts as granted only if every result is granted; an empty result
                    // array, as when the request is interrupted, counts as denied.
                    if (grantResults.length > 0) {
                        for(int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                success = false;
                                break;
                            }
                        }
                    }
                    else {
                        success = false;
                    }

                    // The third argument false means WebView does not retain the decision, so the
                    // page will prompt again next time.
                    pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    // This break is reached only when a prompt was pending; otherwise control
                    // falls into the default case.
                    break;
                }
            }
            // no pending request: fall through to the default handling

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
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the WebView history into the bundle that onCreate passes to restoreState when no
        // file name was given.
        webView.saveState(bundle);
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
        this.setContentView(R.layout.webview_main);
    }
    //endregion

    //region Custom Classes

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, for example 1,048,576 bytes estimated
            // gives a 2,097,152-byte quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            final Html66350 parent = Html66350.this;
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer the page at
                // once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66350.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html66350.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Kept until the permission result or the dialog answer arrives, since the
                    // request finishes asynchronously.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Shows the explanation dialog only when the system says a rationale is due
                    // for either permission; otherwise it requests them directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html66350.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html66350.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user agreed, so the system request begins and
                                        // onRequestPermissionsResult answers the page later.
                                        ActivityCompat.requestPermissions(Html66350.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // deny the location request
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        String prompt = parent.getString(R.string.location_permission_request);
                        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(parent);
                        adb.setMessage(prompt)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // deny the location request
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }).create()
                            .show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html66350.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // With geolocation off, every location prompt is refused and not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Records the URL of the last navigation handled, so an about:blank navigation can replay
         * or reload it.
         */
        private String currentUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; both overloads go through handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL returns true, so the WebView loads nothing and currentUrl takes
            // that empty value.
            boolean leave = true;
            if (url != null && !url.equals("")) {
                // uri parsing
                Uri uri = Uri.parse(url);
                leave = this.handleUrl(view, uri);
            }
            else {
                currentUrl = url;
            }

            return leave;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView webview, String url) {
        }

        @Override
        public final void onPageFinished(WebView webview, String url) {
            // Clears the flag and collapses the spinner, then writes cookies to storage so they
            // outlast the process.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshSpinner();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // errors loading the page are not handled
        }

        /**
         * Returns true when the WebView must not load the URL itself, and false to let it load;
         * branches are tried in order, so the first matching scheme decides.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean load = true;
            String url = uri.toString();
            // check for alternate scheme
            final String scheme = uri.getScheme();
            // These three values are passed as the second argument to UriHelper.prepareUri for the
            // matching schemes.
            final int cttExtra = 5432;
            final int trp = 5418;
            final int ytb = 5383;

            // Internal links open through IntentUtils; a failure shows a short toast with the URL,
            // and the WebView still does not load it.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openUri(Html66350.this, uri)) {
                    Toast.makeText(
                            Html66350.this.getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT)
                    .show();
                }
                this.currentUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
                // The tel link becomes a dial URI and opens the dialer, which needs no call
                // permission.
                launchIntent(Intent.ACTION_DIAL,  UriHelper.prepareUri(UriUtils.toDialUri(uri), cttExtra), R.string.dialer_not_available);
            }
            else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Handled here only when customSchemeHandling is off; when it is on, SMS links
                // fall through to the custom branch below.
                Uri smsUri = UriHelper.prepareUri(uri, cttExtra);
                launchExternalIntent(smsUri, scheme);
            }
            else if ("mailto".equals(scheme)) {
                // mailto
                Uri deepUri = UriHelper.prepareUri(uri, trp);
                launchIntent(Intent.ACTION_VIEW, deepUri, R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, trp), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme)) {
                Uri deepUri = UriHelper.prepareUri(uri, cttExtra);
                launchIntent(Intent.ACTION_VIEW, deepUri, R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, ytb), R.string.no_app_found_to_open_url);
            }
            else if (customSchemeHandling) {
                // This branch takes every URL not matched above, so the asset and about:blank
                // branches are reached only when customSchemeHandling is off.
                String fixedScheme = null;
                Uri deeperUri2 = null;
                try {
                    // Non-local URLs are converted and opened in a browser, and local ones are
                    // loaded by the WebView.
                    if (!UriUtils.isLocalUri(uri)) {
                        deeperUri2 = UriHelper.toExternalUri(uri);
                        fixedScheme = deeperUri2.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), fixedScheme);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html66350.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.currentUrl = fixedScheme;
                    }
                    else {
                        this.currentUrl = url;
                        load = false;
                    }
                }
                catch (Exception ex) {
                    // Failed to load the URL
                    String message;
                    // The failure message uses whichever form of the URL existed when the
                    // exception was thrown: the local URI, the converted URI, or the original.
                    if (UriUtils.isLocalUri(uri)) {
                        message = getString(
                                R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                            this.currentUrl = uri.toString();
                    }
                    else if (deeperUri2 != null) {
                        message = getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(deeperUri2));
                        // store the fixedScheme value
                        this.currentUrl = fixedScheme;
                    }
                    else {
                        message = getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri));
                        this.currentUrl = url;
                    }

                    Toast.makeText(Html66350.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // let the WebView load the asset
                load = false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // check the alternative URL
                boolean processed = false;

                // only process certain URL's that have an appropriate scheme
                Uri last = Uri.parse(this.currentUrl);
                // Replays the remembered URL only if its scheme is one handled above, so
                // about:blank never re-dispatches an ordinary web page.
                if (last != null) {
                    final String lastScheme = last.getScheme();
                    processed = "andromo".equals(lastScheme) ||
                                 "tel".equals(lastScheme) ||
                                 "mailto".equals(lastScheme) ||
                                 "geo".equals(lastScheme) ||
                                 "market".equals(lastScheme) ||
                                 "vnd.youtube".equals(lastScheme) ||
                                 "sms".equals(lastScheme) ||
                                 "smsto".equals(lastScheme);
                }

                if (processed) {
                    // The recursive call cannot loop back here, since the remembered URL has one
                    // of the listed schemes rather than about:blank; its return value is ignored
                    // and load stays true.
                    this.handleUrl(view, last);
                }
                else {
                    // Any other remembered URL is reloaded in the WebView in place of the blank
                    // page.
                    view.loadUrl(this.currentUrl);
                }
            }
            else {
                // internal URL, let it flow
                this.currentUrl = url;
                // Ordinary web and asset URLs reach here; recording them lets a later about:blank
                // restore the page.
                load = false;
            }

            return load;
        }

        private boolean launchIntent(String action, Uri uri, int errorId) {
            boolean b = false;
            // Recorded before launching, so currentUrl changes even when no app can open the URI.
            this.currentUrl = uri.toString();
            try {
                Intent myIntent = new Intent(action, uri);
                startActivity(myIntent);
                b = true;
            } catch (Exception e) {
                // An errorId of 0 suppresses the toast; each call here passes a real string
                // resource.
                if (errorId != 0) {
                    Toast.makeText(Html66350.this.getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
            }

            return b;
        }

        private boolean launchExternalIntent(Uri smsUri, String scheme) {
            boolean b = false;
            this.currentUrl = smsUri.toString();
            try {
                // IntentUtils builds the intent from the URI and its sms or smsto scheme; any
                // failure to start it shows the generic no-app toast.
                Intent smsIntent = IntentUtils.createIntent(smsUri, scheme);
                Html66350.this.startActivity(smsIntent);
                b = true;
            } catch (Exception e) {
                Toast.makeText(Html66350.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            // Returns whether an app started, though handleUrl does not read the result.
            return b;
        }
    }
    //endregion
}
