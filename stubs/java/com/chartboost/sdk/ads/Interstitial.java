// Stand-in for Chartboost's interstitial ad (com.chartboost:chartboost-sdk, not served here); see FullscreenAd.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;

public class Interstitial extends FullscreenAd {
    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        super(location, callback);
    }
}
