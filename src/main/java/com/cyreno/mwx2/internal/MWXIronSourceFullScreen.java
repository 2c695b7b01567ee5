/*
 * Loads and shows an ironSource full-screen ad from a bid payload, rewarded or interstitial
 * according to the inherited rewarded flag. processPayload builds a request from placement and
 * payload and hands it to the static loader, with this object as the loader listener. The
 * loaded-ad callbacks store the ad and call loadSuccess, and failures call loadError. display
 * checks readiness, sets this object as the ad's event listener and shows it. After that, click,
 * dismiss, show-failure and reward events map onto the base class notifications.
 */
package com.cyreno.mwx2.internal;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.interstitial.InterstitialAd;
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener;
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader;
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener;
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest;
import com.unity3d.ironsourceads.rewarded.RewardedAd;
import com.unity3d.ironsourceads.rewarded.RewardedAdListener;
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader;
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener;
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest;

public class MWXIronSourceFullScreen extends MWXFullScreenBidder implements
    InterstitialAdLoaderListener,
    InterstitialAdListener,
    RewardedAdLoaderListener,
    RewardedAdListener
{
    /**
     * Only the load callbacks set these ads, so they stay null until a load succeeds.
     */
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;


    @Override
    public boolean processPayload() {
        try {
            if (rewarded) {
                // The request carries both the placement and the payload; this object receives the
                // load result.
                RewardedAdRequest request = new RewardedAdRequest.Builder(placement, payload).build();
                RewardedAdLoader.loadAd(request, this);
            }
            else
            {
                InterstitialAdRequest request = new InterstitialAdRequest.Builder(placement, payload).build();
                InterstitialAdLoader.loadAd(request, this);
            }
            // true means the request was handed to the loader, not that an ad loaded.
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean display() {
        try {
            if (rewarded) {
                // A missing or not-ready ad returns false without calling show.
                if ((rewardedAd == null) || !rewardedAd.isReadyToShow())
                    return false;
                // The event listener is attached at show time rather than at load, so show, click
                // and dismiss events begin only once display has run.
                rewardedAd.setListener(this);
                rewardedAd.show(activity);
            }
            else
            {
                if ((interstitialAd == null) || !interstitialAd.isReadyToShow()) {
                    return false;
                }

                interstitialAd.setListener(this);
                interstitialAd.show(activity);
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public void onInterstitialAdLoaded(InterstitialAd interstitialAd) {
        // this. separates the field from the parameter of the same name.
        this.interstitialAd = interstitialAd;
        loadSuccess();
    }


    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        loadError(ironSourceError.getErrorMessage());
    }


    @Override
    public void onInterstitialAdShown(InterstitialAd interstitialAd) {
    }


    @Override
    public void onInterstitialAdFailedToShow(InterstitialAd interstitialAd, IronSourceError ironSourceError) {
        // Show failures go to displayError, keeping them apart from load failures.
        displayError(ironSourceError.getErrorMessage());
    }


    @Override
    public void onInterstitialAdClicked(InterstitialAd interstitialAd) {
        click();
    }


    @Override
    public void onInterstitialAdDismissed(InterstitialAd interstitialAd) {
        dismiss();
    }


    @Override
    public void onRewardedAdLoaded(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
        loadSuccess();
    }


    @Override
    public void onRewardedAdLoadFailed(IronSourceError ironSourceError) {
        loadError(ironSourceError.getErrorMessage());
    }


    @Override
    public void onRewardedAdShown(RewardedAd rewardedAd) {
    }


    @Override
    public void onRewardedAdFailedToShow(RewardedAd rewardedAd, IronSourceError ironSourceError) {
        displayError(ironSourceError.getErrorMessage());
    }


    @Override
    public void onRewardedAdClicked(RewardedAd rewardedAd) {
        click();
    }


    @Override
    public void onRewardedAdDismissed(RewardedAd rewardedAd) {
        dismiss();
    }


    @Override
    public void onUserEarnedReward(RewardedAd rewardedAd) {
        // grantReward checks rewarded again before notifying the listener.
        grantReward();
    }
}
