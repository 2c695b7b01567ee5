// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// the interstitial's show callbacks.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
