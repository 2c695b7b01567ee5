/*
 * Loads a Facebook Audience Network banner from a bid payload into the inherited banner container.
 * processPayload picks the banner height from the inherited width, attaches a listener and starts
 * loading with the payload as the bid. The listener adds the view and reports success on load,
 * reports errors, and forwards clicks. clearBanner destroys the view.
 */
package com.cyreno.mwx2.internal;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class MWX2FANBanner extends MWX2BannerBidder {

    private AdView bannerView;

    public MWX2FANBanner() {
        super();
    }

    public boolean processPayload() {
        try {
            // A width of 728 gives the 90-pixel-high banner; any other width gives the 50-pixel
            // one.
            if (width == 728)
                bannerView = new AdView(banner.activity, placement, AdSize.BANNER_HEIGHT_90);
            else
                bannerView = new AdView(banner.activity, placement, AdSize.BANNER_HEIGHT_50);

            AdListener listener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    try {
                        banner.bidderError(error.getErrorMessage());
                    }
                    catch (Throwable err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        // The view joins the container only after a successful load, and then
                        // success is reported.
                        banner.addView(bannerView);
                        banner.bidderLoaded();
                    }
                    catch (Throwable err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    banner.bidderClicked();
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };
            // The payload is passed as the bid of the load configuration; loading is asynchronous,
            // so true means only that it started.
            bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(listener).withBid(payload).build());

            return true;

        } catch (Throwable err) {
            err.printStackTrace();
        }
        return false;
    }

    public void clearBanner() {
        try {
            if (bannerView != null) {
                // The reference is nulled after destroy, so repeated calls do nothing.
                bannerView.destroy();
                bannerView = null;
            }

        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

}
