/*
 * Full-screen bidder that caches a Chartboost interstitial or rewarded ad from a bid payload and
 * maps Chartboost callbacks onto the base class hooks. The rewarded flag decides which field holds
 * the ad, and display uses the same flag, so the flag must not change between the two calls. Load
 * results, rewards, clicks, dismissals and expiry are forwarded; show and impression callbacks are
 * ignored.
 */
package com.cyreno.mwx2.internal;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ExpirationEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.cyreno.mwx2.MWXSettings;

public class MWXChartboostFullScreen extends MWXFullScreenBidder implements InterstitialCallback, RewardedCallback {

    com.chartboost.sdk.ads.Interstitial ad;
    Rewarded rewardedAd;

    @Override
    public boolean processPayload() {
        // Mediation details sent with each ad: the wrapper name, the SDK version from MWXSettings
        // and the adapter version "1.0".
        Mediation mediation = new Mediation(
                "ExampleSoft",
                MWXSettings.getSDKVersion(),
                "1.0");

        try {
            if(rewarded){
                rewardedAd = new Rewarded(placement, this, mediation);
                rewardedAd.cache(payload);
            }else{
                ad = new com.chartboost.sdk.ads.Interstitial(placement, this, mediation);
                ad.cache(payload);
            }
            // True means caching began; success or failure arrives later in onAdLoaded.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean display() {
        try{
            // Calling this before processPayload leaves the chosen field null; the resulting
            // exception is caught and yields false.
            if(rewarded){
                rewardedAd.show();
            }else{
                ad.show();
            }
            return true;
        }catch(Throwable e){
            return false;
        }
    }

    @Override
    public void onRewardEarned(RewardEvent rewardEvent) {
        grantReward();
    }

    @Override
    public void onAdDismiss(DismissEvent dismissEvent) {
        dismiss();
    }

    @Override
    public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
        // A null cache error means the ad cached; otherwise the error's text is passed to
        // loadError.
        if(cacheError==null){
            loadSuccess();
        }else{
            loadError(cacheError.toString());
        }
    }

    @Override
    public void cleanup() {
        // Only drops the references; the Chartboost ads themselves are not told to release
        // anything.
        if(rewardedAd != null)
            rewardedAd = null;
        if(ad != null)
            ad = null;
    }

    @Override
    public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
        // A click is reported even when a click error accompanies the callback.
        click();
    }

    @Override
    public void onAdExpired(ExpirationEvent expirationEvent) {
        // Expiry of the cached ad is forwarded so the base class can react.
        expire();
    }

    @Override
    public void onAdRequestedToShow(ShowEvent showEvent) {

    }

    @Override
    public void onAdShown(ShowEvent showEvent, ShowError showError) {

    }

    @Override
    public void onImpressionRecorded(ImpressionEvent impressionEvent) {

    }
}
