/*
 * Reads the store setting once, in a static block, from market.properties beside this class. It
 * then answers which store is in use and builds or opens that store's links. A missing or
 * unreadable file, or a missing key, falls back to google and an empty other-store link.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The store the app is published in, a setting of the build (market.properties), and opening its
 * links.
 */
public final class MarketUtils {

    static String market;
    static String otherMarketLink;

    static {
        Properties settings = new Properties();
        // getResourceAsStream resolves the name against this class's package and returns null when
        // the resource is absent, which leaves the defaults.
        try (InputStream in = MarketUtils.class.getResourceAsStream("market.properties")) {
            if (in != null) settings.load(in);
        } catch (IOException e) {
            // the defaults below apply
        }
        market = settings.getProperty("market", "google");
        otherMarketLink = settings.getProperty("other_market_link", "");
    }

    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(market);
    }

    public static boolean isOtherMarket() {
        // Any value other than google and amazon counts as the other store, including an empty
        // one.
        return !"google".equals(market) && !isAmazonMarket();
    }

    /** The app's package named by a details?id=... sublink, or empty when it names no app. */
    private static String appPackage(String sublink) {
        if (sublink == null || !sublink.startsWith("details?")) return "";
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** Amazon's key for the app that the sublink names, or empty when it names none. */
    public static String getAmazonAppKey(String sublink) {
        String appPackage = appPackage(sublink);
        // For "details?id=a.b" this yields "android?p=a.b".
        return appPackage.isEmpty() ? "" : "android?p=" + appPackage;
    }

    /** The other store's link for the app that the sublink names, or null when there is none. */
    public static String getOtherMarketLink(Context context, String sublink) {
        String appPackage = appPackage(sublink);
        if (appPackage.isEmpty() || otherMarketLink == null || otherMarketLink.isEmpty()) return null;
        // String.format fills the configured link's placeholder with the package. The context is
        // not used.
        return String.format(otherMarketLink, appPackage);
    }

    /** Opens the store's own link, or the web link when nothing handles it, or tells the user. */
    public static void openMarketLink(Context context, String marketUri, String webUri) {
        if (!open(context, marketUri) && !open(context, webUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // startActivity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, so
        // the flag is added only in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only a missing handler counts as failure; other exceptions propagate to the caller.
            return false;
        }
    }
}
