// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// a rewarded video. A load is answered once on the main looper (a loaded ad, or no-fill while
// AudienceNetworkAds.noFill); a loaded ad is invalidated an hour later. show() reports the impression, the
// completed video (the reward) and closed.
package com.facebook.ads;

import android.content.Context;
import android.os.SystemClock;

public class RewardedVideoAd implements Ad {
    private RewardedVideoAdListener listener;
    private long loadedAt = -1;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        loadedAt = -1;
        RewardedVideoAdListener l = listener;
        AudienceNetworkAds.post(() -> {
            if (AudienceNetworkAds.noFill) {
                l.onError(this, AdError.NO_FILL);
            } else {
                loadedAt = SystemClock.elapsedRealtime();
                l.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0;
    }

    public boolean isAdInvalidated() {
        return loadedAt >= 0 && SystemClock.elapsedRealtime() - loadedAt > InterstitialAd.VALID_MS;
    }

    public boolean show() {
        if (!isAdLoaded() || isAdInvalidated()) {
            return false;
        }
        loadedAt = -1;
        RewardedVideoAdListener l = listener;
        AudienceNetworkAds.post(() -> l.onLoggingImpression(this));
        AudienceNetworkAds.post(l::onRewardedVideoCompleted);
        AudienceNetworkAds.post(l::onRewardedVideoClosed);
        return true;
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;
        private String bid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener, bid);
        }
    }

    public static final class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener listener;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
        }
    }
}
