/*
 * Loads and shows a Facebook Audience Network full-screen ad from a bid payload, using a rewarded
 * video ad or an interstitial depending on the inherited rewarded flag. processPayload creates the
 * ad for the placement and calls loadAd with this object as listener and the payload as the bid.
 * The SDK callbacks send load, click, reward and close events to the base class. display checks
 * that the loaded ad is still valid before calling show.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class MWXFANFullScreen extends MWXFullScreenBidder implements RewardedVideoAdListener, InterstitialAdListener {
    private RewardedVideoAd rewardedAd;
    private InterstitialAd interstitialAd;


    @Override
    public boolean processPayload() {
        try {
            if (rewarded) {
                rewardedAd = new RewardedVideoAd(activity, placement);
                // The payload is passed as the bid through the load config, and this object
                // receives every listener callback for the ad.
                rewardedAd.loadAd(rewardedAd.buildLoadAdConfig().withAdListener(this).withBid(payload).build());
                return true;
            }
            else
            {
                interstitialAd = new InterstitialAd(activity, placement);
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(this).withBid(payload).build());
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
            if (rewarded)
            {
                // An invalidated ad is refused before show is tried, and a false return from show
                // also counts as failure; the two log lines tell the cases apart.
                if (rewardedAd.isAdInvalidated()) {
                    Log.e("MWX2", "FAN ad invalidated");
                    return false;
                }
                if (rewardedAd.show()) {
                    return true;
                }
                Log.e("MWX2", "FAN show returned false");
                return false;
            }
            else
            {
                if (interstitialAd.isAdInvalidated()) {
                    Log.e("MWX2", "FAN ad invalidated");
                    return false;
                }
                if (interstitialAd.show()) {
                    return true;
                }
                Log.e("MWX2", "FAN show returned false");
                return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public void onRewardedVideoCompleted() {
        // The reward is granted on completion, but the base grantReward drops it unless rewarded
        // is set.
        grantReward();
    }


    @Override
    public void onRewardedVideoClosed() {
        // Both close paths, rewarded and interstitial, end in dismiss.
        dismiss();
    }


    @Override
    public void onError(Ad ad, AdError adError) {
        // Any SDK error reaching this listener goes to loadError with a FAN: prefix.
        loadError("FAN:" + adError.getErrorMessage());
    }


    @Override
    public void onAdLoaded(Ad ad) {
        loadSuccess();
    }


    @Override
    public void onAdClicked(Ad ad) {
        click();
    }


    @Override
    public void onLoggingImpression(Ad ad) {
    }


    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }


    @Override
    public void onInterstitialDismissed(Ad ad) {
        dismiss();
    }
}
