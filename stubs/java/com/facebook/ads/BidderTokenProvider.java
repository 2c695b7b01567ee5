// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// a bidder token made from the app asking and a running number.
package com.facebook.ads;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public final class BidderTokenProvider {
    private static final AtomicInteger count = new AtomicInteger();

    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return "fan." + context.getPackageName() + "." + count.incrementAndGet();
    }
}
