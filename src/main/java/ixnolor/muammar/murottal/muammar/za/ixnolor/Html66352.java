/*
 * Hosts a WebView that shows bundled HTML pages and decides where each tapped link goes. onCreate
 * configures the WebView and attaches PageChromeClient, which handles storage quota and
 * geolocation prompts, and PageWebViewClient, which routes URLs. The first page comes from the
 * NAVIGATION_PAGE intent extra, else from saved state, else from a string resource.
 * PageWebViewClient.handleUrlLoad sends each URI to another app, to the browser or back to the
 * WebView, and records it in lastUrl. pageLoading and refreshItem tie page start and finish to the
 * refresh menu item, and geolocation callbacks wait in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers them.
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
import java.lang.reflect.Method;

public class Html66352 extends AndromoActivity {
    /**
     * Static and shared by every instance; its only use here is isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    int initialIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrlLoad sends non-local links to an external browser, and sms/smsto links
     * skip their own branch and reach that browser branch too.
     */
    private boolean externalSchemeMode = false; //open all links in browser
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
     * can be built after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * PageChromeClient; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch that drives built-in zoom, zoom support, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int LOCATION_REQUEST = 1;
    /**
     * Holds the WebView's geolocation callback, with pendingGeoOrigin, while the runtime
     * permission request or rationale dialog is open.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, and the result handler grants geolocation only if
     * every one of them was granted.
     */
    private static String[] locationPermissions =
            new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
            };

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection; a
     * missing method or a failed call is ignored, and a null webView makes this a no-op.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // method not available on this platform version
            } catch (IllegalAccessException e) {
                // ignored
            } catch (InvocationTargetException e) {
                // ignored
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it;
     * it does nothing until onCreateOptionsMenu has stored refreshItem.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html66352_activity_title);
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
        // Delegates to the shared helper and passes the "material" key.
        return activityHelper.isParentReachable(this, "material");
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

        setToolbarTitle(R.string.Html66352_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        // Load the webview
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client is attached before loading starts so that quota and geolocation
        // prompts from the first page reach it.
        webView.setWebChromeClient(new Html66352.PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Html66352.PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and up, mixed content runs in compatibility mode and third-party cookies are
        // accepted, which earlier levels leave alone.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden, while pinch zoom still follows zoomEnabled
        // through the built-in controls setting.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not fetched by the WebView: the URL and MIME type go to an ACTION_VIEW
        // intent, and if no activity can take it the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Html66352.this.webView.getContext(), url);
                }
            }
        });

        // getStringExtra can return null, so the check below tests for both null and empty.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("ixnolor.muammar.murottal.muammar.za.ixnolor.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            // The extra is appended with no separator, so it must carry its own leading slash; for
            // example "/a.html" loads the asset file Html66352/a.html.
            final String url = "file:///android_asset/" + "Html66352" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html66352_webview_content));
        }

        findViewById(R.id.contentAdLayout);

        Navigation.ViewMode viewMode = Navigation.ViewMode.NONE;

        AdManager.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, the expand call in onPageStarted found
        // refreshItem null, so the action view is expanded here instead.
        refreshItem = menu.findItem(R.id.refresh);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back steps through the WebView's history first, and the activity handles the key only
        // once there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The event counts as handled even when webView is null.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView by method name through reflection and stops cookie syncing until
        // onResume restarts it.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantedPermissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST: {
                // Acts only when a geolocation prompt is waiting; otherwise the case falls through
                // to default and the superclass handles the result.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // Starts true and is ANDed with each result, so {GRANTED, DENIED} gives false;
                    // an empty results array also gives false.
                    boolean allResults = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            allResults = allResults && (grantResult == PackageManager.PERMISSION_GRANTED);
                        }
                    }
                    else {
                        allResults = false;
                    }
                    // The final false asks the WebView not to remember the decision, so the origin
                    // is prompted again later.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allResults, false);
                    // Both fields are cleared so that a later permission result cannot invoke this
                    // callback a second time.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }

            default: {
                super.onRequestPermissionsResult(requestCode, grantedPermissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause by resuming the WebView through reflection and restarting cookie
        // syncing.
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward state, which onCreate restores when no navigation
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles browser chrome events: JavaScript storage quota requests and geolocation permission
     * prompts.
     */
    private final class PageChromeClient
        extends WebChromeClient {
        /**
         * Grants twice the page's estimated need, so a 5 MB estimate gets a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Automatically grow the JavaScript storage quota
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * The answer is given at once when geolocation is off or both permissions are already
         * held; otherwise the callback is parked and answered after a runtime permission request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66352.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html66352.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);
                }
                else {
                    // Parked here so that onRequestPermissionsResult or the dialog listeners can
                    // answer the WebView later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system asks for a rationale for either permission, a dialog
                    // explains it first: OK starts the permission request, while Cancel or
                    // dismissal denies geolocation straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html66352.this, "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html66352.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int result) {
                                    switch (result) {
                                        case DialogInterface.BUTTON_POSITIVE: // User pressed OK
                                            ActivityCompat.requestPermissions(Html66352.this, locationPermissions, LOCATION_REQUEST);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE: // User pressed Cancel
                                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                            break;
                                    }
                                }
                            };
                        DialogInterface.OnCancelListener cancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html66352.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale is needed, so the permissions are requested directly and
                        // the answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html66352.this, locationPermissions, LOCATION_REQUEST);
                    }
                }
            }
            else {
                // Geolocation is disabled, so the origin is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes URL loads for the WebView and tracks page start and finish for the refresh indicator
     * and cookie syncing.
     */
    private final class PageWebViewClient
        extends WebViewClient {
        /**
         * Last URI this client routed or let load; the about:blank branch replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI in lastUrl before trying, so a replay can retry it even when launching
         * fails; any exception shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Returns true when this activity has dealt with the URI and the WebView must not load it,
         * or false to let the WebView load it itself.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            boolean result = true;
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // URIs that UriUtils counts as internal are opened by IntentUtils within the app, and
            // a false return shows a failure toast naming the URI.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openUri(Html66352.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else {
                // The tel URI is converted to a dial URI and opens the dialer instead of calling
                // directly.
                if ("tel".equals(scheme)) {
                    launchIntentAction(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                } else if (!externalSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchUriIntent(UriHelper.prepareUri(uri, 5432), scheme);
                } else if ("mailto".equals(scheme)) {
                    launchIntentAction(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                } else if ("geo".equals(scheme)) {
                    launchIntentAction(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                } else if ("market".equals(scheme)) {
                    launchIntentAction(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntentAction(Intent.ACTION_VIEW,
                                       UriHelper.prepareUri(uri, 5383),
                                       R.string.no_app_found_to_open_url);
                } else if (externalSchemeMode ) {
                    Uri theUri = null;
                    String theUriString = null;
                    try {
                        if (!UriUtils.isLocalUri(uri)) {
                            theUri = UriHelper.toExternalUri(uri);
                            theUriString = theUri.toString();
                            try {
                                IntentUtils.openInBrowser(view.getContext(), theUriString);
                            } catch (android.content.ActivityNotFoundException ex) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = theUriString;
                        } else {
                            lastUrl = uriString;
                            result = false;
                        }
                    } catch (Exception ex) {
                        // The failure toast names the most specific URI known: the formatted local
                        // URI, the converted URI if conversion had succeeded, otherwise the
                        // original.
                        if (UriUtils.isLocalUri(uri)) {
                            Toast.makeText(getApplicationContext(),
                                           getString(R.string.failed_to_open_url,
                                                     UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                           Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        } else {
                            if (theUri != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(theUri)), Toast.LENGTH_SHORT).show();
                                lastUrl = theUriString;
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                                lastUrl = uriString;
                            }
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(uriString)) {
                    // Return false so that webview can handle it internally
                    result = false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // about:blank is replaced by a replay of lastUrl: a special-scheme URI goes
                    // back through handleUrlLoad, anything else is loaded into the WebView, and
                    // result stays true.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isSpecialUri = false;
                    String lastUriScheme = null;
                    if (lastUri != null) {
                        lastUriScheme = lastUri.getScheme();
                        isSpecialUri = ("andromo".equals(lastUriScheme) == true) ||
                                       ("tel".equals(lastUriScheme) == true) ||
                                       ("mailto".equals(lastUriScheme) == true) ||
                                       ("geo".equals(lastUriScheme) == true) ||
                                       ("market".equals(lastUriScheme) == true) ||
                                       ("vnd.youtube".equals(lastUriScheme) == true) ||
                                       ("sms".equals(lastUriScheme) == true) ||
                                       ("smsto".equals(lastUriScheme) == true);
                    }
                    // The recursion ends after one level, because lastUri has one of the listed
                    // schemes and so cannot be about:blank.
                    if (isSpecialUri) {
                        handleUrlLoad(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // Return false so that webview can handle it internally
                    result = false;
                    // Any other URI is left for the WebView to load and is recorded for a possible
                    // about:blank replay.
                    lastUrl = uriString;
                }
            }
            return result;
        }

        /**
         * Starts an activity for the action and URI and returns whether it started; a
         * toastResourceId of 0 suppresses the failure toast.
         */
        private boolean launchIntentAction(String action, Uri data, int toastResourceId) {
            boolean result = false;
            // Recorded before launching so the about:blank replay can retry the URI even after a
            // failed launch.
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                result = true;
            } catch (Exception ex) {
                if (toastResourceId != 0) {
                    Toast.makeText(getApplicationContext(), toastResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh action view, undoing what
            // onPageStarted set up.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies after each finished page so they persist.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before updateRefreshItem so that a menu created later in this load still sees
            // that loading is under way.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload used from API 24 reads the Uri directly, while older
         * platforms call the String overload below; both end in handleUrlLoad.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoad(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            // A null or empty URL is only recorded and returns true, so the WebView does not load
            // it.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
            } else {
                Uri uri = Uri.parse(url);
                result = handleUrlLoad(view, uri);
            }
            return result;
        }
    }
}
