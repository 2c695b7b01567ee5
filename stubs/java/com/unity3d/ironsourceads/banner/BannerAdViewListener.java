// Stand-in for ironSource LevelPlay's banner view listener (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.banner;

public interface BannerAdViewListener {
    void onBannerAdShown(BannerAdView bannerAdView);

    void onBannerAdClicked(BannerAdView bannerAdView);
}
