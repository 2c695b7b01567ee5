package com.cyreno.mwx2.internal.util;

import android.net.Uri;

import java.util.Locale;

/**
 * Tells where a click target should open.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * True for any scheme other than http and https: such a link is for another app, so opening it
     * leaves this one.
     */
    public static boolean isDeepLinkUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
    }

    /**
     * True for a market: link or a link to the Play Store site, which the store app opens.
     */
    public static boolean isGooglePlayUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return (scheme != null && scheme.equalsIgnoreCase("market"))
                || (host != null && host.toLowerCase(Locale.US).equals("play.google.com"));
    }
}
