// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// initialization, which succeeds, and bidding tokens, both answered on the main looper. Set noFill to make
// every load answer no-fill.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public final class VungleAds {
    /** Stand-in switch: while true, every load is answered with a no-fill VungleError. */
    public static volatile boolean noFill;

    private static volatile String appId;
    private static final AtomicInteger tokens = new AtomicInteger();

    private VungleAds() {
    }

    public static void init(Context context, String appId, InitializationListener listener) {
        post(() -> {
            VungleAds.appId = appId;
            listener.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    public static String getSdkVersion() {
        return "7.4.3";
    }

    /** The token names the app id, the app asking and a running number. */
    public static void getBiddingToken(Context context, BidTokenCallback callback) {
        String token = "vungle." + appId + "." + context.getPackageName() + "." + tokens.incrementAndGet();
        post(() -> callback.onBidTokenCollected(token));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
