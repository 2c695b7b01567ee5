// Stand-in for ironSource LevelPlay's rewarded loader (com.unity3d.ads-mediation:mediation-sdk, not served here).
// A load is answered once on the main looper: a ready ad, or code 509 ("no ads to show") while
// com.ironsource.mediationsdk.IronSource.noFill is set.
package com.unity3d.ironsourceads.rewarded;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class RewardedAdLoader {
    public static void loadAd(RewardedAdRequest request, RewardedAdLoaderListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (IronSource.noFill) {
                listener.onRewardedAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                listener.onRewardedAdLoaded(new RewardedAd());
            }
        });
    }
}
