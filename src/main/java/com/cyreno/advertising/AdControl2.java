/*
 * Gives the app one entry point to a single MWAdNetController held in a static field, so every
 * AdControl2 instance works on the same controller. The five-argument constructor creates that
 * controller, replacing any earlier one, and stamps it with VERSION. Most other methods forward
 * straight to it and need that constructor to have run first. Display methods write the placement
 * into the controller before delegating, and overloads without a placement pass null. A few static
 * setters change MWAdNetController globals directly and can be called before any instance exists.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.cyreno.mwes.MWESController;

import java.util.List;

/**
 *
 * Ad control master class to handle the ad network controller
 *
 */
public class AdControl2 {

    /**
     * Logged and copied into the controller when it is created.
     */
    public static final String VERSION = "3.4.7";

    public static int BuildType;
    /**
     * Shared by all instances; null until the five-argument constructor runs.
     */
    private static MWAdNetController controller;
    /**
     * Holds a UA source that was given before any controller existed; see setUASource.
     */
    protected static String UASource;

    /**
     * Reads the ID from MWESController without going through the ad controller.
     */
    public static String getMWXGlobalID()
    {
        return MWESController.getMWID();
    }

    public static void setBuildType(int type) {
        BuildType = type;
    }

    public static void setAndroidGo() {
        MWAdNetController.AndroidGo = true;
    }

    protected static void setUnity(boolean isUnity, String ver) {
        MWAdNetController.unity = isUnity;
        MWAdNetController.unityVersion = ver;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public AdParams2 getAdParams() {
        return controller.getAdParams();
    }

    public MWAdNetController getController()
    {
        return controller;
    }

    public void setLogging(boolean flag) {
        MWAdNetController.logging = flag;
    }

    /**
     * setUserEmail, revokeConsent, getGender, getAgeRange and getNative check for a missing
     * controller; the other instance methods that use the controller do not.
     */
    public void setUserEmail(String email) {
        if (controller != null) controller.setUserEmail(email);
    }

    public void revokeConsent() {
        if (controller != null) controller.revokeConsent();
    }

    public void setAudioManager(AudioManager audio) {
        controller.audio = audio;
    }

    public String getCachedAdInfo() {
        return controller.getCachedAdInfo();
    }

    public boolean onBackPressed(){
        return controller.onBackPressed();
    }

    public String getGender() {
        if (controller == null) return null;

        return controller.mwGender;
    }

    public String getAgeRange() {
        if (controller == null) return null;

        return controller.mwAgeRange;
    }

    public void allowDemographicAds() {
        controller.allowDemographicAds();
    }

    public int getDisplayTaskDelayTime() {
        return controller.adDelayTime;
    }

    public long getMinTime() {
        return controller.getMinAdTime();
    }

    public boolean getAdWasDisplayed() {
        return controller.adWasDisplayed;
    }

    public boolean isAdDisplaying() {
        return controller.isAdDisplaying();
    }

    public String getSDKVersionFromSource(String source) {
        return controller.getSDKVersionFromSource(source);
    }

    public long getLastAdTime() {
        return controller.lastAdTime;
    }

    public String getLastAdNets() {
        return controller.getLastAdNets();
    }
    public String getLastDisplayAdNetworkName() { return controller.getLastDisplayAdNetworkName(); }

    public String getAdvertisingID() { return controller.deviceAdvertisingID; }

    /**
     * Creates no controller, so an instance made this way uses whatever controller an earlier
     * five-argument construction left in the static field.
     */
    public AdControl2() {

    }

    public AdControl2(MWActivity activity, String name, AdTestListener2 testListener, boolean hasUserConsent, boolean isUserInEEA) {

        // Replaces the shared controller, so instances created earlier now forward to this one
        // too.
        controller = new MWAdNetController(activity, name, testListener, hasUserConsent, isUserInEEA);

        Log.i("AdControl2","Version=" + VERSION);

        controller.version = VERSION;

    }

    public boolean isTimeForAd() {

        return controller.isTimeForAd();
    }

    /**
     * Writes the placement to the controller before delegating; the overload without a placement
     * writes null, replacing any earlier placement.
     */
    public boolean displayAd(String placement) {
        controller.placement = placement;
        return controller.displayAd(true);
    }

    public boolean displayAdTime(int defaultTime, String placement) {
        controller.placement = placement;
        return controller.displayAdTime(defaultTime);
    }

    public boolean displayAd() {
        return displayAd(null);
    }

    public boolean displayAdTime(int defaultTime) {
        return displayAdTime(defaultTime, null);
    }

    /**
     * Internal ads stay at 0 until restoreInternalAds copies defaultInternalAds back.
     */
    public void noInternalAds() {
        controller.internalAds = 0; // disable internal ads
    }

    public void restoreInternalAds() {
        controller.internalAds = controller.defaultInternalAds; // restore default value
    
	}

    public boolean isOfferwallAvailable() { return controller.isOfferwallAvailable(); }
    public boolean displayOfferwall() {
        return controller.displayOfferwall();
    }

    public boolean displayRewardedAd(String placement) {
        controller.placement = placement;
        return controller.displayRewardedAd();
    }

    /**
     * Writes the placement, then asks for a rewarded ad of the named tier.
     */
    public boolean displayRewardedAdWithTierName(String tierName, String placement) { controller.placement = placement; return controller.displayRewardedAd(tierName); }
    public boolean displayRewardedAdWithTierName(String tierName) {
        return displayRewardedAdWithTierName(tierName, null);
    }

    public List<String> getRewardedTierNames() { return controller.getRewardedTierNames(); }

    public boolean displayRewardedAd() { return displayRewardedAd(null); }

    public String getLastRewardedAdNetworkName() { return controller.getLastRewardedAdNetworkName(); }
    public String getLastRewardedAdSourceName() { return controller.getLastRewardedAdSourceName(); }
    public boolean getLastRewardedAdClicked() { return controller.getLastRewardedAdClicked(); }
    public boolean isRewardedAdAvailable() {
        return controller.isRewardedAdAvailable();
    }
    public boolean isRewardedAdAvailable(String tierName) {
    	return controller.isRewardedAdAvailable(tierName);
	}

 	public void activateRewardedAd() {
 		controller.activateReward();
 	} 

    public void activateRewardedAd(String tierName) {
    	controller.activateReward(tierName);
	}

 	/**
 	 * The banner placement is kept apart from the interstitial one, and clearBanner sets it back
 	 * to null after clearing the banner.
 	 */
 	public View getBanner(Activity activity, String placement) {
        controller.placementBanner = placement;
        return controller.getBanner(activity);
    }
    public View getBanner(Activity activity) {
        return getBanner(activity, null);
    }
    public void clearBanner() {
        controller.clearBanner();
        controller.placementBanner = null;
    }
    /**
     * Returns false without touching the request when no controller exists; otherwise sets the
     * native placement and returns the controller's result.
     */
    public boolean getNative(Activity activity, ACNativeAdRequest pRequest, String placement) {
        if (controller == null) {
            return false; // not ready
        }
        controller.placementNative = placement;
        return controller.getNative(activity, pRequest);
    }
    public boolean getNative(Activity activity, ACNativeAdRequest pRequest) { return getNative(activity, pRequest, null); }
    public String getBackupInternalURL() { return controller.backupInternalURL; }

    public String getCurrentInternalURL() { return controller.currentInternalURL;  }

    public String getCurrentInternalKochavaURL() { return controller.currentInternalKochavaURL; }

 	public boolean getInternalAdShowing() { return controller.internalAdShowing; }

	public void setInternalAdShowing(boolean show) {
 		controller.internalAdShowing = show; 
	}

 	public void internalAdDismiss() { controller.internalAdDismiss();}

    //  Set the refresh time for a banner ad
    public void setBannerRefreshTime(int refreshSeconds) {
        controller.setBannerRefreshTime(refreshSeconds);
    }

    /**
     * Passes a null ad type to the controller, while the one-argument overload passes the given
     * type.
     */
    public int getTotalAdsDisplayed() {
        return getTotalAdsDisplayed(null);
    }
    public int getTotalAdsDisplayed(MWAdNetController.AdTypes adType) {
        return controller.getTotalAdsDisplayed(adType);
    }

    public double getTotalAdsRevenue() {
        return getTotalAdsRevenue(null);
    }
    public double getTotalAdsRevenue(MWAdNetController.AdTypes adType) { return controller.getTotalAdsRevenue(adType); }

    public boolean isInterstitialReady() { return controller.isInterstitialReady(); }

    /**
     * Any Throwable from the controller is printed and reported as false, so callers never see an
     * exception from this method.
     */
    public boolean displayInternalRewardedAd() {
        try {
            return controller.displayInternalRewardedAd();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public void optOutCCPA() {
        controller.optOutCCPASaleOfData();
    }

    public void optInCCPA() {
        controller.optInCCPASaleOfData();
    }

    public int getTimeTillNextAd(){ return controller.getTimeTillNextAd(); }

    /**
     * Static, so it works before any instance exists. With a controller, the source is forwarded
     * at once along with the controller's activity; without one, it is kept in UASource.
     */
    public static void setUASource(String source){
        if(controller != null) MWAdNetController.updateUASource(source, controller.activity);
        else AdControl2.UASource = source;
    }
}
