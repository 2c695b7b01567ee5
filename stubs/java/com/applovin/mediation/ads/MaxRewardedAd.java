// Stand-in for AppLovin MAX's rewarded ad (com.applovin:applovin-sdk, not served here); see MaxFullscreenAd.
// One instance per ad unit until it is destroyed; the reward comes before the ad is hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = rewardedListener = listener;
    }

    @Override
    void rewardUser(MaxAd shown) {
        if (rewardedListener != null) {
            rewardedListener.onUserRewarded(shown, new MaxReward());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        rewardedListener = null;
        synchronized (MaxRewardedAd.class) {
            instances.remove(adUnitId);
        }
    }
}
