// Stand-in for ironSource LevelPlay's loaded rewarded ad (com.unity3d.ads-mediation:mediation-sdk, not served here).
// Show, on the main looper: shown, reward earned, then dismissed; an ad already shown fails to show.
package com.unity3d.ironsourceads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class RewardedAd {
    private RewardedAdListener listener;
    private boolean ready = true;

    public boolean isReadyToShow() {
        return ready;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        boolean wasReady = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (!wasReady) {
                listener.onRewardedAdFailedToShow(this, new IronSourceError(509, "No ads to show"));
                return;
            }
            listener.onRewardedAdShown(this);
            listener.onUserEarnedReward(this);
            listener.onRewardedAdDismissed(this);
        });
    }
}
