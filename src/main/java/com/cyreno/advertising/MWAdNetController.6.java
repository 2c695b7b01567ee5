package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {

	private static String PRICE = "pc";
	private long internalDisplayTime = 0;
	private boolean hasMWXBidderAd;
	private double highestMWXBidPrice;
	private static String AUCTION_DATA = "ad";
	private static String EXPIRATION_REASON = "expiration_reason";
	private static String AD_TYPE = "at";
	private static String AD_SOURCE = "as";
	private static String SELECTED_AD_ASOURCE = "sas";
	/**
	 * This is the same key as AD_SOURCE.
	 */
	private static String AD_SOURCEAD = "as";
	private static String AD_CREATIVE_ID = "creative_id";
	private static String AD_PRICE = "ap";
	private static String AD_PRICE_FLOOR = "af";
	private static String AD_TIER = "ar";
	private static String AD_REQUEST_ID = "ad_request_id";
	private static String AD_ADOMAIN = "adomain";
	private static String AD_BIDDER_NAME = "abn";
	private static String AC2_AUCTION = "103";
	private static String AC2SWSERVICE = "ac2_events";
	private static String AD_EXPIRATION = "113";
	private static String AD_IMP_DEPTH = "aid";
	private static String GAME_AD_PLACEMENT = "gap";
	private String adparams_build = null;

	protected String carrierName;

	private boolean internalClick;
	private int demoAd;
	private String prevDispAdInfo;
	public String deviceAdvertisingID;
	private int swEvents;
	private boolean ac2Events;
	private List<String> eventList;

	public static AdParams2 adParams;

	protected boolean testMode;
	private boolean newDay;

	protected MWActivity mwActivity;
	protected Activity activity;

	protected String placement;
	protected String placementBanner;
	protected String placementNative;

	protected MWAdNetAdapter fastAd;
	protected MWAdNetAdapter backupSource;
	protected MWAdNetBelowFloor belowFloorModule;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> adDisplayRequestArray;

	private ArrayList<String>  lastBannerAdNet;
	private ArrayList<String>  lastNativeAdNet;
	private double secondPrice;
	private double secondPriceNonPostbid;
	protected boolean internalVideoShowing;
	protected boolean limitAdTracking;
	public boolean maxMediation;
	public int adsShown;

	private boolean needSave;
	protected static String isaqID;

	protected void addSWAuctionEvent(MWAdNetAdapter fAd, MWAdNetAdapter bAdapter) {
		try {
			// Events are sent when swEvents is nonzero, or when eventList names "ac2_auction"
			// explicitly.
			if (swEvents == 0 && (eventList==null || eventList.size()==0 || !eventList.contains("ac2_auction"))) 	{
				return;
			}
			if (fAd == null || bAdapter == null)
				return;
			JSONObject auctionDataObject = new JSONObject();
			auctionDataObject.put(SELECTED_AD_ASOURCE, base64Encode(fAd.sourceName));

			// The selected ad is listed first and the other adapter second, each with a
			// base64-encoded source and price.
			JSONArray ads = new JSONArray();
			JSONObject d = new JSONObject();
			d.put(AD_SOURCEAD, base64Encode(fAd.sourceName));
			d.put(PRICE, base64Encode(String.valueOf(fAd.getAdPrice())));
			ads.put(d);

			JSONObject d1 = new JSONObject();
			d1.put(AD_SOURCEAD, base64Encode(bAdapter.sourceName));
			d1.put(PRICE, base64Encode(String.valueOf(bAdapter.getAdPrice())));
			ads.put(d1);
			auctionDataObject.put("ad_sources", ads);


			HashMap<String,Object> data = new HashMap<>();
			data.put("mwes_session_event", AC2_AUCTION);
			data.put(AUCTION_DATA, auctionDataObject.toString());
			data.put(AD_IMP_DEPTH, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL));
			addMWESEvent(data, AC2SWSERVICE);
		} catch (Throwable t) {
			logCriticalError("Exception in addSWAuctionEvent", t);
		}
	}

	protected void addSWExpirationEvent(String adType, MWAdNetAdapter adapter, String reason) {
		try {
			// Uses the same gate as the auction event, with "ad_expiration" as the event name.
			if (swEvents == 0 && (eventList==null || eventList.size()==0 || !eventList.contains("ad_expiration")))
				return;
			HashMap<String,Object> data = new HashMap<>();
			data.put("mwes_session_event", AD_EXPIRATION);
			String type = verifySWType(adType);

			data.put(AD_TYPE, type);
			data.put(EXPIRATION_REASON, reason);

			// Add GAPlacement info
			if (placement != null && (adType.equals("interstitial") ||
					adType.equals("rewarded"))) {
				data.put(GAME_AD_PLACEMENT, placement);
			}
			if (placementBanner != null && adType.equals("banner")) {
				data.put(GAME_AD_PLACEMENT, placementBanner);
			}
			if (placementNative != null && adType.equals("native")) {
				data.put(GAME_AD_PLACEMENT, placementNative);
			}

			data.put("partner_sdk_version", adapter.getSDKVersion());
			data.put(AD_SOURCE, base64Encode(adapter.sourceName));
			// Adapters are matched by reference. The below-floor check comes first, so an adapter
			// that is both below-floor and backup is tagged *BF.
			if (adapter == belowFloorModule) {
				data.put(AD_TIER, base64Encode("*BF"));
			} else if (adapter == backupSource) {
					data.put(AD_TIER, base64Encode("*BACKUP"));
			} else if (adapter.activeTier!=null) {
				data.put(AD_TIER, base64Encode(adapter.activeTier.name));
			} else {
				data.put(AD_TIER, base64Encode("*UNKNOWN"));
			}

			double p = adapter.getRealPrice();
			// The price is omitted unless it is positive.
			if (p > 0) data.put(AD_PRICE, base64Encode(String.valueOf(p)));

			String floorString = adapter.priceFloorString;
			// The floor string is used only when the numeric floor is positive. Otherwise "0.0" is
			// sent.
			if (adapter.priceFloor > 0) {
				data.put(AD_PRICE_FLOOR, base64Encode(floorString));
			} else {
				data.put(AD_PRICE_FLOOR, base64Encode("0.0"));
			}

			if (adapter.adID != null) data.put(AD_CREATIVE_ID, adapter.adID);

			// Add tracking/targeting params
			String s = adapter.addomain();
			if (s!=null) data.put(AD_ADOMAIN, s);
			s = adapter.bidderName();
			if (s!=null && s.length()>0) data.put(AD_BIDDER_NAME, s);

			// An adType outside the four known ones leaves -1, so the impression depth is sent as
			// 0. A null adType throws here, and the catch drops the event.
			int adTypeNum = -1;
			switch (adType) {
				case "interstitial":
					adTypeNum=0;
					break;
				case "rewarded":
					adTypeNum=1;
					break;
				case "banner":
					adTypeNum=2;
					break;
				case "native":
					adTypeNum=3;
					break;
			}

			int numDisp=0;
			switch (adTypeNum) {
				case 0:
					numDisp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
					break;
				case 1:
					numDisp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
					break;
				case 2:
					numDisp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
					break;
				case 3:
					numDisp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
					break;
			}
			data.put(AD_IMP_DEPTH, numDisp);
			data.put(AD_REQUEST_ID, adapter.adRequestID);
			// This runs after the common fields, so any key the adapter writes replaces the value
			// set above.
			adapter.addInfoToSWEvent(data, false);

			addMWESEvent(data, AC2SWSERVICE);
		} catch (Throwable t) {
			logCriticalError("Exception in addSWExpirationEvent", t);
		}
	}

	protected void sendAC2Event(String info) {
		try {
			if (!ac2Events) {
				return;
			}
			HashMap<String, Object> data = new HashMap<>();
			data.put("mwes_session_event", "AC2Event");
			data.put("adparams_build", this.adparams_build);
			data.put("ac2info", info);
			data.put("ac2ver", "3.4.7");
			addMWESEvent(data, "AC2DebugEvents");
		}
		catch(Throwable t) {
			// Failures here are only printed, not sent to logCriticalError.
			t.printStackTrace();
		}
	}

	protected void adDisplayEvent(MWAdNetAdapter currentAdapter) {
		try {
			// Events are logged only when the activity implements MWAdEvents. Otherwise nothing is
			// sent.
			if (!(mwActivity instanceof MWAdEvents))
				return;
			MWAdEvents mwAdEvents = (MWAdEvents) mwActivity;

			HashMap<String, Object> data = new HashMap<>();

			// Precedence is banner, native, rewarded adapter, internal video, then the generic
			// "Ad".
			if (currentAdapter != null && currentAdapter.banners) {
				data.put("td_session_event", "Banner");
			} else if (currentAdapter != null && currentAdapter.nativeAds) {
				data.put("td_session_event", "NativeAd");
			} else if (currentAdapter != null && currentAdapter.rewarded) {
				data.put("td_session_event", "Rewarded");
			} else if (internalVideoShowing) {
				data.put("td_session_event", "Rewarded");
			} else {
				data.put("td_session_event", "Ad");
			}

			data.put("adparams_build", this.adparams_build);
			// The limit-tracking flag is sent only when an advertising ID is known.
			if (deviceAdvertisingID != null) {
				if (limitAdTracking) {
					data.put("limittracking", "1");
				} else {
					data.put("limittracking", "0");

				}
			}

			if (isWifiAvail())
				data.put("wifi", "Y");
			else
				data.put("wifi", "N");

			if (maxMediation)
				data.put("maxmed", "Y");
			else
				data.put("maxmed", "N");

			data.put("displayed", "Y");

			// "99" stands in for an unknown country.
			if (adParams.getCountry()==null) data.put("country", "99");
			else data.put("country", adParams.getCountry());

			if (carrierName != null && carrierName.length()>0) data.put("carrier", carrierName);

			// Only full-screen adapter ads carry a slot. Banners and natives do not.
			if (currentAdapter != null && !currentAdapter.banners && !currentAdapter.nativeAds){
				data.put("slot",String.valueOf(adsShown));
			}
			// A null adapter means an internal ad, so all network fields are filled with
			// "Internal".
			if (currentAdapter == null) {
				if (internalClick)
					data.put("clicked", "Y");
				else
					data.put("clicked", "N");

				data.put("slot", String.valueOf(adsShown));
				data.put("network", "Internal");
				data.put("source", "Internal");
				data.put("tier", "Internal");

				data.put("display_Time", formatDate(internalDisplayTime));
				data.put("dismiss_Time", formatDate(System.currentTimeMillis()));

				if (demoAd == 1)
					data.put("advertiser", "Gender");
				else if (demoAd == 2)
					data.put("advertiser", "Age");

				if (isNetAvail())
					data.put("netavail", "Y");
				else
					data.put("netavail", "N");

				if (isAdBLocking())
					data.put("adblock", "Y");
				else
					data.put("adblock", "N");
			} else { // currentAdapter!=null

				data.put("network", currentAdapter.netName);
				data.put("source", currentAdapter.sourceName);
				data.put("response_time", currentAdapter.responseTime);

				if (currentAdapter.clicked) {
					data.put("clicked", "Y");
				} else {
					data.put("clicked", "N");
				}

				long displayTime = currentAdapter.displayTime;

				// A dismiss time earlier than the display time is taken as not yet dismissed. It
				// is set to now and written back to the adapter, so later reads see the same
				// value.
				if (currentAdapter.dismissTime < displayTime) {
					currentAdapter.dismissTime = System.currentTimeMillis();
				}

				data.put("dismiss_Time", formatDate(currentAdapter.dismissTime));
				data.put("display_Time", formatDate(displayTime));

				if (currentAdapter.adID != null)
					data.put("adid", currentAdapter.adID);

				if (belowFloorModule == currentAdapter) {
					data.put("tier", "*BF");
				} else if (backupSource == currentAdapter) {
					data.put("tier", "BACKUP");
				} else if (currentAdapter.activeTier!=null) {
					data.put("tier", currentAdapter.activeTier.name);
					// A tier without a select value is reported as "U".
					if (currentAdapter.activeTier.select == null) {
						data.put("tierselect", "U");
					}
					else {
						data.put("tierselect", currentAdapter.activeTier.select);
					}
				} else {
					data.put("tier", "Unknown");
				}

				currentAdapter.addInfoToEvent(data);
			}

			if (placement != null) data.put("placement", placement);

			if (currentAdapter != null && currentAdapter.priceFloor > 0) {
				data.put("pricefloor", String.valueOf(currentAdapter.priceFloor));
			}

			// Second-price fields apply only to non-rewarded full-screen ads.
			if (currentAdapter != null &&!currentAdapter.rewarded && !currentAdapter.banners && !currentAdapter.nativeAds) {
				data.put("2ndprice", String.valueOf(secondPrice));
				if (currentAdapter.postBidDelay>0) {
					data.put("postbid", "1");
					data.put("2ndpricenonpostbid", String.valueOf(secondPriceNonPostbid));
				}
			}

			// Reports the best MWX bid that lost to a non-MWX full-screen ad. netName must be
			// non-null here.
			if (currentAdapter != null && !currentAdapter.netName.contains("MWX") && !currentAdapter.rewarded
					&& !currentAdapter.banners && !currentAdapter.nativeAds && hasMWXBidderAd) {
				data.put("mwxlostprice", highestMWXBidPrice);
			}

			// placement id
			if (currentAdapter != null && currentAdapter.getTdPlacementID() != null)
				data.put("placementid", currentAdapter.getTdPlacementID());

			double totalGPRev = getTotalAdsRevenue(null);
			data.put("totadrev", String.valueOf(totalGPRev));

			int totalNumberAds = getTotalAdsDisplayed(null);
			data.put("totaddisp", String.valueOf(totalNumberAds));

			if (adParams.fallback) {
				data.put("fallback_cached_adparams", "1");
			}

			if (adParams.experimentID != null) {
				data.put("ac2_experiment_id",adParams.experimentID);
			}
			if (adParams.variantID != null) {
				data.put("ac2_variant_id",adParams.variantID);
			}

			mwAdEvents.logAdData(data);
		} catch (Throwable t) {
			logCriticalError("Exception in adDisplayEvent", t);
		}
	}

	/**
	 * Clears the current ad and display entries but keeps the last displayed ad under "prev".
	 */
	private void clearCrashData() {
		mwActivity.setCrashString("ad", "");
		mwActivity.setCrashString("disp", "");
		if (prevDispAdInfo!=null) {
			mwActivity.setCrashString("prev", prevDispAdInfo);
		}
	}

	// keeps the most recent banner networks with a GMT timestamp
	public void storeLastBannerAdNet(String adNet) {
		// Set before the try, so a failed insert still marks the lists for saving.
		needSave = true;
		try {
			// Trimming happens before the insert, so the list holds at most 4 entries, newest
			// first. At size 4 it drops to 3, then grows back to 4; getLastAdNets shows only the
			// first 3.
			if (lastBannerAdNet.size() > 3)
				lastBannerAdNet.remove(lastBannerAdNet.size()-1);

			// The timestamp is in GMT, for example "03/07/24 14:05".
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date now = new Date();

			lastBannerAdNet.add(0, adNet + " " + df.format(now));
		}
		catch(Throwable t) {
			// ignore
		}
	}

	// keeps the most recent native networks with a GMT timestamp
	public void storeLastNativeAdNet(String adNet) {
		needSave = true;
		try {
			if (lastNativeAdNet.size() > 3)
				lastNativeAdNet.remove(lastNativeAdNet.size() - 1);

			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date now = new Date();

			lastNativeAdNet.add(0, adNet + " " + df.format(now));
		} catch (Throwable t) {
			// ignore
		}
	}

	/* function used to keep track of the ads that were initialized(displayRequested) and of those that were displayed */
	// display info is also stored for crash after display
	public void storeLastAdNet(String dispAdInfo, String type) {
		needSave = true;
		try {
			// A missing or empty list is replaced with a new empty one.
			if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0)
				adDisplayRequestArray = new ArrayList<>();

			if (adDisplayArray == null || adDisplayArray.size() <= 0)
				adDisplayArray = new ArrayList<>();

			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date now = new Date();

			// Types starting with "R" go to the request list, capped at 9 entries: above 8, one is
			// dropped, then one is added. Types starting with "D" go to the display list, capped
			// at 5. Any other type stores nothing.
			if (type.startsWith("R")) {
				if (adDisplayRequestArray.size() > 8)
					adDisplayRequestArray.remove(adDisplayRequestArray.size()-1);
				adDisplayRequestArray.add(0, type + ":" + dispAdInfo + " " + df.format(now));
			} else if (type.startsWith("D")) {
				if (adDisplayArray.size() > 4)
					adDisplayArray.remove(adDisplayArray.size() - 1);
				adDisplayArray.add(0, type + ":" + dispAdInfo + " " + df.format(now));
			}
			// Only a displayed ad becomes the current crash info. It is also remembered so
			// clearCrashData can republish it as "prev".
			if (type.startsWith("D")) {
				// set crash info after display succeeds
				mwActivity.setCrashString("ad", dispAdInfo);
				prevDispAdInfo = dispAdInfo;
			}
		}
		catch(Throwable t) {
			// ignore
		}
	}

	public String getLastAdNets(){
		// With no history at all, only the isaqID is returned, or "No ad" if there is none.
		if ((adDisplayRequestArray == null || adDisplayRequestArray.size() == 0) &&
				(adDisplayArray == null || adDisplayArray.size() == 0) &&
				(lastBannerAdNet == null || lastBannerAdNet.size() == 0) &&
				(lastNativeAdNet == null || lastNativeAdNet.size() == 0)) {
			if (isaqID != null) {
				return "isaqID="+isaqID;
			}
			return "No ad";
		}
		StringBuilder sbDisplay = new StringBuilder();
		// Shows at most 4 display entries, then at most 8 request entries, separated by ", ".
		int numShow = adDisplayArray.size();
		if (numShow > 4)
			numShow=4;
		for (int i=0; i<numShow; i++) {
			if (i>0) sbDisplay.append(", ");
			sbDisplay.append(adDisplayArray.get(i));
		}
		if (sbDisplay.length()>0)
			sbDisplay.append(", ");
		numShow = adDisplayRequestArray.size();
		if (numShow > 8)
			numShow=8;
		for (int i=0; i<numShow; i++) {
			if (i>0) sbDisplay.append(", ");
			sbDisplay.append(adDisplayRequestArray.get(i));
		}


		// last 3 of banner and native
		if (lastBannerAdNet != null && lastBannerAdNet.size() > 0){
			numShow = lastBannerAdNet.size();
			if (numShow > 3)
				numShow=3;
			for (int i = 0; i < numShow; i++) {
				sbDisplay.append(", B:").append(lastBannerAdNet.get(i));
			}
		}

		if (lastNativeAdNet != null && lastNativeAdNet.size() > 0){
			numShow = lastNativeAdNet.size();
			if (numShow > 3)
				numShow=3;
			for (int i = 0; i < numShow; i++) {
				sbDisplay.append(", N:").append(lastNativeAdNet.get(i));
			}
		}

		if (isaqID != null) {
			// The isaqID goes on its own line after the list.
			sbDisplay.append("\nisaqID=" + isaqID);
		}

		return sbDisplay.toString();
	}

	/**
	 * A negative value is logged but still returned. A missing or non-integer key returns
	 * defaultValue.
	 */
	private int getPositiveIntParam(JSONObject jsonObject, String key, int defaultValue) {
		try {
			int val = jsonObject.getInt(key);
			if (val < 0) {
				logConfigError("negative value for " + key);
			}
			return val;
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	// similar to getPositiveInt but returns null if parameter is missing and keeps negative params
	private Integer getNullablePositiveIntParam(JSONObject jsonObject, String key) {
		try {
			if (jsonObject.has(key)) {
				int val = jsonObject.getInt(key);
				if (val < 0) {
					logConfigError("negative value for " + key);
				}
				return val;
			}
		} catch (Throwable t) {
			// ignore
		}
		return null;
	}

	private void initNewDay() {
		if (testMode) { // in test mode, each app load is treated as a new day
			newDay = true;
			return;
		}
		try {
			Calendar cal = Calendar.getInstance();
			// Only the day of the year is compared, so the same date in a later year counts as the
			// same day. The stored default 0 never equals DAY_OF_YEAR, which starts at 1, so the
			// first run is always a new day. If anything throws, newDay keeps its previous value.
			int day = cal.get(Calendar.DAY_OF_YEAR);
			SharedPreferences prefs =  activity.getSharedPreferences("MWAds2", 0);
			if (prefs.getInt("LastAdDay", 0) == day) { // same day
				newDay = false;
			} else { // new day
				newDay = true;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("LastAdDay",day);
				editor.commit();
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	boolean processFCA(MWAdNetAdapter addNet) {
		try {
			// FCA is accepted only for MWX2 adapters that are usable and have adapterParams.
			if (!addNet.netName.equals("MWX2")) {
				logConfigError("fca only allowed on MWMWX2Adapter: " + addNet.sourceName);
				return false;
			}
			if (addNet.unusable) return false;
			if ((addNet.adapterParams == null)) return false;

			// These settings go to "MWAds", a separate file from "MWAds2". They are written even
			// when the config below turns out to be unchanged.
			try {
				SharedPreferences pref = activity.getSharedPreferences("MWAds", 0);
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("MWSWEvents",swEvents);
				edit.putString("MWADParamsBuild",adparams_build);
				edit.commit();
			}
			catch(Throwable t) {
				// ignore
			}

			// Configs are compared by their JSON text, and an identical one skips saveFCAConfig
			// but still returns true. A fastAd whose adapterParams is null throws into the outer
			// catch, which returns false.
			if (fastAd != null && fastAd.adapterParams.toString().equals(addNet.adapterParams.toString())) return true; // don't need to save

			saveFCAConfig(addNet);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
}
