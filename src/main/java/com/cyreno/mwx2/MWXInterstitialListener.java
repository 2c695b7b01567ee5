/*
 * Callback interface an app implements to follow an interstitial's lifecycle events. Each callback
 * receives the interstitial it concerns, and shouldCacheAd returns a yes or no answer.
 */
package com.cyreno.mwx2;

public interface MWXInterstitialListener {

    public void onInterstitialClicked(MWXInterstitial interstitial);
    public void onInterstitialDismissed(MWXInterstitial interstitial);
    public void onInterstitialFailed(MWXInterstitial interstitial);
    public void onInterstitialLoaded(MWXInterstitial interstitial);
    public void onInterstitialExpired(MWXInterstitial interstitial);
    public boolean shouldCacheAd(MWXInterstitial interstitial);

    public void onInterstitialShown(MWXInterstitial interstitial);

    public void onInterstitialShow(MWXInterstitial interstitial);
}
