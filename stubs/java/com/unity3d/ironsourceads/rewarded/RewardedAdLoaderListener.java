// Stand-in for ironSource LevelPlay's rewarded loader listener (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.rewarded;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface RewardedAdLoaderListener {
    void onRewardedAdLoaded(RewardedAd ad);

    void onRewardedAdLoadFailed(IronSourceError error);
}
