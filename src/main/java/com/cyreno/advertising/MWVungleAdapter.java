/*
 * Connects the Vungle SDK to the shared adapter framework for interstitial, rewarded and banner
 * ads. adapterInit reads the zone and records one app ID shared by all instances. The SDK starts
 * once per process, through startNet, or through request or getBanner when the controller uses
 * bidding, and privacy status is applied when init succeeds. request builds a new rewarded or
 * interstitial ad, and the load callbacks set adReady and report to the base class. display plays
 * the ad, and onAdStart and onAdEnd track displaying. Banners load into a reused FrameLayout and
 * report to activeTier.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BannerAd;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BannerAdSize;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedAdListener, BannerAdListener {
  /**
   * Static, and set before init, so only the first realStartNet call in the process starts the
   * SDK, even if that init later fails.
   */
  private static boolean started;
  /**
   * Taken from the first adapter's netID; it is the ID passed to init.
   */
  protected static String vungleAppID;
  /**
   * Set when the reward callback arrives before dismissal; onAdEnd then pays the reward.
   */
  boolean needReward;
  private InterstitialAd interstitialAd;
  private RewardedAd rewardedAd;
  private BannerAd vungleBanner;
  private FrameLayout bannerView;
  /**
   * True from getBanner's load until its first load callback, so only that pending load reports to
   * the tier.
   */
  private boolean bannerRequested;
  protected boolean displaying;
  /**
   * Failed banner loads, reset only in adapterInit; once the count exceeds attempts the adapter is
   * disabled.
   */
  private int bannerErrors;

  /**
   * The adapter that started init; both init callbacks report their events against it.
   */
  private static MWAdNetAdapter initInstance;
  
  private boolean adReady;

  /*
   * adapter initter accepts a JSONObject as input
   */
  public void adapterInit(JSONObject configObj){
    netName = "Vungle";
    tdPlacementID = zoneID;
    // Only a null zone is rejected; an empty string passes.
    if(zoneID == null){
      unusable = true;
      controller.logConfigError("zoneid missing source=" + sourceName);
      return;
    }
    checkUnity();
    if (vungleAppID == null) {
      vungleAppID = netID;
    }
    // A differing netID is logged, but this adapter stays usable and init still uses the first ID.
    if (!vungleAppID.equals(netID)) {
      controller.logConfigError("netid mismatch on source: " + sourceName);
    }
    bannerErrors = 0;
    adReady = false;
  }

  public String getSDKVersion(){
    return VungleAds.getSdkVersion();
  }


  @Override
  public boolean startNet(){
    displaying = false;
    // Under bidding, startup is deferred to request or getBanner, which skip it if MWMWX2Adapter
    // already started Vungle.
    if(controller.vungleBidding) {
      return true;
    }
    return realStartNet();
  }
  
  public boolean realStartNet(){
    if (!started) {
      started = true;
      sdkStartTime = System.currentTimeMillis();
      sdkInitTime = sdkStartTime;
      initInstance = this;
      VungleAds.init(activity.getApplicationContext(), vungleAppID, new InitializationListener() {
        @Override
        public void onSuccess() {
          log("Vungle initialized");
          // Privacy status is applied only after a successful init. GDPR users get their consent
          // flag, and everyone else falls through to the CCPA string.
          if (controller.subjectToGDPR) {
            if (controller.consentObtained) {
              VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
            }
            else{
              VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
            }
          }
          else{
            String privacy = controller.getCCPAPrivacyString();
            // CCPA is used only when the user is not subject to GDPR. A 4-character string with the
            // opt-out flag Y sets false, "1YNN" sets true, and anything else leaves the status unset.
            if(privacy != null  && privacy.length() == 4){
              if(privacy.charAt(2) == 'Y'){
                VunglePrivacySettings.setCCPAStatus(false);
              }
              else if(privacy.equals("1YNN")){
                VunglePrivacySettings.setCCPAStatus(true);
              }
            }
          }
          // sdkInitTime holds the start timestamp until here and becomes elapsed milliseconds: a
          // start at 1000 with success at 1350 gives 350.
          sdkInitTime = System.currentTimeMillis() - sdkInitTime;
          controller.addSWSDKInitEvent(initInstance, null, netName, getSDKVersion());
        }

        @Override
        public void onError(VungleError vungleError) {
          log("Vungle init failed: " + vungleError.getMessage());
          sdkInitTime = System.currentTimeMillis() - sdkInitTime;
          controller.addSWSDKInitEvent(initInstance, vungleError.getMessage(), netName, getSDKVersion());
        }
      });
    }
    return true;
  }

  /**
   * Only withdraws consent. GDPR users get GDPR status false, and all others get CCPA status false
   * whatever their privacy string.
   */
  public void revokeConsent(){
    if (controller.subjectToGDPR) {
      VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
    }
    else{
      VunglePrivacySettings.setCCPAStatus(false);
    }
  }


  /**
   * Ready requires not displaying, enabled, an ad object for the current mode and a load success
   * since the last request.
   */
  public boolean isAdReady(){
    if(displaying){
      return false;
    }
    if(!enabled){
      return false;
    }
    try {
      if (rewarded) {
        if (rewardedAd != null) {
          return adReady;
        }
      }
      else if (interstitialAd != null) {
        return adReady;
      }
    }
    catch(Throwable t){}
    return false;
  }



  public boolean request() {
    // Cleared first so an earlier ad is not reported ready while a new one loads.
    adReady = false;
    if (!VungleAds.isInitialized()) {
      log("request: not yet initialized");
      if (controller.vungleBidding) {
        if(!MWMWX2Adapter.mwxVungleStarted) {
          realStartNet();
        }
      }
      return false;
    }
    displaying = false;
    AdConfig config = new AdConfig();
    // Rewarded ads keep the back button disabled at first, and interstitials allow it. Each call
    // replaces the previous ad object.
    if(rewarded) {
      config.setBackButtonImmediatelyEnabled(false);
      rewardedAd = new RewardedAd(activity, zoneID, config);
      rewardedAd.setAdListener(this);
      rewardedAd.load(null);
    }
    else {
      config.setBackButtonImmediatelyEnabled(true);
      interstitialAd = new InterstitialAd(activity, zoneID, config);
      interstitialAd.setAdListener(this);
      interstitialAd.load(null);
    }
    return true;
  }


  public boolean display(){
    if(!isAdReady()){
      return false;
    }
    // Cleared so a reward left pending from an earlier show cannot pay out for this one.
    needReward = false;
    if(!rewarded) {
      //silence opening activities
      controller.silenceForDSP(netName, null);
    }
    controller.setNoStartStop();
    if(rewarded) {
      if(!rewardedAd.canPlayAd()){
        return false;
      }
      rewardedAd.play(activity);
    }
    else {
      if(!interstitialAd.canPlayAd()){
        return false;
      }
      interstitialAd.play(activity);
    }
    return true;
  }


  @Override
  public void onAdEnd(BaseAd baseAd) {
    displaying = false;
    // Banner end events skip full-screen dismissal and reward handling.
    if(banners){
      return;
    }
    adDismissed();
    adReady = false;
    // Pays a reward whose callback arrived while the ad was still showing.
    if(rewarded && needReward){
      needReward = false;
      adRewarded();
    }
  }
  
  @Override
  public void onAdStart(BaseAd baseAd) {
    displaying = true;
  }
  
  @Override
  public void onAdLoaded(BaseAd baseAd) {
    // The creative ID is recorded as adID for banner and full-screen loads alike.
    String creativeID = baseAd.getCreativeId();
    adID = creativeID;

    adReady = true;
    if (banners) {
      if (bannerRequested) {
        bannerRequested = false;
        if(activeTier != null){
          activeTier.bannerLoaded(this);
        }
      }
    }
    else{
      requestSuccess();
    }
  }

  @Override
  public void onAdFailedToLoad(BaseAd baseAd, VungleError adError) {
    try {
      displaying = false;
      adReady = false;
      if(adError != null && adError.getMessage() != null){
        log("onError: " + adError.getLocalizedMessage());
      }
      if (banners) {
        if (bannerRequested) {
          bannerRequested = false;
          vungleBanner = null;
          bannerErrors++;
          // With attempts 2, the third failure since adapterInit disables the adapter.
          if (bannerErrors > attempts) {
            disableAdapter();
          }
          if (activeTier != null) {
            activeTier.bannerLoadFailed(this);
          }
        }
      } else {
        // A full-screen failure is reported only while the base class still has a request in
        // progress.
        if(requestInProgress) {
          requestError();
        }
      }
    }
    catch(Exception e){}

  }
  
   @Override
  public void onAdRewarded(BaseAd baseAd) {
    // If the ad was already dismissed, the reward is paid now; otherwise onAdEnd pays it.
    if(dismissed){
      adRewarded();
    }
    else{
      needReward = true;
    }
  }
  @Override
  public void onAdClicked(BaseAd baseAd) {
    if (banners) {
      // A banner click is logged once; clearBanner resets clicked for the next banner.
      if (!clicked) {
        controller.addSWClickEvent("banner", this);
      }
      clicked = true;
    } else {
      reportClick();
    }
  }
  
  @Override
  public boolean doesNotifyOfReward(){
    return true;
  }

  @Override
  public void onAdImpression(BaseAd baseAd) {}

  @Override
  public void onAdLeftApplication(BaseAd baseAd) {}



  public boolean supportsBanners(){
    return true;
  }


  /**
   * Puts the loaded banner's view into the container and returns the container, or null if no
   * banner exists; displayTime is stamped either way.
   */
  public View getBannerView(){
    displayTime = System.currentTimeMillis();
    if(vungleBanner != null) {
      bannerView.addView(vungleBanner.getBannerView());
      return bannerView;
    }
    return null;
  }


  /**
   * Scales by screen density and truncates: at density 2.0, 320 dp gives 640 px.
   */
  private int dpToPx(int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  public boolean getBanner(Activity activity) {
    try {
      log("getBanner");
      // A call off the main thread is logged as critical, but the load still goes ahead.
      if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
        controller.logCriticalError("getBanner should be called on main thread", null);
      }
      // One banner at a time; clearBanner must null vungleBanner before another load can start.
      if (vungleBanner != null) {
        log("Vungle banner already showing");
        return false;
       }
      if (!VungleAds.isInitialized()) {
        log("Vungle not yet initialized");
        if (controller.vungleBidding) {
          if(!MWMWX2Adapter.mwxVungleStarted) {
            realStartNet();
          }
        }
        return false;
      }

      if (bannerView == null) {
        bannerView = new FrameLayout(controller.getActivity(),null);
        bannerView.setHorizontalScrollBarEnabled(false);
        bannerView.setVerticalScrollBarEnabled(false);
        if (controller.isTablet()) {
          bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
        } else {
          bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
        }
      }

      // Tablets get a leaderboard and others a standard banner, matching the 728x90 and 320x50
      // container sizes above.
      if (controller.isTablet()) {
        vungleBanner = new BannerAd(this.activity, zoneID, BannerAdSize.BANNER_LEADERBOARD);
      } else {
        vungleBanner = new BannerAd(this.activity, zoneID, BannerAdSize.BANNER);
      }
      // Set before load so the load callbacks recognise this request.
      bannerRequested = true;
      vungleBanner.setAdListener(this);
      vungleBanner.load(null);
    }
    catch(Throwable t){
      log("Exception in getBanner");
      t.printStackTrace();
      return false;
    }
    return true;
  }

  public void clearBanner() {
    try {
      log("clearBanner");
      if (vungleBanner != null) {
        // drop the finished banner's view from the reused container
        bannerView.removeAllViews();
        // The banner is finished only after its view has left the container.
        vungleBanner.finishAd();
        vungleBanner = null;
        dismissTime = System.currentTimeMillis();
        controller.adDisplayEvent(this);
        clicked = false;
      }
    }
    catch(Throwable t){
      t.printStackTrace();
      // On failure the banner reference is dropped so getBanner can load again.
      vungleBanner = null;
    }
  }

  @Override
  public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {
    log("onAdFailedToPlay");
    // A failed play counts as a dismissal, is logged as a display error for the current mode and
    // disables the adapter.
    adDismissed();
    adReady = false;
    if (rewarded) {
      controller.addSWDisplayErrorEvent("rewarded", this, vungleError.getMessage());
    }
    else {
      controller.addSWDisplayErrorEvent("interstitial", this, vungleError.getMessage());
    }
    disableAdapter();
  }

}
