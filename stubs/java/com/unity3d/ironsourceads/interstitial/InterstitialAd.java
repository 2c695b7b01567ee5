// Stand-in for ironSource LevelPlay's loaded interstitial (com.unity3d.ads-mediation:mediation-sdk, not served here).
// Show, on the main looper: shown, then dismissed; an ad already shown fails to show.
package com.unity3d.ironsourceads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class InterstitialAd {
    private InterstitialAdListener listener;
    private boolean ready = true;

    public boolean isReadyToShow() {
        return ready;
    }

    public void setListener(InterstitialAdListener listener) {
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
                listener.onInterstitialAdFailedToShow(this, new IronSourceError(509, "No ads to show"));
                return;
            }
            listener.onInterstitialAdShown(this);
            listener.onInterstitialAdDismissed(this);
        });
    }
}
