// Stand-in for BidMachine's rewarded ad (io.bidmachine:ads, not served here). load() takes the ad that won
// the request's auction and answers once on the main looper. show() plays it: shown, impression, rewarded, closed
// (finished); an ad that is not loaded fails to show. Ads don't expire here.
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class RewardedAd {
    private RewardedListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public RewardedAd setListener(RewardedListener listener) {
        this.listener = listener;
        return this;
    }

    public RewardedAd load(RewardedRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (request.getAuctionResult() == null) {
                listener.onAdLoadFailed(this, new BMError("The request has no auction result"));
                return;
            }
            loaded = true;
            listener.onAdLoaded(this);
        });
        return this;
    }

    public boolean canShow() {
        return loaded;
    }

    public boolean isExpired() {
        return false;
    }

    public void show() {
        boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (!wasLoaded) {
                listener.onAdShowFailed(this, new BMError("No ad is loaded"));
                return;
            }
            listener.onAdShown(this);
            listener.onAdImpression(this);
            listener.onAdRewarded(this);
            listener.onAdClosed(this, true);
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
