/*
 * Shows a Chartboost banner from a bid payload inside the inherited banner container.
 * processPayload builds the Banner with a size chosen from the inherited width and starts caching
 * the payload. The onAdLoaded callback then either reports the cache error or attaches the view,
 * reports success and shows it. Clicks are forwarded to the container, and clearBanner detaches
 * the view and drops the reference.
 */
package com.cyreno.mwx2.internal;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ExpirationEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.cyreno.mwx2.MWXSettings;

public class MWX2ChartboostBanner extends MWX2BannerBidder implements BannerCallback {

    private Banner bannerAd;

    public MWX2ChartboostBanner() {
        super();
    }

    public boolean processPayload() {
        // The mediation descriptor carries this SDK's version for the Chartboost SDK.
        Mediation mediation = new Mediation("Cyreno", MWXSettings.getSDKVersion(), "1.0");

        try {
            // A width of 728 selects the leaderboard size; any other width, for example 320,
            // selects the standard size.
            if (width == 728)
                bannerAd = new Banner(banner.getContext(), placement, Banner.BannerSize.LEADERBOARD, this, mediation);
            else
                bannerAd = new Banner(banner.getContext(), placement, Banner.BannerSize.STANDARD, this, mediation);

            // Caching is asynchronous, so returning true means only that the load started; the
            // outcome arrives in onAdLoaded.
            bannerAd.cache(payload);

            return true;

        } catch (Throwable err) {
            err.printStackTrace();
        }
        return false;
    }

    public void clearBanner() {
        try {
            // The reference is nulled after detaching, so a second call returns at once.
            if (bannerAd == null) return;
            bannerAd.detach();
            bannerAd = null;
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    // Banner Callback interface
    public void onAdLoaded(@NonNull CacheEvent cacheEvent, @Nullable CacheError cacheError) {
        try {
            // If clearBanner ran before this callback, bannerAd is null and nothing is reported.
            if (cacheError != null)
                banner.bidderError(cacheError.toString());
            else if (bannerAd != null) {
                // The view is made visible and added to the container before success is reported
                // and show is called.
                bannerAd.setVisibility(View.VISIBLE);
                banner.addView(bannerAd);
                banner.bidderLoaded();
                bannerAd.show();
            }
        } catch (Throwable err) {
            err.printStackTrace();
            // A failure while attaching or showing is reported as a load error with the exception
            // message.
            banner.bidderError(err.getMessage());
        }
    }

    public void onAdShown(@NonNull ShowEvent showEvent, @Nullable ShowError showError) {

    }

    public void onAdRequestedToShow(@NonNull ShowEvent showEvent) {

    }

    public void onAdClicked(@NonNull ClickEvent clickEvent, @Nullable ClickError clickError) {
        // Clicks are forwarded even when the event carries a click error.
        banner.bidderClicked();
    }

    public void onImpressionRecorded(@NonNull ImpressionEvent event) {

    }

    public void onAdExpired(@NonNull ExpirationEvent event) {

    }
 }
