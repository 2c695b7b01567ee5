// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// a full-screen ad's show callbacks, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
