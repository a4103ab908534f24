/*
 * Shows an HTML page bundled with the app in a WebView inside a toolbar activity, and decides for
 * each link whether the WebView loads it or another app opens it. onCreate configures the WebView
 * and its two clients. It then picks the first page from an intent extra, saved state or a string
 * resource. HtmlWebViewClient sorts links by scheme and keeps the last URL so that a later
 * about:blank can replay it. HtmlChromeClient grows database quotas and answers geolocation
 * prompts, with onRequestPermissionsResult finishing any prompt left waiting on a runtime
 * permission request.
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


public class Html55953 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;

    int pendingState = -1;
    private int pendingRequest = -1;

    /**
     * Only ever false here, so sms and smsto links go through openUri and ordinary web links load
     * inside the WebView; when true, those links fall into the external branch of handleUrl.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still start the indicator.
     */
    private boolean loading = false;
    /**
     * Never changed from false, so the WebView setting stays off and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin are stored together while a permission request or rationale dialog is
     * open; onRequestPermissionsResult answers them and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested in one call, and the result only counts as granted when every
     * entry is granted.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html55953_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html55953_activity_title);

        // Must run before CookieSyncManager.getInstance() is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles quota and geolocation prompts, while the view client set below
        // handles navigation and load progress.
        webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies exist only from API 21, so older devices skip
        // both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above ECLAIR_MR1 (API 7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are passed on as an ACTION_VIEW intent carrying the URL and its MIME type; if
        // no activity matches, the plain URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No application can handle this download; fall back to opening the URL
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String url = "";

        // Load the URL from the intent extras, if available, otherwise restore or load the page associated with this activity
        Intent intent = getIntent();
        if (intent != null) url = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html55953" + url;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Uses the bundle filled by webView.saveState in onSaveInstanceState, which brings
                // back the page history rather than only the first page.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html55953_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);

        Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;
        AdManager.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse its action view; it stays null until
        // the menu has been created.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) startLoadingIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps lastUrl, the last URL loaded or handed to another app, so that an about:blank
     * navigation can repeat it.
     */
    private final class HtmlWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUrl and blocked by returning true; every
            // other URL goes through handleUrl.
            if (url != null && !url.equals(""))
                return handleUrl(view, Uri.parse(url));
            lastUrl = url;
            return true;
        }


        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload passes the request's Uri to the same handleUrl, so both
            // callbacks route links identically.
            return handleUrl(view, request.getUrl());
        }

        // Returns true when the url was handled here and must not be loaded by the WebView
        private boolean handleUrl(WebView view, Uri uri) {
            // Starts as true; only the branches that set it to false let the WebView load the URL
            // itself.
            boolean handled = true;
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Checks run in a fixed order: internal URIs first, then the tel, sms, mailto, geo,
            // market and vnd.youtube schemes, then external handling, and last the asset,
            // about:blank and default cases.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openUri(Html55953.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI and opened with ACTION_DIAL, which opens
                // the dialer without placing the call.
                startActivityForIntent(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUri(UriHelper.prepareUri(uri, 5432), scheme);

            } else if ("mailto".equals(scheme)) {
                startActivityForIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);

            } else if ("geo".equals(scheme)) {
                startActivityForIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

            } else if ("market".equals(scheme)) {
                startActivityForIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

            } else if (externalHandling) {
                String escapedUrl = null;
                Uri finalUri = null;
                try {
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        handled = false;

                    } else {
                        finalUri = UriHelper.toExternalUri(uri);
                        escapedUrl = finalUri.toString();
                        try {
                            // Hand the escaped url to an external app
                            IntentUtils.openInBrowser(view.getContext(), escapedUrl);
                        } catch (ActivityNotFoundException e) {
                            // No application can handle this request. Inform user
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = escapedUrl;
                    }

                } catch (Exception e) {
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (finalUri != null) {
                        // The escaped url failed to open
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = escapedUrl;
                    } else {
                        // Whatever this is, opening it up failed
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean redirect = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    redirect = "andromo".equals(lastUriScheme)
                            || "tel".equals(lastUriScheme)
                            || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme)
                            || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme)
                            || "sms".equals(lastUriScheme)
                            || "smsto".equals(lastUriScheme);
                }
                if (redirect) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL, such as an ordinary http link, is recorded and loaded by the
                // WebView.
                lastUrl = url;
                handled = false;
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // Expands the refresh item's action view only if the menu already exists; otherwise
            // onCreateOptionsMenu starts it later by checking the loading flag.
            startLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // The null check covers pages that finish before the options menu has been created.
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes the session's cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Records lastUrl before trying, so an about:blank replay still works when no activity can
         * handle the intent. An errorId of 0 suppresses the toast, and the method returns whether
         * an activity was started.
         */
        private boolean startActivityForIntent(String action, Uri uri, int errorId) {
            boolean started = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                started = true;
            } catch (Exception e) {
                if (errorId != 0) Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
            }
            return started;
        }

        /**
         * Like startActivityForIntent, but IntentUtils.createIntent builds the intent from the URI
         * and its scheme, and any failure shows the generic no-app message.
         */
        private boolean openUri(Uri uri, String scheme) {
            boolean started = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                started = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return started;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long quota, long estimatedDatabaseSize,
                                            long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Set the new quota to be twice the estimated size.
            final long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed without asking.
                if (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html55953.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html55953.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The third argument false means the WebView does not remember the decision
                    // for this origin.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so the dialog buttons and onRequestPermissionsResult
                    // can answer the same prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog is shown only when the system reports that the user has
                    // refused at least one of the permissions before.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html55953.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html55953.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 matches the case in
                                        // onRequestPermissionsResult that answers the pending
                                        // callback.
                                        ActivityCompat.requestPermissions(Html55953.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining denies the origin straight away, without a
                                        // permission request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html55953.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // Dismissing the dialog counts as declining.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                });
                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // With no rationale needed, the system permission request is made
                        // directly.
                        ActivityCompat.requestPermissions(Html55953.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied without any permission check.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView history, and only leaves the activity
        // when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Lookup, access and
     * invocation failures are swallowed, so a missing method does nothing.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Class noparams[] = {};
            try {
                Method method = WebView.class.getMethod(name, noparams);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    protected final void startLoadingIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted, which expands the indicator again.
                if (webView != null) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isSuccess;
        switch (requestCode) {
            case 1:
                // Answer the pending geolocation prompt with the permission result
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result array, as when the request is cancelled, counts as denied.
                    // Otherwise one non-granted entry is enough: [GRANTED, DENIED] gives false.
                    isSuccess = grantResults.length > 0;
                    if (isSuccess) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                isSuccess = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, isSuccess, false);
                    // Cleared so that a later result for code 1 with nothing pending falls through
                    // to the default handling.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // Nothing pending: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
        // Stores the WebView's back and forward list in the bundle that onCreate passes to
        // restoreState when no page extra is given.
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
}
