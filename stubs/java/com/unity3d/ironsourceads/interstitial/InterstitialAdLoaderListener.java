// Stand-in for ironSource LevelPlay's interstitial loader listener (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InterstitialAdLoaderListener {
    void onInterstitialAdLoaded(InterstitialAd ad);

    void onInterstitialAdLoadFailed(IronSourceError error);
}
