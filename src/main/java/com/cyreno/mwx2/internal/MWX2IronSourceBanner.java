/*
 * Loads an ironSource banner from a bid payload and forwards its load, error and click events to
 * the owning container. processPayload starts an asynchronous load with this object as the loader
 * listener. On success onBannerAdLoaded keeps the returned view, adds it to the container and
 * registers this object as the view listener. clearBanner undoes that registration and destroys
 * the view.
 */
package com.cyreno.mwx2.internal;

import android.view.View;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdSize;
import com.unity3d.ironsourceads.banner.BannerAdLoader;
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener;
import com.unity3d.ironsourceads.banner.BannerAdRequest;
import com.unity3d.ironsourceads.banner.BannerAdView;
import com.unity3d.ironsourceads.banner.BannerAdViewListener;

public class MWX2IronSourceBanner extends MWX2BannerBidder implements BannerAdLoaderListener, BannerAdViewListener {

    public static boolean isISBannerAdShowing = false;
    private BannerAdView bannerAd = null;

    public boolean processPayload() {
        try{
            // Same size rule as the other bidders: exactly 728 gives a leaderboard, and any other
            // width gives a standard banner.
            AdSize adSize = width == 728 ? AdSize.leaderboard() : AdSize.banner();
            BannerAdRequest request = new BannerAdRequest.Builder(banner.activity, placement, payload, adSize).build();
            // The load is asynchronous, so returning true only means the request was issued.
            BannerAdLoader.loadAd(request,this);
            return true;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearBanner() {
        try {
            // Before a successful load, or after a previous clear, there is no view to release.
            if(bannerAd == null) {
                return;
            }
            bannerAd.setListener(null);
            bannerAd.destroy();
            bannerAd = null;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBannerAdLoaded(BannerAdView bannerAdView) {
        // The view is kept so clearBanner can later detach and destroy it.
        bannerAd = bannerAdView;
        bannerAd.setVisibility(View.VISIBLE);
        banner.addView(bannerAd);
        // The view listener is attached only after the view is in the container, so click events
        // from a shown ad reach bidderClicked.
        bannerAd.setListener(this);
        banner.bidderLoaded();
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
        // Only the SDK's error message text is passed on to the container.
        banner.bidderError(ironSourceError.getErrorMessage());
    }

    @Override
    public void onBannerAdShown(BannerAdView bannerAdView) {
    }

    @Override
    public void onBannerAdClicked(BannerAdView bannerAdView) {
        banner.bidderClicked();
    }

}
