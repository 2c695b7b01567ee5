/*
 * Loads and shows a Google Mobile Ads full-screen ad from a bid payload, rewarded or interstitial
 * according to the inherited rewarded flag. processPayload builds an AdRequest that carries the
 * payload as its ad string and starts the static load call. The load callback either stores the
 * returned ad and calls loadSuccess, or reports the message through loadError. display attaches a
 * new GoogleDelegate for dismiss, show-failure and click events and calls show, passing a reward
 * listener for rewarded ads.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class MWXGoogleFullScreen extends MWXFullScreenBidder {
    private RewardedAd googleRewardedAd;
    private InterstitialAd googleAd;


    @Override
    public boolean processPayload() {
        try {
            // The payload goes in as the ad string, and the request agent string is sent as
            // written.
            AdRequest adRequest = new AdRequest.Builder().setAdString(payload).setRequestAgent("gbid_for_inhouse").build();

            // Both ad fields are cleared before loading, so a display call before the load
            // callback hits null and returns false through its catch.
            googleAd = null;
            googleRewardedAd = null;
            if (rewarded) {
                RewardedAd.load(activity, placement, adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        googleRewardedAd = rewardedAd;
                        loadSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage());
                        loadError("Google:" + loadAdError.getMessage());
                    }
                });
                // true means the load was started; the result arrives asynchronously in the
                // callback.
                return true;
            } else {
                InterstitialAd.load(activity, placement, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        googleAd = interstitialAd;
                        loadSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage());
                        loadError("Google " + loadAdError.getMessage());
                    }
                });
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean display() {
        try
        {
            if (rewarded) {
                // The content callback is set before show so that dismiss, failure and click
                // events for this showing are not missed.
                googleRewardedAd.setFullScreenContentCallback(new MWXGoogleFullScreen.GoogleDelegate());
                googleRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // The reward item itself is not read; earning any reward calls
                        // grantReward.
                        grantReward();
                    }
                });
            } else {
                googleAd.setFullScreenContentCallback(new MWXGoogleFullScreen.GoogleDelegate());
                googleAd.show(activity);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        // Reaching this point only means show was called without an exception; a later failure
        // arrives through onAdFailedToShowFullScreenContent.
        return true;
    }


    /**
     * As an inner class, the delegate can call the bidder's protected notify methods. Each call is
     * wrapped so that an exception from the listener does not propagate back into the SDK.
     */
    private class GoogleDelegate extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            try {
                dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Log.e("MWX2", "onAdFailedToShowFullScreenContent");
            try {
                // The SDK's AdError is not passed on, so the listener receives an empty message.
                displayError("");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


        @Override
        public void onAdClicked() {
            try {
                click();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


        @Override
        public void onAdShowedFullScreenContent() {
        }
    }
}
