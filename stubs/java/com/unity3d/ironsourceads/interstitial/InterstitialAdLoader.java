// Stand-in for ironSource LevelPlay's interstitial loader (com.unity3d.ads-mediation:mediation-sdk, not served here).
// A load is answered once on the main looper: a ready ad, or code 509 ("no ads to show") while
// com.ironsource.mediationsdk.IronSource.noFill is set.
package com.unity3d.ironsourceads.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class InterstitialAdLoader {
    public static void loadAd(InterstitialAdRequest request, InterstitialAdLoaderListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (IronSource.noFill) {
                listener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                listener.onInterstitialAdLoaded(new InterstitialAd());
            }
        });
    }
}
