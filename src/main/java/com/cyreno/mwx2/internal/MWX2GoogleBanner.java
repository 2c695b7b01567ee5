/*
 * Loads a Google Mobile Ads banner from a bid payload and reports the outcome to the owning
 * container held in the inherited banner field. processPayload builds an AdView sized from the
 * inherited width, attaches a listener, then starts the request. The listener adds the view to the
 * container and signals load, error or click. clearBanner detaches that listener and destroys the
 * view, so it only has work to do after processPayload has run.
 */
package com.cyreno.mwx2.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class MWX2GoogleBanner extends MWX2BannerBidder {

    private AdView bannerView;

    public boolean processPayload() {
        try {
            bannerView = new AdView(banner.activity);
            // Only a width of exactly 728 selects the 728x90 leaderboard; any other value, such as
            // 320 or 300, gets the standard 320x50 banner.
            if(width == 728)
                bannerView.setAdSize(AdSize.LEADERBOARD);
            else
                bannerView.setAdSize(AdSize.BANNER);
            bannerView.setAdUnitId(placement);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is placed in the container before bidderLoaded is signalled, so the
                    // container already holds the ad when it is told of the load.
                    banner.addView(bannerView);
                    banner.bidderLoaded();
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    banner.bidderError(loadAdError.getMessage());
                }
                @Override
                public void onAdOpened() {
                }
                @Override
                public void onAdClicked() {
                    banner.bidderClicked();
                }
                @Override
                public void onAdClosed() {
                }
            });
            // The inherited payload is sent as the request's ad string, and the inherited
            // placement was set above as the ad unit id.
            AdRequest adRequest = new AdRequest.Builder().setAdString(payload).setRequestAgent("gbid_for_inhouse").build();
            bannerView.loadAd(adRequest);
            // True only means the request was started; success or failure arrives later through
            // the listener.
            return true;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearBanner() {
        try {
            if (bannerView != null) {
                // Removing the listener first stops a late callback from adding a destroyed view
                // or reporting to the container; nulling the field makes a repeat call do nothing.
                bannerView.setAdListener(null);
                bannerView.destroy();
                bannerView = null;
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
