// Stand-in for Chartboost's rewarded ad (com.chartboost:chartboost-sdk, not served here); see FullscreenAd.
// The reward is earned before the dismissal.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded extends FullscreenAd {
    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
        super(location, callback);
        this.callback = callback;
    }

    @Override
    void rewardEarned() {
        callback.onRewardEarned(new RewardEvent());
    }
}
