// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// an interstitial. A load is answered once on the main looper (a loaded ad, or no-fill while
// AudienceNetworkAds.noFill); a loaded ad is invalidated an hour later. show() reports displayed, the
// impression and dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.SystemClock;

/**
 * Fakes a Meta Audience Network interstitial on the main looper; the context, placement id and bid
 * given here are ignored, unlike the real SDK, which fetches its ad by placement id or bid, and
 * show() posts the dismissal at once, where the real ad reports it only when the user closes it.
 */
public class InterstitialAd implements Ad {
    static final long VALID_MS = 60 * 60 * 1000L;

    private InterstitialAdListener listener;
    private long loadedAt = -1;

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        loadedAt = -1;
        InterstitialAdListener l = listener;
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
        return loadedAt >= 0 && SystemClock.elapsedRealtime() - loadedAt > VALID_MS;
    }

    public boolean show() {
        if (!isAdLoaded() || isAdInvalidated()) {
            return false;
        }
        loadedAt = -1;
        InterstitialAdListener l = listener;
        AudienceNetworkAds.post(() -> l.onInterstitialDisplayed(this));
        AudienceNetworkAds.post(() -> l.onLoggingImpression(this));
        AudienceNetworkAds.post(() -> l.onInterstitialDismissed(this));
        return true;
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
        }
    }
}
