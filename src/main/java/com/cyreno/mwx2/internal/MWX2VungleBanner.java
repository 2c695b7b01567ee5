/*
 * Banner bidder that loads a Vungle banner from a bid payload and reports back to the parent
 * banner. processPayload creates the ad and starts the load. onAdLoaded attaches its view and
 * signals success, while load errors and clicks are relayed. clearBanner tears the ad down.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.BannerAd;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BannerAdSize;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleError;

public class MWX2VungleBanner extends MWX2BannerBidder implements BannerAdListener {

    private BannerAd bannerAd;

    @Override
    public boolean processPayload() {
        try {
            // A width of exactly 728 selects the leaderboard size; any other width gets the
            // standard banner size.
            if(width == 728){
                bannerAd = new BannerAd(banner.activity, placement, BannerAdSize.BANNER_LEADERBOARD);
            }else{
                bannerAd = new BannerAd(banner.activity, placement, BannerAdSize.BANNER);
            }
            // The listener is set before load so the load callbacks reach this bidder.
            bannerAd.setAdListener(this);
            bannerAd.load(payload);
            // True only means the load was started; the outcome arrives in onAdLoaded or
            // onAdFailedToLoad.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            if(bannerAd == null) return;

            bannerAd.finishAd();
            // Detaching the listener stops late callbacks, and the null field makes a later
            // onAdLoaded do nothing.
            bannerAd.setAdListener(null);
            bannerAd = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdStart(BaseAd baseAd) {

    }

    @Override
    public void onAdEnd(BaseAd baseAd) {

    }

    @Override
    public void onAdImpression(BaseAd baseAd) {

    }

    @Override
    public void onAdClicked(BaseAd baseAd) {
        banner.bidderClicked();
    }

    @Override
    public void onAdLeftApplication(BaseAd baseAd) {

    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        try{
            // After clearBanner the field is null, so a late load callback neither adds a view nor
            // reports success.
            if (bannerAd != null) {
                banner.addView(bannerAd.getBannerView());
                banner.bidderLoaded();
            }
        }catch (Throwable e){
            e.printStackTrace();
            banner.bidderError(e.getMessage());
        }
    }

    @Override
    public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {
        // Load failures are passed to the banner with the SDK's message.
        banner.bidderError(vungleError.getMessage());
    }

    @Override
    public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {

    }
}
