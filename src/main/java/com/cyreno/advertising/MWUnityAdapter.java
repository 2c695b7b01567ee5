package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import org.json.JSONObject;

/**
 * Adapter for Unity Ads interstitial, rewarded and banner ads. The adapter is itself the listener
 * for load, show, banner and init callbacks.
 */
public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsLoadListener, IUnityAdsShowListener, BannerView.IListener, IUnityAdsInitializationListener {

  /**
   * started is static, so the SDK is initialized at most once per process across all instances.
   * displaying is also static: while any instance is showing, isAdReady is false for every
   * instance.
   */
  private static boolean started;
  /**
   * The first netID seen wins. Later sources with a different netID only log a config error and
   * keep the first value.
   */
  protected static String unityAppID;
  private boolean adReady;
  private static boolean displaying;

  /*
   * adapter initializer accepts a JSONObject as input
   */
  public void adapterInit(JSONObject configObj){
    netName = "Unity";
    tdPlacementID = zoneID;

    if (!UnityAds.isSupported()) {
      unusable = true;
      log("Unity ads not supported on device");
      return;
    }
    // An empty zone ID is rejected as well as a null one.
    if(zoneID == null || zoneID.length() <= 0) {
      controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
      unusable = true;
      return;
    }

    checkUnity();
    if(unityAppID == null){
      unityAppID = netID;
    }
    if(!unityAppID.equals(netID)){
      controller.logConfigError("netid mismatch on source: " + sourceName);
    }
  }

  public String getSDKVersion(){
    return UnityAds.getVersion();
  }

  /**
   * Under unityBidding, startup is deferred. request() or getBanner() start the SDK later, unless
   * MWMWX2Adapter has already started it. Always returns true.
   */
  public boolean startNet(){
    if(controller.unityBidding){
      return true;
    }
    realStartNet();
    return true;
  }

  /**
   * Only ever withdraws consent. GDPR consent is withdrawn when the user is subject to GDPR. CCPA
   * consent is withdrawn only when the string's opt-out flag is Y. One MetaData object may be
   * committed twice.
   */
  public void revokeConsent(){
    MetaData mdx = new MetaData(activity);
    if(controller.subjectToGDPR){
      mdx.set("gdpr.consent", false);
      mdx.commit();
    }
    String privacy = controller.getCCPAPrivacyString();
    if (privacy != null && privacy.length() == 4) {
      if (privacy.charAt(2) == 'Y') {
        mdx.set("privacy.consent", false);
        mdx.commit();
      }
    }
  }


  /**
   * Consent metadata is committed before UnityAds.initialize, so the SDK has it at startup. GDPR
   * consent is set only when consent was obtained. Otherwise, including GDPR users without
   * consent, the CCPA string decides: an opt-out flag of Y means false, "1YNN" means true, and
   * anything else leaves it unset.
   */
  private void realStartNet(){
    if(!started){
      started = true;
      sdkStartTime = System.currentTimeMillis();
      // sdkInitTime holds the start timestamp until an init callback turns it into elapsed ms. For
      // example, start 1000 and completion 1350 give 350.
      sdkInitTime = sdkStartTime;
      if (controller.subjectToGDPR && controller.consentObtained) {
        MetaData mdx = new MetaData(activity);
        mdx.set("gdpr.consent", true);
        mdx.commit();
      }
      else {
        String privacy = controller.getCCPAPrivacyString();
        if (privacy != null && privacy.length() == 4) {
          MetaData mdx = new MetaData(activity);
          if (privacy.charAt(2) == 'Y') {
            mdx.set("privacy.consent", false);
            mdx.commit();
          } else if (privacy.equals("1YNN")) {
            mdx.set("privacy.consent", true);
            mdx.commit();
          }
        }
      }
      UnityAds.initialize(activity, netID, false, this);
    }
  }

  @Override
  public void onInitializationComplete() {
    log("Unity ads init complete");
    sdkInitTime = System.currentTimeMillis() - sdkInitTime;
    controller.addSWSDKInitEvent(this, null, netName, getSDKVersion());
  }

  @Override
  public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
    log("Unity ads initialization failed: " + message);
    sdkInitTime = System.currentTimeMillis() - sdkInitTime;
    controller.addSWSDKInitEvent(this, message, netName, getSDKVersion());
  }


  /**
   * Returns false while the SDK is not initialized. true only means a load was issued; the outcome
   * arrives through onUnityAdsAdLoaded or onUnityAdsFailedToLoad.
   */
  public boolean request(){
    adReady = false;
    if(!UnityAds.isInitialized()){
      if(controller.unityBidding) {
        if(!MWMWX2Adapter.mwxUnityStarted) {
          realStartNet();
        }
      }
      return false;
    }
    else {
      UnityAds.load(zoneID, this);
      return true;
    }
  }
  
  public boolean isAdReady(){
    if(displaying){
      return false;
    }
    return adReady;
  }

  public boolean display(){
    if(!isAdReady()) {
      return false;
    }
    // Set before show. It is cleared in onUnityAdsShowComplete.
    displaying = true;
    if(!rewarded) {
      //silence opening activities
      controller.silenceForDSP(netName, null);
    }
    controller.setNoStartStop();
    UnityAds.show(activity, zoneID, this);
    // Cleared so the same loaded ad is not shown twice; a new request is needed.
    adReady = false;
    return true;
  }
  
  /**
   * onUnityAdsAdLoaded is called when Unity Ads is ready to show an ad for the
   * given placement. When this callback is received, it is safe to call Unity
   * Ads' show method.
   *
   * @param placementId
   *            The placement id returned by this callback is the same as the
   *            one passed to load.
   */
  public void onUnityAdsAdLoaded(String placementId) {
    adReady = true;
    requestSuccess();
  }

  /**
   * onUnityAdsFailedToLoad is called whenever Unity Ads can't load an ad for
   * the given placement id. Placement ids unknown to the Unity Ads SDK will
   * trigger this callback.
   *
   * @param placementId
   *            The placement id returned by this callback is the same as the
   *            one passed to load.
   * @param error
   *            UnityAds load error object indicating what failed
   * @param message
   *            String containing details of the error
   */
  public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
    adReady = false;
    log("onUnityAdsFailedToLoad: " + message);
    // NO_FILL is reported as-is. Any other error becomes "ERROR", with the error's name in
    // requestMsgError.
    if(error == UnityAds.UnityAdsLoadError.NO_FILL) {
      requestMsg = "NO_FILL";
    }
    else{
      requestMsg = "ERROR";
      requestMsgError = "" + error;
    }
    requestError();
  }

  /**
   * onUnityAdsShowStart is called whenever Unity Ads has started to show an ad.
   * This event fires on show, and will not fire again until a new ad is shown.
   *
   * @param placementId
   *            The placement id returned by this callback is the same as the
   *            one passed to load.
   */
  public void onUnityAdsShowStart(String placementId) {
  }

  /**
   * onUnityAdsShowFailure is called whenever Unity Ads wants to start a show
   * for an already loaded asset for an unknown reason. This callback results in
   * the asset being unloaded and will need to be loaded again before a show
   * will succeed.
   *
   * @param placementId
   *            The placement id returned by this callback is the same as the
   *            one passed to load.
   * @param error
   *            UnityAds show error object indicating what failed
   * @param message
   *            String containing details of the error
   */
  public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
    // A failed show counts as dismissed, is reported as a display error, and disables the adapter.
    adDismissed();
    if(rewarded) {
      controller.addSWDisplayErrorEvent("rewarded", this, message);
    }
    else{
      controller.addSWDisplayErrorEvent("interstitial", this, message);
    }
    disableAdapter();
  }
  
  /**
   *
   * onUnityAdsShowClick is called whenever a current or an impending show
   * operation is clicked by the user.
   *
   * @param placementId
   *            The placement id returned by this callback is the same as the
   *            one passed to load.
   */
  public void onUnityAdsShowClick (String placementId) {
    reportClick();
  }

  @Override
  public boolean doesNotifyOfReward(){
    return true;
  }

  /**
   * onUnityAdsShowComplete is called whenever Unity Ads has completed showing an ad.
   * This is the last event related to the show operation and will follow after any number of other callbacks,
   * including the possibility of onUnityAdsShowFailure.
   * Following this event the placement will be reset to the Not Available state.
   *
   * @param placementId
   * The placement id returned by this callback is the same as the one passed to load.
   * @param reward
   * describes how the user has completed the show operation
   */
  public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState reward) {
    displaying = false;
    adDismissed();
    // A reward is given only for a rewarded ad that reached COMPLETED. Dismissal is reported
    // first.
    if(rewarded && reward.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)){
      adRewarded();
    }
  }
  
  /**
   * Truncates toward zero. For example, 320 dp at density 2.0 gives 640 px, and 50 dp at density
   * 1.5 gives 75 px.
   */
  private int dpToPx(int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  @Override
  public boolean supportsBanners(){
    return true;
  }

  private BannerView bannerView;
  private BannerView displayView;
  private int bannerErrors;
  
  /**
   * Hands the loaded banner over: it moves into displayView and bannerView is cleared, so
   * clearBanner later removes and destroys exactly the shown view.
   */
  public BannerView getBannerView(){
    displayTime = System.currentTimeMillis();
    displayView = bannerView;
    bannerView = null;
    return displayView;
  }
  
  
  public boolean getBanner(Activity activity) {
    if(!UnityAds.isInitialized()){
      if(controller.unityBidding) {
        if(!MWMWX2Adapter.mwxUnityStarted) {
          realStartNet();
        }
      }
      return false;
    }
    requestStartTime = System.currentTimeMillis();
    LinearLayout.LayoutParams layoutParams;
    // The container is 728x90 dp on tablets and 320x50 dp otherwise. The BannerView itself
    // requests a dynamic size.
    if(controller.isTablet()){
      layoutParams = new LinearLayout.LayoutParams(dpToPx(728),dpToPx(90));
    }
    else{
      layoutParams = new LinearLayout.LayoutParams(dpToPx(320),dpToPx(50));
    }
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    bannerView = new BannerView(activity, zoneID, UnityBannerSize.getDynamicSize(activity));
    bannerView.setLayoutParams(layoutParams);
    bannerView.setListener(this);
    bannerView.load();
    return true;
  }
  
  public void clearBanner() {
    try {
      log("clearBanner");
      if (displayView != null){
        ViewGroup parent = (ViewGroup) displayView.getParent();
        if (parent != null){
          parent.removeView(displayView);
        }
        // The listener is detached before destroy, so the destroyed view sends no more callbacks.
        displayView.setListener(null);
        displayView.destroy();
        displayView = null;
        // The dismiss time and display event are recorded only when a banner was actually
        // displayed.
        dismissTime = System.currentTimeMillis();
        controller.adDisplayEvent(this);
      }
    }
    catch(Throwable t){
      t.printStackTrace();
      bannerView = null;
    }
  }
  
  

  @Override
  public void onBannerLoaded(BannerView bannerAdView) {
    responseTime = System.currentTimeMillis() - requestStartTime;
    if(activeTier != null){
      activeTier.bannerLoaded(this);
    }
  }
  
  

  @Override
  public void onBannerClick(BannerView bannerAdView) {
    // The click event is reported once while clicked stays true.
    if (!clicked) {
      controller.addSWClickEvent("banner", this);
    }
    clicked = true;
    controller.setNoStartStop();
  }
  
  @Override
  public void onBannerFailedToLoad(BannerView bannerAdView,
      BannerErrorInfo errorInfo) {
    try{
      responseTime = System.currentTimeMillis() - requestStartTime;
      // The adapter is disabled once failures exceed attempts. For example, with attempts=3 the
      // fourth failure disables it.
      bannerErrors++;
      if(bannerErrors > attempts) {
        disableAdapter();
      }
      if(activeTier != null){
        activeTier.bannerLoadFailed(this);
      }
    }
    catch(Throwable t){
      log("onBannerFailed exception");
      t.printStackTrace();
    }
  }

  @Override
  public void onBannerLeftApplication(BannerView bannerAdView) {
  }

  @Override
  public void onBannerShown(BannerView bannerAdView) {
  }
  
}
