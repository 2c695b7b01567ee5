/*
 * Connects the IronSource demand-only SDK to MWAdNetAdapter. adapterInit reads the appid. The SDK
 * is initialized once, with consent data, either by startNet or, in bidding mode, by the first
 * request or getBanner. request loads a rewarded or interstitial ad for zoneID, and
 * MWX2IronSourceCallbackManager routes the callbacks. Those callbacks set adReady and report
 * success, error, dismissal, reward and clicks through base-class methods. The static
 * IronSourceIntInProgress flag allows one full-screen load at a time across all instances, and
 * only the load callbacks clear it. Banners are created in getBanner, reported to activeTier and
 * torn down in clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.cyreno.mwx2.internal.MWX2IronSourceCallbackManager;
import com.unity3d.ironsourceads.InitListener;
import com.unity3d.ironsourceads.InitRequest;
import com.unity3d.ironsourceads.IronSourceAds;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MWIronSourceAdapter  extends MWAdNetAdapter implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener, ISDemandOnlyBannerListener {
	/**
	 * Static: set by the first adapter to initialize; later adapters with a different appid are
	 * logged as a config error but keep running.
	 */
	protected static String	isAppID;
	private String			appID;
	/**
	 * Shared by all instances and set as soon as init is called, before any init callback arrives.
	 */
	private static boolean	initialized		= false;
	private boolean			needReward;
	private boolean			adReady;
	private int				bannerErrors;
	ISDemandOnlyBannerLayout bannerView;
	/**
	 * Shared by all instances so that two full-screen loads never overlap.
	 */
	private static boolean IronSourceIntInProgress = false;
	private static boolean started;
	private static boolean paused;


	
	@Override
	public void adapterInit(JSONObject jo) {
		netName = "IronSource";
		tdPlacementID = zoneID;

		try {
			appID = jo.getString("appid");
		} catch (Throwable ignore) {
		}
		// appID stays null when the key is missing or getString throws; the adapter is then marked
		// unusable and setup stops.
		if (appID == null) {
			unusable = true;
			controller.logConfigError("appid missing source=" + sourceName);
			return;
		}
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}
		
		checkUnity();

		if (isAppID == null)
			isAppID = appID;
		if (isAppID.equals(appID) == false) {
			controller.logConfigError("appid mismatch on source: " + sourceName);
		}
	}

	@Override
	public void revokeConsent() {
		IronSourceAds.setConsent(false);
	}

	@Override
	public String getSDKVersion() {
		return IronSourceAds.getSdkVersion();
	}
	
	/**
	 * The callback manager is created before init, so it exists when request registers listeners;
	 * sdkInitTime is overwritten when an init callback arrives.
	 */
	private void initIronSource () {
		sdkStartTime = System.currentTimeMillis();
		sdkInitTime = sdkStartTime;
		IronSource.setMediationType("CyreNo");

		// Consent and privacy metadata are set before init so the SDK starts with them. A
		// four-character CCPA string with the opt-out flag Y sets do_not_sell to true. Null or any
		// other value sets false.
		if (controller.subjectToGDPR) {
			if (controller.consentObtained) {
				IronSourceAds.setConsent(true);
			} else {
				IronSourceAds.setConsent(false);
			}
		} else {
			String ccpaString = controller.getCCPAPrivacyString();
			if ((ccpaString != null) && (ccpaString.length() == 4) && (ccpaString.charAt(2) == 'Y')) {
				IronSourceAds.setMetaData("do_not_sell", "true");
			} else {
				IronSourceAds.setMetaData("do_not_sell","false");
			}
		}
		// Create the callback manager instance
		MWX2IronSourceCallbackManager.getInstance();
		// Initialize the required ad formats
		List< IronSourceAds.AdFormat> legacyAdFormats = Arrays.asList(IronSourceAds.AdFormat.INTERSTITIAL, IronSourceAds.AdFormat.REWARDED, IronSourceAds.AdFormat.BANNER);

		// Initialization request
		InitRequest initRequest = new InitRequest.Builder(appID)
				.withLegacyAdFormats(legacyAdFormats)
				.build();
		// Captured because inside the anonymous listener, this refers to the listener.
		MWIronSourceAdapter instance = this;
		// Initialize the ironSource SDK
		IronSourceAds.init(activity, initRequest, new InitListener() {
			@Override
			public void onInitSuccess() {
				sdkInitTime = System.currentTimeMillis();
				controller.addSWSDKInitEvent(instance, null, netName, getSDKVersion());
			}

			@Override
			public void onInitFailed(IronSourceError error) {
				sdkInitTime = System.currentTimeMillis();
				controller.addSWSDKInitEvent(instance, error.getErrorMessage(), netName, getSDKVersion());
				// A failed init disables the adapter.
				disableAdapter();
			}
		});
		// Set right away, so startNet never starts a second init while one is pending or after a
		// failure.
		initialized = true;
	}

	@Override
	public boolean startNet() {
	    adReady = false;
	
		// In bidding mode no init happens here; request or getBanner runs it once, guarded by
		// MWMWX2Adapter.mwxIronSourceStarted.
		if (controller.ironSourceBidding){
			initialized = true;
			return true;
		}		
		if (initialized)
			return true;
		initIronSource();
		return true;
	}

	@Override
	public boolean isAdReady() {
		return adReady;
	}

	@Override
	public boolean request() {
		if (controller.ironSourceBidding && !MWMWX2Adapter.mwxIronSourceStarted) {
			log("IronSource not initialized yet, call init.");
			initIronSource();
			MWMWX2Adapter.mwxIronSourceStarted = true;
		}
	    adReady = false;
	    
        // A second request while a load is pending returns false.
        if(IronSourceIntInProgress) {
            log("Another IronSource request in progress");
            return false;
        }

		IronSourceIntInProgress = true;
		if (rewarded)
		{
			// The listener is registered per zoneID, so the manager routes that instance's
			// callbacks to this adapter.
			MWX2IronSourceCallbackManager.getInstance().setListener(zoneID, this);
			IronSource.loadISDemandOnlyRewardedVideo(activity, zoneID);
			return true;
		}
		else
		{
			MWX2IronSourceCallbackManager.getInstance().setListener(zoneID, this);
			IronSource.loadISDemandOnlyInterstitial(activity, zoneID);
			return true;
		}
	}


	@Override
	public boolean display() {
		log("display");
		
		if (isAdReady() == false)
			return false;
		
		// needReward is reset so that a reward from an earlier show does not carry over.
		needReward = false;
		controller.setNoStartStop();
		if (rewarded)
			IronSource.showISDemandOnlyRewardedVideo(zoneID);
		else
			IronSource.showISDemandOnlyInterstitial(zoneID);
		
		return true;
	}

	@Override
	public void onResume() {
		// onResume and onPause only toggle the shared paused flag.
		if (paused == false)
			return;
		paused = false;
	}

	@Override
	public void onPause() {
		if (paused == true)
			return;
		paused = true;
	}

	// Interstitial callbacks
	@Override
	public  void onInterstitialAdReady(String instanceId) {
		IronSourceIntInProgress = false;
		// The guard reports success only once, even if the ready callback comes twice.
		if (adReady == false) {
			adReady = true;
			requestSuccess();
		}
	}
	@Override
	public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
		IronSourceIntInProgress = false;
		adReady = false;
		log("No ad, error: " + ironSourceError.getErrorMessage());
		int code = ironSourceError.getErrorCode();
		// These codes count as NO_FILL; any other code gives ERROR, with the numeric code in
		// requestMsgError.
		if ((code == 606) ||
				(code == 509) ||
				(code == 1158) ||
				(code == 1058) ||
				(code == 510))
			requestMsg = "NO_FILL";
		else {
			requestMsg = "ERROR";
			requestMsgError = ""+ ironSourceError.getErrorCode();
		}

		requestError();
	}
	@Override
	public  void onInterstitialAdOpened(String instanceId) {
		log("onInterstitialAdOpened");
	}
	@Override
	public  void onInterstitialAdClosed(String instanceId) {
		adReady = false;
		adDismissed();
	}

	@Override
	public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
		log("Error while displaying ad: " + ironSourceError.getErrorMessage());
		// A show failure ends the ad, logs a display error for the current format and disables the
		// adapter.
		adDismissed();
		adReady = false;
		if (rewarded)
			controller.addSWDisplayErrorEvent("rewarded", this, ironSourceError.toString());
		else
			controller.addSWDisplayErrorEvent("interstitial", this, ironSourceError.toString());
		disableAdapter();
	}

	@Override
	public  void onInterstitialAdClicked(String instanceId) {
		reportClick();
	}


	// RewardedVideo callbacks
	@Override
	public  void onRewardedVideoAdLoadSuccess(String instanceId) {
		IronSourceIntInProgress = false;
		if (adReady == false) {
			adReady = true;
			requestSuccess();
		}
	}
	@Override
	public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
		IronSourceIntInProgress = false;
		adReady = false;
		log("No ad, error: " + ironSourceError.getErrorMessage());
		requestError();
	}
	@Override
	public  void onRewardedVideoAdOpened(String instanceId) {
	}
	@Override
	public  void onRewardedVideoAdClosed(String instanceId) {
		// A reward that arrived before the close was deferred through needReward and is granted
		// here.
		adReady = false;
		adDismissed();
		if (rewarded && needReward)
			adRewarded();
	}
	@Override
	public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
		log("Error while displaying ad: " + ironSourceError.getErrorMessage());
		adDismissed();
		adReady = false;
		disableAdapter();
	}
	@Override
	public  void onRewardedVideoAdClicked(String instanceId) {
		reportClick();
	}
	@Override
	public  void onRewardedVideoAdRewarded(String instanceId) {
		// If dismissed is already set when the reward arrives, it is granted at once; otherwise it
		// waits for the close callback.
		if (dismissed)
			adRewarded();
		else
			needReward = true;
	}


	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public View getBannerView() {
		// The display time is stamped when the caller takes the view.
		displayTime = System.currentTimeMillis();
		return bannerView;
	}


	@Override
	public boolean getBanner(Activity act) {
		try {
			log("getBanner");
			if (controller.ironSourceBidding && !MWMWX2Adapter.mwxIronSourceStarted) {
				log("IronSource not initialized yet, call init.");
				initIronSource();
				MWMWX2Adapter.mwxIronSourceStarted = true;
			}
			// Only one banner at a time: this returns false until clearBanner clears the view.
			if (bannerView != null)
				return  false;

			// Tablets get the SMART size, others the BANNER size.
			if (controller.isTablet())
				bannerView = IronSource.createBannerForDemandOnly(activity, ISBannerSize.SMART);
			else
				bannerView = IronSource.createBannerForDemandOnly(activity, ISBannerSize.BANNER);

			bannerView.setBannerDemandOnlyListener(this);

			//load the IS Banner
			IronSource.loadISDemandOnlyBanner(activity, bannerView, zoneID);
			
			return true;
		} catch (Throwable t) {
			log("Exception in getBanner");
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void  clearBanner () {
		try {
			log("clearBanner");
			if (bannerView == null)
				return;
			// Detaches the view, logs the display event with dismissTime, resets clicked for the
			// next banner and destroys the SDK banner; on an exception the view is still cleared
			// so a new banner can be requested.
			ViewGroup pv = (ViewGroup) bannerView.getParent();
			if (pv != null)
				pv.removeView(bannerView);
			bannerView = null;
			dismissTime = System.currentTimeMillis();
			controller.adDisplayEvent(this);
			clicked = false;
			IronSource.destroyISDemandOnlyBanner(zoneID);
		} catch (Throwable t) {
			t.printStackTrace();
			bannerView = null;
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//BANNER LISTENER ==============================================================
	//---------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Called after a banner has been successfully loaded.
	 */
	@Override
	public void onBannerAdLoaded(String instanceId) {
		// A load that finishes after clearBanner, when bannerView is null, is ignored.
		if ((activeTier == null) || (bannerView == null))
			return;
		activeTier.bannerLoaded(this);
		bannerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBannerAdShown(String instanceId) {

	}

	/**
	 * Called after a banner has attempted to load, but failed.
	 *
	 * @param error The IronSource error describing the failure
	 */
	@Override
	public void onBannerAdLoadFailed(String instanceId, IronSourceError error) {
		log("onBannerAdLoadFailed: " + error.toString());
		// Failures add up for the adapter's lifetime; with attempts at 3, the fourth failure
		// disables it.
		if (++bannerErrors > attempts)
			disableAdapter();
		bannerView = null;
		if (activeTier != null)
			activeTier.bannerLoadFailed(this);
		
	}

	/**
	 * Called after a banner has been clicked.
	 */
	@Override
	public void onBannerAdClicked(String instanceId) {
		// The click is recorded once per banner, until clearBanner resets clicked.
		if (clicked == false)
			controller.addSWClickEvent("banner", this);
		clicked = true;
	}

	@Override
	public void onBannerAdLeftApplication(String instanceId) {
	}
	
	
}
