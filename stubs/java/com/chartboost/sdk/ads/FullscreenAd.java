// Stand-in for the part that Chartboost's interstitial and rewarded ads share (com.chartboost:chartboost-sdk,
// not served here). A cache is answered once on the main looper: cached, or "no ad found" while
// Chartboost.noFill is set. Show reports requested-to-show, shown, impression, the reward (rewarded) and
// the dismissal, and uses the cached ad up.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

abstract class FullscreenAd implements Ad {
    private final DismissibleAdCallback callback;
    private boolean cached;

    FullscreenAd(String location, DismissibleAdCallback callback) {
        this.callback = callback;
    }

    public void cache() {
        cache(null);
    }

    public void cache(String bidResponse) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Chartboost.noFill) {
                callback.onAdLoaded(new CacheEvent(this), new CacheError(CacheError.Code.NO_AD_FOUND));
                return;
            }
            cached = true;
            callback.onAdLoaded(new CacheEvent(this), null);
        });
    }

    @Override
    public boolean isCached() {
        return cached;
    }

    @Override
    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ShowEvent event = new ShowEvent();
            if (!cached) {
                callback.onAdShown(event, new ShowError());
                return;
            }
            cached = false;
            callback.onAdRequestedToShow(event);
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent());
            rewardEarned();
            callback.onAdDismiss(new DismissEvent());
        });
    }

    void rewardEarned() {
    }
}
