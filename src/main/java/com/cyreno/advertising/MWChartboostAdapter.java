/*
 * Connects the Chartboost SDK to the mediation framework for interstitial, rewarded and banner
 * ads. adapterInit takes the app id and signature from config, and the first pair seen becomes
 * shared static state that later instances are checked against. startNet starts the SDK through
 * initChartboost unless bidding is on; in that case getBanner starts it instead. Each request
 * caches a new ad object whose result arrives in onAdLoaded, and display shows it. onRewardEarned
 * and onAdDismiss coordinate so the reward is granted at or after the close.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.BannerCallback;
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
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;

import org.json.JSONObject;

public class MWChartboostAdapter extends MWAdNetAdapter implements InterstitialCallback, RewardedCallback, BannerCallback
{
    /**
     * The first app id and signature configured; every instance compares its own values against
     * these.
     */
    protected static String cbAppId;
    protected static String cbAppSignature;
    /**
     * initialized is set by a successful start or in bidding mode. started marks a start in
     * progress and is cleared by the completion callback.
     */
    private static boolean initialized;
    private static boolean started;
    /**
     * bannerView is the banner being cached; getBannerView moves it to displayView.
     */
    private Banner bannerView;
    private Banner displayView;
    private Interstitial ad;
    private Rewarded rewardedAd;
    private String appID;
    private String appSignature;
    private boolean needReward;
    private boolean displaying;
    /**
     * Counts banner load failures; once the count exceeds attempts, the adapter is disabled.
     */
    private int bannerErrors;


    @Override
    public void adapterInit(JSONObject config)
    {
        netName = "Chartboost";

        tdPlacementID = zoneID;

        // getString throws on a missing key. The exception is swallowed, and the checks below
        // catch the field left null.
        try
        {
            appID = config.getString("appid");
            appSignature = config.getString("appsignature");
        }
        catch (Throwable e)
        {
        }

        if (appID == null)
        {
            unusable = true;
            controller.logConfigError("appid missing source=" + sourceName);
            return;
        }

        if (appSignature == null)
        {
            unusable = true;
            controller.logConfigError("appsignature missing source=" + sourceName);
            return;
        }

        // The first instance with both values fills the static pair. A later mismatch is only
        // logged, and that instance stays usable.
        if (cbAppId == null || cbAppSignature == null)
        {
            cbAppId = appID;
            cbAppSignature = appSignature;
        }

        if (!cbAppId.equals(appID))
            controller.logConfigError("appId mismatch on source=" + sourceName);

        if (!cbAppSignature.equals(appSignature))
            controller.logConfigError("appSignature mismatch on source=" + sourceName);
    }

    @Override
    public String getSDKVersion()
    {
        return Chartboost.getSDKVersion();
    }

    private void initChartboost()
    {
        // Consent is registered before startWithAppId. GDPR subjects get behavioral use only with
        // consent. Otherwise, sale is opted out when the opt-out flag of a four-character string is
        // Y; a missing or other string opts in.
        if (controller.subjectToGDPR)
        {
            if (controller.consentObtained)
                Chartboost.addDataUseConsent(activity.getApplicationContext(), new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
            else
                Chartboost.addDataUseConsent(activity.getApplicationContext(), new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
        }
        else
        {
            String ccpaString = controller.getCCPAPrivacyString();

            if (ccpaString != null && ccpaString.length() == 4)
            {
                if (ccpaString.charAt(2) == 'Y')
                    Chartboost.addDataUseConsent(activity.getApplicationContext(), new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
                else
                    Chartboost.addDataUseConsent(activity.getApplicationContext(), new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
            }
            else
                Chartboost.addDataUseConsent(activity.getApplicationContext(), new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
        }

        // The callback runs when the start completes. An error disables this adapter only if no
        // other start has already succeeded. started is reset either way, so a later startNet
        // calls initChartboost again.
        Chartboost.startWithAppId(activity.getApplicationContext(), appID, appSignature, (err) ->
        {
            if (err == null)
            {
                initialized = true;
                controller.addSWSDKInitEvent(this, null, netName, getSDKVersion());
                controller.chartboostInitialized = true;
            }
            else
            {
                if (!controller.chartboostInitialized)
                {
                    controller.addSWSDKInitEvent(this, err.toString(), netName, getSDKVersion());
                    log("Chartboost init error:" + err.getCode());
                    disableAdapter();
                }
                else
                    log("Chartboost already initialized");
            }
            started = false;
        });
    }

    public boolean startNet()
    {
        // In bidding mode the adapter counts as initialized without starting the SDK here;
        // getBanner starts it on first use.
        if (controller.chartboostBidding)
        {
            initialized = true;
            return true;
        }

        if (!started)
        {
            started = true;
            initChartboost();
        }

        return true;
    }

    public boolean isAdReady()
    {
        // Either this class's static flag or the controller's shared flag is enough.
        if (!initialized && !controller.chartboostInitialized)
            return false;

        if (!enabled)
            return false;

        if (rewarded)
        {
            if (rewardedAd != null)
                return rewardedAd.isCached();
            else
                return false;
        }
        else
        {
            if (ad != null)
                return ad.isCached();
            else
                return false;
        }
    }

    public boolean request()
    {
        displaying = false;
        if (rewarded)
        {
            // Every request makes a new Rewarded or Interstitial, replacing any earlier one; the
            // cache result arrives in onAdLoaded.
            rewardedAd = new Rewarded(netID, this, null);
            rewardedAd.cache();
        }
        else
        {
            ad = new Interstitial(netID, this, null);
            ad.cache();
        }
        return true;
    }

    public boolean display()
    {
        if (!isAdReady())
            return false;

        // needReward is reset for each show, so a reward from an earlier show does not carry into
        // this one.
        needReward = false;
        displaying = true;
        controller.setNoStartStop();

        if (rewarded)
            rewardedAd.show();
        else
            ad.show();

        return true;
    }


    @Override
    public View getBannerView()
    {
        // Hands the cached banner over and clears bannerView, which lets the next getBanner build
        // a new one.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity a)
    {
        try
        {
            if (controller.chartboostBidding)
            {
                // In bidding mode the SDK is started here on the first banner request, guarded by
                // the static flag on MWMWX2Adapter.
                if (!MWMWX2Adapter.mwxChartboostStarted)
                {
                    initChartboost();
                    MWMWX2Adapter.mwxChartboostStarted = true;
                }
            }
            // Only one banner may be caching at a time; a pending one makes this call fail.
            if (bannerView != null)
                return false;

            // Tablets get a leaderboard banner, and other devices get the standard size.
            if (controller.isTablet())
                bannerView = new Banner(controller.activity.getApplicationContext(), netID, Banner.BannerSize.LEADERBOARD, this, null);
            else
                bannerView = new Banner(controller.activity.getApplicationContext(), netID, Banner.BannerSize.STANDARD, this, null);
            bannerView.cache();

            return true;
        }
        catch (Throwable t)
        {
            log("Exception in getBanner");
            t.printStackTrace();

        }
        return false;
    }

    @Override
    public void clearBanner()
    {
        try
        {
            log("clear banner");

            // Clearing only drops the reference to the displayed banner.
            if (displayView != null)
                displayView = null;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            displayView = null;
        }
    }


    public boolean doesNotifyOfReward()
    {
        return true;
    }

    public boolean supportsBanners()
    {
        return true;
    }

    /**
     * Pause and resume need no handling for this network.
     */
    public void onPause()
    {
    }

    public void onResume()
    {
    }

    /**
     * If the inherited dismissed flag shows the ad has already closed, the reward is granted now;
     * otherwise onAdDismiss grants it.
     */
    public void onRewardEarned(RewardEvent event)
    {
        if (dismissed)
            adRewarded();
        else
            needReward = true;
    }

    public void onAdDismiss(DismissEvent event)
    {
        // Banner dismissals are ignored. For full-screen ads both ad objects are released, so
        // isAdReady reports false until the next request.
        if (banners)
            return;

        ad = null;
        rewardedAd = null;
        displaying = false;
        adDismissed();
        if (needReward)
            adRewarded();
    }

    @Override
    public void onAdLoaded(CacheEvent event, CacheError error)
    {
        // A cache error and a load with no cached ad both count as failures. With attempts at 2,
        // the third failure disables the adapter, and the tier hears of every failure.
        if (banners)
        {
            if (error != null)
            {
                log("didCacheAd error=" + error.getCode());

                bannerErrors++;

                if (bannerErrors > attempts)
                    disableAdapter();

                if (activeTier != null)
                    activeTier.bannerLoadFailed(this);

                if (bannerView != null)
                    bannerView = null;

                return;
            }
            else
            {
                if (!event.getAd().isCached())
                {
                    log("didCacheAd no ad cached");

                    bannerErrors++;

                    if (bannerErrors > attempts)
                        disableAdapter();

                    if (activeTier != null)
                        activeTier.bannerLoadFailed(this);

                    bannerView = null;

                    return;
                }
            }

            log("didCacheAd");
            // A loaded banner is shown and reported only when a tier is waiting for it.
            if (activeTier != null)
            {
                event.getAd().show();
                activeTier.bannerLoaded(this);
            }
        }
        else
        {
            // Full-screen results go straight to requestSuccess or requestError.
            if (error == null)
                requestSuccess();
            else
                requestError();
        }

    }

    @Override
    public void onAdRequestedToShow(ShowEvent event)
    {
    }

    @Override
    public void onAdShown(ShowEvent event, ShowError error)
    {
    }

    @Override
    public void onAdClicked(ClickEvent event, ClickError error)
    {
        if (banners)
        {
            // The first banner click is reported; later ones are skipped because clicked stays
            // true.
            if (!clicked)
                controller.addSWClickEvent("banner", this);
            clicked = true;
        }
        else
            reportClick();
    }

    @Override
    public void onAdExpired(ExpirationEvent event)
    {
        try
        {
            if (banners)
                return;

            // Expiry is reported once per cached ad by clearing the matching object; adExpired
            // runs even when no ad was stored.
            if (rewarded)
            {
                if (rewardedAd != null)
                {
                    controller.addSWExpirationEvent("rewarded", this, "AD_EXPIRATION");
                    rewardedAd = null;
                }
            }
            else
            {
                if (ad != null)
                {
                    controller.addSWExpirationEvent("interstitial", this, "AD_EXPIRATION");
                    ad = null;
                }
            }

            adExpired();
        }
        catch (Throwable e)
        {
            rewardedAd = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onImpressionRecorded(ImpressionEvent event)
    {
    }
}
