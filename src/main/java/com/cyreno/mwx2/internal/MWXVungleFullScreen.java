/*
 * Loads and shows a Vungle full-screen ad from a bid payload, building a RewardedAd or an
 * InterstitialAd according to the inherited rewarded flag. processPayload configures an AdConfig,
 * creates the ad for the placement, registers this object as its listener and loads the payload.
 * The listener callbacks then report load, play failure, click, reward and ad end to the base
 * class. display plays the ad only when canPlayAd allows it.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

public class MWXVungleFullScreen extends MWXFullScreenBidder implements
        InterstitialAdListener,
        RewardedAdListener
{
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;


    public boolean processPayload()
    {
        try
        {
            AdConfig adConfig = new AdConfig();
            if (rewarded) {
                // Rewarded ads have immediate back-button closing disabled, while the interstitial
                // branch below enables it.
                adConfig.setBackButtonImmediatelyEnabled(false);
                rewardedAd = new RewardedAd(activity, placement, adConfig);
                rewardedAd.setAdListener(this);
                // load takes the payload as the bid; the outcome comes through onAdLoaded or
                // onAdFailedToLoad.
                rewardedAd.load(payload);
            }
            else
            {
                adConfig.setBackButtonImmediatelyEnabled(true);
                interstitialAd = new InterstitialAd(activity, placement, adConfig);
                interstitialAd.setAdListener(this);
                interstitialAd.load(payload);
            }
            // true means the load was started without an exception.
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    public boolean display()
    {
        try
        {
            if (rewarded) {
                // When canPlayAd is false, display returns false without calling play.
                if (!rewardedAd.canPlayAd())
                    return false;
                rewardedAd.play(activity);
            }
            else
            {
                if (!interstitialAd.canPlayAd())
                    return false;
                interstitialAd.play(activity);
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public void onAdLoaded(BaseAd baseAd) {
        loadSuccess();
    }


    @Override
    public void onAdStart(BaseAd baseAd) {
    }


    @Override
    public void onAdImpression(BaseAd baseAd) {
    }


    @Override
    public void onAdEnd(BaseAd baseAd) {
        // The end of the ad is reported as its dismissal.
        dismiss();
    }


    @Override
    public void onAdClicked(BaseAd baseAd) {
        click();
    }


    @Override
    public void onAdLeftApplication(BaseAd baseAd) {
    }


    @Override
    public void onAdRewarded(BaseAd baseAd) {
        // The base grantReward drops this reward unless rewarded is set.
        grantReward();
    }


    @Override
    public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {
        // Load failures go to loadError and play failures to displayError, each with the SDK's
        // message.
        loadError(vungleError.getMessage());
    }


    @Override
    public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {
        displayError(vungleError.getMessage());
    }
}
