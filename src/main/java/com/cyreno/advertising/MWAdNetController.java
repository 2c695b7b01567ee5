package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks,
		MWCallback {
	private static String AC2SWSERVICE = "ac2_events";
	private static String AC2_AUCTION = "103";
	private static String ADPARAMS_REQUEST = "112";
	private static String AD_ADOMAIN = "adomain";
	private static String AD_AUTO_POPUP = "auto_popup";
	private static String AD_BIDDER_NAME = "abn";
	private static String AD_CLICK = "104";
	private static String AD_CLOSE = "107";
	private static String AD_CREATIVE_ID = "creative_id";
	private static String AD_DISPLAY_ATTEMPT = "109";
	private static String AD_DISPLAY_ERROR = "105";
	private static String AD_DISPLAY_NOFIL = "106";
	private static String AD_EXPIRATION = "113";
	private static String AD_IMPRESSION = "102";
	private static String AD_IMP_DEPTH = "aid";
	private static String AD_OFFERWALL_CREDIT = "108";
	private static String AD_POSTBID_MARGINS = "111";
	private static String AD_PRICE = "ap";
	private static String AD_PRICE_FLOOR = "af";
	private static String AD_REFRESH_OLD_PRICE = "arop";
	private static String AD_REQUEST = "101";
	private static String AD_REQUESTED_FLOOR = "arf";
	private static String AD_REQUEST_ID = "ad_request_id";
	private static String AD_SOURCE = "as";
	private static String AD_SOURCEAD = "as";
	private static String AD_TIER = "ar";
	private static String AD_TIER_SELECT = "ad_tier_select";
	private static String AD_TYPE = "at";
	private static String AUCTION_DATA = "ad";
	protected static boolean AmazonInitialised;
	public static boolean AndroidGo;
	private static String EXPIRATION_REASON = "expiration_reason";
	private static final String FastAdInfoFile = "MWFastAd.json";
	private static String GAME_AD_PLACEMENT = "gap";
	private static String MARGIN_REQUESTS = "requests";
	private static String PARTNER_RESPONSE = "pr";
	private static String PRICE = "pc";
	private static String SDK_INIT = "110";
	private static String SELECTED_AD_ASOURCE = "sas";
	protected static MWAdNetController _instance;
	private static int activateLimit = 3500;
	public static AdParams2 adParams;
	public static final String ccpaKey = "us_privacy";
	public static final String ccpaLocalKey = "IABUSPrivacy_String";
	/**
	 * These follow the IAB US Privacy string format: version, notice given, opted out, LSPA
	 * covered. "1---" means not applicable, "1YNN" means notice given without opt-out, and "1YYN"
	 * means notice given with opt-out.
	 */
	public static final String ccpaNotSet = "1---";
	public static final String ccpaOptIn = "1YNN";
	public static final String ccpaOptOut = "1YYN";
	protected static boolean dtInitialized;
	protected static String isaqID;
	public static boolean logging;
	private static int slotBanner;
	private static int slotInterstitial;
	private static int slotNative;
	private static int slotRewarded;
	protected static long startTime;
	protected static boolean tablet;
	protected static boolean unity;
	protected static String unityVersion;
	// package names of known ad blocking apps
	private static final String[] ADBLOCKEAPPS = {"de.ub0r.android.adBlock", "org.adblockplus.android",
			"com.bigtincan.android.adfree", "org.adaway", "org.czzsunset.adblock", "com.pasvante.adblocker",
			"com.perlapps.MyInternetSecurity", "net.xdevelop.adblocker_t", "net.xdevelop.adblocker",
			"com.jrummy.apps.ad.blocker", "com.atejapps.advanishlite", "com.atejapps.advanish",
			"com.atejapps.norootadremover", "com.atejapps.litenorootadremover", "pl.adblocker.free",
			"de.resolution.blockit", "com.adblock.android", "org.blokada"};
	protected boolean AppLovinActive;
	protected int BMFullCache;
	protected String FBToken;
	protected boolean MAXActive;
	private boolean MWX2;
	protected int MWXFullCache;
	private boolean ac2Events;
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private int activateSourcesPosition;
	private boolean adBlock;
	private boolean adBlockCalled;
	protected int adDelayTime;
	private boolean adNetInit;
	protected boolean adStopStart;
	private boolean adWasDismissed;
	protected boolean adWasDisplayed;
	protected String addConsentString;
	protected boolean admobBackgroundInit;
	protected boolean admobHybrid;
	protected boolean admobInitialized;
	protected boolean admobIntBlocked;
	protected boolean admobRwdBlocked;
	protected boolean admobStarted;
	public int adsShown;
	private int ageAskCount;
	private int allowedDemoAsks;
	protected MWAmazonBidderAdapter amazonBidderAdapter;
	protected boolean analytics;
	String appName;
	String appURL;
	private boolean aqInit;
	protected AudioManager audio;
	private Object audioListener;
	protected int backupIdx;
	public String backupInternalURL;
	protected MWAdNetAdapter backupSource;
	protected ArrayList<MWAdNetAdapter> backups;
	protected int bannerRefreshTime;
	protected MWAdNetTier bannerTier;
	protected MWAdNetBelowFloor belowFloorModule;
	private boolean bidderFinished;
	protected MWAdNetBidderTier bidderTier;
	private boolean bidderTimer;
	protected int bmwl;
	protected String carrierName;
	protected boolean chartboostBidding;
	protected boolean chartboostInitialized;
	public StringBuffer configError;
	protected long consentDate;
	public StringBuffer criticalError;
	private int currentInternalImageID;
	public String currentInternalKochavaURL;
	public String currentInternalURL;
	protected int deadmanTime;
	private int demoAd;
	public String deviceAdvertisingID;
	protected boolean digitalTurbineBidding;
	protected boolean digitalTurbineInitialized;
	protected HashMap<String, String> disabledNets;
	private boolean displayAdCalled;
	private int eventCount;
	private List<String> eventList;
	protected MWAdNetAdapter fastAd;
	private boolean forceSilence;
	private int genderAskCount;
	protected boolean googleBidding;
	protected boolean gotParams;
	private boolean hasBannerRefreshTimeBeenSet;
	private boolean hasMWXBidderAd;
	protected boolean haveISM;
	protected double highestAdPrice;
	private double highestMWXBidPrice;
	private double highestPrice;
	private boolean highestPriceIsPostbid;
	protected long installDate;
	private int internalAdNbr;
	protected boolean internalAdShowing;
	private boolean internalClick;
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTablet;
	private ArrayList<String> internalCreativeTabletLandscape;
	private long internalDisplayTime;
	private int internalRewardedAds;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoImpressionURL;
	private ArrayList<String> internalVideoKochavaURL;
	private int internalVideoNbr;
	protected boolean internalVideoShowing;
	protected boolean internalVideoShown;
	protected boolean ironSourceBidding;
	private String isaq;
	protected boolean ismSegment;
	protected long lastAdTime;
	protected long lastAdTimeReward;
	private String lastDisplayNet;
	protected boolean limitAdTracking;
	protected boolean limitAdTrackingSet;
	private boolean localMusic;
	public boolean maxMediation;
	private int minAdTimeReward;
	private boolean musicPaused;
	protected String mwAgeRange;
	protected String mwGender;
	private boolean mwesBackground;
	private Integer mwesBatchSize;
	private Integer mwesContinueDelay;
	private boolean mwesControl;
	private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
	private Integer mwesTimeout;
	protected boolean mwxReduceCache;
	protected MWAdNetTier nativeTier;
	private boolean needSave;
	private boolean newDay;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalImpressionURL;
	private ArrayList<String> newInternalKochavaURL;
	private boolean newStyleInternalAd;
	protected boolean noSupportAlert;
	protected MWAdNetTier offerwallTier;
	private boolean onStartSeen;
	protected String placement;
	protected String placementBanner;
	protected String placementNative;
	private String prevDispAdInfo;
	private int prevVolume;
	public boolean ready;
	private int realAds;
	private long reinitializePeriod;
	private boolean retriedTiers;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	protected MWAdNetTier rewardedTier;
	protected List<String> rewardedTiersThatHaveCalledActivate;
	protected boolean rvBidding;
	private boolean rvDeactivateAfterDisplay;
	private MWAdNetAdapter saveISMAdapter;
	protected double secondHighestAdPrice;
	private double secondPrice;
	private double secondPriceNonPostbid;
	private HashMap<String, String> soundOffDSPs;
	protected boolean sounds;
	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
	private long stopTime;
	private int swEvents;
	private String swTable;
	protected String tcfString;
	protected ArrayList<MWAdNetTier> tiers;
	protected boolean unityBidding;
	protected int unityDisplayTimeout;
	protected String version;
	private boolean volumeSilenced;
	protected boolean vungleBidding;
	private int waterfallEndDelay;
	private boolean waterfallFinished;
	protected int winloss;
	private String ccpaPrivacyString = null;
	private boolean _canActivateReward = false;
	private boolean _startRequestProcess = false;
	private boolean firstInterstitialLoaded = false;

	// reads the limit-ad-tracking flag from the advertising id client
	private Runnable TrackingEnabledTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The advertising id lookup is a blocking call into Play services, so this task
				// has to run off the main thread.
				AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(MWAdNetController.this.activity);
				MWAdNetController.this.limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
				// The flag is set in the catch as well, so a failed lookup still ends
				// DelayParamsTask's wait early instead of letting it run to its cap. In that case
				// limitAdTracking keeps its previous value.
				MWAdNetController.this.limitAdTrackingSet = true;
			} catch (Throwable e) {
				MWAdNetController.this.limitAdTrackingSet = true;
				e.printStackTrace();
			}
		}
	};

	private Runnable ParamTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Drops any other pending post of this same Runnable, so a second scheduled copy
				// does not call paramsChanged again. The same pattern is used in the other
				// self-removing tasks below.
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.ParamTask);
			} catch (Throwable e) {}
			MWAdNetController.this.paramsChanged();
		}
	};

	private Runnable ActivateTask = new Runnable() {
		@Override
		public void run() {
			// In verify mode the controller only reports ready and never activates any sources.
			if (MWAdNetController.this.verifyMode) {
				MWAdNetController.this.ready = true;
				return;
			}
			MWAdNetController.this.activateSources();
		}
	};

	private Runnable ActivateOnUITask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.ActivateOnUITask);
			} catch (Throwable e) {}
			// Hops to the UI thread, since ActivateTask touches the ad sources.
			MWAdNetController.this.activity.runOnUiThread(MWAdNetController.this.ActivateTask);
		}
	};

	private Runnable RequestBackupTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.RequestBackupTask);
			} catch (Throwable e) {}
			MWAdNetController.this.requestBackup();
		}
	};

	private Runnable StartTierTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.StartTierTask);
			} catch (Throwable e) {}
			MWAdNetController.this.startTierProcessing();
		}
	};

	private Runnable StartRewardTierTask = new Runnable() {
		@Override
		public void run() {
			MWAdNetController controller = MWAdNetController.this;
			// The rewarded tier is looked up again on every run rather than reused. The tier is
			// marked activated only when activation is allowed and startRequests reports that it
			// started.
			controller.rewardedTier = controller.retrieveRewardedTier(null);
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.StartRewardTierTask);
			} catch (Throwable e) {}
			if (MWAdNetController.this.rewardedTier != null && MWAdNetController.this._canActivateReward
					&& MWAdNetController.this.rewardedTier.startRequests()) {
				MWAdNetController.this.rewardedTier.activated = true;
			}
		}
	};

	private Runnable StartBidderTierTask = new Runnable() {
		@Override
		public void run() {
			MWAdNetController.this.log("StartBidderTierTask");
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.StartBidderTierTask);
			} catch (Throwable e) {}
			if (MWAdNetController.this.bidderTier != null) {
				MWAdNetController.this.bidderTier.startRequests();
			}
			// bidderTimer is cleared even when there is no bidder tier, so a later bidder start
			// can be scheduled again.
			MWAdNetController.this.bidderTimer = false;
		}
	};

	// waits briefly for the limit-ad-tracking lookup before finishing the params change
	private Runnable DelayParamsTask = new Runnable() {
		@Override
		public void run() {
			int i = 0;
			try {
				// The loop sleeps 50 ms and gives up once i passes 20, so it waits at most 21
				// sleeps, about 1050 ms. finishParamsChanged runs whether the flag arrived, the
				// wait ran out, or the sleep was interrupted. Because this task sleeps, any thread
				// it runs on is blocked for up to about a second.
				while (!MWAdNetController.this.limitAdTrackingSet) {
					if (i > 20) {
						MWAdNetController.this.log("DelayParamsTask wait exceeded");
						break;
					}
					Thread.sleep(50L);
					i++;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			MWAdNetController.this.finishParamsChanged();
		}
	};

	// drains the event queue until an error stops event reporting
	private Runnable MWESTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.log("MWESTask");
				while (true) {
					// take() blocks until an event is queued, so this thread idles while the queue
					// is empty. The loop ends only by an exception, including an interrupt.
					HashMap<String, Object> map = MWAdNetController.this.mwesQueue.take();
					MWAdNetController.this.addMWESEventReal(map);
				}
			} catch (Throwable e) {
				// Once the consumer has died, these two settings turn off both kinds of event
				// reporting. Later events are then not left waiting on a queue that nothing
				// drains.
				MWAdNetController.this.swEvents = -1;
				MWAdNetController.this.ac2Events = false;
				MWAdNetController.this.logCriticalError("Exception in MWESTask", e);
			}
		}
	};

	private Runnable DisplayTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.DisplayTask);
			} catch (Throwable e) {}
			if (MWAdNetController.this.privateDisplayAd(true)) {
				// uptimeMillis stops while the device is in deep sleep, so this timestamp measures
				// only awake time since the last ad.
				MWAdNetController.this.lastAdTime = SystemClock.uptimeMillis();
				MWAdNetController.this.adWasDisplayed = true;
				MWAdNetController.this.mwActivity.adWasDisplayed();
			} else {
				MWAdNetController.this.adWasDisplayed = false;
				// A failed display is reported as a dismissal, so the caller always gets a closing
				// callback.
				MWAdNetController.this.adDismissed(null, true);
			}
		}
	};

	private Runnable NotifyDismissedTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							MWAdNetController.this.mwActivity.adDismissed();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	};

	private Runnable NotifyRewardGoodTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Code 0 marks a successful reward. NotifyRewardBadTask sends 1 for a
							// failed one.
							MWAdNetController.this.mwActivity.adRewarded(0);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	};

	private Runnable NotifyRewardBadTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							MWAdNetController.this.mwActivity.adRewarded(1);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	};

	private Runnable ISMErrorTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.ISMErrorTask);
			} catch (Throwable e) {}
			// The error is reported to the tier that owns the saved adapter. If that adapter has
			// no active tier, the error is only logged.
			if (MWAdNetController.this.saveISMAdapter != null) {
				if (MWAdNetController.this.saveISMAdapter.activeTier != null) {
					MWAdNetController.this.saveISMAdapter.activeTier.requestError(MWAdNetController.this.saveISMAdapter);
				} else {
					MWAdNetController.this.log("activeTier is null adapter: "
							+ MWAdNetController.this.saveISMAdapter.sourceName);
				}
			}
		}
	};

	private Runnable FirstInterstitialTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.FirstInterstitialTask);
			} catch (Throwable e) {}
			// Exceptions from the activity callback are swallowed so they cannot escape into the
			// handler's loop.
			try {
				MWAdNetController.this.mwActivity.firstInterstitialLoaded();
			} catch (Throwable e) {}
		}
	};

	private String adparams_build;
	private boolean alertOnErrors;
	protected AdTestListener2 testListener;
	protected boolean consentObtained;
	protected boolean subjectToGDPR;
	private boolean sourcesProcessed;
	protected boolean supportV4;
	protected boolean supportV7;
	protected boolean supportV7Recycler;
	protected boolean testMode;
	private String eventSessionID;
	protected boolean verifyMode;
	private boolean allowDemoAds;
	private String paramsName;
	protected MWActivity mwActivity;
	protected Activity activity;
	private boolean activityActive;
	public Activity currentActivity;
	private int minAdTime;
	protected int internalAds;
	protected int defaultInternalAds;
	protected Handler handler;
	protected boolean alwaysFinishActivitiesOptionEnabled;
	private ArrayList<String> adDisplayRequestArray;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> lastBannerAdNet;
	private ArrayList<String> lastNativeAdNet;
	private MWUID2Manager uid2Manager;

	public MWAdNetController(MWActivity act, String ParamName, AdTestListener2 adtestlistener, boolean c, boolean siip) {
		// The newest controller replaces any earlier one as the static instance.
		_instance = this;

		// startTime is static, so it is set only by the first controller in the process and
		// survives later constructions.
		if (startTime == 0) startTime = System.currentTimeMillis();
		MWXSettings.AC2Version = "3.4.7";
		adparams_build = "0";
		alertOnErrors = false;

		testListener = adtestlistener;
		consentObtained = c;
		subjectToGDPR = siip;
		sourcesProcessed = false;
		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;

		if (testListener != null) testMode = true;

		// Test mode always forces logging on. Logging is never turned off here otherwise.
		if (testMode) logging = true;

		// Each controller starts a new event session id, and the same id is shared with MWX.
		MWXSettings.userSessionID = eventSessionID = UUID.randomUUID().toString();

		verifyMode = false;

		allowDemoAds = false;

		paramsName = ParamName;
		mwActivity = act;
		activity = mwActivity.getActivity();
		activityActive = true;
		currentActivity = activity;

		// Construction goes on after this error is logged.
		if (activity == null || !(activity instanceof Activity)) {
			logCriticalError("getActivity returned an invalid Activity object", null);
		}

		// The consent date is initialised only when consent was passed in as obtained. The install
		// date is always initialised.
		if (consentObtained) initConsentDate();
		initInstallDate();

		minAdTime = 15000;
		internalAds = 1;
		defaultInternalAds = 1;

		tablet = isTablet();
		// Handler() binds to the constructing thread's Looper. The constructor therefore has to
		// run on a thread that has one, normally the main thread.
		handler = new Handler();
		// The slot counters are static and are reset to 1 each time a controller is built.
		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;
		MWAdNetAdapter.amazonConfigured = false;
		MWAdNetAdapter.resetPostbidMargins();
		initFastAd();
		checkLimitAdTracking();
		alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

		// This matches the AC2Version set at the top of the constructor.
		AdParams2.userAgent = "3.4.7";

		// reuse the existing AdParams object unless its thread is still running
		if (adParams == null) {
			log("Create new AdParams object");
			adParams = new AdParams2(activity, ParamName);
			adParams.addListener(this);
		} else {
			log("AdParams object already created");
			try {
				if (adParams.isAlive()) {
					log("AdParams is alive must create new object");
					adParams = new AdParams2(activity, ParamName);
					adParams.addListener(this);
				} else {
					adParams.handler = new Handler();
					adParams.addListener(this);
					adParams.start();
				}

			} catch (Throwable e) {
				log("Exception create new AdParams object");
				adParams = new AdParams2(activity, ParamName);
				adParams.addListener(this);
			}
		}
		// Parameter handling runs after 100 ms when params are already loaded, otherwise after 5
		// seconds.
		if (adParams.ready) {
			handler.postDelayed(ParamTask, 100);
		} else {
			handler.postDelayed(ParamTask, 5000);
		}

		getCarrierName(activity);

		adDisplayRequestArray = new ArrayList<String>();
		adDisplayArray = new ArrayList<String>();
		lastBannerAdNet = new ArrayList<String>();
		lastNativeAdNet = new ArrayList<String>();
		MWXContextualParamsUtil.setStartTime(MWAdNetController.startTime);
		MWXContextualParamsUtil.setIsUnity(unity);
		// adParams is guaranteed non-null here, because every branch above assigns or keeps one.
		MWXSettings.countryISOCode = adParams.getCountry();
		loadLastAdNets();
		loadDemoData();
		setupLifecycleCallbacks();
		initNewStyleInternalAds();
		initInternalVideoAds();
		createCCPAPrivacyString(false);
		getTCFString();
		// This uses the application context, so the manager does not hold on to the activity.
		uid2Manager = new MWUID2Manager(activity.getApplicationContext());
	}
}
