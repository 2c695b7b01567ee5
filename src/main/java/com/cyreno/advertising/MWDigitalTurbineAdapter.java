/*
 * Connects the Inneractive ad SDK to the app's ad-network layer for interstitial, rewarded and
 * banner ads. After adapterInit, startNet either calls initializeDT or, in bidding mode, only
 * marks the SDK as started. The init callback sets MWAdNetController.dtInitialized, and request
 * and getBanner check that flag before they do any work. Full-screen ads go request, then
 * realRequest, then display, with SDK callbacks on this object reporting impressions, clicks,
 * dismissal and reward back to the controller. Banner loads come back through this object's own
 * RequestListener methods to the active tier.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.HashMap;

import org.json.JSONObject;

public class MWDigitalTurbineAdapter extends MWAdNetAdapter implements InneractiveFullscreenAdEventsListenerWithImpressionData,VideoContentListener, InneractiveFullScreenAdRewardedListener, InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener {
    private InneractiveAdSpot interstitialAdSpot;
    private InneractiveAdSpot rewardedAdSpot;
    private InneractiveAdSpot bannerAdSpot;
    private InneractiveAdViewUnitController bannerView;
    private InneractiveAdViewUnitController displayView;
    private String impressionDataString;
    /**
     * Counts failed banner loads. adapterInit sets it to zero, and once it exceeds attempts the
     * adapter is disabled.
     */
    private int bannerErrors;
    /**
     * Set by the first onAdEnteredErrorState after a request, so later error callbacks are ignored
     * and onAdDismissed skips destroying spots; request clears it.
     */
    private boolean errorState;
    private MWAdNetAdapter instance;
    /**
     * rewardDismissed and needReward make adRewarded fire once the ad has closed, in whichever
     * order the SDK sends the reward and dismiss callbacks.
     */
    private boolean rewardDismissed;
    private boolean needReward;
    /**
     * Static, so it is shared by every adapter instance and initializeDT starts the SDK at most
     * once per process.
     */
    private static boolean isInitialized = false;
    /**
     * True from display until dismissal; displayError reports nothing outside that window.
     */
    private boolean displaying;
    /**
     * impressionData is the latest impression. bannerImpressionData keeps the one it replaced when
     * a banner impression arrives; addInfoToEvent reads it.
     */
    private ImpressionData impressionData, bannerImpressionData;

    /**
     * Posted by request while the SDK is still starting. It first removes any other pending copies
     * of itself, then calls realRequest, which does not check dtInitialized again.
     */
    private final Runnable DelayRequestTask = new Runnable() {
        @Override
        public void run()
        {
            try {
                controller.getHandler().removeCallbacks(DelayRequestTask);
                realRequest();
            } catch (Throwable t)  {
                t.printStackTrace();
            }
        }
    };

    /**
     * Every request uses zoneID as the ad request id, so without it the adapter is marked unusable
     * and instance is left unset. netID serves both as the SDK app id and as tdPlacementID.
     */
    public void adapterInit(JSONObject config) {
        netName = "DigitalTurbine";
        tdPlacementID = netID;
        bannerErrors = 0;
        if ( zoneID == null ) {
            unusable = true;
            controller.logConfigError("zoneid missing source="+sourceName);
            return;
        }
        instance = this;
    }

    public void initializeDT(){
        try {
            // isInitialized is set as soon as initialize is called, before its callback runs, so
            // later calls return at once whatever the result.
            if (!isInitialized) {
                log("initializeDigitalTurbine");
                sdkStartTime = System.currentTimeMillis();
                sdkInitTime = sdkStartTime;
                // sdkInitTime holds the start time until the callback replaces it with the elapsed
                // time. On success, privacy settings are applied before dtInitialized unblocks
                // requests.
                InneractiveAdManager.initialize(activity, netID, status -> {
                    if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                        log("DT initialization complete");
                        InneractiveAdManager.useSecureConnections(true);
                        if (controller.subjectToGDPR) {
                            setGdprConsent(controller.consentObtained);
                            // The consent string is passed only when consent was obtained and a
                            // TCF string exists.
                            if (controller.consentObtained && controller.tcfString != null) {
                                setGdprConsentString(controller.tcfString);
                            }
                        }
                        String ccpaString = controller.getCCPAPrivacyString();
                        // Only a string of exactly four characters, the US privacy string format
                        // such as "1YNN", is passed on.
                        if (ccpaString != null && ccpaString.length() == 4)
                            setUSPrivacyString(ccpaString);
                        sdkInitTime = System.currentTimeMillis() - sdkInitTime;
                        controller.addSWSDKInitEvent(this, null, netName, getSDKVersion());
                        MWAdNetController.dtInitialized = true;

                    } else {
                        sdkInitTime = System.currentTimeMillis() - sdkInitTime;
                        String errorCode = "Failed";
                        // Only INVALID_APP_ID gets its own message; every other failed status is
                        // reported as "Failed".
                        if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID)
                            errorCode = "Invalid app id";
                        controller.addSWSDKInitEvent(this, errorCode, netName, getSDKVersion());
                        log("Failed to initialized Digital Turbine SDK");
                    }
                });
                isInitialized = true;
            }
        }  catch (Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public String getSDKVersion() {
        return InneractiveAdManager.getVersion();
    }

    public boolean startNet() {
        // In bidding mode the SDK is not started here, but requests and banners still wait for
        // MWAdNetController.dtInitialized.
        if (controller.digitalTurbineBidding) {
            isInitialized = true;
        } else {
            initializeDT();
             }
        return true;
    }

    public boolean supportsBanners() {
        return true;
    }
    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    /**
     * Clears both spots and the impression data, then builds one full-screen unit with a video
     * content controller and attaches it to a new spot of the type that rewarded selects. The
     * spot's listener keeps the spot on success, or destroys it and calls requestError on failure.
     * Always returns true; exceptions are only printed.
     */
    private boolean realRequest() {
        try {
            interstitialAdSpot = null;
            rewardedAdSpot = null;
            resetImpressionDataVariables();
            controller.updateSounds();
            // Mute is only switched on here; display sets it from controller.sounds again for
            // interstitials.
            if (!controller.sounds) {
                InneractiveAdManager.setMuteVideo(true);
            }
            InneractiveAdRequest request = new InneractiveAdRequest(zoneID);
            InneractiveFullscreenUnitController unitController = new InneractiveFullscreenUnitController();
            InneractiveFullscreenVideoContentController contentController = new InneractiveFullscreenVideoContentController();
            unitController.addContentController(contentController);
            unitController.setRewardedListener(this);
            contentController.setEventsListener(this);

            if ( rewarded) {
                rewardedAdSpot = InneractiveAdSpotManager.get().createSpot();
                rewardedAdSpot.addUnitController(unitController);
                rewardedAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                    @Override
                    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                        rewardedAdSpot = inneractiveAdSpot;
                        requestSuccess();
                    }
                    @Override
                    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                        try {
                            log ( "onInneractiveFailedAdRequest REWARDED: " + inneractiveErrorCode.toString());
                            if ( rewardedAdSpot != null) {
                                rewardedAdSpot.destroy();
                                rewardedAdSpot = null;
                            }
                            requestError();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                rewardedAdSpot.requestAd(request);
            } else {    // interstitial
                interstitialAdSpot = InneractiveAdSpotManager.get().createSpot();
                interstitialAdSpot.addUnitController(unitController);
                interstitialAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                    @Override
                    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                        interstitialAdSpot = inneractiveAdSpot;
                        requestSuccess();
                    }
                    @Override
                    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                        try {
                            log ( "onInneractiveFailedAdRequest " + inneractiveErrorCode.toString());
                            if ( interstitialAdSpot != null) {
                                interstitialAdSpot.destroy();
                                interstitialAdSpot = null;
                            }
                            requestError();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                interstitialAdSpot.requestAd(request);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    /**
     * Resets per-request state, then runs on the main thread. If the SDK is not ready, the task
     * retries once after 1000 ms, for example a request at t=0 fires realRequest at t=1000 whether
     * or not init has finished.
     */
    public boolean request() {
        adID = null;
        errorState = false;
        displaying = false;
        // The direct main-thread path has no catch of its own, while the posted path logs, reports
        // a request error and disables the adapter on an exception.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if ( !MWAdNetController.dtInitialized) {
                log("Request delayed, not yet initialized");
                controller.getHandler().postDelayed(DelayRequestTask, 1000);
            } else {
                realRequest();
            }
            return  true;
        }
        activity.runOnUiThread(() -> {
            try {
                if ( !MWAdNetController.dtInitialized) {
                    log("Request delayed, not yet initialized");
                    controller.getHandler().postDelayed(DelayRequestTask, 1000);
                } else {
                    realRequest();
                }
            } catch (Throwable t) {
                controller.logCriticalError("* exception in request for " + netName, t);
                requestError();
                disableAdapter();
            }
        });
        return true;
    }

    /**
     * Checks only the spot that matches the rewarded flag, so a loaded spot of the other type
     * counts as not ready.
     */
    public boolean isAdReady() {
        if ( rewarded) {
            if (rewardedAdSpot != null && rewardedAdSpot.isReady())
                return true;
        } else {
            if (interstitialAdSpot != null && interstitialAdSpot.isReady())
                return true;
        }
        return false;
    }

    /**
     * Returns false only when no ad is ready, and true once showing starts, even if show later
     * throws. Both reward flags are reset so state from a previous ad cannot trigger a reward.
     */
    public boolean display() {
        if ( !isAdReady()) {
            return false;
        }
        try {
            displaying = true;
            rewardDismissed = false;
            needReward = false;
            controller.setNoStartStop();
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                if (rewarded) {
                    InneractiveFullscreenUnitController ic = (InneractiveFullscreenUnitController) rewardedAdSpot.getSelectedUnitController();
                    ic.setEventsListener(this);
                    ic.show(activity);
                } else {
                    controller.silenceForDSP(netName, null);
                    // Sets mute from the current sound setting right before showing, because
                    // realRequest can only switch mute on.
                    InneractiveAdManager.setMuteVideo(!controller.sounds);
                    InneractiveFullscreenUnitController ic = (InneractiveFullscreenUnitController) interstitialAdSpot.getSelectedUnitController();
                    ic.setEventsListener(this);
                    ic.show(activity);
                }
            } else displayOnUIThread();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    /**
     * Same show logic, posted to the UI thread; display has already returned true by the time it
     * runs.
     */
    private void displayOnUIThread() {
        activity.runOnUiThread(() -> {
            try {
                if (rewarded) {
                    InneractiveFullscreenUnitController ic = (InneractiveFullscreenUnitController) rewardedAdSpot.getSelectedUnitController();
                    ic.setEventsListener(this);
                    ic.show(activity);
                } else {
                    InneractiveAdManager.setMuteVideo(!controller.sounds);
                    InneractiveFullscreenUnitController ic = (InneractiveFullscreenUnitController) interstitialAdSpot.getSelectedUnitController();
                    ic.setEventsListener(this);
                    ic.show(activity);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * For banners it briefly uses the saved bannerImpressionData, fills "bidder", "advertiser" and
     * "price" plus a readable impressionDataString, then restores impressionData. If no data
     * exists, the map and the string are left unchanged.
     */
    public void addInfoToEvent (HashMap<String,Object> map) {
        ImpressionData tmpImpressionData = impressionData;
        if ( banners && bannerImpressionData != null) {   // use the saved banner impression data
            impressionData = bannerImpressionData;
        }
        if ( impressionData == null)
            return;
        impressionDataString = "";
        if (impressionData.getDemandSource() != null) {
            map.put("bidder", impressionData.getDemandSource());
            impressionDataString += "bidder = " + impressionData.getDemandSource();
        }
        if (impressionData.getAdvertiserDomain() != null) {
            map.put("advertiser", impressionData.getAdvertiserDomain());
            impressionDataString += "\nadvertiser = " + impressionData.getAdvertiserDomain();
        }
        if (impressionData.getPricing() != null) {
            // Price is scaled by 1000, so a value of 0.0025 is recorded as "2.5".
            map.put("price", String.valueOf(impressionData.getPricing().getValue() * 1000.0));
            impressionDataString += "\nprice = " + impressionData.getPricing().getValue() * 1000.0;
        }
        // When no bidder line was written, the string starts with a newline: "\nadvertiser = x"
        // becomes "advertiser = x".
        impressionDataString = impressionDataString.replaceFirst("^\n", "");  // strip leading newline
        impressionData = tmpImpressionData;   // restore
    }

    public String getAdResponseInfo() {
        return impressionDataString;
    }

    /**
     * For banners with saved banner data, only that saved data is cleared and the current
     * impression is kept; another call then clears the current one. Example: impressions A then B
     * leave impressionData B and bannerImpressionData A, and the first reset removes only A.
     */
    private void resetImpressionDataVariables() {
        if ( banners) {
            if ( bannerImpressionData != null)
                bannerImpressionData = null;
            else {
                impressionData = null;
                impressionDataString = null;
            }
        } else {
            impressionData = null;
            impressionDataString = null;
        }
    }

    @Override
    public String addomain() {
        if ( impressionData != null)
            return impressionData.getAdvertiserDomain();
        return null;
    }

    /**
     * Moves the loaded banner into displayView, so the next getBanner can build a fresh bannerView
     * without touching the one on screen. Returns null when the spot is not ready or binding
     * throws.
     */
    public View getBannerView() {
        try {
            if ( bannerAdSpot.isReady()) {
                displayTime = System.currentTimeMillis();
                displayView = bannerView;
                bannerView = null;
                displayView.bindView(activeTier.appBannerView);
                return displayView.c;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log("Unable to get banner view");
        }
        return null;
    }

    /**
     * Returns false only before the SDK is initialized. A call off the main thread is logged as
     * critical but still runs, and the load result arrives at this object's RequestListener
     * methods.
     */
    public boolean getBanner(Activity activity) {
        log("getBanner");
        try {
            if ( Looper.getMainLooper().getThread() != Thread.currentThread()) {
                controller.logCriticalError("getBanner should be called on main thread", null);
            }
            if ( !MWAdNetController.dtInitialized) {
                log("Digital Turbine getBanner not yet initialized");
                return false;
            }
            resetImpressionDataVariables();
            requestStartTime = System.currentTimeMillis();
            bannerAdSpot = InneractiveAdSpotManager.get().createSpot();
            bannerView=new InneractiveAdViewUnitController();
            bannerView.setEventsListener(this);
            bannerAdSpot.addUnitController(bannerView);
            InneractiveAdRequest request = new InneractiveAdRequest(zoneID);
            bannerAdSpot.setRequestListener(this);
            bannerAdSpot.requestAd(request);
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Acts only while a banner is shown: it unbinds, detaches the listener, destroys the view and
     * records the display event. Resetting clicked lets the next banner's first click be reported.
     */
    public void clearBanner() {
        try {
        if (displayView != null) {
            displayView.unbindView(activeTier.appBannerView);
            displayView.setEventsListener(null);
            displayView.destroy();
            displayView=null;
            dismissTime = System.currentTimeMillis();
            controller.adDisplayEvent(this);
            resetImpressionDataVariables();
            clicked = false;
        }
        } catch (Throwable t) {
            t.printStackTrace();
            displayView = null;
        }
    }

    /**
     * Reports only while a full-screen ad is displaying, with the ad type taken from rewarded.
     */
    private void displayError (String message) {
        if ( !displaying)
            return;
        if ( message == null)
            message = "error not supplied";
        if ( rewarded)
            controller.addSWDisplayErrorEvent("rewarded", this, message);
        else
            controller.addSWDisplayErrorEvent("interstitial", this, message);
    }

    /**
     * Static pass-throughs to the SDK; the init callback calls them on success.
     */
    public static void setGdprConsent(boolean consent){
        InneractiveAdManager.setGdprConsent(consent);
    }

    public static void setGdprConsentString(String consent){
        InneractiveAdManager.setGdprConsentString(consent);
    }

    public static void setUSPrivacyString(String consent){
        InneractiveAdManager.setUSPrivacyString(consent);
    }

    @Override
    public void onProgress(int totalDurationMs, int positionMs) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onPlayerError() {

    }

    /**
     * For banners the previous impression is moved to bannerImpressionData before being replaced,
     * so addInfoToEvent can report the banner that was shown. adID comes from the creative id.
     */
    public void onAdImpression(InneractiveAdSpot adSpot, ImpressionData impressionData) {
        if (banners) {
            bannerImpressionData = this.impressionData;
        }
        this.impressionData = impressionData;
        adID = impressionData.getCreativeId();
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        // A banner click is sent at most once per banner until clearBanner resets clicked; every
        // full-screen click is reported.
        if ( banners) {
            if ( !clicked)
                controller.addSWClickEvent("banner", instance);
            clicked = true;
        } else
            reportClick();
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
        try {
            log("onAdEnteredErrorState");
            // Handles only the first error of each request, then destroys every spot so none is
            // reused.
            if ( errorState)
                return;
            errorState = true;
            displayError (adDisplayError.getMessage());
            if ( interstitialAdSpot != null) {
                interstitialAdSpot.destroy();
                interstitialAdSpot = null;
            }
            if ( rewardedAdSpot != null) {
                rewardedAdSpot.destroy();
                rewardedAdSpot = null;
            }
            if ( bannerAdSpot != null) {
                bannerAdSpot.destroy();
                bannerAdSpot = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
        try {
            displaying = false;
            // If the reward arrived before dismissal, it is granted here, after adDismissed. When
            // errorState is set, the spots were already destroyed, so cleanup is skipped.
            adDismissed();
            if ( rewarded) {
                rewardDismissed = true;
                if ( needReward)
                    adRewarded();
            }
            if ( errorState)
                return;
            if ( rewardedAdSpot != null) {
                rewardedAdSpot.destroy();
                rewardedAdSpot = null;
            }
            if ( interstitialAdSpot != null) {
                interstitialAdSpot.destroy();
                interstitialAdSpot = null;
            }
            if ( bannerAdSpot != null) {
                bannerAdSpot.destroy();
                bannerAdSpot = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot) {
        // Example: reward then dismiss sets needReward, and onAdDismissed grants it. Dismiss then
        // reward sets rewardDismissed, and the reward is granted here.
        if ( rewardDismissed)
            adRewarded();
        else
            needReward = true;
    }

/////////////// banners //////////////////

    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // Banner load succeeded: keeps the loaded spot, measures from getBanner's requestStartTime
        // and notifies the tier if one is active.
        try {
            bannerAdSpot = inneractiveAdSpot;
            responseTime = System.currentTimeMillis() - requestStartTime;
            if ( activeTier != null)
                activeTier.bannerLoaded(instance);
        } catch (Throwable t){
            t.printStackTrace();
        }
    }
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        try {
            log("onInneractiveFailedAdRequest " + inneractiveErrorCode.toString());
            responseTime = System.currentTimeMillis() - requestStartTime;
            // Failures add up across requests. With attempts set to 3, the fourth failure disables
            // the adapter, and the tier is still notified.
            ++bannerErrors;
            if (bannerErrors > attempts)
                disableAdapter();
            if ( activeTier != null)
                activeTier.bannerLoadFailed(instance);
        } catch (Throwable t){
            t.printStackTrace();
        }
    }
}
