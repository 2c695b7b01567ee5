/*
 * Base class for ad network adapters. It reads one ad source's JSON configuration, decides whether
 * that source can be used on this device and for this user, and runs the request, display, reward
 * and expiry lifecycle around hooks that subclasses override. The controller calls init first:
 * processParams, then verifyAdapter, then adapterInit, then postbid margin setup. A load starts in
 * preRequest, which may wait a postbid delay, arms a dead-man timeout and calls request().
 * Subclasses report back through requestSuccess or requestError, which hop to the main thread and
 * notify the controller. Every timer is a Runnable posted on the controller's handler.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.cyreno.mwes.MWESController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetAdapter {
    /**
     * Log tag for log(); each message is prefixed with netName and sourceName.
     */
    protected final String TAG = "MWAdNetAdapter";
    protected MWAdNetController controller;
    protected String netName;     	
	protected String sourceName; 	
	protected String zoneID;   
	protected String netID;    
	/**
	 * Checked by preRequest, preDisplay, requestSuccess, requestError and adExpired; set false by
	 * disableAdapter or when attempts run out.
	 */
	public boolean enabled;		
	protected boolean nativeAds;
	protected boolean banners;
	protected boolean testMode;	 	
	protected boolean requestInProgress;
	/**
	 * Set by the configuration checks in processParams and verifyAdapter; init stops at the first
	 * unusable result unless the controller is in verify mode.
	 */
	public boolean unusable;
	protected boolean clicked;
	protected boolean dismissed;
	protected int FCA;
	protected int requests; 
	protected int displays; 
	protected int fills;  
	protected long requestStartTime;
	protected long responseTime;
	protected boolean phone;
	protected boolean tablet;
	protected boolean wifi;
	protected boolean noSale;
	protected int requiredLevel;
	protected int minLevel;
	/**
	 * Remaining failed requests allowed outside test mode. It defaults to 2 and is capped at 100.
	 * Each counted error takes off one, and below 1 the adapter is disabled.
	 */
	protected int attempts;     
	/**
	 * Maximum displays per session, compared with displays in adDismissed; 0 means no cap.
	 */
	protected int sessionCap;
	/**
	 * Maximum displays per day, counting displays persisted by earlier sessions in
	 * savedDailyDisplays; 0 means no cap.
	 */
	protected int dailyCap;
	/**
	 * Display count loaded from shared preferences at verification, or reset to 0 when the
	 * controller reports a new day.
	 */
	protected int savedDailyDisplays;
	/**
	 * Set when an ingeo list is processed, so that a later exgeo list is rejected as a conflict.
	 */
	protected boolean inGeo;
	protected boolean inDevice; 
	protected Activity activity;
	protected boolean rewarded;
	protected ArrayList<MWAdNetTier> tiers;
	/**
	 * Tier this adapter is serving for the current request or display; used for threshold pricing
	 * and postbid wait bookkeeping.
	 */
	protected MWAdNetTier activeTier;
    protected boolean backup;
    protected long dismissTime;
	protected String declaredClassName;
	protected boolean errorReceived;
	protected long sdkInitTime;
	protected boolean offerwall;
	protected String requestMsg;
	protected String requestMsgError;
	protected String requestErrorMsg;
	protected long displayTime;
	/**
	 * Set after a successful display. With no controller refresh pending, the next preRequest
	 * skips the postbid delay.
	 */
	protected boolean justDisplayed;
	/**
	 * Value of the refresh parameter, kept only when it is 0 to 3; out-of-range values fall back
	 * to 0.
	 */
	protected int refreshOpt;
	/**
	 * Delay in milliseconds before a bidder's request is sent; configured in seconds as refdel.
	 */
	protected int postBidDelay;
	protected int postBidMargin;
	/**
	 * Value of the postlast parameter; a nonzero value stops preRequest from using the postbid
	 * delay.
	 */
	protected int lastLook;
	protected double swRefreshOldPrice;
	protected boolean swRefresh;
	protected double swAdRequestFloor;
	protected String adID;
	protected boolean nobidfloor;
	protected double lastAdPrice;
	/**
	 * Inclusive range of controller slots where requests are allowed; when either bound is 0 there
	 * is no restriction.
	 */
	protected int requestSlotMin;
	protected int requestSlotMax;
	protected String adRequestID;
	protected String bannerAdRequestID;
	/**
	 * Configured in seconds as rewardtimeout, default 3, and stored here in milliseconds.
	 */
	protected int rewardTimeoutMillis;
	protected boolean rewardSent;
	protected String tdPlacementID;
	protected long sdkStartTime;
	/**
	 * True while continuePreRequest is inside the subclass request(); a requestError arriving then
	 * is retried every 500 ms until this clears.
	 */
	protected boolean inPrerequest;
	/**
	 * Price reported for ready ads when positive. Set from pricefloor, then possibly overridden by
	 * a country entry in pricefloors.
	 */
	protected double priceFloor;
	protected String priceFloorString;
	protected boolean belowFloor;
	protected boolean usedForPrecache;
	protected boolean refreshing;
	protected String cacheRejectedPrice;
	protected boolean bidder;
	protected JSONObject adapterParams;
	/**
	 * True while PostBidTask is queued; cleared by whichever of PostBidTask, preemptPostBid or
	 * clearPostBidDelay handles it first.
	 */
	protected boolean postBidSet;
	/**
	 * Percentages in non-increasing order, 2 to 6 entries, accepted for at most one source while
	 * postbidMarginsUsed is set.
	 */
	private JSONArray postbidMargins;
	/**
	 * Shared across all adapters so that only one source can claim postbid margins until
	 * resetPostbidMargins is called.
	 */
	private static boolean postbidMarginsUsed;
	/**
	 * Number of margins already used. postbidIndex - 1 is the margin behind the current
	 * postbidFloor.
	 */
	private int postbidIndex;
	protected double postbidFloor;
	private long postbidRequestStartTime;
	/**
	 * One map per postbid margin try, sent to the controller as a single event when the sequence
	 * ends.
	 */
	private ArrayList postbidRequests;
	/**
	 * Base price the latest margin was applied to, recorded in each margin entry.
	 */
	private double postbidBase;
	/**
	 * Floor from the previous margin try; a retry is made only when the new floor is lower.
	 */
	private double prevPostbidFloor;
	protected boolean userClickedBanner;
	protected static boolean amazonConfigured;
    protected MWMoPubAdInfo info;
    protected JSONObject postbidInfo;

	/**
	 * Highest verification level any adapter supports unless getSupportedLevel is overridden; a
	 * source needing more is unusable.
	 */
	static private final int MAXLEVEL = 32; 
	/**
	 * Lowest verification level supported unless getMinLevel is overridden; a nonzero minlevel
	 * below it makes the source unusable.
	 */
	static private final int MINLEVEL = 22;

	/**
	 * @return The amount of time in minutes that an ad is good for after receiving it.
	 */
	public int getAdExpirationTime() {
		return 0;
	}

	/**
	 * Return true if the network supports offer wall.
	 */
	public boolean supportsOfferwall() {
		return false;
	}

	/**
	 * Return true if the network supports bidding.
	 */
	public boolean supportsBidder() {
		return false;
	}

	/**
	 * Return true if the network supports banner precaching.
	 */
	public boolean supportsBannerPrecache() {
		return false;
	}

	/**
	 * Return true if the network supports banner ads.
	 */
	public boolean supportsBanners() {
		return false;
	}

	/**
	 * Return a non-zero value if the network supports rewarded bidding.
	 */
	public int supportsRVBidder() {
		return 0;
	}

	/**
	 * Return true if the network supports native ads.
	 */
	public boolean supportsNative() {
		return false;
	}

	/**
	 * Return true if the network supports postbid margins.
	 */
	public boolean supportsPostbidMargins() {
		return false;
	}

	/**
	 * Return the minimum verification level this network supports.
	 * @return The minimum verification level this network supports. 
	 */
	public int getMinLevel() {
		return MINLEVEL;
	}
	
	/**
	 * Return the maximum verification level this network supports.
	 * @return The maximum verification level this network supports. 
	 */
	public int getSupportedLevel() {
		return MAXLEVEL;
	}

	/**
	 * Return true after a successful call to start().
	 * @return {@code true} success, {@code false} otherwise
	 */
	public boolean startNet() {
		return false;
	}
	
	/**
	 * Called when the dead man timer expires.
	 * @return true to keep the expired timer from failing the request.
	 */
	public boolean preemptDeadman() {
		return false;
	}
	
	/**
	 * The default implementation of this method does nothing. 
	 * Adapters should provide an implementation of this method.
	 *
	 * @return	true if a request will actually be made.
	 */
	public boolean request() {
		return false;
	}
	
	public void revokeConsent() {
	}

	public void expireCachedAd() {
	}
	
	/**
	 * Returns true if the ad is cached and ready to display.
	 *
	 * @return	{@code true} if ad is ready to display, {@code false} otherwise
	 */
	public boolean isAdReady() {
		return false;
	}
	
	/**
	 * Returns the price on a cached ad.
	 * Most adapters should not implement. When implemented the value must be an actual price paid.
	 * Do not return an estimate, but, return 0.0 if an accurate price is not available. 
	 */
	public double getRealPrice() {
		return 0.0;
	}

	// returns the highest available price, or the second highest when addUp is set
	protected double getHighest(boolean addUp) {
		// Starts at 0, so when no source has a price the result is 0.0 in both modes.
		double highest = 0;
		ArrayList<Double> prices = null;
		// The price list exists only in addUp mode; every add below is guarded by addUp.
		if (addUp) {
			prices = new ArrayList<>();
		}
		
		try {
			highest = controller.getBidPrice();
			// Bidder tier prices are loaded into the list only when the controller has a positive
			// bid price; the bid price itself enters the list only through loadPrices.
			if ((highest > 0) && addUp) {
				controller.bidderTier.loadPrices(prices);
			}
			if (controller.tiers != null) {
				for (MWAdNetTier tier : controller.tiers) {
					// Only normal tiers count toward the highest price.
					if (tier.isNormalTier()) {
						double tp = tier.getActiveAdPrice();
						if ((tp > 0) && addUp) {
							prices.add(tp);
						}
						if (tp > highest) {
							highest = tp;
						}
					}
				}
			}
			if (controller.fastAd != null) {
				if (controller.fastAd.isAdReady()) {
					double fastAdPrice = controller.fastAd.getAdPrice();
					if ((fastAdPrice > 0) && addUp) {
						prices.add(fastAdPrice);
					}
					if (fastAdPrice > highest) {
						highest = fastAdPrice;
					}
				}				
			}
			if (controller.belowFloorModule != null) {
				double blp = controller.belowFloorModule.getAdPrice();
				if (blp > 0) {
					if (addUp) {
						prices.add(blp);
					}
					// A positive below-floor price is taken when nothing else has a price, or when
					// it beats the current highest.
					if ((highest == 0) || (blp > highest)) {
						highest = blp;
					}
				}					
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0.0;
		}
		
		if (!addUp) {
			return highest;
		}
		
		try {
			// Ascending sort, so size-2 is the second-highest entry. For example, prices [1.2,
			// 3.5, 2.0] sort to [1.2, 2.0, 3.5] and index 1 gives 2.0. With fewer than two prices
			// the result is 0.0.
			prices.sort(null);
			if (prices.size() >= 2) {
				int i = prices.size()-2;
				return prices.get(i);
			} else {
				return 0.0;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0.0;
		}		
	}
	
	/**
	 * Return the sdk version.
	 */
	public String getSDKVersion() {
		return "unknown";
	}	
	
	/**
	 * Returns the price of the ready ad: the configured price floor if set,
	 * otherwise the threshold price of the active tier.
	 * If the value returned <= 0, price will not be recorded for the source. 
	 */
	public double getAdPrice() {

		// A disabled adapter or an ad that is not ready reports 0.0, so its price is not recorded.
		if (!enabled) {
			return 0.0;
		}
		
		if (!isAdReady()) {
			return 0.0;
		}
		
		// A configured floor wins over the tier threshold. With priceFloor 1.5 and a tier
		// threshold of 2.0, the result is 1.5.
		if (priceFloor > 0) {
			return priceFloor;
		}
		
		if (activeTier != null) {
			return activeTier.getThresholdPrice();
		}

		return 0.0;
	}
	
	public double getBannerPrice() {
		if (priceFloor > 0) {
			return priceFloor;
		}
		
		return 0.0;
	}
	
	/**
	 * Returns the configured price floor for native ads, or 0 if none is set.
	 */
	public double getNativePrice() {

		if (priceFloor > 0) {
			return priceFloor;
		}
		return 0;
	}

	public String getSupportInfo() {
		return netName;
	}	

	public String getTdPlacementID() {
		return tdPlacementID;
	}

	public String getAdResponseInfo() {
		return null;
	}

	public String bidderName() {
		return "";
	}	
	
	public String addomain() {
		return null;
	}

	public void addInfoToEvent(HashMap<String, Object> details) {
		double price = getAdPrice();
		
		// getAdPrice is 0.0 when the adapter is disabled or no ad is ready; the event then still
		// carries the configured floor, if there is one.
		if (price == 0.0) { 
			if (priceFloor > 0) {
				details.put("price", String.valueOf(priceFloor));
			}
		} else {
			details.put("price", String.valueOf(price));
		}
	}
	
	/**
	 * Return true if the network notifies of the reward itself.
	 * Otherwise the reward is granted when the ad is dismissed.
	 */
	public boolean doesNotifyOfReward() {
		return false;
	}	
	
	/**
	 * This method will be called in the init method and it should be used to do adapter specific initialization. 
	 * Not all adapters will have implementations for this method.
	 */
	public void adapterInit(JSONObject params) {
	}
	
	/**
	 * This method tells the adapter to request a banner.
	 * @return {@code true} request made, {@code false} otherwise
	 */	
	public boolean getBanner(Activity activity) {
		return false;
	}

	/**
	 * This method can be called to return a view for the current banner.
	 * @return The view for the current banner, {@code null} if there is no loaded banner
	 */
	public View getBannerView() {
		return null;
	}

	public void refresh() {
	}

	public void clearBanner() {
	}	

	public void startBannerPrecache() {
	}

	public void stopBannerPrecache() {
	}

	public double getPrecachePrice() {
		return 0.0;
	}	

	protected void startExpirationTimer(){
		// Expiry time in minutes from the subclass; 0 or less means ads never expire and no timer
		// is set.
		int expirationTime = getAdExpirationTime();
	        
		if (expirationTime <= 0) {
			return;
		}

	    // Minutes to milliseconds; for example, 30 minutes becomes 1,800,000 ms.
	    long expirationInMS = expirationTime * 60 * 1000L;

	   	// Any earlier expiry timer is removed first, so at most one ExpireAdTask stays queued.
	   	clearAdExpiredTimer();
		if ((controller != null) && (controller.getHandler() != null)) {
	   		controller.getHandler().postDelayed(ExpireAdTask, expirationInMS);
	    }
	}

	protected void addTier(MWAdNetTier tier) {
		if (tiers == null) {
			tiers = new ArrayList<MWAdNetTier>(); 
		}
		// A tier is added only once. Adding a tier to the mediation adapter class also marks the
		// controller as using that mediation.
		if (!tiers.contains(tier)) {
	        tiers.add(tier);

	        if (declaredClassName.equals("MWMAXMediationAdapter")) {
	        	controller.maxMediation = true;
	        }
	    }		
	}

	protected void removeTier(MWAdNetTier tier) {
		if (tiers != null) {
			tiers.remove(tier);
		}
	}
	
	/**
	 * Writes only when controller logging is on; netName is left out when it is not set yet.
	 */
	protected final void log(String message) {
		if (MWAdNetController.logging) {
			if (netName != null) {
		   		Log.d(TAG, netName + ":" + sourceName + ": " + message);
			} else {
		   		Log.d(TAG, sourceName + ": " + message);
			}
		}
	}

	public MWAdNetAdapter() {
		super();
	}

	/**
	 * Must run before any request. The order matters: parameters are parsed, then the source is
	 * verified, then the subclass initializes, and postbid margins come last because they need
	 * postBidDelay and unusable to be final.
	 */
	protected final void init(MWAdNetController controller, Activity activity, JSONObject p, boolean testMode) {
		this.controller = controller;
		this.activity = activity;
		this.testMode = testMode;
		unusable = false;
		
		adapterParams = p;
		processParams(p);
		
		// In verify mode the checks go on past an unusable result, so every configuration error is
		// logged.
		if (this.unusable && !this.controller.verifyMode) {
			return;
		}

		// A source without netid is rejected unless the subclass turns off netid checking.
		if ((this.netID == null) && shouldCheckNetID()) {
			this.unusable = true;
			this.controller.logConfigError("netid is missing source=" + sourceName);
			return;
		}

		verifyAdapter();

		if (this.unusable && !this.controller.verifyMode) {
			return;
		}

		adapterInit(p);
			
		// netName is checked only after adapterInit, so subclasses are expected to set it there.
		if (netName == null) {
			this.unusable = true;
			this.controller.logConfigError("Adapter missing net name");
			return;
		}
		
		if (this.controller.isNetDisabled(netName)) {
			this.unusable = true;
			log("Disabled by Disable param");
			return;
		}
		
		// A missing postbidmargins key throws in getJSONArray and is ignored, which leaves
		// postbidMargins null and margin handling off.
		try {
			processPostbidMargins(p.getJSONArray("postbidmargins"));
		} catch (Throwable t) {}

        // makes sure a requestErrorMessage is set, so there is no appearance of success for a failure,
        // in certain error conditions the specific error is never set
        requestErrorMsg = "No Ad";
    }

	
	/**
	 * Fires when a cached ad reaches its expiration time and hands off to expireAd, which runs
	 * adExpired on the main thread.
	 */
	private Runnable ExpireAdTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(ExpireAdTask);
				expireAd();
			} catch (Throwable t) {
			}
		}
	};

	protected void clearAdExpiredTimer() {	
		if (controller != null) {
			try {
				if (controller.getHandler() != null) {
					controller.getHandler().removeCallbacks(ExpireAdTask);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}			
		}
	}
	
	/**
	 * Fires when no response arrives within the dead-man time. preemptDeadman lets a subclass keep
	 * the request alive. Otherwise the request fails as TIMEOUT and the adapter is disabled.
	 */
	private Runnable DeadManTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(DeadManTask);
			} catch (Throwable t) {
			}
			
			if (preemptDeadman() == true) {
				return;
			}
			
			requestMsg = "TIMEOUT";
			// requestMsg is set to TIMEOUT first, so requestError keeps it instead of NO_FILL and
			// postbid margin handling records a timeout entry.
			requestError();
			responseTime = 0;
			disableAdapter();
			log("Dead man timer expired source: " + sourceName);
		}
	};
	
	protected final void clearDeadMan() {
		if (controller != null) {
			try {
				if (controller.getHandler() != null) {
					controller.getHandler().removeCallbacks(DeadManTask);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}			
		}
	}	
	
	/**
	 * Dead-man time is tripled for a source with postbid margins, to allow for retries, and
	 * doubled for a backup source. For example, with deadmanTime 10000 ms, margins give 30000 ms
	 * and backup gives 20000 ms.
	 */
	protected final void setDeadMan() {
		if (controller != null) {
			if (controller.getHandler() != null) {
				if (postbidMargins != null) {
					controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime * 3);
					return;
				}
				if (backup) {
					controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime * 2);
				} else {
					controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime);
				}
			}
		}
	}

	// verify all the parameters for this source
	// any failures disable this source. 
	protected final void verifyAdapter() {
		if (sourceName == null) {
			this.unusable = true;
			this.controller.logConfigError("Adapter missing source name");
			return;
		}

		// tablet and phone come from the source parameters, and MWAdNetController.tablet tells
		// whether this device is a tablet; a source that does not allow this device class is
		// unusable.
		if (!tablet && MWAdNetController.tablet) {
			this.unusable = true;
			return;
		}

		if (!phone && !MWAdNetController.tablet) {
			this.unusable = true;
			return;
		}
		
		// Daily caps are not applied in test mode. The persisted count is keyed by sourceName, so
		// sources with the same name share one count.
		if (dailyCap > 0) {
			if (!testMode) {
				try {
					SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
					boolean newDay = controller.getNewDay();
					
					// On a new day the stored count is zeroed; otherwise the count saved earlier
					// is loaded.
					if (newDay) {
						savedDailyDisplays = 0;
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt(sourceName + "ADailyDisplays",0);
						editor.commit();		
					} else {
						savedDailyDisplays = sharedPreferences.getInt(sourceName + "ADailyDisplays",0);
					}
				} catch (Throwable e){
				}
				
				// For example, with dailyCap 5 and 5 displays saved today, the source is unusable
				// before any request.
				if (savedDailyDisplays >= dailyCap) {
					this.unusable = true;
					log("daily cap met");
					return;
				}
			}
		}
	}
	
	protected void checkUnity() {
		// Disables the adapter when running under Unity and the controller's
		// always-finish-activities option is set.
		if (MWAdNetController.unity) {
			if (controller.alwaysFinishActivitiesOptionEnabled) {
				log("disabled, Unity and don't keep activities");
				this.unusable = true;
			}
		}
	}

	protected void updateDailyDisplays() {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
	    
			// Stores the displays carried in from earlier sessions plus this session's displays;
			// for example, 3 saved and 2 now writes 5.
			int d = savedDailyDisplays + displays;
			editor.putInt(sourceName + "ADailyDisplays", d);
			editor.commit();		
		} catch (Throwable e){
		}
	}
	
	
	/**
	 * Missing or non-integer keys return def. A negative value is logged as a configuration error
	 * but is still returned.
	 */
	protected int getPositiveIntParam(JSONObject p, String s, int def) {
		int rv;
		
		try {
			rv = p.getInt(s);
			
			if (rv < 0) {
				this.controller.logConfigError("negative value for " + s + " Source:" + sourceName);
			}
		} catch (Throwable t) {
			rv = def;
		}
		
		return rv;
	}
	
	/**
	 * Clears the shared claim so that another source may take postbid margins.
	 */
	public static void resetPostbidMargins() {
		postbidMarginsUsed = false;
	}
	
	protected void processPostbidMargins(JSONArray margins) {
		try {
			if (unusable) {
				return;
			}

			// Each check below logs an error and leaves postbidMargins null, so the source runs
			// without margins.
			if (supportsPostbidMargins() == false) {
				this.controller.logConfigError("adapter does not support postbidmargins source=" + sourceName);
				return;
			}
			
			if(postBidDelay == 0) {
				this.controller.logConfigError("postbidmargins can only be used with postbid ad sources source=" + sourceName);
				return;				
			}
			
			if (margins.length() < 2) {
				this.controller.logConfigError("postbidmargins must have a minimum of 2 margins source=" + sourceName);
				return;
			}
			
			if (margins.length() > 6) {
				this.controller.logConfigError("postbidmargins can have a maximum of 6 margins source=" + sourceName);
				return;				
			}

			// Each margin must be no larger than the one before; equal values pass. For example,
			// [30, 20, 20] is accepted and [10, 20] is rejected. Once a 0 margin has been seen,
			// the next value is not compared.
			int m = 0;
			for (int i=0; i<margins.length(); i++) {
				int margin = margins.getInt(i);
				if ((m != 0) && (margin > m)) {
					this.controller.logConfigError("postbidmargins must be decreasing source=" + sourceName);
					return;					
				}
				m = margin;
			}
			
			// The shared claim is checked only after the list passes validation, so a bad list
			// never uses up the single slot.
			if (postbidMarginsUsed) {
				this.controller.logConfigError("only 1 source with postbidmargins allowed source=" + sourceName);
				return;				
			}

			postbidMarginsUsed = true;
			postbidMargins = margins;
		} catch (Throwable t) {
			t.printStackTrace();
			this.controller.logConfigError("exception processing postbidmargins source=" + sourceName);			
		}
	}
	
 	protected final void processExGeo(JSONArray g) {

     	String ISOCountryCode = null;
     	
     	try {
     		// Country comes from the controller's ad parameters, falling back to the
     		// MWESController lookup if that call throws.
     		ISOCountryCode = controller.getAdParams().getCountry();
     	} catch (Throwable t){
         	ISOCountryCode = MWESController.getCountryISOCode(controller.activity);         		
     	}

 		// With an unknown country no geo filtering happens and the source stays usable.
 		if (ISOCountryCode == null) {
 			return;
 		}

    	// processParams handles ingeo first, so a source with both lists keeps ingeo and this
    	// exgeo list is ignored with an error.
    	if (inGeo) {
        	this.controller.logConfigError("cannot have exgeo with ingeo Source: " + sourceName);
        	return;
    	}
    	
        for (int i=0; i<g.length(); i++) {
            try {
                String c = g.getString(i);
            
                // Country codes match case-insensitively; the first match makes the source
                // unusable.
                if (c.equalsIgnoreCase(ISOCountryCode)) {
                    this.unusable = true;
                    return;
                }
            
            } catch(Throwable ignored){}
        }            
     }

     protected final void processInGeo(JSONArray g) {
    	 
       	String ISOCountryCode = null;
    	
       	try {
       		ISOCountryCode = controller.getAdParams().getCountry();
       	} catch (Throwable t){
           	ISOCountryCode = MWESController.getCountryISOCode(controller.activity);         		
       	}
       	
    	if (ISOCountryCode == null) {
    		return;
    	}

    	// inGeo is set before the empty-list check, so even an empty ingeo list blocks a later
    	// exgeo list.
    	inGeo = true;
    	
        boolean found = false;
        
        if (g.length() == 0) {
        	this.controller.logConfigError("ingeo contains no countries Source:" + sourceName);
        	return;
        }
        
        for (int i=0; i<g.length(); i++) {
            try {
                String c = g.getString(i);
            
                if (c.equalsIgnoreCase(ISOCountryCode)) {
                    found = true;
                    break;
                }
            
            } catch(Throwable t){}
        }
 
        // A country missing from the list makes the source unusable.
        if (!found) {
            unusable = true;                            
        }

        return;
	}     

     protected final void processExDevice(JSONArray d) {

    	// Matches against Build.MODEL, case-insensitively.
    	String deviceName = Build.MODEL;
    	
        if (deviceName == null) {
            return;
        }
        
        // processParams handles indevice first, so a source with both lists ignores exdevice and
        // logs an error.
        if (inDevice) {
        	this.controller.logConfigError("cannot have exdevice with indevice Source: " + sourceName);
        	return;
        }
        
        for (int i=0; i<d.length(); i++) {
            try {
                String n = d.getString(i);
            
                if (n.equalsIgnoreCase(deviceName)) {
                    this.unusable = true;
                    log("exdevice: unusable: " + deviceName);
                    return;
                }
            
            } catch(Throwable t){}
        }            
     }

     protected final void processInDevice(JSONArray d) {
    	 
    	String deviceName = Build.MODEL;
        if (deviceName == null) {
            return;
        }
        
        boolean found = false;

        if (d.length() == 0) {
        	this.controller.logConfigError("indevice contains no devices Source:" + sourceName);
        	return;	
        }

        // Unlike ingeo, an empty indevice list does not set inDevice, so exdevice can still apply.
        inDevice = true;
        
        for (int i=0; i<d.length(); i++) {
            try {
            	String dString = d.getString(i);
            
                if (dString.equalsIgnoreCase(deviceName)) {
                    found = true;                    
                    break;
                }
            
            } catch(Throwable t){}
        }
 
        if (!found) {
            unusable = true;  
        }

        return;
	}     

     protected final void processGender(JSONArray d) {
            
    	// An empty list means no gender restriction.
    	if (d.length() == 0) {
            return;
        }
    	
        String mwGender = controller.mwGender;		

    	// A restricted source is unusable when the user's gender is unknown.
    	if (mwGender == null) {
    		unusable = true;
    		log("disabled, user gender unknown");
    		return;
        }
    	
        boolean found = false;
        for (int i=0; i<d.length(); i++) {
            try {
            	String dString = d.getString(i);
            
                if (dString.equalsIgnoreCase(mwGender)) {
                    found = true;                    
                    break;
                }
                
                // An unrecognized value is logged only if it comes before a match, because the
                // loop stops at the first match.
                if (!dString.equalsIgnoreCase("M") && !dString.equalsIgnoreCase("F")) {
                	this.controller.logConfigError(this.sourceName + ": invalid gender value");                
                } 
            } catch(Throwable t){}
        }
 
        if (!found) {
            unusable = true;  
    		log("disabled, gender does not match");

        }

        return;
	}     

     protected final void processAgeRange(JSONArray d) {
            
    	 // An empty list means no age restriction; an unknown user age range makes a restricted
    	 // source unusable.
    	 if (d.length() == 0) {
             return;
         }

    	 
         String mwAgeRange = controller.mwAgeRange;		

     	if (mwAgeRange == null) {
     		unusable = true;
     		log("disabled, user age range unknown");
     		return;
         }

         boolean found = false;
 
         for (int i=0; i<d.length(); i++) {
             try {
             	String dString = d.getString(i);
             
                 if (dString.equalsIgnoreCase(mwAgeRange)) {
                     found = true;                    
                     break;
                 }
                 
                 // Accepted values are the four listed ranges, compared case-insensitively; other
                 // values are logged but still compared.
                 if (!dString.equalsIgnoreCase("18-34") && 
                		 !dString.equalsIgnoreCase("35-44") &&
                		 !dString.equalsIgnoreCase("45-55") &&
                		 !dString.equalsIgnoreCase("56+")) {
                 	this.controller.logConfigError(this.sourceName + ": invalid agerange value");                
                 } 
             } catch(Throwable t){}
         }
  
         if (!found) {
             unusable = true;       
     		log("disabled, age range does not match");

         }

         return;
 	}     

     	protected final void processLanguage(JSONArray d) {

        // no default locale, nothing to do
        if (Locale.getDefault() == null) {
        	return;
        }

        if (d.length() == 0) {
        	return;
        }

        String language = null;
        
        try {
        	// Compares the default locale's language code against the list, case-insensitively.
        	language = Locale.getDefault().getLanguage();
        } catch (Throwable t){}
        
        // unexpected, odd device configuration
        if (language == null) {
        	unusable = true;
        	log("disabled, language unknown");
        	return;
        }
        
        boolean found = false;
        
        for (int i=0; i<d.length(); i++) {
            try {
            	String dString = d.getString(i);
            
                if (dString.equalsIgnoreCase(language)) {
                    found = true;                    
                    break;
                }
            
            } catch(Throwable t){}
        }
 
        if (!found) {
            unusable = true;                            
    		log("disabled, language does not match");
        }

        return;
	}     

	protected final void processDisableSDK(JSONArray s) {
        // Each entry is checked in three forms: an exact match with getSDKVersion, an "acv."
        // prefix compared with AC2VERSION, and an "os." prefix compared with
        // Build.VERSION.RELEASE. For example, "os.12" disables the source on OS release 12. The
        // first match disables it.
        for (int i=0; i<s.length(); i++) {
            try {
	           	 String o = s.getString(i);
	           	 
	           	 if (o.equals(getSDKVersion())) {
	           		this.unusable = true;
	           		log("disable sdk for version " + o);
	           		return;
	           	 }
	           	 
	           	 if (o.startsWith("acv.")) {
	           		 // Drops the four-character "acv." prefix before comparing.
	           		 String v = o.substring(4);
	  	           	 if (MWAdNetController.AC2VERSION.equals(v)) {
	  	           		this.unusable = true;
	  	           		log("disabled due to AC2 version");
	  	           		return;
	  	           	 }	           		 
	           	 }

	           	if (o.startsWith("os.")) {
	           		 String v = o.substring(3);
	  	           	 if (v.equalsIgnoreCase(Build.VERSION.RELEASE)) {
	  	           		this.unusable = true;
	  	           		log("disabled due to OS version");
	  	           		return;
	  	           	 }	           		 
	           	 }	           	 
            } catch(Throwable t){} 
        }
	}
 
	// netID must be at least 2 characters and have no leading or trailing space
    private void checkNetID() {
    	if (!shouldCheckNetID()) {
    		return;
    	}

    	if (netID == null) {
    		return;
    	}

    	// These checks only log; a short or padded netid does not make the source unusable.
    	if (netID.length() < 2) {
    		this.controller.logConfigError("netid is less than 2 characters source: " + sourceName);
    		return;
    	}
    	
    	// charAt is safe here because length is at least 2.
    	if (netID.charAt(0) == ' ') {
    		this.controller.logConfigError("netid has a leading space source: " + sourceName);
    	}

    	if (netID.charAt(netID.length() - 1) == ' ') {
    		this.controller.logConfigError("netid has a trailing space source: " + sourceName);
    	}
    }     
 
    // zoneID must have no leading or trailing space, min length is 1
    private void checkZoneID() {
    	if (zoneID == null) {
    		return;
    	}

    	// Length below 1 means an empty zoneid, which is logged and not checked further.
    	if (zoneID.length() < 1) {
    		this.controller.logConfigError("zoneid is less than 1 characters source: " + sourceName);
    		return;
    	}
    	
    	if (zoneID.charAt(0) == ' ') {
    		this.controller.logConfigError("zoneid has a leading space source: " + sourceName);
    	}

    	if (zoneID.charAt(zoneID.length() - 1) == ' ') {
    		this.controller.logConfigError("zoneid has a trailing space source: " + sourceName);
    	}
    }     

	/**
	 * Subclasses return false to allow a source without netid; it also turns off the netid format
	 * checks.
	 */
	public boolean shouldCheckNetID() {
		return true;
	}

    /**
     * Heuristic check that known substrings of the source name go with the expected adapter class
     * names; mismatches are logged and never disable the source.
     */
    void checkSourceName(String declared) {
    	String lc = sourceName.toLowerCase();
    	
    	if (lc.contains("bidmachine")) {
        	if (!declared.equals("MWBidMachineAdapter")) {
        		controller.logConfigError("possible class mismatch Source: " + sourceName); 
        	}
    	}    	

    	if (lc.contains("applovin")) {
        	if (!declared.equals("MWAppLovinAdapter")) {
        		controller.logConfigError("possible class mismatch Source: " + sourceName); 
        	}
    	}    	

    	// Names containing "mwx" skip this check and the next two, and are instead checked against
    	// the four mwx adapter classes below.
    	if (lc.contains("mwx")) {
    	} else {
    		if (lc.contains("vungle")) {
            	if (!declared.equals("MWVungleAdapter")) {
            		controller.logConfigError("possible class mismatch Source: " + sourceName); 
            	}
    		} 
    	}    	
    	
    	if (lc.contains("dtb")) {
        	if (!declared.equals("MWDigitalTurbineAdapter")) {
        		controller.logConfigError("possible class mismatch Source: " + sourceName); 
        	}
    	}    	

    	if (lc.contains("amax")) {
        	if (!declared.equals("MWMAXAdapter") && !declared.equals("MWMAXMediationAdapter")) {
        		controller.logConfigError("possible class mismatch Source: " + sourceName); 
        	}
    	}    	

    	if (lc.contains("mwx")) {
    	} else {
    		// This check is case-sensitive on the original name, unlike the lowercase checks
    		// around it.
    		if (sourceName.contains("IS ")) {
            	if (!declared.equals("MWIronSourceAdapter")) {
            		controller.logConfigError("possible class mismatch Source: " + sourceName); 
            	}
    		} 
    	}    	
    	
    	if (lc.contains("mwx")) {
    	} else {
    		if (lc.contains("unity")) {
            	if (!declared.equals("MWUnityAdapter")) {
            		controller.logConfigError("possible class mismatch Source: " + sourceName); 
            	}
    		} 
    	}    	

    	if (lc.contains("mwx")) {
        	if (!declared.equals("MWMWX2Adapter")) {
        		if (!declared.equals("MWMWXAdapter")) {
        			if (!declared.equals("MWMWXNativeAdapter")) {
        				if (!declared.equals("MWMWX2NativeAdapter")) {
        		    		controller.logConfigError("possible class mismatch Source: " + sourceName); 
        				}
        			}
        		}
        	}
    	}    	
    }

    /**
     * Each check that can disable the source returns at once, so later parameters stay unparsed
     * when it is unusable. Field values therefore depend on how far parsing got.
     */
    protected final void processParams(JSONObject p) {
		try {
			this.sourceName = p.getString("name");
		} catch (Throwable t) {
			this.controller.logConfigError("Problem with Source name attribute");
			this.unusable = true;
			return;
		}
		
		if ((sourceName == null) || (sourceName.length() == 0)) {
			this.controller.logConfigError("Source missing name attribute");
			this.unusable = true;
			return;
		}
		
		try {
			// A missing class key throws and skips the name-to-class check.
			String declared = p.getString("class");
			checkSourceName(declared);
		} catch (Throwable t) {
			t.printStackTrace();
		}

     	try {
     		this.netID = p.getString("netid");
     	} catch (Throwable t){
     		this.netID = null;
     	}

     	checkNetID();
     	
     	try {
     		this.zoneID = p.getString("zoneid");
     	} catch (Throwable t){
     		this.zoneID = null;
     	}

     	checkZoneID();
     	
     	this.FCA =  getPositiveIntParam(p, "fca", 0);

		// A valid range is either [0, 0], meaning unrestricted, or two positive values with min ≤
		// max. For example, [0, 5], [3, 1] and [-1, 2] are rejected, and a rejected range is reset
		// to 0..0.
		if (p.has("requestslot")) {
			try {
				JSONArray range = p.getJSONArray("requestslot");

				requestSlotMin = range.getInt(0);
				requestSlotMax = range.getInt(1);
				
				if (requestSlotMin > requestSlotMax) {
					throw new Throwable();
				}

				if ((requestSlotMin < 0) || (requestSlotMax < 0)) {
					throw new Throwable();
				}

				if ((requestSlotMin == 0) && (requestSlotMax != 0)) {
					throw new Throwable();
				}
								
			} catch (Throwable t) {
				requestSlotMin = 0;
				requestSlotMax = 0;
				this.controller.logConfigError("requestslot values are invalid Source:" + sourceName); 
			}
		} else {
			requestSlotMin = 0;
			requestSlotMax = 0;
		}

     	// Required level defaults to 1; above getSupportedLevel (32 by default) the source is
     	// unusable.
     	this.requiredLevel = getPositiveIntParam(p, "level", 1);
         
     	if (this.requiredLevel > getSupportedLevel()){
            this.unusable = true;
            log("adapter not usable: required level too high");
            return;
        }          
     	
     	// minlevel 0 means unset; a nonzero value below getMinLevel (22 by default) makes the
     	// source unusable.
     	this.minLevel = getPositiveIntParam(p, "minlevel", 0);
          
     	if (this.minLevel > 0) {
     		if (this.minLevel < getMinLevel()){
     			this.unusable = true;
     			log("adapter not usable: min level too low");
     			return;
     		}          
     	}

     	this.attempts = getPositiveIntParam(p, "attempts", 2);
         	     	
     	if (this.attempts > 100) {
     		this.attempts = 100;
     		this.controller.logConfigError("attempts cannot be > 100 Source:" + sourceName);
     	}
     	
     	this.sessionCap = getPositiveIntParam(p, "sessioncap", 0);	
     	this.dailyCap = getPositiveIntParam(p, "dailycap", 0);	

     	// Only the value 1 counts as true. The wifi flag defaults off; tablet and phone default
     	// on.
     	if (getPositiveIntParam(p, "wifi", 0) == 1) {
     		this.wifi = true;
     	} else {
     		this.wifi = false;
     	}
          
     	if (getPositiveIntParam(p, "tablet", 1) == 1) {
     		this.tablet = true;
     	} else {
     		this.tablet = false;
     	}

     	if (getPositiveIntParam(p, "phone", 1) == 1) {
     		this.phone = true;
     	} else {
     		this.phone = false;
     	}

		if ((this.phone == false) && (this.tablet == false)) {
			this.controller.logConfigError("phone and tablet both zero Source:" + sourceName);
			this.unusable = true;
			return;
		}

		if (this.phone) {
			if (this.sourceName.toLowerCase().contains("tablet")) {
				this.controller.logConfigError("phone is true but name contains Tablet Source=" + sourceName);
			}
		}
		
		// limit 1 disables the source when the user limits ad tracking; limit 2 disables it when
		// tracking is not limited.
		if (controller.limitAdTracking) {
     		int limitOption = getPositiveIntParam(p, "limit", 0);
     		if (limitOption == 1) {
     			this.unusable = true;
     			log("adapter not usable: ad tracking limited");
         		return;
         	} 
     	} else { // not limited, check if the source needs it limited
     		if (getPositiveIntParam(p, "limit", 0) == 2) { // LAT only
     			this.unusable = true;
     			log("adapter not usable: limited to LAT only");
         		return;
         	} 
     	}
 
     	int ag = getPositiveIntParam(p, "androidgo", 0);
     	
     	if (ag == 0) {
     		// 0 is the default, not usable on Android Go
     		if (MWAdNetController.AndroidGo) {
         		this.unusable = true;
         		log("adapter not usable on Android Go");
         		return;     			
     		}
     	
         } else {
         	switch (ag) {
         		case 1: // only for Android Go
         			if (!MWAdNetController.AndroidGo) {
                		this.unusable = true;
                		log("adapter only usable on Android Go");
                		return;     			
         			}
         			break;
         			
         		case 2: // usable with or without Android Go
         			break;         			
         			
         		default: // invalid parameter
         			controller.logConfigError("androidgo invalid value:" + ag + " Source:" + sourceName);
         			break;
         	}
         }
     		
		JSONArray aa = null;

		// The getJSONArray calls throw on a missing key, which leaves aa null and skips that
		// filter; aa is reset before each lookup for this reason.
		try {
			aa = p.getJSONArray("ingeo");
		} catch (Throwable t){}

		if (aa != null) {
			processInGeo(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("exgeo");
		} catch (Throwable t){
		}

		if (aa != null) {
			processExGeo(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("indevice");
		} catch (Throwable t){
		}

		if (aa != null) {
			processInDevice(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("exdevice");
		} catch (Throwable t){
		}

		if (aa != null) {
			processExDevice(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("gender");
		} catch (Throwable t){
		}

		if (aa != null) {
			processGender(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("agerange");
		} catch (Throwable t){
		}

		if (aa != null) {
			processAgeRange(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("language");
		} catch (Throwable t){
		}

		if (aa != null) {
			processLanguage(aa);
		}

		aa = null;

		try {
			aa = p.getJSONArray("disablesdk");
		} catch (Throwable t){
		}

		if (aa != null) {
			processDisableSDK(aa);
		}
	
     	// if any of the checks disabled the source, cancel the rest of the setup
     	if (this.unusable) { 
     		return;
     	}
     	
     	// The floor is reset to 0 before parsing, so a missing or malformed pricefloor leaves no
     	// floor.
     	priceFloor = 0.0;
        // Starts empty, so a missing key, which throws before assignment, is not logged as a bad
        // format.
        String limitOption = "";

		try {
			limitOption = p.getString("pricefloor");
			if ((limitOption != null) && (limitOption.length() > 0)) {
				priceFloor = Double.parseDouble(limitOption);
				priceFloorString = limitOption;
			}
		} catch (Throwable t){
			if (limitOption.length() > 0) {
				String message = "The value (" + limitOption + ") of pricefloor of source (" + this.sourceName + ") is not a correct format";
				controller.logConfigError(message);
			}
		}

		try {
			// Country entries may override pricefloor for the current country.
			JSONArray prices = p.getJSONArray("pricefloors");
			if (prices != null) {
				getAdPriceForAdapterByCountry(prices);
			}
		} catch (Throwable t) {}


     	// Seconds with a default of 3; 0 is replaced with 3, then converted, so 5 becomes 5000 ms.
     	this.rewardTimeoutMillis = getPositiveIntParam(p,"rewardtimeout", 3);
     	if (this.rewardTimeoutMillis < 1) {
     		this.rewardTimeoutMillis = 3;
     	} 
     	this.rewardTimeoutMillis *= 1000;

     	if (getPositiveIntParam(p, "nosale", 0) == 1) {
     		this.noSale = true;
     	} else {
     		this.noSale = false;
     	}

	     if (this.noSale) {
	    	String ccpaPrivacyString = controller.getCCPAPrivacyString();
     		// A four-character string whose opt-out flag is Y disables a nosale source.
     		if ((ccpaPrivacyString != null) && (ccpaPrivacyString.length() == 4) && ccpaPrivacyString.charAt(2) == 'Y') {         			
     			this.unusable = true;
         		log("disabled for CCPA");
         		return;        		         		
     		}
     	}     		
	     
		this.refreshOpt = getPositiveIntParam(p,"refresh", 0);	         	
		if (this.refreshOpt > 3) {
 			this.controller.logConfigError("invalid value for refresh source=" + this.sourceName);
 			this.refreshOpt = 0;
		}

		this.postBidDelay = getPositiveIntParam(p,"refdel", 0);	
		// Seconds to milliseconds; for example, refdel 4 becomes 4000.
		if (this.postBidDelay > 0) {
			this.postBidDelay *= 1000; // convert to millisecond 
		}

		this.postBidMargin = getPositiveIntParam(p,"pmrgn", 0);

		// A name containing "postbid" without refdel is logged as a likely misconfiguration but
		// stays usable.
		if (sourceName.toUpperCase().contains("POSTBID")) {
			if (postBidDelay == 0) {
				this.controller.logConfigError("possible misconfiguration, missing refdel attribute source=" + this.sourceName);
			}
		}
		
		this.lastLook = getPositiveIntParam(p, "postlast", 0);
     	if (getPositiveIntParam(p, "nobidfloor", 0) == 1) {
     		this.nobidfloor = true;
     	} else {
     		this.nobidfloor = false;
     	}
     }
	
    public boolean isFromMainThread() {
    	boolean mainThread = true;
    	
    	// Compares thread IDs with the main looper's thread; if the check throws, the call is
    	// treated as on the main thread.
    	try {
        	if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
        		mainThread = false;
        	}
    	} catch (Throwable t) {       		
    	}
		
		return mainThread;
    }

    private boolean continuePreRequest() {
		boolean r = false;
		
    	try {
    		// The dead man is armed before request(), so a network that never calls back still
    		// ends in TIMEOUT.
    		setDeadMan();
    		requestStartTime = System.currentTimeMillis();
    		// An exception from the subclass request disables the adapter and clears the
    		// in-progress and dead-man state.
    		r = request();
		} catch (Throwable t) {
			this.controller.logCriticalError("* exception in request for " + netName, t);
			//eat the exception...a problem with the net, so disable it.
			requestInProgress = false;
			clearDeadMan();
			disableAdapter();
	        inPrerequest = false;
			return false;
		}
    	// Counted whether or not request() agreed to make a request.
    	requests++;
    	if (r) {
			// If an error was recorded or the adapter was disabled while request() ran, the
			// attempt reports false.
			if (errorReceived || !enabled) {
				inPrerequest = false;
				return false;
			}
		} else {
			// request() returning false means nothing was sent, so the in-progress flag and dead
			// man are cleared right away.
			requestInProgress = false;
			clearDeadMan();
		}

		inPrerequest = false;	    	
    	return r;	    		
	}
	    	
	/**
	 * Entry point for a load. It returns false without requesting when the adapter is disabled,
	 * busy, needs wifi that is missing, or is outside its slot range. A true result may mean the
	 * request is only scheduled.
	 */
	public final boolean preRequest(MWAdNetTier activeT) {

		log("preRequest");
		
		// A new request drops any pending expiry of an earlier cached ad.
		clearAdExpiredTimer();
		
		if (!enabled) {
			log("adapter not enabled, cannot request");
			return false;
		}
		
    	if (requestInProgress) {
    		log("* * * WARNING, request already in progress * * *");
    		return false;
    	}

    	if (wifi && !this.controller.isWifiAvail()) {
			log("request not done, no wifi");
			return false;
		}

    	// The slot counter used depends on whether this adapter serves rewarded or interstitial
    	// ads.
    	if (isAdSlotOutOfRange((rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL))) {
    		return false;
    	}

		// Per-request results are cleared so that values from the last request do not leak into
		// this one.
		requestMsg = null;
    	requestMsgError = null;
    	adID = null;
		errorReceived = false;

    	requestInProgress = true;
        inPrerequest = true;
    	
    	this.activeTier = activeT;

    	adRequestID = UUID.randomUUID().toString();

        // A bidder with a postbid delay and no last-look setting waits postBidDelay before
        // requesting. Right after a display with no controller refresh, the wait is skipped but
        // the tier's wait count is still raised.
        if (bidder && (postBidDelay > 0)) {
        	if (supportsBidder() && (lastLook == 0)){
        		if (!justDisplayed || (justDisplayed && controller.anyRefresh())) {
                	postBidSet = true;  // PostBidTask will send a request after waiting postBidDelay
                	controller.handler.postDelayed(PostBidTask, postBidDelay);
                	
                	if (activeT != null) {
                		activeT.incrementPostBidWait(this);
                	}
                	
        			// Returns true while the request is only queued; requestInProgress is already
        			// set, so another preRequest is refused.
        			return true;        			
        		} else {
                	if (activeT != null) {
                		activeT.incrementPostBidWait(this);
                	}        			
        		}
        	}
        }

		justDisplayed = false;
		
		// Margin state must be reset before continuePreRequest, since requestError may start the
		// margin retries.
		setupPostbidMarginRequest();
    	        
        return continuePreRequest();
	}

	/**
	 * Sends the delayed postbid request. postBidSet stops it from running after clearPostBidDelay
	 * or preemptPostBid has already handled the delay.
	 */
	private Runnable PostBidTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(PostBidTask);
			} catch (Throwable t) {
			}

			try {
				if (postBidSet) {
					postBidSet = false;					
					setupPostbidMarginRequest();
					continuePreRequest();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};
    
	boolean isAdSlotOutOfRange(MWAdNetController.AdTypes adType) {
		// For example, with range 2..4 a next slot of 5 is out of range, while a slot of 3 is
		// allowed.
		if ((requestSlotMin == 0) || (requestSlotMax == 0)) {
			return false;
		}
		
		int slot = this.controller.getNextSlot(adType);
		
		if ((slot >= requestSlotMin) && (slot <=requestSlotMax)) {
			return false;
		}
		
		log("next slot of " + slot + " is out of range between " + requestSlotMin + " and " + requestSlotMax);
		
		return true;
	}
	
    public boolean display() {
    	return false;
    }
    
    /**
     * Wraps the subclass display(). On success it records price, revenue, display events and caps;
     * an exception disables the adapter.
     */
    public final boolean preDisplay(MWAdNetTier activeT) {

    	log("preDisplay");

    	clearAdExpiredTimer();

    	// Cleared for each display so that the coming dismissal can grant a reward once.
    	rewardSent = false;
    	
		if (!enabled) {
			log("adapter not enabled, cannot display");
			return false;
		}  
		
		// Click and dismiss flags are reset per display, for reportClick and adDismissed.
		clicked = false;
		dismissed = false;
		
		activeTier = activeT;

		boolean dispReturn = false;

		try {
	    	this.controller.mwActivity.setCrashString("disp", netName + " " + bidderName());      	
	    	// The price is taken before display() and stored as the controller's highest ad price
	    	// for this display.
	    	lastAdPrice = getAdPrice();
	    	this.controller.highestAdPrice = lastAdPrice;
	    	this.controller.findSecondHighest(lastAdPrice);
	    	dispReturn = this.display();
		} catch (Throwable t) {
			this.controller.logCriticalError("", t);
			disableAdapter();
			return false;			
		}
		
    	if (dispReturn) {

    		justDisplayed = true;
 
     		MWAdNetController.AdTypes adType = rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL;
    		
        	this.controller.handleRevenueTracking(adType, lastAdPrice);

    		displayTime = System.currentTimeMillis();
    		
        	if (controller != null) {
       			// Rewarded displays are stored with code "DR" and interstitials with "D", with the
       			// ad ID appended when known; only the interstitial path also saves the list.
       			if (rewarded) { 
       				if (adID != null) {
       	            	controller.storeLastAdNet(getSupportInfo() + " " + adID,"DR");       					
       				} else {
       	            	controller.storeLastAdNet(getSupportInfo(),"DR");
       				}
        			this.controller.addSWDisplayAttemptEvent("rewarded", this);       				
       			} else {
       				if (adID != null) {
       	            	controller.storeLastAdNet(getSupportInfo() + " " + adID,"D");       					
       				} else {
       	            	controller.storeLastAdNet(getSupportInfo(),"D");
       				}
        			this.controller.addSWDisplayAttemptEvent("interstitial", this);       				
	            	controller.saveLastAdNets();
       			}
       			
            	controller.clearPostBid(activeT);
        	}

    		displays++;
    		
    		// Persists the daily count after each display, so a cap holds across sessions.
    		if (dailyCap > 0) {
    			updateDailyDisplays();
    		}
    		
            String dispMsg = "Displayed price=" + lastAdPrice;
        	if (activeTier != null) {
        		dispMsg += " " + activeTier.name;
        	}
        	log(dispMsg);
    	}

    	return dispReturn;
    }
    
    public void expireAd() {
    	try {
        	// adExpired always runs on the main thread; from another thread it is posted to the
        	// activity's UI thread.
        	if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        		adExpired();
        	} else {
        		activity.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				adExpired();
        		}
        		});
        	}    		
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    public void onResume() {
    }
    
    public void onPause() {
    }

    public void nativeDisplayFinished(ACNativeAdRequest request) {
    }

 	/**
 	 * Re-runs adRewarded on the UI thread when a reward arrives on a background thread.
 	 */
 	private Runnable adRewardedTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(adRewardedTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}		
			adRewarded();
		}
	};

	public boolean getNative(ACNativeAdRequest request) {
		return false;
	}

	private void clearRewardTimer() {
		try{
			controller.getHandler().removeCallbacks(RewardTimeoutTask);
		} catch (Throwable t) {}		  		
	}

	/**
	 * Fires when a network that reports rewards itself has not done so within rewardTimeoutMillis
	 * after dismissal; the controller then gets a reward error.
	 */
	private Runnable RewardTimeoutTask = new Runnable()  {
		public void run() {			
			try{				
				clearRewardTimer();
		        if (rewardSent) {
		        	return;
		        }
				rewardError();				
			} catch (Throwable t) {
				t.printStackTrace();
			}		
		}
	};
	
	private void rewardError() {
    	log("rewardError");
		// Marks the reward as handled, so a late adRewarded call is ignored.
		rewardSent = true;
    	controller.adRewardedError(this);
    }
    
    private void setupRewardTimer() {
    	if (rewardSent) {
    		return;
    	}

    	log("setupRewardTimer");
    		
    	if (controller != null) {
    		if (controller.getHandler() != null) {
    			controller.getHandler().postDelayed(RewardTimeoutTask, rewardTimeoutMillis);
    		}
    	}
    }

    /**
     * Runs at most once per display, since preDisplay resets dismissed. Rewarded ads get their
     * reward at dismissal unless the network reports rewards, in which case a timeout is armed
     * instead.
     */
    public void adDismissed() {
    	if (dismissed) {
    		return;
    	}
    	
    	log("adDismissed");
    	
    	dismissed = true;
    	dismissTime = System.currentTimeMillis();
    	controller.adDismissed(this, false);

    	if (rewarded) {
    		if (!doesNotifyOfReward()) {
    			adRewarded();
    		} else {
    			setupRewardTimer();
    		}
    	}
    	
    	// Caps apply only outside test mode. For example, with dailyCap 5, 3 saved and 2 displays
    	// this session, the adapter is disabled.
    	if (testMode == false) {

    		final int sc = sessionCap;
    		if ((sc > 0) && (displays >= sc)) {
    			log("session cap reached");
    			disableAdapter();
    		}

    		final int dc = dailyCap;
    		if ((dc > 0) && ((displays + savedDailyDisplays) >= dc)) {
    			log("daily cap reached");
    			disableAdapter();
    		}
    	}
    }    
    
    protected final void reportClick() {
    	log("reportClick");
    	// The click event is added only for the first click of a display; the controller is told
    	// about every click.
    	if (!clicked) {
    		if (rewarded) {
      			this.controller.addSWClickEvent("rewarded", this);
    		} else {
      			this.controller.addSWClickEvent("interstitial", this);
    		}
    	}
    	
    	controller.reportClick(this);
    	clicked = true;
    }
    
    protected void clearPostBidDelay() {
    	// Cancels a queued postbid request and undoes its tier wait; the false argument separates
    	// this cancel from a response.
    	if (postBidSet) {
        	postBidSet = false;
        	requestInProgress = false;
            inPrerequest = false;
        	try {
        		controller.getHandler().removeCallbacks(PostBidTask);
        	} catch (Throwable t) {}       	       
    		
        	if (activeTier != null) {
        		activeTier.decrementPostBidWait(false, this);
        	}
    	}    	
    }

    protected final void adRewarded() {    

		// The reward timer is cleared first, so it cannot also report an error after the reward.
		clearRewardTimer();
    	
    	// Duplicate reward calls and calls on non-rewarded adapters are ignored.
    	if (rewardSent) {
    		return;
    	}
    	
    	if (!rewarded) {
    		return;
    	}
    	
		// Calls from background threads are re-posted to the UI thread and checked again there.
		if (isFromMainThread() == false) {
	        log("adRewarded not on main thread");
		    try {
		    	activity.runOnUiThread(adRewardedTask);
		    } catch (Throwable t) {
		    	t.printStackTrace();
		    }
		    return;
		}

    	rewardSent = true;
    	controller.adRewarded(this);
    }
    
    private Runnable requestSuccessTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(requestSuccessTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}		
			requestSuccess();
		}
	};

	public void requestSuccess() {

		// Response time is measured from continuePreRequest's start time, and measured again when
		// the call is re-run on the main thread.
		responseTime = System.currentTimeMillis() - requestStartTime;
		requestMsg = "SUCCESS";

    	if  (isFromMainThread() == false) {
    		log("requestSuccess not on main thread");
    		try {
    			activity.runOnUiThread(requestSuccessTask);
    		} catch (Throwable t) {
    			t.printStackTrace();
    		}
    		return;
        }

    	log("requestSuccess");
    	
    	clearDeadMan();
    	// A success arriving after a timeout or an error is ignored, apart from clearing the dead
    	// man.
    	if (!requestInProgress) {
    		log("*** requestSuccess: request not in progress");
    		return;
    	}

    	requestInProgress = false;
    	
    	if (controller != null) {
    		if (rewarded) {
    			// Successful loads are stored with code "RR" for rewarded and "R" otherwise, with
    			// the ad ID appended when known.
    			if (adID != null) {
    				controller.storeLastAdNet(netName + " " + adID,"RR");    				
    			} else {
    				controller.storeLastAdNet(netName,"RR");    				
    			}
    		} else {
    			if (adID != null) {
    				controller.storeLastAdNet(netName + " " + adID,"R");    				
    			} else {
    				controller.storeLastAdNet(netName,"R");    				
    			}
    		}
    	}

    	if (!enabled) {
    		log("*** adapter not enabled, requestSuccess not done");
    		return;
    	}

    	// The tier's postbid wait is lowered for this response unless this adapter is the tier's
    	// last-look adapter.
    	if ((postBidDelay > 0) && (activeTier != null) && (activeTier.lastLookAdapter != this)){
    		activeTier.decrementPostBidWait(true, this);
    	}
    	
    	fills++;

		// A fill ends the margin sequence: a fill entry with the ad price is recorded and all
		// entries are reported together.
		if (postbidMargins != null) {
			createMarginRequestEntry("1", getAdPrice());
	    	controller.addSWPostbidMarginsEvent(postbidRequests, this);
		}
    	
		if (controller != null) {	
			// The expiry timer starts before the controller is told, so an ad the controller
			// caches is already timed.
			startExpirationTimer();
			controller.requestSuccess(this);
		}
    }

    private Runnable requestErrorTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(requestErrorTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}	
			requestError();
		}
	};
	
	/**
	 * Runs the next margin retry after a short delay.
	 */
	private Runnable marginPostbidRequestTask = new Runnable()  {
		public void run() {
			try{
				controller.getHandler().removeCallbacks(marginPostbidRequestTask);
			} catch (Throwable t) {}	
			try {
				marginPostbidRequest();
			} catch (Throwable t) { 
				t.printStackTrace();
			}
		}
	};

	public final void requestError() {

    	// Errors are ignored when no request is in progress, which also drops a repeated error for
    	// the same request.
    	if (!requestInProgress) {
    		log("*** requestError: request not in progress");
    		return;
    	}

        // While request() is still running, the error is retried every 500 ms until
        // continuePreRequest finishes.
        if (inPrerequest == true) {
        	log("inPrerequest is true");
        	try {
        		controller.getHandler().postDelayed(requestErrorTask, 500);
        	} catch (Throwable t) { 
				t.printStackTrace();
			}
        	return;
        }
        
		// With postbid margins, a no-fill may start a retry at a lower floor; in that case the
		// request stays in progress and no failure is counted.
		if (postbidMargins != null) {
			try {
				if (handlePostbidMarginErrorResponse() == true) {
					return;
				}
			} catch (Throwable t) { 
				t.printStackTrace();
			}
		}

		responseTime = System.currentTimeMillis() - requestStartTime;
    	// A message set earlier, such as TIMEOUT, is kept; otherwise the failure is recorded as
    	// NO_FILL.
    	if (requestMsg == null) requestMsg = "NO_FILL";
		
    	if  (isFromMainThread() == false) {
    		log("requestError not on main thread");
    		try {
    			activity.runOnUiThread(requestErrorTask);
    		} catch (Throwable t) {
    			t.printStackTrace();
    		}
    		return;
        }

    	errorReceived = true;

    	if (requestErrorMsg != null) {
    		log("requestError: " + requestErrorMsg);
    	} else {
    		log("requestError");
    	}

    	clearDeadMan();
    	
    	if ((postBidDelay > 0) && (activeTier != null) && (activeTier.lastLookAdapter != this)){
    		activeTier.decrementPostBidWait(true, this);
    	}

    	requestInProgress = false;
    	
    	if (!enabled) {
    		log("*** adapter not enabled, requestError not done");
    		return;
    	}

    	// For example, with attempts 2 the first error leaves 1 and the adapter stays enabled; the
    	// second leaves 0, clears enabled before the controller is notified, and then disables the
    	// adapter.
    	if (!testMode) {
	    	attempts--;
	    	
	    	if (attempts < 1) {
	    		enabled = false;
	    	}	    	    		    		
    	}

    	if (controller != null) {
    		controller.requestError(this);
    	}
    	
    	if (!testMode) {    		
    		if (attempts < 1) {
    			disableAdapter();
    		}
    	}
    }

    /**
     * Tells the active tier and the controller that the cached ad has expired; nothing happens
     * once the adapter is disabled.
     */
    public void adExpired() {
    	log("adExpired");
    	clearAdExpiredTimer();
    	
    	if  (!enabled) {
    		return;
    	}
    	
    	if (activeTier != null) {
    		activeTier.adExpired(this);
    	}
    	controller.adExpired(this);
    }
    
	/**
	 * Final shutdown of this source: timers are cleared, enabled is dropped, a last-look slot held
	 * on the active tier is released, and the controller takes the source out of service.
	 */
	public final void disableAdapter() {
    	log("disableAdapter");

    	clearAdExpiredTimer();
    	
    	enabled = false;
    	clearDeadMan();
    	
		if (lastLook > 0) {
	    	if ((activeTier != null) && (activeTier.lastLookAdapter == this)) {
	        	activeTier.lastLookAdapter = null;
	    	}
	    }
	    
	    if (controller != null) {
	    	this.controller.takeSourceOutOfService(this);
		}
    }
	
	/**
	 * Starts a new margin sequence for each request; postbidFloor is reset to 0, so the first
	 * computed floor has a previous floor of 0.
	 */
	private void setupPostbidMarginRequest() {
		
		if (postbidMargins == null) {
			return;
		}
		
		postbidRequests = new ArrayList<HashMap<String, Object>>();
		postbidIndex = 0;
		postbidFloor = 0.0;

		setPostbidFloor();
		
		postbidRequestStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Same maximum as getHighest(false), except that an exception returns the highest price found
	 * so far instead of 0.
	 */
	private double getHighestPrice() {
		double highestPrice = 0;

		try {
			highestPrice = controller.getBidPrice();
			
        	if (controller.tiers != null) {
        		for (MWAdNetTier tier : controller.tiers) {
        			if (tier.isNormalTier()) {
        				double tp = tier.getActiveAdPrice();
        				if (tp > highestPrice) {
        					highestPrice = tp;
        				}
        			}
        		}
        	}
        	
        	if (controller.fastAd != null) {
    			if (controller.fastAd.isAdReady()) {
    				double fastAdPrice = controller.fastAd.getAdPrice();
    				if (fastAdPrice > highestPrice) {
    					highestPrice = fastAdPrice;
    				}
    			}				
    		}
        	
        	if (controller.belowFloorModule != null) {
        		double blp = controller.belowFloorModule.getAdPrice();
            	if (blp > 0) {
            		if ((highestPrice == 0) || (blp > highestPrice)) {
            			highestPrice = blp;
            		}
            	}        		
        	}
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        return highestPrice;
	}
	
	private boolean setPostbidFloor() {
        if (postbidIndex >= postbidMargins.length()) {
        	log("***setPostbidFloor postbidIndex >= postbidMargins.length()");
        	return false;
        }
        
        try {
        	// The base is the higher of the market price and priceFloor, or priceFloor alone when
        	// no market price exists.
        	double base = getHighestPrice();
      	        	
        	if (base > 0) {
        		if (priceFloor > base) {
        			base = priceFloor;
        		}
        	} else {
            	base = priceFloor;
        	}
        	
        	postbidBase = base;
        	
        	int margin = postbidMargins.getInt(postbidIndex);

        	// Raises the base by the margin percentage. For example, a base of 2.0 with margin 30
        	// gives 2.6.
        	double floor = base + (margin / 100.0) * base;
        	
        	// The index moves past the margin used, so createMarginRequestEntry reads it back at
        	// postbidIndex - 1.
        	int r = postbidIndex + 1;
        	
        	postbidIndex = r;
        	
        	prevPostbidFloor = postbidFloor;
        	postbidFloor = floor;
        } catch (Throwable t) {
        	t.printStackTrace();
        	return false;
        }
        
        return true;
	}
	
	private String marginTimestamp() {
		
		try {
			long timestamp = System.currentTimeMillis();

			// Timestamps are UTC-based ("GMT") with milliseconds; on failure the entry gets
			// "ERROR".
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = new Date(timestamp);

			return formatter.format(date);			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return "ERROR";
	}
	
	/**
	 * fill codes set by this class: "1" fill, "0" no fill, "2" floor not lower than before, "3"
	 * network unavailable or adapter disabled, "4" retry request not made, "5" timeout.
	 */
	private void createMarginRequestEntry(String fill, double adPrice) {
        HashMap<String, Object> request = new HashMap<String, Object>();
       
        try {
        	request.put("responsetime", System.currentTimeMillis() - postbidRequestStartTime);
        	request.put("timestamp", marginTimestamp());
        	request.put("try", postbidIndex);
        	// The margin recorded is the one behind the current postbidFloor.
        	request.put("margin", postbidMargins.getInt(postbidIndex-1));
        	request.put("base", String.valueOf(postbidBase));
        	
        	if (adPrice > 0) {
            	request.put("adprice", String.valueOf(adPrice));
        	}
        	
        	request.put("fill", fill);
        	
        	if (fill.equals("1")) {
            	request.put("bidder", bidderName());        		
        	}
        	
        	postbidRequests.add(request);
        } catch (Throwable t) {
        	t.printStackTrace();
        }
	}
	
	/**
	 * Returns true only when a retry has been scheduled; every false return has already reported
	 * the collected entries.
	 */
	private boolean handlePostbidMarginErrorResponse() {
		// A timeout ends the sequence without retrying.
		if ((requestMsg != null) && requestMsg.equals("TIMEOUT")) {
        	createMarginRequestEntry("5", 0);
	    	controller.addSWPostbidMarginsEvent(postbidRequests, this);
	    	return false;
		}
		
    	createMarginRequestEntry("0", 0);

    	if (postbidIndex >= postbidMargins.length()) {
	    	controller.addSWPostbidMarginsEvent(postbidRequests, this);
			return false;
		}
		
		if ((controller.isNetAvail() == false) || (enabled == false)) {
	    	createMarginRequestEntry("3", 0);
	    	controller.addSWPostbidMarginsEvent(postbidRequests, this);
			return false;
		}
		
		setPostbidFloor();
		
		// The base is computed again for each margin, so a lower margin can still give a floor
		// that is not lower. For example, with margins [30, 10] and base 2.0 the first floor is
		// 2.6; the next is 2.2 and is retried, but if the base has risen to 2.5 the next floor is
		// 2.75 and that margin is skipped.
		while (postbidFloor >= prevPostbidFloor) {
	    	createMarginRequestEntry("2", 0);
			
			if (postbidIndex >= postbidMargins.length()) {
		    	controller.addSWPostbidMarginsEvent(postbidRequests, this);
				return false;
			}
			
	    	setPostbidFloor();
		}
		
		// The retry runs 300 ms later, after requestError has returned.
		controller.handler.postDelayed(marginPostbidRequestTask, 300);
		
		return true;
	}

	private void marginPostbidRequest() {
		
		postbidRequestStartTime = System.currentTimeMillis();

		// If the adapter is disabled or the retry request is not made, the sequence ends as a
		// failure. attempts is reduced here whether or not test mode is on.
		if ((enabled == false) || (request() == false)) {
	    	createMarginRequestEntry("4", 0);
	    	controller.addSWPostbidMarginsEvent(postbidRequests, this);
			responseTime = System.currentTimeMillis() - requestStartTime;
			errorReceived = true;
	    	requestMsg = "NO_FILL";
	    	clearDeadMan();
	    	if ((postBidDelay > 0) && (activeTier != null) && (activeTier.lastLookAdapter != this)){
	    		activeTier.decrementPostBidWait(true, this);
	    	}
	    	requestInProgress = false;
	    	attempts--;
	    	if (attempts < 1) {
	    		enabled = false;
	    	}
	    	if (controller != null) {
	    		controller.requestError(this);
	    	}    	
	    	if (attempts < 1) {
				disableAdapter();
			}
		}
	}

	/**
	 * Cancels the pending postbid delay and makes the request right away.
	 */
	protected void preemptPostBid() {
		try {
			controller.getHandler().removeCallbacks(PostBidTask);
		} catch (Throwable t) {}
		
		try {
			// Runs the queued postbid request at once; if PostBidTask has already run, postBidSet
			// is false and nothing happens.
			if (postBidSet) {
				postBidSet = false;					
				setupPostbidMarginRequest();
				continuePreRequest();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void getAdPriceForAdapterByCountry(JSONArray prices) {
		 String ISOCountryCode = null;

		 try {
		     ISOCountryCode = controller.getAdParams().getCountry();
		 } catch (Throwable throwable) {
		     ISOCountryCode = MWESController.getCountryISOCode(controller.activity);
		 }

		if (ISOCountryCode == null) {
		    return;
		}

		String value = "";
		for (int i=0; i<prices.length(); i++) {
	        try {
	            JSONObject priceObj = prices.getJSONObject(i);
	            String country = priceObj.getString("country");
	            // Each entry's value is parsed before its country is compared, so a malformed
	            // value is logged even for other countries. When several entries match, the last
	            // one wins.
	            value = priceObj.getString("value");
	            double price = Double.parseDouble(value);
	            if (country.equalsIgnoreCase(ISOCountryCode)) {
	                priceFloor = price;
					priceFloorString = value;
				}
	        } catch (JSONException ex){
	            ex.printStackTrace();
	            this.controller.logConfigError("country and value can not be empty.");
	        }catch (RuntimeException ex){
	            String message = "The value (" + value + ") of pricefloors of source (" + this.sourceName + ") is not a correct format";
	            controller.logConfigError(message);
	        }
	    }
	}

	public void addInfoToSWEvent(HashMap<String, Object> details, boolean success) {
	}

}
