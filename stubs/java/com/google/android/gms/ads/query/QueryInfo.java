// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// a bidding query, made from the call (format, request agent, app, running number), answered on the main looper.
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.atomic.AtomicInteger;

public class QueryInfo {
    private static final AtomicInteger count = new AtomicInteger();

    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        String query = "google." + format + "." + request.requestAgent + "." + context.getPackageName() + "."
                + count.incrementAndGet();
        MobileAds.post(() -> callback.onSuccess(new QueryInfo(query)));
    }

    public String getQuery() {
        return query;
    }
}
