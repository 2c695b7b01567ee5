// Stand-in for ironSource LevelPlay's banner loader listener (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.banner;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface BannerAdLoaderListener {
    void onBannerAdLoaded(BannerAdView bannerAdView);

    void onBannerAdLoadFailed(IronSourceError error);
}
