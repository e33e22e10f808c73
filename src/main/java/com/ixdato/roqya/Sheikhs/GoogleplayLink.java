package com.ixdato.roqya.Sheikhs;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayLink {

    public void runIntent(Context context) {
        Context ctx = context.getApplicationContext();
        String sublink = ctx.getResources().getString(R.string.Googleplay_1602932033_6adad7fed9_sublink);

        // Amazon Appstore: open the app by its key
        if (MarketUtils.isAmazonMarket()) {
            String appKey = MarketUtils.getAmazonAppKey(sublink);
            // An empty key shows a toast and opens nothing.
            if (appKey.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + appKey, "http://www.amazon.com/gp/mas/dl/" + appKey);
            } else {
                // Invalid link: notify the user
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isOtherMarket()) {
            String marketLink = MarketUtils.getOtherMarketLink(context, sublink);
            // A null or empty link does nothing and, unlike the Amazon branch, shows no toast.
            if (marketLink != null && !marketLink.equals("")) {
                MarketUtils.openMarketLink(context, marketLink, marketLink);
            }
        } else {
            String marketUri = "market://" + sublink;
            String webUri;
            // Sublinks starting with details? or developer? go under the store's apps path over
            // http, dev? goes under the same path over https, and anything else goes directly
            // under the store path over http.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/";
            } else {
                webUri = "http://play.google.com/store/";
            }
            webUri += sublink;
            MarketUtils.openMarketLink(context, marketUri, webUri);
        }
    }

}
