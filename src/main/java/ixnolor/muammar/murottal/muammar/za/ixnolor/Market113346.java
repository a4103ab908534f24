/*
 * Opens the app-store link held in the Market113346_sublink resource. On a device where
 * isAmazonDevice is true, it extracts an app id and opens it with a web fallback, or shows a toast
 * if no id is found. On an alternate store, it opens that store's URL if one is returned.
 * Otherwise it prefixes the market scheme for the app and builds a store web URL as the fallback.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.widget.Toast;

public class Market113346 {
    public Market113346() {}

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String link = appContext.getResources().getString(R.string.Market113346_sublink);

        if (IntentUtils.isAmazonDevice()) {
            String amazonAppId = IntentUtils.getAmazonAppId(link);
            if (amazonAppId.length() > 0) {
                String appUrl = "amzn://apps/" + amazonAppId;
                amazonAppId = "http://www.amazon.com/gp/mas/dl/" + amazonAppId;
                IntentUtils.openUrl(context, appUrl, amazonAppId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentUtils.isAlternateStore()) {
            String alternateUrl = IntentUtils.getAlternateStoreUrl(context, link);
            if ((alternateUrl != null) && !alternateUrl.equals("")) {
                IntentUtils.openUrl(context, alternateUrl, alternateUrl);
            }
        } else {
            String appUrl = "market://" + link;
            String webUrl = null;
            // The prefix picks the web path: "details?id=a.b" and "developer?id=x" get the apps
            // path over http, "dev?id=7" gets the same path over https, and any other sublink is
            // appended to the store root.
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + link;
            } else {
                webUrl = "http://play.google.com/store/" + link;
            }
            IntentUtils.openUrl(context, appUrl, webUrl);
        }
    }
}
