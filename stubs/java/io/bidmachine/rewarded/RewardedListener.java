// Stand-in for BidMachine's rewarded listener (io.bidmachine:ads, not served here).
package io.bidmachine.rewarded;

import io.bidmachine.utils.BMError;

public interface RewardedListener {
    void onAdLoaded(RewardedAd ad);

    void onAdLoadFailed(RewardedAd ad, BMError error);

    void onAdShown(RewardedAd ad);

    void onAdImpression(RewardedAd ad);

    void onAdClicked(RewardedAd ad);

    /**
     * Never called here, unlike BidMachine, where loaded ads expire.
     */
    void onAdExpired(RewardedAd ad);

    void onAdRewarded(RewardedAd ad);

    void onAdClosed(RewardedAd ad, boolean finished);

    void onAdShowFailed(RewardedAd ad, BMError error);
}
