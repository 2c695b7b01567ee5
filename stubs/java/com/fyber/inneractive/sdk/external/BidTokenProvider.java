// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// a bidder token made from the initialized app id and a running number (null before initialization).
package com.fyber.inneractive.sdk.external;

import java.util.concurrent.atomic.AtomicInteger;

public final class BidTokenProvider {
    private static final AtomicInteger count = new AtomicInteger();

    private BidTokenProvider() {
    }

    public static String getBidderToken() {
        String appId = InneractiveAdManager.appId;
        return appId == null ? null : "dt." + appId + "." + count.incrementAndGet();
    }
}
