/*
 * Connects the AppLovin SDK to the mediation framework for interstitial, rewarded and banner ads.
 * startNet initializes the SDK at most once per process after applying privacy settings. Its
 * asynchronous callback fills the static SDK handle and the initialized flag, which request,
 * isAdReady and getBanner all check first. Loads finish in adReceived or failedToReceiveAd: banner
 * results go to the active tier, and other results go to requestSuccess or requestError. For
 * rewarded ads, adHidden and the reward callbacks share two flags so the reward is granted once,
 * whether the close or the verification comes first.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

import org.json.JSONObject;

public class MWAppLovinAdapter extends MWAdNetAdapter implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener
{
    /**
     * Static state is shared by every instance. initStarted keeps the SDK from being initialized
     * twice, while initialized and appLovinSdk are set only once the SDK reports completion.
     */
    private static boolean initStarted;
    private static boolean initialized;
    private static AppLovinSdk appLovinSdk;
    /**
     * The instance that started initialization; the completion callback reports the init event
     * against it.
     */
    private static MWAdNetAdapter initInstance;
    /**
     * bannerView holds the banner being loaded; getBannerView moves it to displayView, which
     * clearBanner later detaches.
     */
    private AppLovinAdView bannerView;
    private AppLovinAdView displayView;
    private AppLovinInterstitialAdDialog appLovinAdDialog;
    private AppLovinAd bannerAd;
    private AppLovinAd appLovinAd;
    private AppLovinIncentivizedInterstitial rewardedAd;
    /**
     * Counts banner load failures since adapterInit; once the count exceeds attempts, the adapter
     * is disabled.
     */
    private int bannerErrors;
    /**
     * needReward means verification arrived before the close; rewardDismissed means the close
     * arrived first. display resets both at its start.
     */
    private boolean rewardDismissed;
    private boolean needReward;

    @Override
    public void adapterInit(JSONObject config)
    {
        netName = "AppLovin";

        // Without a zone the adapter is marked unusable and tdPlacementID is left unset.
        if (zoneID == null)
        {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }

        tdPlacementID = zoneID;

        bannerErrors = 0;
    }

    /**
     * Do-not-sell is set on every call, while consent is withdrawn only for GDPR subjects.
     */
    public void revokeConsent()
    {
        if(controller.subjectToGDPR)
            AppLovinPrivacySettings.setHasUserConsent(false, activity);
        AppLovinPrivacySettings.setDoNotSell(true, activity);
    }

    @Override
    public String getSDKVersion()
    {
        // Any Throwable from reading the SDK constant becomes the string error instead of
        // propagating.
        try
        {
            return AppLovinSdk.VERSION;
        }
        catch (Throwable e)
        {
            return "error";
        }
    }

    public boolean startNet()
    {
        // When MAX is active, this direct integration does not start and reports failure.
        if(controller.MAXActive)
            return false;

        // Later calls return true even while initialization is still pending, so request and
        // isAdReady must check initialized themselves.
        if (initStarted)
            return true;

        initStarted = true;
        controller.AppLovinActive = true;

        // sdkInitTime first holds the start time and the callback turns it into a duration:
        // started at 1000 ms and finished at 1350 ms, it becomes 350.
        sdkStartTime = sdkInitTime = System.currentTimeMillis();
        initInstance = this;

        AppLovinSdkInitializationConfiguration initializationConfiguration = AppLovinSdkInitializationConfiguration.builder (netID, activity)
                .build();

        if(controller.subjectToGDPR)
        {
            if(controller.consentObtained)
                AppLovinPrivacySettings.setHasUserConsent(true, activity);
            else
                AppLovinPrivacySettings.setHasUserConsent(false, activity);
        }
        else
        {
            // Outside GDPR, consent is always true. Do-not-sell is changed only when a
            // four-character privacy string is available; otherwise it is left as it was. An opt-out
            // flag of Y sets it.
            AppLovinPrivacySettings.setHasUserConsent(true, activity);
            String ccpaString = controller.getCCPAPrivacyString();

            if (ccpaString != null && ccpaString.length() == 4)
            {
                if (ccpaString.charAt(2) == 'Y')
                    AppLovinPrivacySettings.setDoNotSell(true, activity);
                else
                    AppLovinPrivacySettings.setDoNotSell(false, activity);
            }
        }

        AppLovinSdk.getInstance(activity).initialize (initializationConfiguration, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                appLovinSdk = AppLovinSdk.getInstance(activity);
                AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging (false);
                initialized = true;
                sdkInitTime = System.currentTimeMillis() - sdkInitTime;
                controller.addSWSDKInitEvent(initInstance, null, netName, getSDKVersion());
                log("AppLovin sdk initialized");
            }
        });

        return true;
    }

    @Override
    public boolean request()
    {
        // Until the callback sets initialized, requests are refused and must be retried later.
        if (!initialized)
            return false;

        if (rewarded)
        {
            if (rewardedAd == null)
                rewardedAd = AppLovinIncentivizedInterstitial.create(zoneID, appLovinSdk);
            rewardedAd.preload(this);
        }
        else
            appLovinSdk.getAdService().loadNextAdForZoneId(zoneID, this);
        return true;
    }

    public boolean isAdReady()
    {
        if (!initialized)
            return false;

        if (rewarded)
        {
            if(rewardedAd != null)
            {
                try
                {
                    return rewardedAd.isAdReadyToDisplay();
                }
                catch (Throwable e)
                {
                    return false;
                }
            }
            else
                return false;
        }

        // An interstitial is ready once adReceived has stored it; adHidden clears it again.
        return appLovinAd != null;
    }

    public boolean display()
    {
        // Reward flags are cleared before the readiness check, so state from an earlier show is
        // dropped even when nothing is displayed.
        needReward = rewardDismissed = false;

        if (!isAdReady())
            return false;

        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);
        if (controller.sounds)
            appLovinSdk.getSettings().setMuted(false);
        else
            appLovinSdk.getSettings().setMuted(true);

        if (rewarded)
        {
            // This adapter acts as the reward, playback and display listener, so the outcome comes
            // back through adHidden and the reward callbacks.
            rewardedAd.show(activity, this, this, this);
            return true;
        }

        // A fresh dialog is built for every interstitial show and released in adHidden.
        appLovinAdDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
        appLovinAdDialog.setAdClickListener(this);
        appLovinAdDialog.setAdDisplayListener(this);
        appLovinAdDialog.setAdVideoPlaybackListener(this);
        appLovinAdDialog.showAndRender (appLovinAd);

        return true;
    }

    /**
     * Receives loads for both banner views and interstitials, and the banners flag picks the
     * route. A banner ad is only stored here; getBannerView renders it later.
     */
    public void adReceived (AppLovinAd ad)
    {
        if (banners)
        {
            responseTime = System.currentTimeMillis() - requestStartTime;

            bannerAd = ad;
            if (activeTier != null)
                activeTier.bannerLoaded(this);
        }
        else
        {
            appLovinAd = ad;
            requestSuccess();
        }
    }

    public void failedToReceiveAd (int errorCode)
    {
        log("failedToReceiveAd:" + errorCode);

        if (banners)
        {
            responseTime = System.currentTimeMillis() - requestStartTime;

            // With attempts at 3, the fourth failure disables the adapter; the tier is still told
            // about every failure.
            bannerErrors++;

            if (bannerErrors > attempts)
                disableAdapter();

            if (activeTier != null)
                activeTier.bannerLoadFailed(this);
        }
        else
            requestError();
    }

    @Override
    public View getBannerView()
    {
        // Expects getBanner to have created bannerView and adReceived to have stored bannerAd.
        // Clearing bannerView lets the next getBanner build a new view.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        displayView.renderAd (bannerAd);
        return displayView;
    }

    public boolean getBanner (Activity a)
    {
        try
        {
            log("getBanner");
            if (!initialized)
                return false;

            bannerView = new AppLovinAdView(AppLovinAdSize.BANNER, zoneID, activity);
            bannerView.setAdLoadListener(this);
            bannerView.setAdClickListener(this);
            // Height is 90 dp on tablets and 50 dp otherwise, converted to pixels for the layout.
            int heightPx = AppLovinSdkUtils.dpToPx(activity, controller.isTablet() ? 90 : 50);
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
            bannerView.loadNextAd();
            return true;
        }
        catch (Throwable t)
        {
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
    }

    public void clearBanner()
    {
        try
        {
            log("clearBanner");
            // Only a banner handed out by getBannerView is removed. Its listeners are stripped so
            // late callbacks don't reach this adapter, and it is reported as displayed.
            if (displayView != null)
            {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null)
                    parent.removeView(displayView);

                displayView.setAdLoadListener(null);
                displayView.setAdClickListener(null);
                displayView = null;

                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            bannerView = null;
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

    // AppLovinAdVideoPlaybackListener methods
    public void videoPlaybackBegan(AppLovinAd ad)
    {
    }

    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched)
    {
    }

    // AppLovinAdClickListener methods
    public void adClicked(AppLovinAd ad)
    {
        if (banners)
        {
            // A banner click is reported only the first time; clicked stays true afterwards in
            // this adapter.
            if (!clicked)
                controller.addSWClickEvent("banner", this);
            clicked = true;
        }
        else
            reportClick();
    }

    // AppLovinAdDisplayListener methods
    public void adDisplayed(AppLovinAd ad)
    {
    }

    /**
     * Closing clears the interstitial state. If verification already arrived, the reward is
     * granted now; otherwise rewardDismissed tells the verification callback to grant it.
     */
    public void adHidden(AppLovinAd ad)
    {
        appLovinAd = null;
        appLovinAdDialog = null;
        adDismissed();

        if (rewarded)
        {
            if(needReward)
            {
                needReward = false;
                adRewarded();
            }
            else
                rewardDismissed = true;
        }
    }

    // AppLovinAdRewardListener methods
    public void userRewardVerified(AppLovinAd ad, Map response)
    {
        // Mirror of adHidden: if the ad has already closed, the reward is granted here; otherwise
        // adHidden grants it on close.
        if (rewarded)
        {
            if(rewardDismissed)
            {
                rewardDismissed = false;
                adRewarded();
            }
            else
                needReward = true;
        }
    }

    /**
     * Over-quota and rejected rewards set neither flag, so adHidden grants nothing for that show.
     */
    public void userOverQuota(AppLovinAd ad, Map response)
    {
    }

    public void userRewardRejected(AppLovinAd ad, Map response)
    {
    }

    /**
     * A failed validation request is treated like a verified reward: it is granted now if the ad
     * has already closed, and on close otherwise.
     */
    public void validationRequestFailed(AppLovinAd ad, int responseCode)
    {
        log("validationRequestFailed");
        if (rewarded)
        {
            if(rewardDismissed)
                adRewarded();
            else
                needReward = true;
        }
    }

    public void userDeclinedToViewAd(final AppLovinAd ad)
    {
    }
}
