/*
 * Connects the MWX2 ad classes (MWXInterstitial, MWXRewardable and MWXBanner) to the mediation
 * controller, and attaches bid tokens from several third-party ad SDKs to each request.
 * adapterInit reads the source config and sets the send* flags. startNet starts the SDKs for those
 * flags and the MWX session. request, directly or after a delay through RequestTask, reaches
 * finishRequest, which computes a floor, attaches the tokens and loads the ad. The listener
 * callbacks then turn into the base adapter's success, failure, expiry and display events. A
 * refresh either discards the current ad or parks it in the save* fields until the new request
 * settles. Static flags, plus the controller's admobStarted, let each SDK start at most once,
 * whichever adapter instance asks first.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.fyber.inneractive.sdk.external.BidTokenProvider;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.MWX2IronSourceBanner;
import com.cyreno.mwx2.internal.MWX2IronSourceCallbackManager;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.TokenConfiguration;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.ironsourceads.InitListener;
import com.unity3d.ironsourceads.InitRequest;
import com.unity3d.ironsourceads.IronSourceAds;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One instance listens for banner, interstitial and rewarded events and also receives the Unity
 * and Audience Network init callbacks. All of these callbacks therefore read and write the same
 * fields that finishRequest and the banner methods use.
 */
public class MWMWX2Adapter extends MWAdNetAdapter implements MWXBannerListener,
        MWXInterstitialListener, MWXRewardableListener, IUnityAdsInitializationListener,
        AudienceNetworkAds.InitListener {
    /**
     * Epoch-millisecond start marks, one pair per SDK. Each *InitTime is set equal to its
     * *StartTime and later subtracted from the callback time to give sdkInitTime. For example, a
     * start at 1000 and a callback at 1450 report 450 ms.
     */
    protected long UnitySdkStartTime;
    protected long UnitySdkInitTime;
    protected long VungleSdkStartTime;
    protected long VungleSdkInitTime;
    protected long IronSourceStartTime;
    protected long IronSourceSdkInitTime;
    protected long ChartboostSdkStartTime;
    protected long ChartboostSdkInitTime;
    protected long DigitalTurbineSdkStartTime;
    protected long DigitalTurbineSdkInitTime;
    protected long GoogleSdkStartTime;
    protected long GoogleSdkInitTime;

    /**
     * MWX request ID of the most recent load or failure, set by the callbacks. It is reported as
     * mwx_ad_request_id, and getBannerView copies it into bannerMWXRequestID so that events about
     * a banner on screen keep that banner's ID.
     */
    protected String mwxRequestID;
    private String primaryHost;
    private String appID;
    private String appSignature;
    private String vungleAppID;
    private String vunglePlacement;
    /**
     * Result of mainDisplay. When display runs off the main thread, the UI thread writes it and
     * the waiting caller reads it after being notified.
     */
    boolean returnValue;
    /**
     * Process-wide state shared by every adapter instance. The *Started flags stop an SDK from
     * being started twice. The *Initialized flags decide whether that SDK's bid token is attached
     * to requests. initialized records that the MWX session has begun.
     */
    protected static boolean mwxUnityStarted;
    protected static boolean mwxVungleStarted;
    protected static boolean mwxIronSourceStarted;
    private static boolean mwxDigitalTurbineStarted;
    private static boolean ironSourceInitialized;
    private static boolean chartboostInitialized;
    private static boolean digitalTurbineInitialized;
    protected static boolean mwxChartboostStarted;
    protected static boolean FBStarted;
    private static boolean UnityInitialized;
    private static boolean VungleInitialized;
    /**
     * Allows one Vungle token fetch at a time. vungleToken holds the last collected token, and
     * every instance shares it.
     */
    private static boolean vungleTokenInProgress;
    protected static boolean initialized;
    /**
     * Live ad objects and their parked copies. saveAdState moves the live ad here during a
     * retain-old refresh. restoreAdState moves it back if the new request fails, and
     * clearSavedState reports a loss and disposes of it if the new request succeeds.
     */
    private MWXInterstitial interstitial;
    private MWXInterstitial saveInterstitial;
    private MWXRewardable rewardedAd;
    private MWXRewardable saveRewardedAd;
    /**
     * Banner pipeline. bannerView is loaded and waiting for getBannerView, displayView is on
     * screen, and precacheView is being fetched ahead of time while precachingBanners is true.
     * precacheInfo, info and bannerInfo hold the tracked response at each of these stages.
     */
    private boolean precachingBanners;
    private MWXBanner bannerView;
    private MWXBanner displayView;
    private MWXBanner precacheView;
    private MWMoPubAdInfo precacheInfo;
    private MWMoPubAdInfo bannerInfo;
    private MWMoPubAdInfo saveInfo;
    private String saveAdRequestID;
    private String saveMWXRequestID;
    private String bannerMWXRequestID;
    /**
     * precacheFails sets the precache retry backoff and is capped at 15. bannerErrors counts every
     * banner failure, including precache expiries, and disables the adapter once it exceeds
     * attempts.
     */
    private int precacheFails;
    private int bannerErrors;
    private boolean adReceived;
    /**
     * Per-bidder switches. adapterInit sets them; disable params, max mediation, or an SDK or
     * token failure can clear them. sendUnityToken and sendFBToken are ints where 0 means off and
     * 1 means on.
     */
    private boolean sendGoogleToken;
    private String googlePlacement;
    private String unityGameID;
    private String unityPlacement;
    private String ironSourceAppID;
    private String ironSourcePlacement;
    private String chartboostAppId;
    private String chartboostPlacement;
    private String chartboostSignature;
    private String digitalTurbineAppId;
    private String digitalTurbinePlacement;
    private int sendUnityToken;
    private boolean sendVungleToken;
    private boolean sendIronSourceToken;
    private boolean sendChartboostToken;
    private boolean sendDigitalTurbineToken;
    private String unityToken;
    private static String vungleToken;
    private int sendFBToken;
    /**
     * True until the first request. That request is deferred 200 ms through RequestTask instead of
     * running inline.
     */
    private boolean firstRequest;
    /**
     * refreshed marks an ad that came from a refresh. refreshInProgressRetainOld is true while an
     * old ad is parked in the save* fields; while it is set, isAdReady reports false and floors
     * take the parked price into account.
     */
    private boolean refreshed;
    private boolean refreshInProgressRetainOld;
    /**
     * The last adapter instance that started an SDK. The init callbacks pass it to
     * addSWSDKInitEvent, so the init event is recorded against that instance.
     */
    private MWAdNetAdapter initInstance = null;
    /**
     * True only while expireCachedAd runs, so the expiry callbacks label the event
     * CACHE_OPTIMIZATION instead of AD_EXPIRATION.
     */
    private boolean cacheOptimized;

    /**
     * Runs on a dedicated thread when startGoogle sees admobBackgroundInit. Any throwable is
     * printed so it does not escape the thread.
     */
    private Runnable InitializeAdmobTask = new Runnable() {
        public void run() {
            try {
                log("InitializeAdmobTask");
                initializeAdmob();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Deferred entry into finishRequest, posted by request for the first-request delay and while
     * Unity or the FAN token is not ready. It first removes its own pending posts, so a second
     * queued copy cannot send a duplicate request.
     */
    private Runnable RequestTask = new Runnable() {
        public void run() {
            try {
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable t) {

            }
            try {
                finishRequest();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Restarts banner precaching. It is posted after a banner loads or fails while precaching, and
     * after a precache failure or TTL expiry.
     */
    private Runnable PrecacheTask = new Runnable() {
        public void run() {
            try {
                startBannerPrecache();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Runs when a precached banner's TTL elapses and treats the stale banner as a precache
     * failure. That clears its info, counts a banner error and schedules a fresh precache.
     */
    private Runnable PrecacheExpireTask = new Runnable() {
        public void run() {
            try {
                onPrecacheFailed(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Re-enables clicks on the banner currently on screen, after first removing its own pending
     * posts. A null displayView is skipped.
     */
    private Runnable AllowClickTask = new Runnable() {
        public void run() {
            try {
                controller.getHandler().removeCallbacks(AllowClickTask);
            } catch (Throwable t) {

            }
            try {
                if (displayView != null)
                    displayView.allowClicks();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Reads this source's config and decides which bidders to attach. Each SDK's keys are read in
     * one try block: if the first key is missing, the rest are not read and stay null. A bidder
     * turns on only when all its keys are present; a partial set logs a misconfiguration. Disable
     * params then override the config. Only a usable adapter raises the controller's *Bidding
     * flags.
     */
    public void adapterInit(JSONObject info) {
        this.netName = "MWX2";
        tdPlacementID = netID;
        firstRequest = true;
        try {
            // A missing primaryhost makes the adapter unusable. The host is later used to build
            // the ad server URL for every request.
            primaryHost = info.getString("primaryhost");
        } catch (Throwable t) {
            primaryHost = null;
        }
        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            unusable = true;
        }

        // netID should be one 36-character ID or several joined by one separator each. Two IDs
        // give 36 * 2 + 1 = 73 characters; integer division sets len to 2, so 73 passes. A
        // 10-character ID gives len 0 and an expected -1, so it logs. A bad length only logs; the
        // adapter stays usable.
        if (netID.length() != 36) {
            int len = netID.length() / 36;
            if (netID.length() != 36 * len + (len - 1)) {
                controller.logConfigError("Source=" + sourceName + ", possible problem with netid");
            }
        }

        sendFBToken = 0;
        try {
            appID = info.getString("appid");
            appSignature = info.getString("appsignature");
        } catch (Throwable t) {

        }

        // FAN bidding needs both the base zoneID and appid. With only one of them, sendFBToken
        // goes back to 0 and the error names the missing key. appsignature is optional and only
        // adds fbbusinessid when present.
        if (zoneID != null || appID != null) {
            sendFBToken = 1;
            if (zoneID == null) {
                sendFBToken = 0;
                controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured");
            }
            if (appID == null) {
                sendFBToken = 0;
                controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured");
            }
        }

        sendUnityToken = 0;
        try {
            unityGameID = info.getString("unitygameid");
            unityPlacement = info.getString("unityplacement");
        } catch (Throwable t) {

        }
        if (unityGameID != null && unityPlacement != null)
            sendUnityToken = 1;
        else if (unityGameID != null || unityPlacement != null)
            controller.logConfigError("Source=" + sourceName + " possible Unity bidder misconfiguration");

        sendVungleToken = false;
        try {
            vungleAppID = info.getString("vungleappid");
            vunglePlacement = info.getString("vungleplacement");
        } catch (Throwable t) {

        }
        if (vungleAppID != null && vunglePlacement != null)
            sendVungleToken = true;
        else if (vungleAppID != null || vunglePlacement != null)
            controller.logConfigError("Source=" + sourceName + " possible Vungle bidder misconfiguration");

        sendIronSourceToken = false;
        try {
            ironSourceAppID = info.getString("ironsourceappid");
            ironSourcePlacement = info.getString("ironsourceplacement");
        } catch (Throwable t) {

        }
        // The IronSource placement must parse as an int. Otherwise it is dropped, and a lone app
        // ID then also logs the misconfiguration below.
        if (ironSourcePlacement != null) {
            try {
                Integer.parseInt(ironSourcePlacement);
            } catch (Throwable t) {
                controller.logConfigError("Source=" + sourceName + " invalid ironsourceplacement");
                ironSourcePlacement = null;
            }
        }
        if (ironSourceAppID != null && ironSourcePlacement != null)
            sendIronSourceToken = true;
        else if (ironSourceAppID != null || ironSourcePlacement != null)
            controller.logConfigError("Source=" + sourceName + " possible IronSource bidder misconfiguration");

        sendGoogleToken = false;
        try {
            googlePlacement = info.getString("googleplacement");
        } catch (Throwable t) {

        }
        // Google bidding needs only a placement. Its query is generated per request instead of
        // from a started SDK token.
        if (googlePlacement != null)
            sendGoogleToken = true;

        sendChartboostToken = false;
        try {
            chartboostAppId = info.getString("chartboostappid");
            chartboostPlacement = info.getString("chartboostplacementid");
            chartboostSignature = info.getString("chartboostappsignature");
        } catch (Throwable t) {

        }
        if (chartboostAppId != null && chartboostPlacement != null && chartboostSignature != null)
            sendChartboostToken = true;
        else if (chartboostAppId != null || chartboostPlacement != null || chartboostSignature != null)
            controller.logConfigError("Source=" + sourceName + " possible Chartboost bidder misconfiguration");

        sendDigitalTurbineToken = false;
        try {
            digitalTurbineAppId = info.getString("digitalturbineappid");
            digitalTurbinePlacement = info.getString("digitalturbineplacement");
        } catch (Throwable t) {

        }
        if (digitalTurbineAppId != null && digitalTurbinePlacement != null)
            sendDigitalTurbineToken = true;
        else if (digitalTurbineAppId != null || digitalTurbinePlacement != null)
            controller.logConfigError("Source=" + sourceName + " possible DigitalTurbine bidder misconfiguration");

        // Disable params win over config. A network named here is switched off even when its keys
        // are complete.
        if (controller.isNetDisabled("Vungle")) {
            sendVungleToken = false;
            log("Vungle bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("IronSource")) {
            sendIronSourceToken = false;
            log("IronSource bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("Chartboost")) {
            sendChartboostToken = false;
            log("Chartboost bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("DigitalTurbine")) {
            sendDigitalTurbineToken = false;
            log("DigitalTurbine bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("FAN")) {
            sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("Unity")) {
            sendUnityToken = 0;
            log("Unity bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("AdMob")) {
            sendGoogleToken = false;
            log("Google bidding disabled by Disable param");
        }
        // These controller flags are only raised here, so one usable adapter with a bidder enabled
        // turns that bidder on for the whole controller.
        if (!unusable) {
            if (sendUnityToken > 0)
                controller.unityBidding = true;
            if (sendVungleToken)
                controller.vungleBidding = true;
            if (sendGoogleToken)
                controller.googleBidding = true;
            if (sendIronSourceToken)
                controller.ironSourceBidding = true;
            if (sendChartboostToken)
                controller.chartboostBidding = true;
            if (sendDigitalTurbineToken)
                controller.digitalTurbineBidding = true;
        }
    }

    @Override
    public boolean supportsPostbidMargins() {
        return true;
    }

    @Override
    public boolean supportsBidder() {
        return true;
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public boolean supportsBannerPrecache() {
        return true;
    }

    /**
     * Builds a count from the enabled bidders. It starts at 2 with Google bidding or 1 without,
     * adds one per other enabled bidder, then adds one more. Google and Vungle give 2 + 1 + 1 = 4;
     * no bidders give 1 + 1 = 2.
     */
    @Override
    public int supportsRVBidder() {
        int cnt = sendGoogleToken ? 2 : 1;
        if (sendVungleToken)
            cnt++;
        if (sendIronSourceToken)
            cnt++;
        if (sendChartboostToken)
            cnt++;
        if (sendDigitalTurbineToken)
            cnt++;
        if (sendUnityToken > 0)
            cnt++;
        if (sendFBToken > 0)
            cnt++;
        if (cnt > 0)
            cnt++;
        return cnt;
    }

    /**
     * Acts only after Unity has been started, and touches only Unity's metadata. It withdraws GDPR
     * consent when GDPR applies, and privacy consent when the US privacy string carries the Y
     * opt-out flag.
     */
    @Override
    public void revokeConsent() {
        if (mwxUnityStarted) {
            MetaData metaData = new MetaData(activity);
            if (controller.subjectToGDPR) {
                metaData.set("gdpr.consent", false);
                metaData.commit();
            }
            String privacyString = controller.getCCPAPrivacyString();
            if (privacyString != null && privacyString.length() == 4) {
                if (privacyString.charAt(2) == 'Y') {
                    metaData.set("privacy.consent", false);
                    metaData.commit();
                }
            }
        }
    }

    public String getSDKVersion() {
        return MWXSettings.getSDKVersion();
    }

    /**
     * Starts Unity at most once per process and sets consent metadata before initialize, so the
     * SDK has it from the start. GDPR without obtained consent falls through to the US privacy
     * string branch, which is the only other place consent is set.
     */
    private void startUnity() {
        if (!mwxUnityStarted) {
            mwxUnityStarted = true;
            UnitySdkStartTime = System.currentTimeMillis();
            UnitySdkInitTime = UnitySdkStartTime;
            initInstance = this;
            MetaData metaData;
            if (controller.subjectToGDPR && controller.consentObtained) {
                metaData = new MetaData(activity);
                metaData.set("gdpr.consent", true);
                metaData.commit();
            } else {
                String privacyString = controller.getCCPAPrivacyString();
                if (privacyString != null && privacyString.length() == 4) {
                    metaData = new MetaData(activity);
                    // Only an opt-out flag of Y and "1YNN" change Unity's privacy consent. Other
                    // four-character strings write nothing.
                    if (privacyString.charAt(2) == 'Y') {
                        metaData.set("privacy.consent", false);
                        metaData.commit();
                    } else if (privacyString.equals("1YNN")) {
                        metaData.set("privacy.consent", true);
                        metaData.commit();
                    }

                }
            }
            // This adapter is the init listener. onInitializationComplete sets UnityInitialized,
            // which request waits for and finishRequest checks before attaching a Unity token.
            UnityAds.initialize(activity, unityGameID, false, this);
        }
    }

    /**
     * Starts Vungle at most once per process. Privacy settings are applied only after a successful
     * init, followed by the first token fetch so a token can be ready for the next request. A
     * failed init turns off Vungle bidding for the instance that started it.
     */
    private void startVungle() {
        if (!mwxVungleStarted) {
            mwxVungleStarted = true;
            VungleSdkStartTime = System.currentTimeMillis();
            VungleSdkInitTime = VungleSdkStartTime;
            initInstance = this;
            VungleAds.init(activity.getApplicationContext(), vungleAppID, new InitializationListener() {
                public void onSuccess() {
                    log("Vungle initialized");
                    VungleInitialized = true;
                    requestVungleToken();
                    if (controller.subjectToGDPR) {
                        if (controller.consentObtained)
                            VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
                        else
                            VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
                    } else {
                        String privacyString = controller.getCCPAPrivacyString();
                        if (privacyString != null && privacyString.length() == 4) {
                            if (privacyString.charAt(2) == 'Y')
                                VunglePrivacySettings.setCCPAStatus(false);
                            else if (privacyString.equals("1YNN"))
                                VunglePrivacySettings.setCCPAStatus(true);
                        }
                    }
                    // Timing goes into the adapter's shared sdkStartTime and sdkInitTime just
                    // before the init event is recorded. A callback 300 ms after the start reports
                    // 300.
                    sdkStartTime = VungleSdkStartTime;
                    sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
                    controller.addSWSDKInitEvent(initInstance, null, "Vungle", VungleAds.getSdkVersion());
                }

                public void onError(VungleError error) {
                    log("Vungle init failed: " + error.getLocalizedMessage());
                    sendVungleToken = false;
                    sdkStartTime = VungleSdkStartTime;
                    sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
                    controller.addSWSDKInitEvent(initInstance, error.getMessage(), "Vungle", VungleAds.getSdkVersion());
                }
            });
        }
    }

    /**
     * Starts IronSource at most once per process. The callback manager singleton is created and
     * consent is set before init. Success sets the static flag that lets finishRequest and
     * prepareBannerView fetch demand-only bidding data. Failure turns off IronSource bidding for
     * the starting instance.
     */
    private void startIronSource() {
        if (!mwxIronSourceStarted) {
            mwxIronSourceStarted = true;
            IronSourceStartTime = System.currentTimeMillis();
            IronSourceSdkInitTime = IronSourceStartTime;
            initInstance = this;
            IronSource.setMediationType("CyreNo");
            MWX2IronSourceCallbackManager.getInstance();
            // GDPR consent is passed straight through. Without GDPR, "1YNN" and an opt-out flag of Y
            // map to do_not_sell false and true, and other strings set nothing.
            if (controller.subjectToGDPR)
                IronSourceAds.setConsent(controller.consentObtained);
            else {
                String privacyString = controller.getCCPAPrivacyString();
                if (privacyString != null && privacyString.length() == 4) {
                    if (privacyString.equals("1YNN"))
                        IronSourceAds.setMetaData("do_not_sell", "false");
                    else if (privacyString.charAt(2) == 'Y')
                        IronSourceAds.setMetaData("do_not_sell", "true");
                }
            }
            // The three legacy formats passed here match the formats this adapter requests:
            // interstitial, rewarded and banner.
            List<IronSourceAds.AdFormat> legacyAdFormats = Arrays.asList(IronSourceAds.AdFormat.INTERSTITIAL,
                    IronSourceAds.AdFormat.REWARDED,
                    IronSourceAds.AdFormat.BANNER);

            InitRequest request = new InitRequest.Builder(ironSourceAppID)
                    .withLegacyAdFormats(legacyAdFormats)
                    .build();
            IronSourceAds.init(activity, request, new InitListener() {
                public void onInitSuccess() {
                    sdkStartTime = IronSourceStartTime;
                    sdkInitTime = System.currentTimeMillis() - IronSourceSdkInitTime;
                    log("IronSource initialized");
                    ironSourceInitialized = true;
                    controller.addSWSDKInitEvent(initInstance, null, "IronSource", IronSourceUtils.getSDKVersion());
                }

                public void onInitFailed(IronSourceError ironSourceError) {
                    sdkStartTime = IronSourceStartTime;
                    sdkInitTime = System.currentTimeMillis() - IronSourceSdkInitTime;
                    log("IronSource init failed");
                    sendIronSourceToken = false;
                    controller.addSWSDKInitEvent(initInstance, ironSourceError.getErrorMessage(), "IronSource", IronSourceUtils.getSDKVersion());
                }
            });
        }
    }

    /**
     * Runs on whichever thread startGoogle chose. Completion sets the controller's
     * admobInitialized and records the Google init event. request and finishRequest do not wait
     * for it; the Google query depends only on sendGoogleToken.
     */
    private void initializeAdmob() {
        log("initializeAdmob");
        GoogleSdkStartTime = System.currentTimeMillis();
        GoogleSdkInitTime = GoogleSdkStartTime;
        initInstance = this;
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete( InitializationStatus initializationStatus) {
                log("AdMob initialization complete");
                controller.admobInitialized = true;
                sdkStartTime = GoogleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - GoogleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance, null, "Google", MobileAds.getVersion().toString());
            }
        });

    }

    /**
     * Records on the controller which AdMob formats this adapter blocks: interstitial when it
     * serves neither banners nor rewarded, and rewarded when it is rewarded. These flags are set
     * on every call, even when AdMob was already started.
     */
    public void startGoogle() {
        if (!banners && !rewarded)
            controller.admobIntBlocked = true;
        if (rewarded)
            controller.admobRwdBlocked = true;
        // The controller flag, not a static here, makes AdMob start at most once per controller.
        if (controller.admobStarted)
            return;
        controller.admobStarted = true;
        if (controller.admobBackgroundInit) {
            Thread t = new Thread (InitializeAdmobTask);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else {
            initializeAdmob();
        }
    }


    /**
     * Starts Chartboost at most once per process, after registering data-use consent: behavioral
     * or non-behavioral under GDPR, otherwise a CCPA sale choice. A start error turns off
     * Chartboost bidding for the starting instance. Success sets both the static flag and the
     * controller's flag.
     */
    public void startChartboost() {
        if (mwxChartboostStarted) {
            return;
        }

        mwxChartboostStarted = true;
        ChartboostSdkStartTime = System.currentTimeMillis();
        ChartboostSdkInitTime = ChartboostSdkStartTime;

        initInstance = this;
        if (controller.subjectToGDPR) {
            if (controller.consentObtained)
                Chartboost.addDataUseConsent(activity.getApplicationContext(),
                        new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
            else
                Chartboost.addDataUseConsent(activity.getApplicationContext(),
                        new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
        } else {
            // Without GDPR, anything other than an opt-out flag of Y, including no string at all, is
            // reported as opt-in to sale.
            String privacyString = controller.getCCPAPrivacyString();
            if (privacyString != null && privacyString.length() == 4) {
                if (privacyString.charAt(2) == 'Y')
                    Chartboost.addDataUseConsent(activity.getApplicationContext(),
                            new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
                else
                    Chartboost.addDataUseConsent(activity.getApplicationContext(),
                            new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
            } else
                Chartboost.addDataUseConsent(activity.getApplicationContext(),
                        new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
        }

        // The callback records timing first, so both success and error events carry the elapsed
        // init time.
        Chartboost.startWithAppId(activity.getApplicationContext(),
                chartboostAppId, chartboostSignature, (StartError error) -> {
                    sdkStartTime = ChartboostSdkStartTime;
                    sdkInitTime = System.currentTimeMillis() - ChartboostSdkInitTime;

                    if (error == null) {
                        chartboostInitialized = true;
                        controller.addSWSDKInitEvent(initInstance, null, "Chartboost", Chartboost.getSDKVersion());
                        controller.chartboostInitialized = true;
                    } else {
                        sendChartboostToken = false;
                        controller.addSWSDKInitEvent(initInstance, error.toString(), "Chartboost", Chartboost.getSDKVersion());
                    }
                });

    }


    /**
     * Starts the DigitalTurbine SDK at most once. The started flag is set on the calling thread
     * after initialize returns. Only a successful init sets the static and controller init flags,
     * so a token is sent only after success. Privacy settings are applied inside the success
     * branch.
     */
    public void startDigitalTurbine() {
        if (mwxDigitalTurbineStarted) {
            return;
        }

        DigitalTurbineSdkStartTime = System.currentTimeMillis();
        DigitalTurbineSdkInitTime = DigitalTurbineSdkStartTime;


        InneractiveAdManager.initialize(activity, digitalTurbineAppId, (status) -> {
            sdkStartTime = DigitalTurbineSdkStartTime;
            sdkInitTime = System.currentTimeMillis() - DigitalTurbineSdkInitTime;

            if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                InneractiveAdManager.useSecureConnections(true);

                if (controller.subjectToGDPR) {
                    InneractiveAdManager.setGdprConsent(controller.consentObtained);
                    // The TCF string is passed only when consent was obtained and a string exists.
                    if (controller.consentObtained && controller.tcfString != null) {
                        InneractiveAdManager.setGdprConsentString(controller.tcfString);
                    }
                }

                String privacyString = controller.getCCPAPrivacyString();
                if (privacyString != null && privacyString.length() == 4) {
                    InneractiveAdManager.setUSPrivacyString(privacyString);
                }

                controller.addSWSDKInitEvent(this, null, "DigitalTurbine", InneractiveAdManager.getVersion());
                digitalTurbineInitialized = true;
                MWAdNetController.dtInitialized = true;
            } else {
                String msg;
                if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID) {
                    msg = "Invalid app id";
                } else {
                    msg = "Failed";
                }
                controller.addSWSDKInitEvent(this, msg, "DigitalTurbine", InneractiveAdManager.getVersion());
            }
        });

        mwxDigitalTurbineStarted = true;
    }

    /**
     * Starts Audience Network at most once per process, with data processing options set before
     * init. When the SDK is already initialized, the token fetch starts at once; otherwise
     * onInitialized starts it. FBStarted is set before the try, so an exception here still counts
     * as started.
     */
    private void startFB() {
        if (FBStarted)
            return;
        FBStarted = true;
        try {
            String privacyString = controller.getCCPAPrivacyString();
            if (privacyString != null && privacyString.length() == 4) {
                if (privacyString.charAt(2) == 'Y') {
                    // An opt-out flag of Y switches on Limited Data Use. Every other case clears the
                    // processing options.
                    String[] ldu = new String[1];
                    ldu[0] = "LDU";
                    AdSettings.setDataProcessingOptions(ldu, 1, 1000);
                } else {
                    String[] ldu = new String[0];
                    AdSettings.setDataProcessingOptions(ldu);
                }

            } else {
                String[] ldu = new String[0];
                AdSettings.setDataProcessingOptions(ldu);
            }
            // isInitialized is checked first because another component may already have
            // initialized Audience Network, and in that case only a token is needed.
            if (!AudienceNetworkAds.isInitialized(activity))
                AudienceNetworkAds
                    .buildInitSettings(activity)
                    .withInitListener(this)
                    .initialize();
            else
                controller.getFBToken();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Starts the SDK for each enabled bidder, then the MWX session, which begins once per process.
     * Under max mediation every bidder flag is cleared first, so no SDK starts and no token is
     * sent. nobidfloor is dropped when a postbid delay is set or the adapter is not a bidder.
     * Every path returns true.
     */
    public boolean startNet() {
        precacheFails = 0;
        if (nobidfloor && (postBidDelay > 0 || !bidder)) {
            nobidfloor = false;
            log("cannot use nobidfloor with postbid or non bidder");
        }

        if (controller.maxMediation) {
            sendFBToken = 0;
            sendGoogleToken = false;
            sendUnityToken = 0;
            sendVungleToken = false;
            sendIronSourceToken = false;
            sendChartboostToken = false;
            sendDigitalTurbineToken = false;
            if (initialized)
                return true;
            MWXSettings.startSession(activity, primaryHost);
            initialized = true;
            return true;
        }

        // The FAN token lives on the controller and is shared, so Audience Network is started only
        // when no token is held yet.
        if (sendFBToken == 1 && controller.FBToken == null)
            startFB();

        if (sendGoogleToken)
            startGoogle();

        // getUnityToken here only starts the first async token fetch, so a token can be cached by
        // the time finishRequest asks for one.
        if (sendUnityToken == 1) {
            startUnity();
            getUnityToken();
        }

        if (sendVungleToken)
            startVungle();

        if (sendIronSourceToken)
            startIronSource();

        if (sendChartboostToken)
            startChartboost();

        if (sendDigitalTurbineToken)
            startDigitalTurbine();

        if (initialized)
            return true;
        MWXSettings.startSession(activity, primaryHost);
        initialized = true;
        return true;
    }

    /**
     * Returns an empty string, never null, when no ad is ready or the bidder is unknown.
     */
    public String bidderName() {
        if (!isAdReady())
            return "";
        if (info != null && info.bidderName != null)
            return info.bidderName;
        else
            return "";
    }

    public String addomain() {
        if (info != null && info.adDomain != null && info.adDomain.length() > 0)
            return info.adDomain;
        else
            return null;
    }

    /**
     * Partner and campaign IDs are skipped for hosted events and zero values. For banners, session
     * event 101 takes the latest mwxRequestID, and any other event takes the ID frozen when the
     * banner went on screen. This keeps events for the shown banner separate from a newer banner
     * still loading.
     */
    public void addInfoToSWEvent(HashMap<String, Object> event, boolean hosted) {
        if (info != null && !hosted) {
            if (info.partnerID != 0)
                event.put("mwx_did", info.partnerID);
            if (info.campaignID != 0)
                event.put("mwx_cid", info.campaignID);
        }

        if (banners) {
            String session_event = (String) event.get("mwes_session_event");
            if (session_event != null && session_event.equals("101")) {
                if (mwxRequestID != null)
                    event.put("mwx_ad_request_id", mwxRequestID);
            } else {
                if (bannerMWXRequestID != null)
                    event.put("mwx_ad_request_id", bannerMWXRequestID);
            }
        } else {
            if (mwxRequestID != null)
                event.put("mwx_ad_request_id", mwxRequestID);
        }
    }

    /**
     * The local saveInfo shadows the field of the same name and has nothing to do with refresh
     * state. For banners, info is swapped for bannerInfo while the event is filled, then restored.
     * The early return only happens when both are null, so info is unchanged.
     */
    public void addInfoToEvent(HashMap<String, Object> event) {
        MWMoPubAdInfo saveInfo = info;

        if (banners && bannerInfo != null) {
            info = bannerInfo;
        }
        if (info == null)
            return;

        if (info.adDomain != null)
            event.put("advertiser", info.adDomain);

        if (info.bidderName != null)
            event.put("bidder", info.bidderName);

        if (info.bidPrice != null)
            event.put("bid", info.bidPrice);

        if (info.chargePrice != null)
            event.put("price", info.chargePrice);

        if (info.adType != null)
            event.put("adtype", info.adType);

        info = saveInfo;
    }

    public String getAdResponseInfo() {
        if (info == null)
            return null;
        return info.toString();
    }

    /**
     * Parses the charge price whether or not the ad is still ready, and returns 0 when the price
     * is missing or unparsable. getAdPrice below instead returns 0 for an ad that is not ready,
     * and falls back to the base price when no price is known.
     */
    public double getRealPrice() {
        if (info == null)
            return 0;
        if (info.chargePrice == null)
            return 0;
        try {
            return Double.parseDouble(info.chargePrice);
        } catch (Throwable t) {

        }
        return 0;
    }

    public double getAdPrice() {
        if (info == null)
            return super.getAdPrice();
        if (info.chargePrice == null)
            return super.getAdPrice();
        if (!isAdReady())
            return 0;
        try {
            return Double.parseDouble(info.chargePrice);
        } catch (Throwable t) {

        }
        return super.getAdPrice();
    }

    /**
     * Generates an AdMob query for the current format asynchronously and starts the load from its
     * callback, so finishRequest has already returned. On success, the query becomes the google
     * bidder entry. On failure, Google bidding is turned off for this instance and the ad loads
     * without it. A disabled adapter skips the load. The callback acts on whichever ad object the
     * field holds at that moment.
     */
    private void sendSCARRequest() {
        final long queryStartTime = System.currentTimeMillis();
        Bundle extras = new Bundle();
        extras.putString("query_info_type", "requester_type_2");
        AdRequest adRequest =
                new AdRequest.Builder().setRequestAgent("gbid_for_inhouse")
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        AdFormat adFormat = rewarded ? AdFormat.REWARDED : AdFormat.INTERSTITIAL;

        QueryInfo.generate(activity.getApplicationContext(),
                adFormat,
                adRequest,
                new QueryInfoGenerationCallback() {
                    @Override
                    public void onSuccess(QueryInfo queryInfo) {
                        log("queryInfo request time=" + (System.currentTimeMillis() - queryStartTime));
                        if (!enabled)
                            return;
                        if (rewarded) {
                            MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                            bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                            rewardedAd.addBidderInfo(bidderInfo);
                            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                                rewardedAd.loadAd();
                            else
                                rewardedAd.loadAdFromActivity(activity);
                        } else {
                            MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                            bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                            interstitial.addBidderInfo(bidderInfo);
                            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                                interstitial.loadAd();
                            else
                                interstitial.loadAdFromActivity(activity);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        log("SCAR error: " + error);
                        sendGoogleToken = false;
                        if (!enabled)
                            return;
                        if (rewarded) {
                            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                                rewardedAd.loadAd();
                            else
                                rewardedAd.loadAdFromActivity(activity);
                        } else {
                            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                                interstitial.loadAd();
                            else
                                interstitial.loadAdFromActivity(activity);
                        }
                    }
                }
        );
    }

    /**
     * Same flow for banners. precachingBanners, read when the callback arrives, decides whether
     * the query goes to precacheView followed by precacheAd, or to bannerView followed by loadAd.
     * If the chosen view is null, nothing loads.
     */
    private void sendSCARBannerRequest() {
        final long queryStartTime = System.currentTimeMillis();
        Bundle extras = new Bundle();
        extras.putString("query_info_type", "requester_type_2");
        AdRequest adRequest =
                new AdRequest.Builder().setRequestAgent("gbid_for_inhouse")
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        AdFormat adFormat = AdFormat.BANNER;

        QueryInfo.generate(activity.getApplicationContext(),
                adFormat,
                adRequest,
                new QueryInfoGenerationCallback() {
                    @Override
                    public void onSuccess(QueryInfo queryInfo) {
                        log("queryInfo request time=" + (System.currentTimeMillis() - queryStartTime));
                        if (precachingBanners) {
                            if (!enabled)
                                return;
                            if (precacheView != null) {
                                MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                                bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                                precacheView.addBidderInfo(bidderInfo);
                                precacheView.precacheAd();
                            }
                        } else {
                            if (!enabled)
                                return;
                            if (bannerView != null) {
                                MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                                bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                                bannerView.addBidderInfo(bidderInfo);
                                bannerView.loadAd();
                            }

                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        log("SCAR error: " + error);
                        sendGoogleToken = false;
                        if (precachingBanners) {
                            if (!enabled)
                                return;
                            if (precacheView != null) {
                                precacheView.precacheAd();
                            }
                        } else {
                            if (!enabled)
                                return;
                            if (bannerView != null) {
                                bannerView.loadAd();
                            }

                        }
                    }
                }
        );
    }

    /**
     * Finds the best competing price from the controller's bid price, each normal tier's active
     * ad, a ready fast ad, the below-floor module, and the parked ad during a retain-old refresh.
     * The below-floor price is taken when positive and either nothing else is priced or it is
     * higher. fromWhom tracks the winner for postbid info and is null for the parked ad. An
     * exception keeps the best price reached so far.
     */
    private double getBidFloor() {
        MWAdNetAdapter fromWhom = null;
        double bestPrice = 0;
        try {
            bestPrice = controller.getBidPrice();
            if (bestPrice > 0)
                fromWhom = controller.bidderTier.getActiveAdapter();
            if (controller.tiers != null) {
                for (MWAdNetTier tier : controller.tiers) {
                    if (!tier.isNormalTier())
                        continue;
                    double price = tier.getActiveAdPrice();
                    if (price > bestPrice) {
                        bestPrice = price;
                        fromWhom = tier.getActiveAdapter();
                    }
                }
            }
            if (controller.fastAd != null && controller.fastAd.isAdReady()) {
                double price = controller.fastAd.getAdPrice();
                if (price > bestPrice) {
                    bestPrice = price;
                    fromWhom = controller.fastAd;
                }
            }
            // With bestPrice 0, any positive below-floor price is taken, so 0.20 becomes the best
            // price even though it is below other floors.
            if (controller.belowFloorModule != null) {
                double price = controller.belowFloorModule.getAdPrice();
                if (price > 0.0 && (bestPrice == 0.0 || price > bestPrice)) {
                    bestPrice = price;
                    fromWhom = controller.belowFloorModule;
                }
            }
            // A parked ad worth 1.80 against a best price of 1.50 lifts the floor to 1.80, so the
            // refresh asks for something better than the ad it may replace.
            if (refreshInProgressRetainOld && saveInfo != null && saveInfo.chargePrice != null) {
                double price = Double.parseDouble(saveInfo.chargePrice);
                if (price > bestPrice) {
                    bestPrice = price;
                    fromWhom = null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // bid above the best competing price, by the postbid margin if set
        double bid = bestPrice;
        // With a best price of 2.00, a margin of 10 gives 2.00 + 0.10 * 2.00 = 2.20, and no margin
        // gives 2.01. A price floor of 3.00 above the best price replaces it outright and gets no
        // margin.
        if (priceFloor > bid)
            bid = priceFloor;
        else if (postBidMargin > 0)
            bid += ((double)postBidMargin / 100.0) * bid;
        else
            bid += 0.01;

        // A positive postbidFloor replaces the computed bid entirely, whatever the competition
        // was.
        if (postbidFloor > 0.0)
            bid = postbidFloor;

        // postbidInfo is rebuilt on each call. It stays null unless this is a postbid bidder with
        // a known competitor, and a competing MWX2 adapter also contributes its partner, campaign
        // and request IDs.
        postbidInfo = null;
        try {
            if (postBidDelay > 0 && bidder && fromWhom != null) {
                postbidInfo = new JSONObject();
                postbidInfo.put("cbpsrc", fromWhom.sourceName);
                String adClass = fromWhom.getClass().getSimpleName();
                postbidInfo.put("cbpclass", adClass);
                if (fromWhom.netName.equals("MWX2")) {
                    if (fromWhom.info != null) {
                        if (fromWhom.info.partnerID > 0)
                            postbidInfo.put("cbpmwdid", fromWhom.info.partnerID);
                        if (fromWhom.info.campaignID > 0)
                            postbidInfo.put("cbpmwcid", fromWhom.info.campaignID);
                        if (fromWhom.info.ad_request_id != null)
                            postbidInfo.put("ad_request_id", fromWhom.info.ad_request_id);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bid;
    }

    /**
     * Raises the tier's rewarded floor to the parked ad's price during a retain-old refresh. A
     * parked 1.50 over a tier floor of 1.00 gives 1.50.
     */
    private double getRewardedFloor() {
        double floor = activeTier.getRewardedFloorForAdapter(this);
        if (refreshInProgressRetainOld && saveInfo != null && saveInfo.chargePrice != null) {
            double price = Double.parseDouble(saveInfo.chargePrice);
            if (price > floor)
                floor = price;
        }
        return floor;
    }

    /**
     * Starts an async token fetch unless one is already pending. The shared cache is cleared
     * first, so getVungleToken returns null until the callback stores the new token. A fetch error
     * turns off Vungle bidding for this instance.
     */
    private void requestVungleToken() {
        if (vungleTokenInProgress) {
            log("vungleTokenInProgress");
            return;
        }
        vungleTokenInProgress = true;
        vungleToken = null;
        try {
            VungleAds.getBiddingToken(activity, new BidTokenCallback() {
                public void onBidTokenCollected(String token) {
                    vungleToken = token;
                    vungleTokenInProgress = false;
                }

                public void onBidTokenError(String error) {
                    log("Vungle get token failed: " + error);
                    sendVungleToken = false;
                    vungleToken = null;
                    vungleTokenInProgress = false;
                }
            });
        } catch (Throwable t) {
            controller.logCriticalError("exception getting Vungle token", t);
        }
    }

    /**
     * Returns the token cached by the previous fetch and immediately starts another, which clears
     * the cache. A token therefore goes into one request, and a request sent before the next
     * callback goes without one.
     */
    private String getVungleToken() {
        if (!sendVungleToken)
            return null;
        String token = vungleToken;
        requestVungleToken();
        return token;
    }

    /**
     * Returns the token from the previous fetch, clears it, and asks Unity for a new one for this
     * adapter's format, choosing banner first, then rewarded, then interstitial. The call from
     * startNet returns null and only fills the cache.
     */
    private String getUnityToken() {
        if (sendUnityToken == 0)
            return null;
        String token = unityToken;

        unityToken = null;
        com.unity3d.ads.AdFormat adFormat = banners ? com.unity3d.ads.AdFormat.BANNER :
                rewarded ? com.unity3d.ads.AdFormat.REWARDED :
                        com.unity3d.ads.AdFormat.INTERSTITIAL;
        UnityAds.getToken(new TokenConfiguration(adFormat),
                newToken -> unityToken = newToken);
        return token;
    }

    /**
     * Builds the request extras, replaces the previous ad object, attaches each ready bidder's
     * token, and loads. Google comes last because its query is async: sendSCARRequest starts the
     * load itself and this method returns early. During a refresh with refreshOpt 3, a bidder
     * whose SDK supplied the parked ad is left out of the new request.
     */
    private void finishRequest() {
        HashMap<String, String> extras = new HashMap<>();
        if (rewarded) {
            // mwadslot is the 1-based slot of the next ad. Rewarded uses the MWX impression depth,
            // and other formats use the controller's shown count, so after 2 ads shown it is 3.
            int imps = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED) + 1;
            extras.put("mwadslot", String.valueOf(imps));
        } else {
            int adslot = controller.getAdsShown() + 1;
            extras.put("mwadslot", String.valueOf(adslot));
        }

        // GDPR and consent are always sent as explicit 0 or 1 values, never omitted.
        if (controller.subjectToGDPR)
            extras.put("gdpr", "1");
        else
            extras.put("gdpr", "0");
        if (controller.consentObtained)
            extras.put("consent", "1");
        else
            extras.put("consent", "0");

        if (bidder && controller.winloss > 0) {
            extras.put("winloss", "1");
        }

        // Storage is sent only when both sizes are known and positive.
        long totalspace = controller.getTotalDiskSpace();
        long availspace = controller.getAvailableDiskSpace();
        if (totalspace > 0 && availspace > 0) {
            extras.put("totstorage", String.valueOf(totalspace));
            extras.put("availstorage", String.valueOf(availspace));
        }

        // The FAN token is added only if the controller already holds one. Otherwise a fetch is
        // started for later requests and this one goes without FAN.
        if (sendFBToken > 0) {
            if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                    saveInterstitial.getAdResponse().isFANAd() && refreshOpt == 3) {
                log("refresh request excluding FAN ads");
            } else if (controller.FBToken != null) {
                extras.put("fbtoken", controller.FBToken);
                extras.put("fbappid", appID);
                if (appSignature != null)
                    extras.put("fbbusinessid", appSignature);
                extras.put("fbplacement", zoneID);
            } else {
                log("FAN token not ready");
                controller.getFBToken();
            }
        }

        String privacyString = controller.getCCPAPrivacyString();
        if (privacyString != null && privacyString.length() == 4) {
            extras.put("us_privacy", privacyString);
        }
        // consentDate is in milliseconds and is sent in whole seconds, so 1500 ms becomes 1.
        extras.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

        // swAdRequestFloor is reset for each request. It is set only for a refreshing bidder, a
        // rewarded floor or a plain price floor, and sendWin uses it as the last fallback for the
        // minimum to win.
        swAdRequestFloor = 0;

        if (bidder) {
            double bid = getBidFloor();
            if (bid > 0 && !nobidfloor) {
                extras.put("mwbidprice", String.valueOf(bid));
                if (refreshing) {
                    swAdRequestFloor = bid;
                    log("requesting refreshed ad with floor " + bid);
                }
            }
        } else if (rewarded) {
            // use the tier's rewarded floor when a tier is active, otherwise the price floor
            double floor = activeTier != null ? getRewardedFloor() : priceFloor;
            if (floor > 0) {
                swAdRequestFloor = floor;
                extras.put("mwbidprice", String.valueOf(floor));
            }
        } else {
            if (priceFloor > 0) {
                double bid = priceFloor;
                swAdRequestFloor = bid;
                extras.put("mwbidprice", String.valueOf(bid));
            }
        }

        // Any earlier rewarded object is cleaned up before being replaced. During a retain-old
        // refresh, saveAdState has already moved the live object aside and nulled this field, so
        // the parked ad survives.
        if (rewarded) {
            if (rewardedAd != null)
                rewardedAd.cleanup();
            rewardedAd = MWXRewardable.getRewardable(activity, netID, extras);
            rewardedAd.unityActivity = activity;
            rewardedAd.setListener(this);
            rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            if (postBidDelay > 0)
                rewardedAd.setPostbidInfo(postbidInfo);
            else
                rewardedAd.setPostbidInfo(null);

            // Every bidder below follows the same rules. Its send flag and its SDK's initialized
            // flag must both be set, a null token just leaves it out, and the refreshOpt 3 check
            // skips the bidder that supplied the parked ad.
            if (sendUnityToken == 1 && UnityInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isUnityAd() && refreshOpt == 3) {
                    log("refresh request excluding Unity ads");
                } else {
                    String token = getUnityToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("unity", token, unityPlacement, unityGameID);
                        rewardedAd.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendVungleToken && VungleInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isVungleAd() && refreshOpt == 3) {
                    log("refresh request excluding Vungle ads");
                } else {
                    String token = getVungleToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", token,
                                vunglePlacement, vungleAppID);
                        bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                        rewardedAd.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendIronSourceToken && ironSourceInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isIronSourceAd() && refreshOpt == 3) {
                    log("refresh request excluding IronSource ads");
                } else {
                    // Unlike Unity and Vungle, the IronSource, Chartboost and DigitalTurbine
                    // tokens are fetched synchronously at request time.
                    String token = IronSource.getISDemandOnlyBiddingData(activity);
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("ironsource", token,
                                ironSourcePlacement, ironSourceAppID);
                        bidderInfo.add("sdkver", IronSourceUtils.getSDKVersion());
                        rewardedAd.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendChartboostToken && chartboostInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isChartboostAd() && refreshOpt == 3) {
                    log("refresh request excluding Chartboost ads");
                } else {
                    String token = Chartboost.getBidderToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("chartboost", token,
                                chartboostPlacement, chartboostAppId);
                        bidderInfo.add("appsignature", chartboostSignature);
                        bidderInfo.add("sdkver", Chartboost.getSDKVersion());
                        rewardedAd.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendDigitalTurbineToken && digitalTurbineInitialized) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isDigitalTurbineAd() && refreshOpt == 3) {
                    log("refresh request excluding DigitalTurbine ads");
                } else {
                    String token = BidTokenProvider.getBidderToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("digitalturbine", token,
                                digitalTurbinePlacement, digitalTurbineAppId);
                        bidderInfo.add("sdkver", InneractiveAdManager.getVersion());
                        rewardedAd.addBidderInfo(bidderInfo);
                    }

                }
            }
            // Returning after sendSCARRequest matters: its callback performs the load, and loading
            // here as well would start the ad twice.
            if (sendGoogleToken) {
                if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
                        saveRewardedAd.getAdResponse().isGoogleAd() && refreshOpt == 3) {
                    log("refresh request excluding Google ads");
                } else {
                    sendSCARRequest();
                    return;
                }
            }

            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                rewardedAd.loadAd();
            else
                rewardedAd.loadAdFromActivity(activity);
        } else {
            // The interstitial branch repeats the rewarded sequence, adding below_floor and
            // leaving out the rewarded floor logic.
            if (interstitial != null)
                interstitial.cleanup();
            // below_floor is requested only when no postbidFloor is set. A below-floor response is
            // then handed to the below-floor module by onInterstitialLoaded.
            if (postbidFloor <= 0.0)
                extras.put("below_floor", "1");
            interstitial = MWXInterstitial.getInterstitial(activity, netID, extras);
            interstitial.unityActivity = activity;
            interstitial.setListener(this);
            interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            if (postBidDelay > 0)
                interstitial.setPostbidInfo(postbidInfo);
            else
                interstitial.setPostbidInfo(null);

            if (sendUnityToken == 1 && UnityInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isUnityAd() && refreshOpt == 3) {
                    log("refresh request excluding Unity ads");
                } else {
                    String token = getUnityToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("unity", token, unityPlacement, unityGameID);
                        interstitial.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendVungleToken && VungleInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isVungleAd() && refreshOpt == 3) {
                    log("refresh request excluding Vungle ads");
                } else {
                    String token = getVungleToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", token,
                                vunglePlacement, vungleAppID);
                        bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                        interstitial.addBidderInfo(bidderInfo);
                    }
                }
            }
            if (sendIronSourceToken && ironSourceInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isIronSourceAd() && refreshOpt == 3) {
                    log("refresh request excluding IronSource ads");
                } else {
                    String token = IronSource.getISDemandOnlyBiddingData(activity);
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("ironsource", token,
                                ironSourcePlacement, ironSourceAppID);
                        bidderInfo.add("sdkver", IronSourceUtils.getSDKVersion());
                        interstitial.addBidderInfo(bidderInfo);
                    }
                }
            }
            if (sendChartboostToken && chartboostInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isChartboostAd() && refreshOpt == 3) {
                    log("refresh request excluding Chartboost ads");
                } else {
                    String token = Chartboost.getBidderToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("chartboost", token,
                                chartboostPlacement, chartboostAppId);
                        bidderInfo.add("appsignature", chartboostSignature);
                        bidderInfo.add("sdkver", Chartboost.getSDKVersion());
                        interstitial.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendDigitalTurbineToken && digitalTurbineInitialized) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isDigitalTurbineAd() && refreshOpt == 3) {
                    log("refresh request excluding DigitalTurbine ads");
                } else {
                    String token = BidTokenProvider.getBidderToken();
                    if (token != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("digitalturbine", token,
                                digitalTurbinePlacement, digitalTurbineAppId);
                        bidderInfo.add("sdkver", InneractiveAdManager.getVersion());
                        interstitial.addBidderInfo(bidderInfo);
                    }

                }
            }
            if (sendGoogleToken) {
                if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
                        saveInterstitial.getAdResponse().isGoogleAd() && refreshOpt == 3) {
                    log("refresh request excluding Google ads");
                } else {
                    sendSCARRequest();
                    return;
                }
            }

            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                interstitial.loadAd();
            else
                interstitial.loadAdFromActivity(activity);
        }
    }

    /**
     * Returns false only before the MWX session has started. Otherwise it publishes the MW ID and
     * UID2 token into MWXSettings and clears the last result. It defers finishRequest by 2 s while
     * Unity is still initializing or the FAN token is missing. RequestTask calls finishRequest
     * directly, so after the wait the request goes out with whatever tokens are ready.
     */
    public boolean request() {
        if (!initialized)
            return false;
        MWXSettings.mwid = MWESController.getMWID();
        MWXSettings.uid2Token = controller.getUID2Token();
        adReceived = false;
        info = null;

        if (sendUnityToken == 1 && !UnityInitialized) {
            log("Unity not yet initialized, delaying");
            controller.getHandler().postDelayed(RequestTask, 2000L);
            return true;
        }

        if (sendFBToken > 0 && controller.FBToken == null) {
            log("FAN token not ready, delaying");
            controller.getHandler().postDelayed(RequestTask, 2000L);
            return true;
        }

        // Only the first request of this adapter waits 200 ms; later ones build and load at once.
        if (firstRequest) {
            firstRequest = false;
            controller.getHandler().postDelayed(RequestTask, 200L);
        } else {
            finishRequest();
        }
        return true;
    }

    /**
     * Parks the live ad, its info and both request IDs, then clears the live fields. finishRequest
     * then builds a new object without cleaning up the old one.
     */
    private void saveAdState() {
        saveInterstitial = interstitial;
        saveRewardedAd = rewardedAd;
        saveInfo = info;
        saveAdRequestID = adRequestID;
        saveMWXRequestID = mwxRequestID;
        interstitial = null;
        rewardedAd = null;
        info = null;
    }

    /**
     * Puts the parked ad back as the one to display when a retain-old refresh gets no fill.
     */
    private void restoreAdState() {
        interstitial = saveInterstitial;
        rewardedAd = saveRewardedAd;
        info = saveInfo;
        adRequestID = saveAdRequestID;
        mwxRequestID = saveMWXRequestID;
    }

    /**
     * Uses the same competitor scan as getBidFloor, but leaves out the parked ad and does not
     * track the source. It supplies the price reported with an interstitial's loss.
     */
    private double getHighestPrice() {
        double bestPrice = 0;

        try {
            bestPrice = controller.getBidPrice();
            if (controller.tiers != null) {
                for (MWAdNetTier tier : controller.tiers) {
                    if (!tier.isNormalTier())
                        continue;
                    double price = tier.getActiveAdPrice();
                    if (price > bestPrice) {
                        bestPrice = price;
                    }
                }
            }
            if (controller.fastAd != null && controller.fastAd.isAdReady()) {
                double price = controller.fastAd.getAdPrice();
                if (price > bestPrice) {
                    bestPrice = price;
                }
            }
            if (controller.belowFloorModule != null) {
                double price = controller.belowFloorModule.getAdPrice();
                if (price > 0 && (bestPrice == 0 || price > bestPrice))
                    bestPrice = price;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return bestPrice;
    }

    /**
     * Called once a retain-old refresh gets its new ad, so the parked ad has lost. With win/loss
     * on, the interstitial reports the highest competing price or the controller's highestAdPrice,
     * whichever is larger. Competitors at 1.2 and a highestAdPrice of 1.5 report 1.5. The rewarded
     * ad reports a loss with no price. Listeners are detached before cleanup.
     */
    private void clearSavedState() {
        if (saveInterstitial != null) {
            if (controller.winloss > 0) {
                double floor = getHighestPrice();
                if (controller.highestAdPrice > floor)
                    floor = controller.highestAdPrice;
                if (floor > 0)
                    saveInterstitial.sendLoss(String.valueOf(floor));
                else
                    saveInterstitial.sendLoss("");
            }
            saveInterstitial.setListener(null);
            saveInterstitial.cleanup();
            saveInterstitial = null;
        }
        if (saveRewardedAd != null) {
            if (controller.winloss > 0) {
                saveRewardedAd.sendLoss("");
            }
            saveRewardedAd.setListener(null);
            saveRewardedAd.cleanup();
            saveRewardedAd = null;
        }
        saveInfo = null;
        saveAdRequestID = null;
        saveMWXRequestID = null;
    }

    /**
     * Does nothing while a refresh is running or when no attempts remain. refreshOpt 1 discards a
     * ready ad at once, with an expiry event, a loss report and cleanup, then requests. Options 2
     * and 3 park a ready ad until the new request settles. Any other value cancels the refresh.
     * Both modes record the old price in swRefreshOldPrice.
     */
    public void refresh() {
        log("refresh");
        if (refreshInProgressRetainOld || refreshing)
            return;
        if (attempts < 1) {
            log("no refresh attempts exceeded");
            return;
        }
        refreshed = false;
        refreshing = true;
        // The discard path reports the loss for any nonzero winloss. clearSavedState reports only
        // when winloss is positive.
        if (refreshOpt == 1) {
            if (isAdReady()) {
                if (rewarded)
                    controller.addSWExpirationEvent("rewarded", this, "AD_REFRESH");
                else
                    controller.addSWExpirationEvent("interstitial", this, "AD_REFRESH");
                swRefreshOldPrice = getRealPrice();
                if (info != null && info.chargePrice != null) {
                    log("refresh discarding ad worth " + info.chargePrice + " from " + bidderName());
                }
                if (controller.winloss != 0) {
                    if (rewarded) {
                        rewardedAd.sendLoss("");
                    } else {
                        double floor = getHighestPrice();

                        if (controller.highestAdPrice > floor)
                            floor = controller.highestAdPrice;
                        if (floor > 0)
                            interstitial.sendLoss(String.valueOf(floor));
                        else
                            interstitial.sendLoss("");
                    }
                }
                info = null;
                if (interstitial != null) {
                    interstitial.setListener(null);
                    interstitial.cleanup();
                    interstitial = null;
                }
                if (rewardedAd != null) {
                    rewardedAd.setListener(null);
                    rewardedAd.cleanup();
                    rewardedAd = null;
                }
                adExpired();
            }
            preRequest(activeTier);
        } else if (refreshOpt == 2 || refreshOpt == 3) {
            // With no ready ad there is nothing to park, so the refresh proceeds as a plain
            // request.
            if (isAdReady()) {
                swRefreshOldPrice = getRealPrice();
                refreshInProgressRetainOld = true;
                saveAdState();
            }
            preRequest(activeTier);
        } else {
            refreshing = false;
        }

    }

    /**
     * Returns false while an ad is parked, so the old ad is not shown during a retain-old refresh.
     * An exception from the ad object also gives false.
     */
    public boolean isAdReady() {
        if (refreshInProgressRetainOld)
            return false;
        if (rewarded) {
            if (rewardedAd == null)
                return false;
            try {
                return rewardedAd.isAdReady();
            } catch (Throwable t) {

            }
        } else {
            if (interstitial == null)
                return false;
            try {
                return interstitial.isAdReady();
            } catch (Throwable t) {

            }
        }
        return false;
    }

    /**
     * Runs on the main thread. When showAd returns false, both ad objects are detached and cleaned
     * up so the failed ad is not offered again. An exception leaves them in place and returns
     * false.
     */
    private boolean mainDisplay() {
        boolean value = false;
        try {
            if (rewarded)
                value = rewardedAd.showAd();
            else
                value = interstitial.showAd();
            if (!value) {
                if (interstitial != null) {
                    interstitial.setListener(null);
                    interstitial.cleanup();
                    interstitial = null;
                }
                if (rewardedAd != null) {
                    rewardedAd.setListener(null);
                    rewardedAd.cleanup();
                    rewardedAd = null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return value;
    }

    private double getPrice() {
        if (info != null && info.chargePrice != null) {
            try {
                return Double.parseDouble(info.chargePrice);
            } catch (Throwable t) {

            }
        }
        return 0;
    }

    /**
     * Reports a win only when win/loss is on. For rewarded ads, the charge price and MWX minimum
     * are sent as they are. For interstitials, the minimum is chosen as follows. Example: a charge
     * of 2.0 with an MWX minimum of 1.2 and a second-highest price of 1.5 gives 1.5. A
     * second-highest price of 2.5 gives an empty minimum. An unparsable MWX minimum throws, and no
     * win is sent.
     */
    private void sendWin() {
        try {
            if (controller.winloss == 0)
                return;
            if (rewarded) {
                if (rewardedAd == null)
                    return;
                String min = rewardedAd.getMinToWin();
                String charged = String.valueOf(getPrice());
                rewardedAd.sendWin(charged, min);
            } else {
                if (interstitial == null)
                    return;
                String min = "";
                double charged = getPrice();

                // Order of choice: the MWX minimum when there is no second price or it exceeds the
                // second price. Next, the second price if it does not exceed the charge. Without
                // an MWX minimum or a second price, the request floor is used when it is positive.
                String mwxMin = interstitial.getMinToWin();
                if (mwxMin != null) {
                    double minValue = Double.parseDouble(mwxMin);
                    if (controller.secondHighestAdPrice == 0.0 || minValue > controller.secondHighestAdPrice)
                        min = mwxMin;
                    else if (controller.secondHighestAdPrice <= charged)
                        min = String.valueOf(controller.secondHighestAdPrice);
                } else {
                    if (controller.secondHighestAdPrice > 0.0) {
                        if (controller.secondHighestAdPrice <= charged)
                            min = String.valueOf(controller.secondHighestAdPrice);
                    } else if (swAdRequestFloor > 0.0)
                        min = String.valueOf(swAdRequestFloor);
                }
                String price = String.valueOf(charged);
                interstitial.sendWin(price, min);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns false with no side effects when no ad is ready. Off the main thread it posts
     * mainDisplay to the UI thread and blocks until notified. The win is sent only after a
     * successful show.
     */
    public boolean display() {
        log("display()");
        belowFloor = false;
        if (!isAdReady())
            return false;
        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);
        if (refreshed) {
            log("display of refreshed ad");
            refreshed = false;
        }
        returnValue = false;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            returnValue = mainDisplay();
        } else {
            log("switching to main thread for display");
            Object toSync = new Runnable() {
                public void run() {
                    returnValue = mainDisplay();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            // The caller holds the monitor while posting. The runnable's synchronized block cannot
            // enter until wait releases the monitor, so the notify cannot arrive before the wait
            // starts.
            synchronized (toSync) {
                activity.runOnUiThread((Runnable) toSync);
                try {
                    toSync.wait();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        if (returnValue)
            sendWin();
        return returnValue;
    }

    /**
     * Hands the loaded banner over for display. It becomes displayView, bannerView is emptied for
     * the next load, and the current MWX request ID is frozen for later events about this banner.
     */
    public View getBannerView() {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        bannerMWXRequestID = mwxRequestID;
        return displayView;
    }

    /**
     * Uses the system display density and truncates the fraction. 320 dp at density 2.0 gives 640
     * px, and 50 dp at 1.5 gives 75.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Charge price of the latest loaded banner. It falls back to the base banner price when no
     * price is known.
     */
    public double getBannerPrice() {
        if (info == null)
            return super.getBannerPrice();
        if (info.chargePrice == null)
            return super.getBannerPrice();
        try {
            return Double.parseDouble(info.chargePrice);
        } catch (Throwable t) {

        }
        return super.getAdPrice();
    }

    /**
     * Drops any pending retry and the previous precache banner, then builds a new banner and
     * starts it. When Google bidding is on, the start goes through the Google query. A disabled
     * adapter stops precaching instead.
     */
    public void startBannerPrecache() {
        log("startBannerPrecache");
        try {
            controller.getHandler().removeCallbacks(PrecacheTask);
        } catch (Throwable t) {

        }
        precacheInfo = null;
        if (precacheView != null) {
            precacheView.setListener(null);
            precacheView = null;
        }
        if (!enabled) {
            precachingBanners = false;
            return;
        }
        precachingBanners = true;
        precacheView = prepareBannerView(controller.activity);
        if (sendGoogleToken)
            sendSCARBannerRequest();
        else
            precacheView.precacheAd();
    }

    /**
     * Clearing precachingBanners makes onPrecacheLoaded discard late info and onPrecacheFailed
     * skip the retry.
     */
    public void stopBannerPrecache() {
        log("stopBannerPrecache");
        precachingBanners = false;
        try {
            controller.getHandler().removeCallbacks(PrecacheTask);
        } catch (Throwable t) {

        }
        precacheInfo = null;
        if (precacheView != null) {
            precacheView.setListener(null);
            precacheView = null;
        }
    }

    /**
     * Returns 0 for a missing or unparsable precache price. onPrecacheLoaded treats 0 as "no
     * usable banner".
     */
    public double getPrecachePrice() {
        if (precacheInfo == null)
            return 0;
        if (precacheInfo.chargePrice == null)
            return 0;
        try {
            return Double.parseDouble(precacheInfo.chargePrice);
        } catch (Throwable t) {

        }
        return 0;
    }

    /**
     * Builds a banner with the privacy extras and the plain price floor; banners carry no bidder
     * floor. Vungle, IronSource, Chartboost and DigitalTurbine tokens are added when ready.
     * IronSource is skipped while one of its banners is showing. Unity is not attached to banners,
     * and Google is added by sendSCARBannerRequest. The FAN token goes in only if the controller
     * already holds it.
     */
    public MWXBanner prepareBannerView(Activity activity) {
        LinearLayout.LayoutParams params;
        MWXBanner newBannerView;
        HashMap<String, String> extras = new HashMap<>();
        if (controller.subjectToGDPR)
            extras.put("gdpr", "1");
        else
            extras.put("gdpr", "0");

        if (controller.consentObtained)
            extras.put("consent", "1");
        else
            extras.put("consent", "0");
        extras.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));
        String privacyString = controller.getCCPAPrivacyString();
        if (privacyString != null && privacyString.length() == 4) {
            extras.put("us_privacy", privacyString);
        }
        if (priceFloor > 0.0) {
            double bid = priceFloor;
            extras.put("mwbidprice", String.valueOf(bid));
        }

        // Tablets get 728x90 and other devices 320x50. The same sizes are set in layout pixels
        // here and in dp on the view's width and height fields.
        if (controller.isTablet()) {
            params = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
        } else {
            params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }

        params.gravity = Gravity.CENTER_HORIZONTAL;

        if (sendFBToken > 0 && controller.FBToken != null) {
            extras.put("fbtoken", controller.FBToken);
            extras.put("fbappid", appID);
            if (appSignature != null)
                extras.put("fbbusinessid", appSignature);
            extras.put("fbplacement", zoneID);
        }

        newBannerView = MWXBanner.getBanner(activity, netID, 0, extras);

        if (controller.isTablet()) {
            newBannerView.height = 90;
            newBannerView.width = 728;
        } else {
            newBannerView.height = 50;
            newBannerView.width = 320;
        }

        if (sendVungleToken && VungleInitialized) {
            String token = getVungleToken();
            if (token != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", token,
                        vunglePlacement, vungleAppID);
                bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                newBannerView.addBidderInfo(bidderInfo);
            }

        }

        // IronSource bidding data is not requested while an IronSource banner is already on
        // screen.
        if (sendIronSourceToken && ironSourceInitialized && !MWX2IronSourceBanner.isISBannerAdShowing) {
            String token = IronSource.getISDemandOnlyBiddingData(this.activity);
            if (token != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("ironsource", token,
                        ironSourcePlacement, ironSourceAppID);
                bidderInfo.add("sdkver", IronSourceUtils.getSDKVersion());
                newBannerView.addBidderInfo(bidderInfo);
            }

        }
        if (sendChartboostToken && chartboostInitialized) {
            String token = Chartboost.getBidderToken();
            if (token != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("chartboost", token,
                        chartboostPlacement, chartboostAppId);
                bidderInfo.add("appsignature", chartboostSignature);
                bidderInfo.add("sdkver", Chartboost.getSDKVersion());
                newBannerView.addBidderInfo(bidderInfo);
            }

        }
        if (sendDigitalTurbineToken && digitalTurbineInitialized) {
            String token = BidTokenProvider.getBidderToken();
            if (token != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("digitalturbine", token,
                        digitalTurbinePlacement, digitalTurbineAppId);
                bidderInfo.add("sdkver", InneractiveAdManager.getVersion());
                newBannerView.addBidderInfo(bidderInfo);
            }

        }
        newBannerView.activity = activity;
        newBannerView.setLayoutParams(params);
        newBannerView.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
        newBannerView.setListener(this);
        return newBannerView;
    }

    /**
     * Expected on the main thread; from another thread it logs a critical error but carries on.
     * While precaching, it returns the precached banner or false, and never starts a fresh load.
     * Otherwise it builds a new banner and loads it, through the Google query when enabled.
     * Exceptions return false.
     */
    public boolean getBanner(Activity activity) {
        try {
            MWXSettings.mwid = MWESController.getMWID();
            MWXSettings.uid2Token = controller.getUID2Token();
            log("getBanner");
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
                controller.logCriticalError("getBanner should be called on main thread", null);
            info = null;
            // Using the precached banner cancels its expiry timer first, so PrecacheExpireTask
            // cannot fail a banner that is already in use.
            if (precachingBanners) {
                if (precacheView != null) {
                    log("loading precache banner");
                    try {
                        controller.getHandler().removeCallbacks(PrecacheExpireTask);
                    } catch (Throwable t) {

                    }
                    bannerView = precacheView;
                    bannerView.precacheLoad();
                    precacheView = null;
                    return true;
                }
                return false;
            }

            bannerView = prepareBannerView(activity);
            if (sendGoogleToken)
                sendSCARBannerRequest();
            else
                bannerView.loadAd();
        } catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a displayed banner. Otherwise it removes the banner from its parent,
     * records the dismiss time and the display event, and resets the click flag and bannerInfo.
     */
    public void clearBanner() {
        try {
            log("clearBanner");
            if (displayView != null) {
                ViewGroup parentViewGroup = (ViewGroup) displayView.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(displayView);
                }
                displayView.setListener(null);
                displayView.clearBanner();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
                bannerInfo = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }

    /**
     * Tracks the precached response and updates tdPlacementID. The info is discarded when
     * precaching has stopped or the price is not positive.
     */
    public void onPrecacheLoaded(MWXBanner banner) {
        try {
            AdResponse adResponse = banner.getAdResponse();
            MWMoPubAdInfo info = MWAdTrackMoPub.trackResponse(adResponse);
            precacheInfo = info;
            if (precacheInfo != null)
                tdPlacementID = precacheInfo.adUnit;
            if (!precachingBanners) {
                precacheInfo = null;
                return;
            }
            double price = getPrecachePrice();
            if (price <= 0) {
                precacheInfo = null;
                log("onPrecacheLoaded no price");
                return;
            }
            log("onPrecacheLoaded price=" + price);
            // postDelayed takes milliseconds, so a TTL of 30000 retires the banner 30 s after it
            // loaded, unless getBanner uses it first.
            long ttl = adResponse.getMWXTTL();
            if (ttl > 0) {
                controller.getHandler().postDelayed(PrecacheExpireTask, ttl);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Each failure, including a TTL expiry, counts toward bannerErrors, and the adapter is
     * disabled once the count exceeds attempts.
     */
    public void onPrecacheFailed(MWXBanner banner) {
        log("onPrecacheFailed");
        precacheInfo = null;
        if (++bannerErrors > attempts)
            disableAdapter();
        if (!enabled || !precachingBanners)
            return;
        if (precacheFails < 15)
            precacheFails++;
        // precacheFails is reset only in startNet. The delay therefore grows 1 s per failure: 5 s,
        // then 6 s, up to 19 s after 15 failures.
        controller.getHandler().postDelayed(PrecacheTask, 4000 + (precacheFails * 1000));
    }

    /**
     * In both paths, the earlier info moves to bannerInfo before info takes the new banner's data;
     * while precaching, that data was already tracked in onPrecacheLoaded. The tier is notified,
     * and while precaching the next precache starts after 5 s.
     */
    public void onBannerLoaded(MWXBanner banner) {
        try {
            responseTime = System.currentTimeMillis() - requestStartTime;
            mwxRequestID = banner.getMWXRequestID();
            if (precachingBanners) {
                bannerInfo = info;
                info = precacheInfo;
                precacheInfo = null;
            } else {
                bannerInfo = info;
                info = MWAdTrackMoPub.trackResponse(banner.getAdResponse());
                if (info != null)
                    tdPlacementID = info.adUnit;
            }
            if (info != null && info.bidderName != null)
                log("onBannerLoaded bidder=" + info.bidderName);
            else
                log("onBannerLoaded");
            // A non-empty creative ID replaces adID. An empty one keeps the previous value.
            String creativeId = banner.getAdResponse().getCreativeId();
            if (creativeId != null && !creativeId.isEmpty()) {
                log("creativeId=" + creativeId);
                adID = creativeId;
            }
            if (activeTier != null) {
                activeTier.bannerLoaded(this);
            }
            if (enabled && precachingBanners)
                controller.getHandler().postDelayed(PrecacheTask, 5000);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Drops any precache banner, counts the error toward disabling, and tells the tier. While
     * precaching, it retries after 2 s.
     */
    public void onBannerFailed(MWXBanner banner) {
        try {
            log("onBannerFailed");
            responseTime = System.currentTimeMillis() - requestStartTime;
            mwxRequestID = banner.getMWXRequestID();
            precacheInfo = null;
            if (precacheView != null) {
                precacheView.setListener(null);
                precacheView = null;
            }
            if (++bannerErrors > attempts)
                disableAdapter();

            if (activeTier != null) {
                activeTier.bannerLoadFailed(this);
            }

            if (enabled && precachingBanners)
                controller.getHandler().postDelayed(PrecacheTask, 2000);
        } catch (Throwable t) {
            log("onBannerFailed catch");
            t.printStackTrace();
        }
    }

    /**
     * Only the first click is reported. clearBanner resets the flag when the banner is removed.
     */
    public void onBannerClicked(MWXBanner banner) {
        if (!clicked)
            controller.addSWClickEvent("banner", this);
        clicked = true;
        controller.setNoStartStop();
    }

    public void onBannerExpanded(MWXBanner banner) {
        log("onBannerExpanded");
    }

    public void onBannerCollapsed(MWXBanner banner) {
        log("onBannerCollapsed");
    }

    /**
     * Decides whether a loaded interstitial is kept. It is kept outright when MWXFullCache is 0 or
     * the price is unknown. A below-floor ad is kept only if the below-floor module accepts its
     * price. A rejected ad reports a loss, increments attempts, and fails through
     * onInterstitialFailed, with cacheRejectedPrice set only during that call.
     */
    public boolean shouldCacheAd(MWXInterstitial interstitial) {
        try {
            if (controller.MWXFullCache == 0)
                return true;

            MWMoPubAdInfo adInfo = MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
            if (adInfo == null || adInfo.chargePrice == null)
                return true;

            if (interstitial.isBelowFloor()) {
                boolean cache = controller.belowFloorModule.acceptAd(adInfo.chargePrice);
                if (cache)
                    return true;
                log("below floor ad not cached");
                cacheRejectedPrice = adInfo.chargePrice;
                interstitial.sendLoss("");
                attempts++;
                onInterstitialFailed(interstitial);
                cacheRejectedPrice = null;
                return false;
            }

            // For a bidder with refresh on, the ad must reach the highest competitor.
            // getHighest(true) is used when MWXFullCache is 2; otherwise getHighest(false) is
            // raised by the parked price.
            if (bidder && refreshOpt != 0) {
                double highest;
                if (controller.MWXFullCache == 2) {
                    highest = getHighest(true);
                } else {
                    highest = getHighest(false);
                    if (refreshing && refreshInProgressRetainOld) {
                        if (saveInfo != null && saveInfo.chargePrice != null) {
                            double price = Double.parseDouble(saveInfo.chargePrice);
                            if (price > highest)
                                highest = price;
                        }
                    }
                }
                if (highest <= 0)
                    return true;
                // During a retain-old refresh, beating the parked ad alone is enough. With a
                // highest of 2.0 and a parked 1.0, a new 1.5 is still cached.
                if (Double.parseDouble(adInfo.chargePrice) < highest) {
                    if (refreshing && refreshInProgressRetainOld) {
                        if (saveInfo != null && saveInfo.chargePrice != null &&
                                Double.parseDouble(adInfo.chargePrice) >
                                        Double.parseDouble(saveInfo.chargePrice)) {
                            return true;
                        }
                    }
                    log("do not cache ad " + adInfo.chargePrice + " " + String.valueOf(highest) + " " + sourceName);
                    cacheRejectedPrice = adInfo.chargePrice;
                    interstitial.sendLoss("");
                    attempts++;
                    onInterstitialFailed(interstitial);
                    cacheRejectedPrice = null;
                    return false;
                }
            }
        } catch (Throwable t) {
            controller.logCriticalError("Exception in shouldCacheAd", t);
        }
        return true;
    }

    /**
     * During a retain-old refresh, the old ad, info and request ID are swapped back in just long
     * enough to record the old ad's AD_REFRESH expiry, then the new ad returns. Otherwise the
     * refresh flags settle, the parked ad is released with a loss report, and requestSuccess
     * follows.
     */
    public void onInterstitialLoaded(MWXInterstitial interstitial) {
        log("onInterstitialLoaded");
        try {
            if (refreshing && !interstitial.isBelowFloor() && refreshInProgressRetainOld) {
                MWXInterstitial newInterstitial = this.interstitial;
                this.interstitial = saveInterstitial;
                info = saveInfo;
                String orig = adRequestID;
                adRequestID = saveAdRequestID;
                controller.addSWExpirationEvent("interstitial", this, "AD_REFRESH");
                adRequestID = orig;
                this.interstitial = newInterstitial;
            }
            mwxRequestID = interstitial.getMWXRequestID();
            adReceived = true;
            info = MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
            if (info != null)
                tdPlacementID = info.adUnit;
            String creativeId = interstitial.getAdResponse().getCreativeId();
            if (creativeId != null && !creativeId.isEmpty()) {
                log("creativeId=" + creativeId);
                adID = creativeId;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // A below-floor ad goes to the below-floor module and is reported as a failure of this
        // adapter. belowFloor makes onInterstitialFailed restore a parked ad without recording a
        // request event.
        if (interstitial.isBelowFloor()) {
            responseTime = System.currentTimeMillis() - requestStartTime;
            belowFloor = true;
            controller.belowFloorModule.handOffAd(this, interstitial, info);
            this.interstitial = null;
            onInterstitialFailed(interstitial);
            return;
        }

        // requestInProgress is set again for a refreshed ad before requestSuccess runs.
        if (refreshing) {
            swRefresh = true;
            refreshed = true;
            if (info != null && info.chargePrice != null) {
                if (info.bidderName != null)
                    log("refresh obtained new ad worth " + info.chargePrice + " from " + info.bidderName);
                else
                    log("refresh obtained new ad worth " + info.chargePrice);
            } else
                log("refresh obtained new ad");
            requestInProgress = true;
        } else {
            refreshed = false;
        }
        refreshing = false;
        if (refreshInProgressRetainOld) {
            clearSavedState();
            refreshInProgressRetainOld = false;
        }
        requestSuccess();
    }

    /**
     * Ends in one of three ways. A retain-old refresh restores the parked ad. An ad that was
     * received while no request is in progress is treated as lost, and adExpired runs. Anything
     * else is a normal requestError.
     */
    public void onInterstitialFailed(MWXInterstitial interstitial) {
        mwxRequestID = interstitial.getMWXRequestID();

        if (refreshing) {
            swRefresh = true;
            if (!refreshInProgressRetainOld)
                log("refresh threw away ad with no replacement");
            requestInProgress = true;
        }
        refreshed = false;
        refreshing = false;
        // The failing object's listener is detached before the old ad is restored, so its later
        // events are not received. attempts is decremented, and a NO_FILL request event is
        // recorded unless this was a below-floor handoff.
        if (refreshInProgressRetainOld) {
            log("refresh no new ad, restore old ad");
            if (interstitial != null)
                interstitial.setListener(null);
            restoreAdState();
            refreshInProgressRetainOld = false;
            controller.refreshBidderPrices();
            attempts--;
            requestInProgress = false;
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";
            if (!belowFloor) {
                if (rewarded)
                    controller.addSWRequestEvent(true, "rewarded", this);
                else
                    controller.addSWRequestEvent(true, "interstitial", this);
            }
            return;
        }

        // Here the failure concerns an ad already delivered, not a pending request, so it is
        // handled as expiry.
        if (adReceived && !requestInProgress) {
            log("onInterstitialFailed not in progress");
            adReceived = false;
            rewardedAd = null;
            adExpired();
            return;
        }
        adReceived = false;
        requestError();
    }

    public void onInterstitialShow(MWXInterstitial interstitial) {
    }

    public void onInterstitialShown(MWXInterstitial interstitial) {
    }

    public void onInterstitialClicked(MWXInterstitial interstitial) {
        reportClick();
    }

    public void onInterstitialDismissed(MWXInterstitial interstitial) {
        adDismissed();
    }


    /**
     * cacheOptimized is set only for the duration of the expiry call, so the event is labelled
     * CACHE_OPTIMIZATION.
     */
    public void expireCachedAd() {
        cacheOptimized = true;
        if (rewarded) {
                if (rewardedAd != null) {
                    onRewardableExpired(rewardedAd);
                }
        } else {
            if (interstitial != null) {
                onInterstitialExpired(interstitial);
            }
        }
        cacheOptimized = false;
    }

    /**
     * Ignored when no interstitial is held. Otherwise it records the expiry reason, disposes of
     * the ad and calls adExpired. The field is nulled again after the try, so an exception during
     * cleanup still leaves no ad held.
     */
    public void onInterstitialExpired(MWXInterstitial interstitial) {
        try {
            if (this.interstitial == null)
                return;
            log("onInterstitialExpired");
            if (cacheOptimized)
                controller.addSWExpirationEvent("interstitial", this, "CACHE_OPTIMIZATION");
            else
                controller.addSWExpirationEvent("interstitial", this, "AD_EXPIRATION");
            this.interstitial.setListener(null);
            this.interstitial.cleanup();
            this.interstitial = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        this.interstitial = null;
        adExpired();
    }

    public void onRewardableShow(MWXRewardable rewardable) {
    }

    public void onRewardableShown(MWXRewardable rewardable) {
    }

    public void onRewardableClicked(MWXRewardable rewardable) {
        reportClick();
    }

    public boolean doesNotifyOfReward() {
        return true;
    }

    public void onRewardableDismissed(MWXRewardable rewardable) {
        adDismissed();
    }

    /**
     * Only a reward with a type counts; a reward without a type triggers no reward.
     */
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
        if (reward.getType() != null)
            adRewarded();
    }

    /**
     * Ignored when no rewarded ad is held. Otherwise it records the expiry reason, detaches the
     * listener, drops the ad and calls adExpired.
     */
    public void onRewardableExpired(MWXRewardable rewardable) {
        if (rewardedAd == null)
            return;
        if (cacheOptimized)
            controller.addSWExpirationEvent("rewarded", this, "CACHE_OPTIMIZATION");
        else
            controller.addSWExpirationEvent("rewarded", this, "AD_EXPIRATION");
        rewardedAd.setListener(null);
        rewardedAd = null;
        adExpired();
    }

    /**
     * Mirrors onInterstitialLoaded without a below-floor branch. Everything except requestSuccess
     * is inside the try, so requestSuccess still runs if tracking throws.
     */
    public void onRewardableLoaded(MWXRewardable rewardable) {
        try {
            if (refreshing && refreshInProgressRetainOld) {
                MWXRewardable newReward = rewardedAd;
                rewardedAd = saveRewardedAd;
                info = saveInfo;
                String orig = adRequestID;
                adRequestID = saveAdRequestID;
                controller.addSWExpirationEvent("rewarded", this, "AD_REFRESH");
                adRequestID = orig;
                rewardedAd = newReward;
            }
            mwxRequestID = rewardable.getMWXRequestID();
            adReceived = true;
            info = MWAdTrackMoPub.trackResponse(rewardable.getAdResponse());
            if (info != null)
                tdPlacementID = info.adUnit;
            String creativeId = rewardable.getAdResponse().getCreativeId();
            if (creativeId != null && !creativeId.isEmpty()) {
                log("creativeId=" + creativeId);
                adID = creativeId;
            }
            if (refreshing) {
                swRefresh = true;
                refreshed = true;
                if (info != null && info.chargePrice != null)
                    log("refresh obtained new ad worth " + info.chargePrice);
                else
                    log("refresh obtained new ad");
                requestInProgress = true;
            } else {
                refreshed = false;
            }

            refreshing = false;
            if (refreshInProgressRetainOld) {
                clearSavedState();
                refreshInProgressRetainOld = false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        requestSuccess();
    }

    /**
     * Mirrors onInterstitialFailed. The retain-old path records a NO_FILL event with no
     * below-floor check. The lost-ad path clears both ad fields.
     */
    public void onRewardableFailed(MWXRewardable rewardable) {
        mwxRequestID = rewardable.getMWXRequestID();
        if (refreshing) {
            swRefresh = true;
            if (!refreshInProgressRetainOld)
                log("refresh threw away ad with no replacement");
            requestInProgress = true;
        }
        refreshed = false;
        refreshing = false;
        if (refreshInProgressRetainOld) {
            log("refresh no new ad, restore old ad");
            if (rewardedAd != null) {
                rewardedAd.setListener(null);
                rewardedAd = null;
            }
            restoreAdState();
            refreshInProgressRetainOld = false;
            controller.refreshBidderPrices();
            attempts--;
            requestInProgress = false;
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";
            if (rewarded)
                controller.addSWRequestEvent(true, "rewarded", this);
            else
                controller.addSWRequestEvent(true, "interstitial", this);
            return;
        }

        if (adReceived && !requestInProgress) {
            log("onRewardableFailed not in progress");
            adReceived = false;
            rewardedAd = null;
            interstitial = null;
            adExpired();
            return;
        }
        adReceived = false;
        requestError();
    }

    /**
     * Unity init callback. UnityInitialized lets request stop delaying and lets finishRequest
     * attach Unity tokens.
     */
    public void onInitializationComplete() {
        log("Unity ads init complete");
        UnityInitialized = true;
        sdkStartTime = UnitySdkStartTime;
        sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
        controller.addSWSDKInitEvent(initInstance,null, "Unity", UnityAds.getVersion());
    }

    /**
     * A failed Unity init turns off Unity bidding for this instance, so request no longer waits
     * for it.
     */
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        log("Unity ads initialization failed: " + message);
        sendUnityToken = 0;
        sdkStartTime = UnitySdkStartTime;
        sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
        controller.addSWSDKInitEvent(initInstance,message, "Unity", UnityAds.getVersion());
    }

    /**
     * The token is requested even when init reports a problem; the failure is only logged.
     */
    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
        log("FAN initialized");
        try {
            if (!initResult.isSuccess())
                log("FAN sdk initialization problem: " + initResult.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        controller.getFBToken();
    }
}
