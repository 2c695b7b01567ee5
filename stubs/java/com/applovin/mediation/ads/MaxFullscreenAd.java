// Stand-in for the part that AppLovin MAX's interstitial and rewarded ads share (com.applovin:applovin-sdk, not
// served here). loadAd is answered once on the main looper: an ad whose revenue meets the floor passed as the
// "jC7Fp" extra parameter (1.00 per thousand without one), or "No Fill" while AppLovinSdk.noFill is
// set. showAd plays the loaded ad: displayed, (rewarded) the reward, hidden; without one, display fails.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAd {
    final String adUnitId;
    MaxAdListener listener;
    private MaxAdRequestListener requestListener;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAd ad;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        requestListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requestListener != null) {
                requestListener.onAdRequestStarted(adUnitId);
            }
            if (listener == null) {
                return;
            }
            if (AppLovinSdk.noFill) {
                listener.onAdLoadFailed(adUnitId, new MaxError("No Fill"));
                return;
            }
            ad = newAd(adUnitId, extraParameters.get("jC7Fp"));
            listener.onAdLoaded(ad);
        });
    }

    static MaxAd newAd(String adUnitId, String floor) {
        return new MaxAd(adUnitId, (floor == null ? 1.0 : Double.parseDouble(floor)) / 1000);
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxAd shown = ad;
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (shown == null) {
                listener.onAdDisplayFailed(null, new MaxError("No ad is ready"));
                return;
            }
            listener.onAdDisplayed(shown);
            rewardUser(shown);
            listener.onAdHidden(shown);
        });
    }

    void rewardUser(MaxAd shown) {
    }

    public void destroy() {
        listener = null;
        requestListener = null;
        ad = null;
    }
}
