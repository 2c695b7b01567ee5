/*
 * Holds one cached interstitial that another adapter hands over through handOffAd, and keeps it
 * only if its price wins. handOffAd runs acceptAd on the offered charge price. An accepted ad
 * replaces and releases the old one. A rejected ad is released and reported as a request, using
 * the donor's floor and IDs. newPrice is set by acceptAd and reset to 0 before handOffAd returns;
 * while it is set, the price getters return it instead of the cached ad's charge price. display
 * sends a win and shows the ad, and the listener callbacks clear the interstitial on dismiss,
 * failure or expiry.
 */
package com.cyreno.advertising;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;

import java.util.HashMap;

import org.json.JSONObject;

public class MWAdNetBelowFloor extends MWAdNetAdapter implements MWXInterstitialListener {

	/**
	 * True from display until a dismiss or failure callback; while set, acceptAd rejects every
	 * offer so the ad on screen is never replaced.
	 */
	private boolean displayInProgress;
	private MWXInterstitial interstitial;
	/**
	 * Copied from the donor adapter only on the rejected path of handOffAd; addInfoToSWEvent adds
	 * it to events.
	 */
	private String mwxRequestID;
	private double newPrice;
	
	public MWAdNetBelowFloor(MWAdNetController controller, JSONObject params, boolean test) {
		this.controller = controller;
		testMode = test;
		adapterParams = params;
		adapterInit(params);
	}
	
	/**
	 * Sets a fixed network and source name and flags the adapter as below-floor and enabled;
	 * params is not read.
	 */
	public void adapterInit(JSONObject params) {
		netName = "MWX2";
		sourceName = "*BelowFloorModule";
		belowFloor = true;
		enabled = true;
	}

	public String getSDKVersion() {
		return MWXSettings.getSDKVersion();
	}

	/**
	 * Only NumberFormatException is caught, so callers check for null first; a malformed value
	 * such as "1.2x" yields 0, which the getters treat as no price.
	 */
	private double formatAdPrice(String s) {
		try {
			return Double.parseDouble(s);	
		} catch (NumberFormatException e) {
			return 0;
		} 
	}
	
	/**
	 * Unlike getAdPrice this does not require a ready ad, a negative newPrice falls through to the
	 * charge price, and any exception yields 0.
	 */
	public double getRealPrice() {
		try {
			if (newPrice > 0) {
				return newPrice;
			}
			double cp = 0;
			if (info != null) {
				if (info.chargePrice != null) {
					cp = formatAdPrice(info.chargePrice);
				}
			}
			return cp;
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Example: newPrice 0, ad ready, chargePrice "0.45" gives 0.45; with no ready ad it gives 0.
	 */
	public double getAdPrice() {
		if (newPrice != 0) {
			return newPrice;
		}
		if (!isAdReady()) {
			return 0;
		}
		double res = 0;
		if (info != null) {
			if (info.chargePrice != null) {
				res = formatAdPrice(info.chargePrice);
			}
		}
		return res;
	}
	
	public String bidderName() {
		if (!isAdReady()) {
			return "";
		}
		if (info != null) {
			if (info.bidderName != null) {
				return info.bidderName;
			}
		}
		return "";
	}
	
	/**
	 * Returns null rather than an empty string when the domain is absent or empty.
	 */
	public String addomain() {
		if (info != null) {
			if (info.adDomain != null) {
				if (info.adDomain.length() > 0) {
					return info.adDomain;
				}
			}
		}
		return null;
	}

	/**
	 * Partner and campaign IDs are added only when positive and skipAdInfo is false; the request
	 * ID is added regardless of skipAdInfo.
	 */
	public void addInfoToSWEvent(HashMap<String,Object> hm, boolean skipAdInfo) {
		if (info != null && !skipAdInfo) {
			if (info.partnerID > 0) {
				hm.put("mwx_did", info.partnerID);
			}	
			if (info.campaignID > 0) {
				hm.put("mwx_cid", info.campaignID);
			}
		}
		if (mwxRequestID != null) {
			hm.put("mwx_ad_request_id", mwxRequestID);
		}
	}
	
	/**
	 * An empty bidder name is skipped, but an empty domain is still added.
	 */
	public void addInfoToEvent(HashMap<String,Object> hm) {
		if (info == null) {
			return;
		}
		if (info.adDomain != null) {
			hm.put("advertiser", info.adDomain);
		}
		if (info.bidderName != null) {
			if (!info.bidderName.isEmpty()) {
				hm.put("bidder", info.bidderName);
			}
		}
		if (info.bidPrice != null) {
			hm.put("bid", info.bidPrice);
		}
		if (info.chargePrice != null) {
			hm.put("price", info.chargePrice);
		}
		if (info.adType != null) {
			hm.put("adtype", info.adType);
		}
	}

	public boolean isAdReady() {
		if (interstitial == null) {
			return false;
		}
		return interstitial.isAdReady();
	}

	/**
	 * Returns false with no side effects when nothing is cached; the win notice is sent before
	 * showAd.
	 */
	public boolean display() {
		if (!isAdReady()) {
			return false;
		}
		controller.log("belowFloorModule: display");
		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);
		dismissed = false;
		displayInProgress = true;
		interstitial.sendWin("", "");
		interstitial.showAd();
		return true;
	}

	/**
	 * Example: cached ad at 0.30, offer "0.50" is accepted, "0.30" or "0.20" is rejected (ties
	 * keep the cached ad), "0.005" is rejected as below 0.01, and null, empty or unparsable offers
	 * are rejected with newPrice 0.
	 */
	protected boolean acceptAd(String bid) {
		if (bid == null) {
			newPrice = 0;
			return false;
		}
		if (bid.isEmpty()) {
			newPrice = 0;
			return false;
		}
		try {
			double bidPrice = Double.parseDouble(bid);
			controller.log("belowFloorModule: Price="+bidPrice);
			if (displayInProgress) {
				newPrice = bidPrice;
				return false;
			}
			if (bidPrice < .01) {
				newPrice = bidPrice;
				return false;
			}
			if (info == null || interstitial == null) {
				newPrice = bidPrice;
				return true;		//accept ad if we don't have one
			}
			// adPrice is 0 once the cached ad stops being ready, so any offer of at least 0.01
			// then replaces it.
			double adPrice = getAdPrice();
			if (adPrice == 0) {
				newPrice = bidPrice;
				return true;
			}
			if (adPrice < bidPrice) {
				newPrice = bidPrice;
				return true;
			}
			newPrice = bidPrice;
			return false;
		} catch (Throwable e) {
			newPrice = 0;
			return false;
		}
	}
	
	/**
	 * The caller's interstitial is either adopted or released here; on rejection its listener is
	 * removed before sendLoss and cleanup, so no callback reaches this adapter.
	 */
	public void handOffAd(MWMWX2Adapter mwxAd, MWXInterstitial newInterstitial, MWMoPubAdInfo newInfo) {
		responseTime = mwxAd.responseTime;
		if (!acceptAd(newInfo.chargePrice)) {
			controller.log("belowFloorModule: handOffAd - ad not accepted");
			newInterstitial.setListener(null);
			newInterstitial.sendLoss("");
			newInterstitial.cleanup();
			// The donor's floor is swapped in only for the request event, then the saved source
			// name and floor are restored; mwxRequestID and adRequestID keep the donor's values.
			String sn = sourceName;
			double pf = priceFloor;
			String pfs = priceFloorString;
			priceFloor = mwxAd.priceFloor;
			priceFloorString = mwxAd.priceFloorString;
			mwxRequestID = mwxAd.mwxRequestID;
			adRequestID = mwxAd.adRequestID;
			controller.addSWRequestEvent(false, "interstitial",this);
			sourceName = sn;
			priceFloor = pf;
			priceFloorString = pfs;
			newPrice = 0;
			return;
		}
		controller.log("belowFloorModule: handOffAd - ad accepted");
		newPrice = 0;
		// The previous ad loses; an expiration event is logged first only if it was still ready.
		if (interstitial != null) {
			if (isAdReady()) {
				controller.addSWExpirationEvent("interstitial", this, "CACHE_OPTIMIZATION");
			}
			interstitial.sendLoss("");
			interstitial.cleanup();
		}
		interstitial = newInterstitial;
		interstitial.setListener(this);
		info = newInfo;
		if (info != null) {
			tdPlacementID = info.adUnit;
		}
		sourceName = mwxAd.sourceName;
		priceFloor = mwxAd.priceFloor;
		priceFloorString = mwxAd.priceFloorString;
		adID = mwxAd.adID;
		controller.addSWRequestEvent(false, "interstitial",this);
	}
	
	@Override public boolean shouldCacheAd(MWXInterstitial interstitial) {
		return true;
	}

	@Override
	public void onInterstitialLoaded(MWXInterstitial interstitial) {
	}

	/**
	 * Dropping the interstitial makes isAdReady false, so the next handOffAd accepts any offer of
	 * at least 0.01.
	 */
	@Override
	public void onInterstitialFailed(MWXInterstitial interstitial) {
		controller.log("interstitialShowFail");
		adDismissed();
		if (this.interstitial != null) {
			this.interstitial.cleanup();
		}
		this.interstitial = null;
		controller.addSWDisplayErrorEvent("interstitial", this, "");
		displayInProgress = false;
	}

	
	/**
	 * Cleans up the interstitial passed in rather than the field, then clears the field and
	 * reports expiry; a null argument changes nothing.
	 */
	@Override
	public void onInterstitialExpired(MWXInterstitial interstitial) {
		if (interstitial == null) {
			return;
		}
		try {
			log("onInterstitialExpired");
			controller.addSWExpirationEvent("interstitial", this, "AD_EXPIRATION");
			interstitial.setListener(null);
			interstitial.cleanup();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		this.interstitial = null;
		adExpired();
	}
	
	/**
	 * Clearing displayInProgress lets acceptAd take later offers again.
	 */
	@Override
	public void onInterstitialDismissed(MWXInterstitial interstitial) {
		adDismissed();
		if (this.interstitial != null) {
			this.interstitial.cleanup();
		}
		this.interstitial = null;
		displayInProgress = false;
	}
	
	@Override
	public void onInterstitialShow(MWXInterstitial interstitial) {
	}
	
	@Override
	public void onInterstitialShown(MWXInterstitial interstitial) {
	}
	
	@Override
	public void onInterstitialClicked(MWXInterstitial interstitial) {
		reportClick();
	}
}
