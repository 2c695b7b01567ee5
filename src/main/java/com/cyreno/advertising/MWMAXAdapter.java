/*
 * Connects the ad controller to the AppLovin MAX SDK for interstitial, rewarded and banner ads.
 * startNet sets up the SDK once per process and shares static flags across all instances. It
 * applies consent and do-not-sell settings first. Before initialization finishes, request and
 * getBanner post a delayed retry task on the controller's handler; after it, they load at once.
 * The MAX listener callbacks record the price, network and DSP of loaded ads and report success,
 * failure, dismissal, clicks and rewards through the base adapter methods. refresh destroys the
 * current ad and calls preRequest again, and the refreshing flag carries that state into the next
 * load callback.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Adapter for Applovin SDK
 * 
 */
public class MWMAXAdapter extends MWAdNetAdapter	implements MaxAdListener, MaxRewardedAdListener, MaxAdRequestListener, MaxAdViewAdListener {
	
	/**
	 * Shared by every instance: initStarted makes startNet run SDK setup only once, and
	 * initialized turns true only in the SDK's init callback and gates all loading.
	 */
	static private boolean initStarted, initialized;
	/**
	 * The instance that first started the SDK; the init callback reports the init event against
	 * it.
	 */
	static private MWAdNetAdapter initInstance;
	
	/**
	 * Comma-joined zone IDs of each instance whose adapterInit succeeded, for example "a,b" after
	 * zones a then b. startNet hands the value over once, so zones added after that call are not
	 * passed to the SDK.
	 */
	static protected String adUnitIDs;
	
	private MaxInterstitialAd	interstitialAd;
	private MaxRewardedAd   	rewardedAd;
	private MaxAdView 			bannerView, displayView;

	/**
	 * The reward and hide callbacks may arrive in either order; these two flags make adRewarded
	 * fire only after both have happened.
	 */
	private boolean needReward, rewardDismissed;
	/**
	 * refreshing is set while a reload started by refresh is pending; refreshed records that the
	 * last successful load came from a refresh.
	 */
	private boolean refreshing, refreshed;
	/**
	 * Banner load failures since adapterInit; once the count exceeds attempts the adapter is
	 * disabled.
	 */
	private int bannerErrors;
	/**
	 * Price of the loaded ad as revenue times 1000, reset to zero before each request and after a
	 * failed load.
	 */
	private double adPrice;
	private String adDSP, adNetwork;
	
	public boolean supportsBanners() {
		return true;
	}
	
	public boolean supportsBidder() {
		return true;
	}
	
	public boolean supportsPostbidMargins() {
		return true;
	}
	
	public int supportsRVBidder() {
		return 1;
	}
	
	/**
	 * Without a zone ID the adapter is marked unusable and adds nothing to the shared ID list.
	 */
	public void adapterInit(JSONObject params) {
		
		netName = "MAX";
		
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}
		
		tdPlacementID = zoneID;
		
		if (adUnitIDs == null)
			adUnitIDs = zoneID;
		else
			adUnitIDs += ("," + zoneID);
		
		bannerErrors = 0;
	}
	
	public String getSDKVersion() {
		try {
			return AppLovinSdk.VERSION;
		}
		catch (Throwable t) {			
		}
		return "error";
	}

	public void	revokeConsent()	{
		if (controller.subjectToGDPR)
			AppLovinPrivacySettings.setHasUserConsent(false, activity);
		AppLovinPrivacySettings.setDoNotSell(true, activity);
	}
	
	public boolean preemptDeadman() {
		if (declaredClassName.equals("MWMAXMediationAdapter"))
			return true;
		return false;
	}
	
	/**
	 * Reports zero while no ad is ready, so a stale price is not offered for a missing ad;
	 * getRealPrice returns the stored value regardless.
	 */
	public double getAdPrice() {
		if (!isAdReady())
			return 0;
		return adPrice;
	}
	
	public double getRealPrice() {
		return adPrice;
	}
	
	/**
	 * The bidder is written as network:DSP, or only the network when there is no DSP; bidderName
	 * uses a dash instead and returns an empty string unless an ad is ready.
	 */
	public void addInfoToEvent(HashMap<String, Object> placement) {
		if (adNetwork != null) {
			if (adDSP != null)
				placement.put("bidder", adNetwork + ":" + adDSP);
			else
				placement.put("bidder", adNetwork);
		}
		placement.put("price", String.valueOf(adPrice));
	}
	
	public String bidderName() {
		if (isAdReady() && adNetwork != null) {
			if (adDSP != null)
				return adNetwork + "-" + adDSP;
			return adNetwork;
		}
		return "";
	}

	/**
	 * Returns false only when the controller flags the separate AppLovin integration as active;
	 * after the first call every later call returns true without doing anything.
	 */
	public boolean startNet() {
		
		String privString;
		
		if (controller.AppLovinActive) {
			log("AppLovin is active cannot start MAX");
			return false;
		}

		if (initStarted)
			return true;
		
		initStarted = true;
		
		sdkStartTime = System.currentTimeMillis();
		// sdkInitTime holds the start time until the init callback turns it into the elapsed init
		// duration.
		sdkInitTime = sdkStartTime;
		initInstance = this;
		
	    AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(netID, activity)
	            .setMediationProvider("max")
	            .build();
	    
		AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
		
		AppLovinSdkSettings alSettings = AppLovinSdk.getInstance(activity).getSettings();
		alSettings.setExtraParameter("disable_b2b_ad_unit_ids", adUnitIDs);
		
		alSettings.setVerboseLogging(false);
				
		// Under GDPR, consent follows the controller's consent flag; otherwise consent is set to
		// true and do-not-sell is taken from the CCPA string.
		if (controller.subjectToGDPR) {
			
			if (controller.consentObtained) {
				AppLovinPrivacySettings.setHasUserConsent(true, activity);
			} 
			else {
				AppLovinPrivacySettings.setHasUserConsent(false, activity);
			}
			
		}
		else {
			AppLovinPrivacySettings.setHasUserConsent(true, activity);
			privString = controller.getCCPAPrivacyString();
			// Only a 4-character CCPA string changes do-not-sell: an opt-out flag of Y sets it and
			// any other 4-character value clears it. Null or other lengths leave it untouched.
			if (privString != null && privString.length() == 4) {
				if (privString.charAt(2) == 'Y') {
					AppLovinPrivacySettings.setDoNotSell(true, activity);
				}
				else {
					AppLovinPrivacySettings.setDoNotSell(false, activity);
				}
			}
		}
		
		// Initialization is asynchronous: initialized stays false, and requests keep being
		// deferred, until this callback runs.
		AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
			@Override
	        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
				 
				AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);	
				
				initialized = true;
				sdkInitTime = System.currentTimeMillis() - sdkInitTime;
				controller.addSWSDKInitEvent(initInstance, null, netName, getSDKVersion());
				log("MAX sdk initialized");
	        }
        });
		
		return true;
	}
	
	/**
	 * Takes the highest of the controller's bid price, the active price of each normal tier, a
	 * ready fast ad and the below-floor module. If priceFloor is higher it is used unchanged;
	 * otherwise the best price is raised by postBidMargin percent, or by 0.01 without a margin.
	 * Example: best 2.00 with margin 10 gives 2.20, and with no margin 2.01. A positive
	 * postbidFloor overrides the whole result.
	 */
	private double getBidFloor()  {
		
		double price = 0;
		
		try {
			
			price = controller.getBidPrice();
			
			if (controller.tiers != null)
				for (MWAdNetTier    tier : controller.tiers)	 {
					if (tier.isNormalTier()) {
						double 		p;
					
						p = tier.getActiveAdPrice();
						if (p > price)
							price = p;
					}
				}
			
			if (controller.fastAd != null && controller.fastAd.isAdReady()) {
				double p = controller.fastAd.getAdPrice();
				if (p > price)
					price = p;
			}

			if (controller.belowFloorModule != null)  {
				double p = controller.belowFloorModule.getAdPrice();
				if (p > 0 && (price == 0 || p > price))
					price = p;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		if (priceFloor > price)
			price = priceFloor;
		else {
			if (postBidMargin > 0)
				price += ((double)postBidMargin/100) * price;
			else
				price += 0.01;
		}

		if (postbidFloor > 0)
			price = postbidFloor;
		
		return price;
	}
	
	/**
	 * Returns false only before initialization. Otherwise it clears the price, creates an ad with
	 * this adapter as listener and starts the load; the result arrives later through onAdLoaded or
	 * onAdLoadFailed.
	 */
	private	boolean realRequest() {
		
		if (!initialized)  {
			log("not initialized");
			return false;
		}
			
		adPrice = 0;
		swAdRequestFloor = 0;
		
		if (rewarded) {
			rewardedAd = MaxRewardedAd.getInstance(zoneID, activity);
			rewardedAd.setListener(this);
			
			double floor = priceFloor;
			// A tier can override the rewarded floor for this adapter, and the floor parameter is
			// sent only when it is positive.
			if (activeTier != null)
				floor = activeTier.getRewardedFloorForAdapter(this);
			
			if (floor > 0) {
				swAdRequestFloor = floor;
				rewardedAd.setExtraParameter("jC7Fp", String.valueOf(floor));
			}
			
			rewardedAd.setExtraParameter("disable_auto_retries", "true");
			rewardedAd.loadAd();
		}
		else {
			
			interstitialAd = new MaxInterstitialAd(zoneID, activity);
			interstitialAd.setListener(this);
			interstitialAd.setRequestListener(this);
			
			// Bidding interstitials use getBidFloor, and priceFloor applies only when that result
			// is not positive; swAdRequestFloor records the floor sent, or zero if none.
			if (bidder) {
				double floor = getBidFloor();
				if (floor > 0) {
					log("*** MAX floor="+floor);
					swAdRequestFloor = floor;
					interstitialAd.setExtraParameter("jC7Fp", String.valueOf(floor));
				}
				else if (priceFloor > 0) {	
					swAdRequestFloor = priceFloor;
					interstitialAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
				}
			}
			else if (priceFloor > 0) {
				swAdRequestFloor = priceFloor;
				interstitialAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
			}
		
			interstitialAd.setExtraParameter("disable_auto_retries", "true");
			interstitialAd.loadAd();
		}

		return true;
	}

	/**
	 * Deferred retry posted by request while the SDK is not ready. It first clears any pending
	 * copy of itself, and if the SDK is still not initialized it reports requestError.
	 */
	private Runnable GetAdTask = new Runnable() {
			public void run() { 
				try { controller.getHandler().removeCallbacks(GetAdTask); } catch (Throwable t) {}
				
				try {
					if (realRequest() == false)
						requestError();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			};
	};
		
	/**
	 * Before initialization, returns true and schedules GetAdTask in 3000 ms, so the caller sees
	 * the request as pending.
	 */
	public boolean request() {
		
		if (!initialized)  {
			log("not initialized");
			controller.getHandler().postDelayed(GetAdTask, 3000);
			return true;
		}
		
		return realRequest();
	}
	
	public boolean doesNotifyOfReward() {
		return true;
	}
	
	/**
	 * Skipped while a refresh is pending or attempts is below 1. A ready ad is reported as expired
	 * before it is thrown away. The old ad object is then detached and destroyed, and preRequest
	 * starts a new load with the active tier.
	 */
	public void	refresh() {
		
		log("refresh");
		
		if (refreshing)
			return;
		
		if (attempts < 1) {
			log("no refresh attempts exceeded");
			return;
		}
		
		if (isAdReady()) {
			if (rewarded)
				controller.addSWExpirationEvent("rewarded", this, "AD_REFRESH");
			else
				controller.addSWExpirationEvent("interstitial", this, "AD_REFRESH");
		}

		refreshed = false;
		
		if (rewarded) {
			if (rewardedAd != null) {
				try {
					rewardedAd.setListener(null);
					rewardedAd.setRequestListener(null);
					rewardedAd.destroy();
					rewardedAd = null;
				
					// refreshing is set only after destroy returns; if destroy throws, this
					// refresh never calls preRequest.
					refreshing = true;
					preRequest(activeTier);
				}
				catch (Throwable t)  {
					t.printStackTrace();
				}
			}
			else {
				try {
					refreshing = true;
					preRequest(activeTier);
				}
				catch (Throwable t)  {
					t.printStackTrace();
				}
			}
		}
		else {
			if (interstitialAd != null)  {
				try {
					interstitialAd.setListener(null);
					interstitialAd.setRequestListener(null);
					interstitialAd.destroy();
					interstitialAd = null;
				
					refreshing = true;
					preRequest(activeTier);
				}
				catch (Throwable t)  {
					t.printStackTrace();
				}
			}
			else {
				try {
					refreshing = true;
					preRequest(activeTier);
				}
				catch (Throwable t)  {
					t.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Checks only the ad object that matches the rewarded mode; false before initialization or
	 * when nothing was created.
	 */
	public boolean	isAdReady() {
		
		if (!initialized)
			return false;

		if (rewarded) {
			if (rewardedAd != null) 
				return rewardedAd.isReady();
		}
		else if (interstitialAd != null)
			return interstitialAd.isReady();
		
		return false;
	}

	/**
	 * Clears the reward pairing flags before showing. Interstitials are muted when the controller
	 * has sounds off; rewarded ads are unmuted in every case.
	 */
	public boolean	display() {

		needReward = false;
		rewardDismissed = false;
		
		if (!isAdReady())
			return false;
		
		controller.setNoStartStop();
		
        if (!rewarded && !controller.sounds) {
        	controller.silenceForDSP(netName, null);
			AppLovinSdk.getInstance(activity).getSettings().setMuted(true);
        }
        else
			AppLovinSdk.getInstance(activity).getSettings().setMuted(false);
        
		if (rewarded)
			rewardedAd.showAd();
		else
			interstitialAd.showAd();
		
		return true;
	}

	/**
	 * Example: revenue 0.0025 gives adPrice 2.5. Banner loads only notify the tier and skip
	 * request bookkeeping.
	 */
	public void onAdLoaded(MaxAd ad) {

		adPrice = ad.getRevenue() * 1000;
		adNetwork = ad.getNetworkName();
		adDSP = ad.getDspId();
		adID = ad.getCreativeId();
		
		if (adNetwork == null)
			log("onAdLoaded price=" + adPrice);
		else
			log("onAdLoaded price=" + adPrice + " adNetwork=" + adNetwork);
		
		if (banners) {
			if (activeTier != null)
				activeTier.bannerLoaded(this);
			return;
		}
		
		// A load that follows refresh sets swRefresh and requestInProgress before requestSuccess
		// is called.
		if (refreshing) {
			swRefresh = true;
			refreshed = true;
			requestInProgress = true;
		}
		else
			refreshed = false;
		
		refreshing = false;
		
		requestSuccess();
	}

	public void onAdDisplayed(MaxAd ad) {
	}

	/**
	 * Logged as a display error for the current format and then handled like a dismissal.
	 */
	public void onAdDisplayFailed(MaxAd ad, MaxError error) {
		log("onAdDisplayFailed");
		if (banners)
			return;
	
		if (rewarded)
			controller.addSWDisplayErrorEvent("rewarded", this, error.getMessage());
		else
			controller.addSWDisplayErrorEvent("interstitial", this, error.getMessage());
		adDismissed();

	}

	/**
	 * For rewarded ads, a reward that already arrived is granted after the dismissal; otherwise
	 * rewardDismissed lets onUserRewarded grant it later.
	 */
	public void onAdHidden(MaxAd ad) {
		if (banners)
			return;

		adDismissed();
		
		if (rewarded) {
			if (needReward) {
				needReward = false;
				adRewarded();
			}
			else
				rewardDismissed = true;
		}
	}

	public void onRewardedVideoCompleted(MaxAd ad) {
		
	}

	public void onRewardedVideoStarted(MaxAd ad) {
	}

	/**
	 * Mirror of onAdHidden: grants at once if the ad was already hidden, else leaves the grant to
	 * onAdHidden.
	 */
	public void onUserRewarded(MaxAd ad, MaxReward reward) {
		if (rewarded) {
			if (rewardDismissed) {
				rewardDismissed = false;
				adRewarded();
			}
			else
				needReward = true;
		}
	}
	
	/**
	 * Banner clicks are reported once per banner, since realGetBanner resets clicked; other
	 * formats go through reportClick.
	 */
	public void onAdClicked(MaxAd ad) {
		if (banners) {
			if (!clicked)
				controller.addSWClickEvent("banner", this);
			clicked = true;
			return;
		}
		reportClick();
	}
	
	/**
	 * Banner failures count toward disabling the adapter, notify the tier and destroy the view.
	 * For other formats both ad objects and the price are cleared before requestError, and after a
	 * refresh swRefresh and requestInProgress are set first, as in onAdLoaded.
	 */
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		
		log("onAdLoadFailed:" + error.getMessage());
		
		if (banners) {
			
			responseTime = System.currentTimeMillis() - requestStartTime;
			
			bannerErrors++;
			if (bannerErrors > attempts)
				disableAdapter();
			
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
		    try {
				if (bannerView != null) {
					bannerView.setListener(null);
					bannerView.destroy();
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			
			bannerView = null;
		    return;
		}
			
		if (refreshing)  {
			swRefresh = true;
			requestInProgress = true;
		}
	
		refreshed = false;
		refreshing = false;
		interstitialAd = null;
		rewardedAd = null;
		adPrice = 0;
		
		requestError();
	}

	public void onAdRequestStarted(String adUnitId) {
		
	}

	/**
	 * Moves the loaded banner into displayView so that clearBanner can remove it later; a second
	 * call returns null until another banner loads.
	 */
	public View getBannerView() {
		displayTime = System.currentTimeMillis();
		MaxAdView v = displayView = bannerView;
		bannerView = null;
		return v;
	}
	
	public double getBannerPrice() {
		return adPrice;
	}

	/**
	 * The view fills the width and is 50 dp tall, or 90 dp on tablets. Auto refresh is stopped
	 * right after loadAd, so each banner is one load.
	 */
	private boolean realGetBanner() {
		
		try {
			log("realGetBanner");
			if (!initialized)  {
				log("not initialized");
				return false;
			}
			
		    clicked = false;
	
		    bannerView = new MaxAdView(zoneID, activity);
		    bannerView.setExtraParameter("disable_precache", "true");

		    if (priceFloor > 0)
		    	bannerView.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
		    
		    bannerView.setListener(this);
		    int height = AppLovinSdkUtils.dpToPx(activity, (controller.isTablet() ? 90 : 50));
		    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);

		    bannerView.setLayoutParams(p);
		    
		    bannerView.setExtraParameter("disable_auto_retries", "true");
		    bannerView.loadAd();
		    bannerView.stopAutoRefresh();
		    
		    return true;
		}
		catch (Throwable t) {
			log("Exception in realGetBanner");
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deferred banner load, built like GetAdTask; its result is ignored.
	 */
	private Runnable GetBannerTask = new Runnable() {
		public void run()
		{ 
			try { controller.getHandler().removeCallbacks(GetBannerTask); } catch (Throwable t) {}
			
			try {
				realGetBanner();
			}
			catch (Throwable t)  {
				t.printStackTrace();
			}
		};
	};
	
	/**
	 * Before initialization, returns true and retries through GetBannerTask after 2000 ms.
	 */
	public boolean getBanner(Activity activity) {

		try {
			if (!initialized)  {
				log("not initialized");
				controller.getHandler().postDelayed(GetBannerTask, 2000);
				return true;
			}
			
			return realGetBanner();
		}
		catch (Throwable t) {
			log("Exception in getBanner");
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes the shown banner from its parent, destroys it and reports the display event with the
	 * dismiss time; nothing happens if no banner is shown.
	 */
	public void clearBanner() {
		
		try {
			log("clearBanner");

			if (displayView != null)  {
				ViewGroup parent = (ViewGroup)displayView.getParent();
				if (parent != null) {
					parent.removeView(displayView);
				}
				displayView.setListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			displayView = null;
		}
	}
}
