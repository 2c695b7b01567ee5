// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// the answer to QueryInfo.generate, each method doing nothing unless overridden.
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
    public void onSuccess(QueryInfo queryInfo) {
    }

    public void onFailure(String error) {
    }
}
