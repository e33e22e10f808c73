package com.ixdato.roqya.Sheikhs;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayLink {

    public void runIntent(Context context) {
        Context ctx = context.getApplicationContext();
        String extra = ctx.getResources().getString(R.string.Googleplay_1602932033_6adad7fed9_sublink);

        // Amazon Appstore: open the app by its key
        if (MarketUtils.isAmazonMarket()) {
            String appKey = MarketUtils.getAmazonAppKey(extra);
            // An empty key means no Amazon key was found in the sublink.
            if (appKey.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + appKey, "http://www.amazon.com/gp/mas/dl/" + appKey);
            } else {
                // Invalid link: notify the user
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isOtherMarket()) {
            String appKey = MarketUtils.getOtherMarketLink(context, extra);
            // When no link exists for another market, nothing is opened and the user gets no
            // message.
            if (appKey != null && !appKey.equals("")) {
                MarketUtils.openMarketLink(context, appKey, appKey);
            }
        } else {
            String marketUri = "market://" + extra;
            String webUri;
            if (extra.startsWith("details?") || extra.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/";
            } else if (extra.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/";
            } else {
                // Any other sublink is appended directly under the store root.
                webUri = "http://play.google.com/store/";
            }
            webUri += extra;
            MarketUtils.openMarketLink(context, marketUri, webUri);
        }
    }

}
