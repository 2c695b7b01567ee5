// Stand-in for ironSource LevelPlay's banner loader (com.unity3d.ads-mediation:mediation-sdk, not served here).
// A load is answered once on the main looper: a banner view, or code 509 ("no ads to show") while
// com.ironsource.mediationsdk.IronSource.noFill is set.
package com.unity3d.ironsourceads.banner;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class BannerAdLoader {
    public static void loadAd(BannerAdRequest request, BannerAdLoaderListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (IronSource.noFill) {
                listener.onBannerAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                listener.onBannerAdLoaded(new BannerAdView(request.context));
            }
        });
    }
}
