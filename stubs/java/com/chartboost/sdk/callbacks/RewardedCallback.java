// Stand-in for Chartboost's rewarded callback (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.RewardEvent;

public interface RewardedCallback extends DismissibleAdCallback {
    void onRewardEarned(RewardEvent event);
}
