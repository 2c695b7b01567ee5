/*
 * Runs the app's ad stack. Downloaded AdParams2 configuration is parsed into adapter sources,
 * interstitial waterfall tiers and single special tiers (banner, native, bidder, offerwall, plus
 * named rewarded tiers). Sources are then started in time-limited passes on the UI thread, and
 * delayed handler tasks start the request rounds. A display call walks a fixed, price-aware order:
 * waterfall tiers, below-floor module, bidder tier, backup, fast ad, then house ads. Adapter
 * callbacks (requestSuccess, requestError, adDismissed, adRewarded) move tiers forward and notify
 * the game's MWActivity, and lifecycle callbacks pause, resume, save history or rebuild the
 * controller after a long stop. Event maps go to MWESController directly or through a background
 * queue, and SharedPreferences hold consent and install dates, ad history, house-ad rotation,
 * revenue totals and the privacy strings.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.applovin.sdk.AppLovinSdk;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.facebook.ads.BidderTokenProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central ad controller. It keeps the ad sources and tiers, shows the full screen house ad, and
 * stores the IAB US Privacy (CCPA) string.
 *
 * Builds ad event property maps and sends each one to the "ac2_events" service through
 * addMWESEvent. Tier, source, price and floor values are base64-encoded, while request IDs and
 * creative IDs are sent as plain values.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks,
		MWCallback {
	/**
	 * Service name given to addMWESEvent for every ad event built below. Only maps sent to this
	 * service get the build, version and experiment fields; sendAC2Event uses a separate debug
	 * service instead.
	 */
	private static String AC2SWSERVICE = "ac2_events";
	/**
	 * Each of the numeric strings in this block is the value put under "mwes_session_event" to
	 * name the kind of event. The add*Event builders each use one of them, for example AD_REQUEST
	 * in addSWRequestEvent and AD_IMPRESSION in addSWImpressionEvent.
	 */
	private static String AC2_AUCTION = "103";
	private static String ADPARAMS_REQUEST = "112";
	/**
	 * The short non-numeric strings in this block are property keys inside an event map. Tier,
	 * source, price and floor values stored under them are base64-encoded by the builders; ids,
	 * domains and bidder names are stored as given.
	 */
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
	/**
	 * AD_SOURCE and AD_SOURCEAD hold the same key. The first is used in flat event maps, the
	 * second inside each JSON entry of an auction event's ad_sources array.
	 */
	private static String AD_SOURCE = "as";
	private static String AD_SOURCEAD = "as";
	private static String AD_TIER = "ar";
	private static String AD_TIER_SELECT = "ad_tier_select";
	private static String AD_TYPE = "at";
	private static String AUCTION_DATA = "ad";
	protected static boolean AmazonInitialised;
	public static boolean AndroidGo;
	private static String EXPIRATION_REASON = "expiration_reason";
	/**
	 * Name of the private app file that holds the fast-ad adapter's JSON params. initFastAd,
	 * saveFCAConfig and deleteFCAConfig use the same name as a literal.
	 */
	private static final String FastAdInfoFile = "MWFastAd.json";
	private static String GAME_AD_PLACEMENT = "gap";
	private static String MARGIN_REQUESTS = "requests";
	private static String PARTNER_RESPONSE = "pr";
	private static String PRICE = "pc";
	private static String SDK_INIT = "110";
	private static String SELECTED_AD_ASOURCE = "sas";
	/**
	 * Set by both constructors. The static internalDismissed, internalVideoDismissed and
	 * internalAdClicked hooks forward to it, so the most recently built controller receives
	 * house-ad callbacks.
	 */
	protected static MWAdNetController _instance;
	/**
	 * Milliseconds that one activateSources pass may spend starting adapters. After that the pass
	 * yields and resumes 25 ms later from activateSourcesPosition.
	 */
	private static int activateLimit = 3500;
	// Ad Parameters and setting
	public static AdParams2 adParams;
	/**
	 * saveCCPA and loadCCPA use the same key as ccpaLocalKey, written as a literal, in the default
	 * shared preferences. createCCPAPrivacyString and the opt-in and opt-out methods only ever
	 * assign the three 4-character values declared here.
	 */
	public static final String ccpaKey = "us_privacy";
	public static final String ccpaLocalKey = "IABUSPrivacy_String";
	public static final String ccpaNotSet = "1---";
	public static final String ccpaOptIn = "1YNN";
	public static final String ccpaOptOut = "1YYN";
	protected static boolean dtInitialized;
	// ad quality user ID
	protected static String isaqID;
	/**
	 * Static switch for log(). It is forced on when a test listener is passed, and it stays on for
	 * later instances because it is never cleared.
	 */
	public static boolean logging;
	/**
	 * Next impression slot for each ad type. incNextSlot publishes the current value as the
	 * impression depth and then increments it, and both the main constructor and reinitialize
	 * reset all four to 1.
	 */
	private static int slotBanner;
	private static int slotInterstitial;
	private static int slotNative;
	private static int slotRewarded;
	/**
	 * Wall-clock milliseconds at controller start. The main constructor keeps an earlier value
	 * because the field is static; the verify constructor and reinitialize overwrite it.
	 * addEventParams reports the seconds since it before the first ad.
	 */
	protected static long startTime;
	/**
	 * Comes from isTablet() in the main constructor or from the verify constructor's argument. It
	 * decides whether new-style house ads use the tablet creative lists.
	 */
	protected static boolean tablet;
	/**
	 * When true, reinitialize clears banners through UnityAdControl, and silence mutes the music
	 * stream instead of trying to pause another player.
	 */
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
	/**
	 * Set from the "ac2events" option. It gates sendAC2Event and is cleared, together with
	 * swEvents = -1, whenever the event pipeline throws.
	 */
	private boolean ac2Events;
	/**
	 * Sources whose startNet failed during the current activation pass. They are taken out of
	 * service only after every source has been visited; activateSourcesPosition is the index the
	 * next pass resumes from.
	 */
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private int activateSourcesPosition;
	private boolean adBlock;
	private boolean adBlockCalled;
	protected int adDelayTime; // ms time to delay showing the ad from request
	private boolean adNetInit;
	/**
	 * Set by setNoStartStop just before a house ad activity is launched. While it is set, the next
	 * pause, stop, start and resume only touch the banner tier instead of every source; adcResume
	 * or onStop clears it.
	 */
	protected boolean adStopStart;
	private boolean adWasDismissed;
	// control variables
	protected boolean adWasDisplayed;
	protected String addConsentString;
	protected boolean admobBackgroundInit; // user activated admob background init option
	protected boolean admobHybrid;
	protected boolean admobInitialized;
	protected boolean admobIntBlocked;
	protected boolean admobRwdBlocked;
	protected boolean admobStarted;
	public int adsShown;
	private int ageAskCount;
	private int allowedDemoAsks; // how many times to ask for gender and age with a demo ad
	protected MWAmazonBidderAdapter amazonBidderAdapter; // only one allowed in the system.  if not NULL then it was configured.
	protected boolean analytics;
	String appName; // app name from the options
	String appURL; // app url from the options
	private boolean aqInit;
	// Utilities
	protected AudioManager audio;
	/**
	 * Focus listener kept so that restoreVolume can abandon the transient focus that silence
	 * requested. It is held as Object and cast back when used.
	 */
	private Object audioListener;
	/**
	 * requestError advances it after a backup fails when several backups exist, and requestBackup
	 * wraps it to 0 once it runs past the end of backups.
	 */
	protected int backupIdx; // index into backups
	public String backupInternalURL;
	/**
	 * Both fields are compared to the source by reference to choose the "*BACKUP" or "*BF" tier
	 * label.
	 */
	// the default backup ad source
	protected MWAdNetAdapter backupSource; // used when nothing else is available
	protected ArrayList<MWAdNetAdapter> backups; // the list of backup ad networks
	protected int bannerRefreshTime;
	protected MWAdNetTier bannerTier; // the Tier that does banners
	protected MWAdNetBelowFloor belowFloorModule;
	private boolean bidderFinished; // true when all the bidding requests have finished
	protected MWAdNetBidderTier bidderTier; // specially formatted Tier that is used for bidding
	/**
	 * True while a StartBidderTierTask post is pending. privateDisplayAd checks it so it does not
	 * stack posts, adDismissed cancels and reposts the task, and the task clears it when it runs.
	 */
	private boolean bidderTimer;
	protected int bmwl;
	protected String carrierName;
	protected boolean chartboostBidding; // someone is bidding with chartboost
	protected boolean chartboostInitialized;
	/**
	 * Collects newline-separated messages from logConfigError and logCriticalError for the life of
	 * a configuration; reinitialize resets both buffers to null.
	 */
	public StringBuffer configError;
	protected long consentDate;
	public StringBuffer criticalError;
	private int currentInternalImageID;
	public String currentInternalKochavaURL;
	public String currentInternalURL;
	protected int deadmanTime; // deadman time in ms
	/**
	 * 0 for a normal house ad, 1 while a gender demo ad is shown and 2 for an age demo ad.
	 * adDisplayEvent reports it as the advertiser, and adDismissed resets it to 0.
	 */
	private int demoAd;
	public String deviceAdvertisingID;
	protected boolean digitalTurbineBidding;
	protected boolean digitalTurbineInitialized;
	protected HashMap<String, String> disabledNets; // list of disabled ad networks
	/**
	 * Set by each display entry point. adDismissed refuses a dismissal without it, logging a
	 * critical error, and clears it, so only one dismissal is handled per display.
	 */
	private boolean displayAdCalled;
	/**
	 * Events added since the last upload. addMWESEventReal uploads when it reaches 50, and onStop
	 * resets it when it uploads on its own.
	 */
	private int eventCount;
	// When swEvents is 0, only the events named in this list are reported.
	private List<String> eventList;
	protected MWAdNetAdapter fastAd; // the fast-ad mechanism
	private boolean forceSilence;
	private int genderAskCount;
	protected boolean googleBidding;
	protected boolean gotParams;
	private boolean hasBannerRefreshTimeBeenSet;
	// price tracking of the participating adapters
	private boolean hasMWXBidderAd;
	/**
	 * Set by processSources when a source has class MWISMAdapter, and cleared by
	 * verifyMAXGuardrails. While it is set, requestError hands failures to the tier through the 5
	 * s ISMErrorTask instead of at once.
	 */
	protected boolean haveISM;
	protected double highestAdPrice;
	/**
	 * Price statistics of the ads ready at one display. handleParticipatingAdapters builds them,
	 * adDisplayEvent reports them, and both privateDisplayAd and adDismissed reset them to zero.
	 */
	private double highestMWXBidPrice;
	private double highestPrice;
	private boolean highestPriceIsPostbid;
	protected long installDate;
	/**
	 * Rotation index for house ads. The new-style path stores it as "internalAdNbr" in
	 * preferences, while getInternalInfo keeps it in memory only.
	 */
	private int internalAdNbr;
	protected boolean internalAdShowing; // true while the full screen house ad is displayed
	// true after the house ad is clicked
	private boolean internalClick; // for clicks on button internal rewarded ad
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTablet;
	private ArrayList<String> internalCreativeTabletLandscape;
	private long internalDisplayTime; // wall clock time when the internal house ad is displayed
	/**
	 * Value of the "internalrewardedads" option; 0 makes displayInternalRewardedAd return false at
	 * once.
	 */
	private int internalRewardedAds;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoImpressionURL;
	private ArrayList<String> internalVideoKochavaURL;
	/**
	 * Index of the internal video shown last, stored in preferences. It loads as -1 when nothing
	 * is stored, so the first pre-increment in displayInternalRewardedAd selects video 0.
	 */
	private int internalVideoNbr;
	protected boolean internalVideoShowing;
	protected boolean internalVideoShown; // internally displayed video (no waterfall)
	protected boolean ironSourceBidding;
	// ad quality SDK
	private String isaq;
	protected boolean ismSegment;
	/**
	 * lastAdTime and lastAdTimeReward are SystemClock.uptimeMillis values, so time the device
	 * spends in deep sleep does not count toward the gaps that isTimeForAd checks.
	 */
	protected long lastAdTime; // last time we DISPLAYED an interstitial time
	protected long lastAdTimeReward;
	private String lastDisplayNet; // name of last interstitial ad network displayed
	/**
	 * Both are filled by TrackingEnabledTask. limitAdTrackingSet becomes true even when the lookup
	 * throws, which ends DelayParamsTask's wait early.
	 */
	protected boolean limitAdTracking;
	protected boolean limitAdTrackingSet;
	private boolean localMusic;
	// MAX mediation
	public boolean maxMediation;
	// for rewarded ads
	private int minAdTimeReward; // min ms time between a rewarded ad request that is allowed to come fresh from an ad source
	private boolean musicPaused;
	protected String mwAgeRange;
	protected String mwGender;
	private boolean mwesBackground;
	/**
	 * Nullable so that processParams overrides the MWESController defaults only when the option
	 * was actually present in the params.
	 */
	private Integer mwesBatchSize;
	private Integer mwesContinueDelay;
	// MWES
	private boolean mwesControl;
	/**
	 * Created once by setupMWESThread when background mode is on. A non-null value means MWESTask
	 * is draining it on its own thread.
	 */
	private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
	private Integer mwesTimeout;
	protected boolean mwxReduceCache;
	protected MWAdNetTier nativeTier; // the Tier that does native
	private boolean needSave; // true if we should save
	private boolean newDay;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalImpressionURL;
	private ArrayList<String> newInternalKochavaURL;
	/**
	 * True only when mwinternalads.json parsed completely. displayInternal then launches the
	 * activity-based house ad instead of swapping in the game's legacy layout.
	 */
	private boolean newStyleInternalAd;
	protected boolean noSupportAlert;
	protected MWAdNetTier offerwallTier; // the Tier that does offerwall
	/**
	 * Records that onStart ran during a no-start-stop cycle, so onStop can tell a stop caused by
	 * the house ad from one that follows it.
	 */
	private boolean onStartSeen;
	protected String placement; // the game's ad placement
	protected String placementBanner; // the game's banner placement
	protected String placementNative; // the game's native placement
	/**
	 * Info of the last displayed ad. clearCrashData restores it as the "prev" crash string after a
	 * dismissal clears the current one.
	 */
	private String prevDispAdInfo;
	private int prevVolume;
	/**
	 * Set when activateSources completes, and at once in verify mode or when there are no sources.
	 * The rewarded entry points return false before it is set.
	 */
	public boolean ready;
	// real ads shown only
	private int realAds; // to tell how many aren't just the same internal ads over and over
	private long reinitializePeriod; // reinitialize period in ms
	/**
	 * Ensures startTierProcessing schedules only one 5 s retry when no tier could start;
	 * reinitialize clears it.
	 */
	private boolean retriedTiers;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers; // linked hash map to preserve order
	protected MWAdNetTier rewardedTier; // the tier that gave us the last rewarded (for some funcs)
	/**
	 * Names passed to activateReward(name). They are kept even before ready so that
	 * activateSources can replay them once sources have started.
	 */
	protected List<String> rewardedTiersThatHaveCalledActivate;
	protected boolean rvBidding;
	/**
	 * From the "rvdeactivate" option. When set, a dismissed rewarded ad deactivates its tier
	 * instead of scheduling that tier's next request.
	 */
	private boolean rvDeactivateAfterDisplay;
	/**
	 * Only the most recent failing adapter is kept here; ISMErrorTask forwards it to that
	 * adapter's tier.
	 */
	private MWAdNetAdapter saveISMAdapter;
	protected double secondHighestAdPrice;
	private double secondPrice;
	private double secondPriceNonPostbid;
	/**
	 * Lower-cased names from the "dspsoundoff" option, used as a set (the values are empty
	 * strings). silenceForDSP mutes the sound when a displayed ad's network is in it.
	 */
	private HashMap<String, String> soundOffDSPs;
	protected boolean sounds;
	// list of all supported sources
	private ArrayList<MWAdNetAdapter> sources; // megalist of all the sources in the system
	private HashMap<String, MWAdNetAdapter> sourcesByName; // sources indexed by name
	/**
	 * Sources disabled by takeSourceOutOfService, kept for reference. They stay in sources but
	 * with enabled false.
	 */
	protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
	/**
	 * Wall-clock milliseconds of the last pause or stop, and 0 after reinitialize.
	 * shouldReinitialize measures the time away from it.
	 */
	private long stopTime;
	/**
	 * 0 reports only the events named in eventList, -1 turns event building off after an error,
	 * and any other value reports every event.
	 */
	private int swEvents;
	/**
	 * MWES table that events are written to. processParams sets it to "ac2", or to the service's
	 * default table when MWES initialisation throws.
	 */
	private String swTable;
	// gdpr
	protected String tcfString;
	// ad waterfall info
	protected ArrayList<MWAdNetTier> tiers; // the list of Tiers that make up this controller
	protected boolean unityBidding;
	protected int unityDisplayTimeout;
	protected String version;
	private boolean volumeSilenced;
	protected boolean vungleBidding;
	private int waterfallEndDelay;
	private boolean waterfallFinished; // true when all the non-bidding waterfall requests have finished
	protected int winloss;
	/**
	 * Cached privacy string. It stays null until createCCPAPrivacyString or getCCPAPrivacyString
	 * loads or creates it.
	 */
	private String ccpaPrivacyString = null;
	/**
	 * Set by the "activatereward" option or by activateReward(). StartRewardTierTask only starts
	 * rewarded requests while it is true.
	 */
	private boolean _canActivateReward = false;
	/**
	 * Becomes true once activateSources has posted the request tasks, so activateReward()
	 * schedules a rewarded start only after the sources are live.
	 */
	private boolean _startRequestProcess = false;
	/**
	 * Ensures the game's firstInterstitialLoaded callback fires once per controller. reinitialize
	 * does not reset it.
	 */
	private boolean firstInterstitialLoaded = false;

	// Task stuff
	// reads the limit-ad-tracking flag from the advertising id client
	private Runnable TrackingEnabledTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Blocking lookup, so it runs on the thread started by checkLimitAdTracking.
				// limitAdTrackingSet is set in both branches, so DelayParamsTask's wait always
				// ends.
				AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(MWAdNetController.this.activity);
				MWAdNetController.this.limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
				MWAdNetController.this.limitAdTrackingSet = true;
			} catch (Throwable e) {
				MWAdNetController.this.limitAdTrackingSet = true;
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posted by both constructors and by reinitialize, 100 ms after creation when AdParams2 is
	 * already ready and 5 s otherwise. paramsChanged ignores the call if params were already
	 * handled.
	 */
	private Runnable ParamTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Drops any other pending copy of this task before running. The handler tasks
				// below follow the same pattern, so a task posted twice runs once.
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.ParamTask);
			} catch (Throwable e) {}
			MWAdNetController.this.paramsChanged();
		}
	};

	private Runnable ActivateTask = new Runnable() {
		@Override
		public void run() {
			// In verify mode sources are never started here; the controller is only marked ready.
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
			// Going through runOnUiThread makes activateSources run on the UI thread, whichever
			// thread the handler uses.
			MWAdNetController.this.activity.runOnUiThread(MWAdNetController.this.ActivateTask);
		}
	};

	/**
	 * Posted after activation, after backup failures and after a backup is dismissed or expires;
	 * requestBackup decides whether a request is needed.
	 */
	private Runnable RequestBackupTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.RequestBackupTask);
			} catch (Throwable e) {}
			MWAdNetController.this.requestBackup();
		}
	};

	/**
	 * Posted by activateSources, by the single retry in startTierProcessing, by tierFinished when
	 * waterfallEndDelay is set, and by adDismissed to restart the waterfall after a display.
	 */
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
			// Re-reads the first rewarded tier instead of trusting rewardedTier, which named
			// display calls may have pointed at another tier.
			controller.rewardedTier = controller.retrieveRewardedTier(null);
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.StartRewardTierTask);
			} catch (Throwable e) {}
			// Requests start only when rewarded activation is allowed, and activated is set only
			// if the tier reports that it started.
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
			// Clearing the flag lets privateDisplayAd and adDismissed schedule the next bidder
			// round.
			MWAdNetController.this.bidderTimer = false;
		}
	};

	// waits briefly for the limit-ad-tracking lookup before finishing the params change
	private Runnable DelayParamsTask = new Runnable() {
		@Override
		public void run() {
			int i = 0;
			try {
				while (!MWAdNetController.this.limitAdTrackingSet) {
					// Polls every 50 ms. The break fires once i passes 20, so the wait is at most
					// 21 sleeps, about 1.05 s, before processing continues without the tracking
					// flag.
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
			// finishParamsChanged runs on this worker thread, not on the handler thread; only the
			// source activation it posts returns to the UI thread.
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
					// take() blocks until addMWESEvent queues a map, so this thread stays alive
					// waiting for events; only a thrown error ends the loop.
					HashMap<String, Object> map = MWAdNetController.this.mwesQueue.take();
					MWAdNetController.this.addMWESEventReal(map);
				}
			} catch (Throwable e) {
				// Any failure turns event reporting off for the rest of the configuration, which
				// makes addMWESEvent return early from then on.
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
			// nofill true lets privateDisplayAd fall back to a house ad when nothing else fills;
			// on success the game is told an ad was displayed.
			if (MWAdNetController.this.privateDisplayAd(true)) {
				MWAdNetController.this.lastAdTime = SystemClock.uptimeMillis();
				MWAdNetController.this.adWasDisplayed = true;
				MWAdNetController.this.mwActivity.adWasDisplayed();
			} else {
				MWAdNetController.this.adWasDisplayed = false;
				// With error true, adDismissed skips the gap timers and analytics but still
				// restores the sound and tells the game no ad is up, provided displayAdCalled is
				// set.
				MWAdNetController.this.adDismissed(null, true);
			}
		}
	};

	/**
	 * Posted with a 50 ms delay by adDismissed. The inner runnable moves the game callback onto
	 * the UI thread and swallows its exceptions.
	 */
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

	/**
	 * Sends code 0 for a successful reward; NotifyRewardBadTask below sends 1 for a failed one.
	 * Both are posted 60 ms after the adapter callback.
	 */
	private Runnable NotifyRewardGoodTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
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
			// saveISMAdapter holds only the latest failure, so when two errors arrive within 5 s
			// only the second adapter is forwarded.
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

	/**
	 * Posted 20 ms after the first successful non-rewarded request so that the game hears about
	 * the first loaded interstitial off the adapter's callback stack.
	 */
	private Runnable FirstInterstitialTask = new Runnable() {
		@Override
		public void run() {
			try {
				MWAdNetController.this.handler.removeCallbacks(MWAdNetController.this.FirstInterstitialTask);
			} catch (Throwable e) {}
			try {
				MWAdNetController.this.mwActivity.firstInterstitialLoaded();
			} catch (Throwable e) {}
		}
	};

	private String adparams_build;
	private boolean alertOnErrors;
	/**
	 * A non-null listener switches the controller to test mode: sources are started, but no
	 * request rounds run, and request results go to this listener.
	 */
	protected AdTestListener2 testListener;
	protected boolean consentObtained;
	protected boolean subjectToGDPR;
	private boolean sourcesProcessed;
	protected boolean supportV4;
	protected boolean supportV7;
	protected boolean supportV7Recycler;
	protected boolean testMode; // true if user is in test mode
	private String eventSessionID;
	// test control
	protected boolean verifyMode; // true if user is in verify mode
	/**
	 * Turned on by allowDemographicAds unless GDPR applies without consent; revokeConsent turns it
	 * off. displayInternalDemo shows nothing while it is false.
	 */
	private boolean allowDemoAds;
	private String paramsName;
	// Application
	protected MWActivity mwActivity;
	protected Activity activity;
	/**
	 * True between the owning activity's resume or start and its pause or stop. isAdDisplaying
	 * treats an inactive activity as a full-screen ad being up.
	 */
	private boolean activityActive;
	/**
	 * Updated on every activity start, including activities other than the one that owns this
	 * controller.
	 */
	public Activity currentActivity;
	// ad display limits
	private int minAdTime; // min ms time between ad request that are allowed to come fresh from an ad source
	protected int internalAds; // number of normal ads to display between each internal
	protected int defaultInternalAds;
	/**
	 * Created on the constructing thread without a looper argument, so every delayed task posted
	 * below runs on that thread's looper.
	 */
	protected Handler handler;
	protected boolean alwaysFinishActivitiesOptionEnabled; // true if always finish activities Settings option is active
	/**
	 * History lists shown by getLastAdNets and stored by saveLastAdNets. Entries are inserted at
	 * index 0, so the newest comes first.
	 */
	private ArrayList<String> adDisplayRequestArray;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> lastBannerAdNet;
	private ArrayList<String> lastNativeAdNet;
	/**
	 * Created only by the main constructor. processOptions activates it when the params give both
	 * UID2 values.
	 */
	private MWUID2Manager uid2Manager;

	// end of class member declarations

	public MWAdNetController(MWActivity mwActivity, String adParamsName, AdTestListener2 testListener, boolean hasUserConsent, boolean isUserInEEA) {
		// Becomes the static _instance that the internal-ad static hooks call, replacing any
		// earlier controller.
		_instance = this;

		// startTime is static, so the first start time survives when a second controller is built.
		if (startTime == 0) startTime = System.currentTimeMillis();
		MWXSettings.AC2Version = AC2VERSION;
		adparams_build = "0";
		alertOnErrors = false;

		this.testListener = testListener;
		consentObtained = hasUserConsent;
		subjectToGDPR = isUserInEEA;
		sourcesProcessed = false;
		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;

		// Passing a test listener is enough to turn on test mode, and test mode turns on logging.
		if (testListener != null) testMode = true;

		if (testMode) logging = true;

		// A fresh session id per construction tags every MWES event and is shared with
		// MWXSettings; reinitialize replaces it.
		MWXSettings.userSessionID = eventSessionID = UUID.randomUUID().toString();

		verifyMode = false;

		allowDemoAds = false;

		paramsName = adParamsName;
		this.mwActivity = mwActivity;
		activity = mwActivity.getActivity();
		activityActive = true;
		currentActivity = activity;

		// Only logs a critical error; construction goes on with whatever getActivity returned.
		if (activity == null || !(activity instanceof Activity)) {
			logCriticalError("getActivity returned an invalid Activity object", null);
		}

		// The consent date is recorded only when consent was given, and before initInstallDate,
		// which prefers it as the install date on a first run.
		if (consentObtained) initConsentDate();
		initInstallDate();

		// Defaults in effect until processOptions replaces them with values from the downloaded
		// Options section.
		minAdTime = 15000;
		internalAds = 1;
		defaultInternalAds = 1;

		tablet = isTablet();
		// Bound to the constructing thread's looper; every delayed task below runs there.
		handler = new Handler();
		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;
		MWAdNetAdapter.amazonConfigured = false;
		MWAdNetAdapter.resetPostbidMargins();
		// The fast-ad path runs before params arrive, so an ad configured in the previous session
		// can load and be shown right away.
		initFastAd();
		// Starts the tracking lookup early on its own thread; paramsChanged waits for its result
		// before processing params.
		checkLimitAdTracking();
		alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

		// The version string doubles as the user agent for AdParams2's own requests.
		AdParams2.userAgent = AC2VERSION;

		uid2Manager = new MWUID2Manager(activity.getApplicationContext());

		// reuse the existing AdParams object unless its thread is still running
		if (adParams == null) {
			log("Create new AdParams object");
			adParams = new AdParams2(activity, adParamsName);
			adParams.addListener(this);
		} else {
			log("AdParams object already created");
			try {
				// A still-running AdParams2 thread cannot be started again, so a new object is
				// built; a finished one gets a handler on this thread and is restarted.
				if (adParams.isAlive()) {
					log("AdParams is alive must create new object");
					adParams = new AdParams2(activity, adParamsName);
					adParams.addListener(this);
				} else {
					adParams.handler = new Handler();
					adParams.addListener(this);
					adParams.start();
				}

			} catch (Throwable e) {
				log("Exception create new AdParams object");
				adParams = new AdParams2(activity, adParamsName);
				adParams.addListener(this);
			}
		}
		// Ready params let ParamTask fire after 100 ms, otherwise after 5 s. The gotParams guard
		// in paramsChanged makes whichever of the timer and the listener call comes second do
		// nothing.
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
		MWXSettings.countryISOCode = adParams.getCountry();
		// loadLastAdNets recreates the request and display lists but appends to the banner and
		// native lists created just above.
		loadLastAdNets();
		loadDemoData();
		// Registration is what drives adcPause, adcResume, onStart and onStop for the owning
		// activity, and onConfigurationChanged for house-ad layout.
		setupLifecycleCallbacks();
		initNewStyleInternalAds();
		initInternalVideoAds();
		// false means COPPA is not taken into account when a privacy string has to be created on a
		// first run.
		createCCPAPrivacyString(false);
		getTCFString();
	}
	/**
	 * Sent as ac2_version and ac2ver in events, used as the AdParams2 user agent, and matched by
	 * "acv." entries in the Disable section.
	 */
	public static final String AC2VERSION = "3.4.7";

	/**
	 * Verify-mode constructor: it clears cached adapter app ids, sets testMode and verifyMode, and
	 * uses the supplied AdParams2 when one is given. It skips consent, install date, history,
	 * house-ad, privacy and lifecycle setup, so nothing here drives pause, resume or reinitialize.
	 */
	public MWAdNetController(MWActivity mwActivity, String adParamsName, Boolean isTablet, AdParams2 adParams2){
		_instance = this;
		startTime = System.currentTimeMillis();
		MWXSettings.AC2Version = AC2VERSION;

		alertOnErrors = false;
		testMode = true;

		checkLimitAdTracking();
		adparams_build = "0";
		// Set before params are processed so that processDisable adds no nets and ActivateTask
		// only marks the controller ready.
		verifyMode = true;
		clearForVerify();

		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;
		eventSessionID = UUID.randomUUID().toString();
		MWXSettings.userSessionID = eventSessionID;

		tablet = isTablet;
		this.mwActivity = mwActivity;
		activity = mwActivity.getActivity();
		activityActive = true;
		handler = new Handler();
		MWAdNetAdapter.amazonConfigured = false;
		MWAdNetAdapter.resetPostbidMargins();
		// A supplied AdParams2 is reused as is; the controller only adds itself as a listener and
		// arms the same ParamTask timers as the main constructor.
		if(adParams2 == null) {
			adParams = new AdParams2(activity, adParamsName);
		} else {
			adParams = adParams2;
		}
		adParams.addListener(this);
		if(adParams.ready) {
			handler.postDelayed(ParamTask, 100);
		} else {
			handler.postDelayed(ParamTask, 5000);
		}
		MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
		MWXContextualParamsUtil.setIsUnity(unity);
	}

	long getTotalDiskSpace() {
		return adParams.totalDiskSpaceMB;
	}
	long getAvailableDiskSpace() {
		return adParams.availableDiskSpaceMB;
	}
	/**
	 * Skipped for users subject to GDPR; otherwise the email goes to the UID2 manager, which only
	 * the main constructor creates.
	 */
	protected void setUserEmail(String email) {
		if(subjectToGDPR)
			return;

		if(uid2Manager != null)
			uid2Manager.setUserEmail(email);
		else
			log("UID2 manager not initialized");
	}
	/**
	 * Returns a token only after processOptions has activated the manager with the "uid2subid" and
	 * "uid2pubkey" values.
	 */
	protected String getUID2Token() {
		if(uid2Manager != null && uid2Manager.activated)
			return uid2Manager.uid2Token;
		return null;
	}
	/**
	 * Opens the AppLovin SDK's mediation debugger for the owning activity.
	 */
	public void verifyMAXMediation() {
		AppLovinSdk.getInstance(activity).showMediationDebugger();
	}

	/**
	 * Reads the TCF consent strings stored in the default shared preferences. Values of length 0
	 * or 1 are ignored, and they are copied to MWXSettings only when the user is subject to GDPR.
	 */
	private void getTCFString() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			String value = prefs.getString("IABTCF_TCString", "");
			if(value != null && value.length() > 1) {
				tcfString = value;
				if(subjectToGDPR) {
					MWXSettings.tcfString = value;
				}
			}
			value = prefs.getString("IABTCF_AddtlConsent", "");
			if(value != null && value.length() > 1) {
				addConsentString = value;
				if(subjectToGDPR) {
					MWXSettings.addConsentString = value;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clears static app ids cached by adapter classes, so a verify run reads them again from its
	 * own params.
	 */
	public static void clearForVerify() {
		MWIronSourceAdapter.isAppID = null;
		MWVungleAdapter.vungleAppID = null;
		MWUnityAdapter.unityAppID = null;
		MWAmazonAdapter.amAppID = null;
	}
	/**
	 * Clears the stored consent time and demo-ad permission, lets each source revoke consent
	 * itself, then takes each source whose revokeConsent call returned out of service. A source
	 * that throws is skipped and stays enabled.
	 */
	protected void revokeConsent() {
    	log("revokeConsent");

    	try {
	    	SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	if(settings == null)
				return;
			allowDemoAds = false;
			consentObtained = false;
	    	consentDate = 0;
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putLong("MWAC2ConsentTime", consentDate);
			editor.commit();

			if(sources != null) {
				ArrayList<MWAdNetAdapter> saveSources = new ArrayList<>();
				for(int i = 0; i < sources.size(); i++) {
					try {
						MWAdNetAdapter source = sources.get(i);
						source.revokeConsent();
						saveSources.add(source);
					} catch (Throwable ignored) {
					}
				}
				Iterator<MWAdNetAdapter> sourcesIterator = saveSources.iterator();
				while (sourcesIterator.hasNext()) {
						MWAdNetAdapter source = sourcesIterator.next();
						takeSourceOutOfService(source);
				}
			}
		} catch (Throwable e) {
			logCriticalError("exception with revokeConsent", e);
		}
	}

	/**
	 * Keeps the first consent time: a stored nonzero MWAC2ConsentTime wins, otherwise the current
	 * time is stored with commit.
	 */
	private void initConsentDate() {
		try {
	    	SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	if(settings == null)
				return;
	    	consentDate = settings.getLong("MWAC2ConsentTime", 0);
			if(consentDate == 0) {
		    	consentDate = System.currentTimeMillis();
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putLong("MWAC2ConsentTime", consentDate);
		    	editor.commit();
			}
		} catch (Throwable e) {
			logCriticalError("exception with consentDate", e);
		}
	}

	/**
	 * Static so it can be called without a controller; apply writes the value to the MWAds file in
	 * the background.
	 */
	protected static void updateUASource(String source, Activity activity) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("MWAC2UASource", source);
			editor.apply();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads or creates the stored install time, refreshes the stored acquisition source when
	 * AdControl2 has one, and publishes the install time to MWXSettings and AdParams2.
	 */
	private void initInstallDate() {
		try {
	    	SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	if(settings == null)
				return;
	    	installDate = settings.getLong("MWAC2InstallDate", 0);
			if(installDate == 0) {
				// On a first run the consent time is used when one was recorded, so the install
				// and consent dates agree.
				if(consentDate > 0)
					installDate = consentDate;
				else
					installDate = System.currentTimeMillis();
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putLong("MWAC2InstallDate", installDate);
		    	editor.apply();
			}
			if(AdControl2.UASource != null) {
				updateUASource(AdControl2.UASource, activity);
			}
			// Published even when the value was read from storage, so both consumers see the same
			// install time every launch.
			MWXSettings.setInstallDate(installDate);
			AdParams2.setInstallDate(installDate);
		} catch (Throwable e) {
			logCriticalError("exception with \u201cinstallDate\u201d", e);
		}
	}
	/**
	 * Uses the SIM operator name and falls back to the network operator name when that is null or
	 * empty; any exception leaves carrierName unchanged.
	 */
	private void getCarrierName(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = manager.getSimOperatorName();
			if (carrierName == null || carrierName.length() == 0)
				carrierName = manager.getNetworkOperatorName();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Touching LocalBroadcastManager is the whole test; any throwable, such as a missing class,
	 * marks the library absent. The alert is skipped when noSupportAlert is set or when
	 * AdControl2.BuildType is 1.
	 */
	private void testForSupportV4() {
		try {
			LocalBroadcastManager.getInstance(activity);
			supportV4 = true;
		} catch (Throwable e) {
			logCriticalError("*** android support v4 is missing", e);
			supportV4 = false;
			if(!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support V4 library is missing");
		}
	}
	private void testForSupportV7Recycler() {
		// PagerSnapHelper needs recyclerview 25.1.0 or later
		try {
			// Creating the object is the check; the instance is discarded. A class from an older
			// recyclerview fails here and clears supportV7Recycler.
			PagerSnapHelper snapHelper = new PagerSnapHelper();
			supportV7Recycler = true;
		} catch (Throwable e) {
			logCriticalError("*** android support recyclerview is missing or too low of a version", e);
			supportV7Recycler = false;
			if(!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
		}
	}

	/**
	 * Demo house ads are allowed unless the user is subject to GDPR and has not given consent.
	 */
	protected void allowDemographicAds() {
		// GDPR requirement
		if (subjectToGDPR && !consentObtained) {
			allowDemoAds = false;
		} else {
			allowDemoAds = true;
		}
	}
	/**
	 * Parses the bundled mwinternalads.json into parallel lists indexed by ad number. A missing
	 * asset or any parse error leaves newStyleInternalAd false, so displayInternal falls back to
	 * the legacy layout.
	 */
	private void initNewStyleInternalAds() {
		newStyleInternalAd = false;
		try {
			InputStream isCreative = activity.getAssets().open("mwinternalads.json");
			if(isCreative == null)
				return;
			String buff = AdParams2.getJSONString(isCreative);
			JSONObject creativeParams = new JSONObject(buff);
			isCreative.close();

			JSONArray creatives = creativeParams.getJSONArray("ads");
			if(creatives == null) {
				log("cannot find ads element in mwinternalads.json");
				return;
			}

			internalCreative = new ArrayList<>();
			internalCreativeLandscape = new ArrayList<>();
			internalCreativeTablet = new ArrayList<>();
			internalCreativeTabletLandscape = new ArrayList<>();
			newInternalClickURL = new ArrayList<>();
			newInternalAltClickURL = new ArrayList<>();
			newInternalKochavaURL = new ArrayList<>();
			newInternalImpressionURL = new ArrayList<>();

			// Each element adds one entry to every landscape, tablet and URL list, using the
			// portrait creative or "" when a field is missing. An element without "creative" makes
			// getString throw in the fallbacks, which leaves newStyleInternalAd false.
			for(int i = 0; i < creatives.length(); i++) {
				JSONObject creative = creatives.getJSONObject(i);
				if(creative.has("creative")) {
					internalCreative.add(creative.getString("creative"));
				}
				if(creative.has("lcreative")) {
					internalCreativeLandscape.add(creative.getString("lcreative"));
				} else {
					internalCreativeLandscape.add(creative.getString("creative"));
				}
				if(creative.has("creativeTablet")) {
					internalCreativeTablet.add(creative.getString("creativeTablet"));
				} else {
					internalCreativeTablet.add(creative.getString("creative"));
				}
				if(creative.has("lcreativeTablet")) {
					internalCreativeTabletLandscape.add(creative.getString("lcreativeTablet"));
				} else {
					internalCreativeTabletLandscape.add(creative.getString("creative"));
				}
				if(creative.has("clickurl")) {
					newInternalClickURL.add(creative.getString("clickurl"));
				}
				try {
					newInternalAltClickURL.add(creative.getString("altclickurl"));
				} catch (JSONException ignored) {
					newInternalAltClickURL.add("");
				}
				try {
					newInternalKochavaURL.add(creative.getString("kochavaurl"));
				} catch (JSONException ignored) {
					newInternalKochavaURL.add("");

				}
				try {
					newInternalImpressionURL.add(creative.getString("impurl"));
				} catch (JSONException ignored) {
					newInternalImpressionURL.add("");
				}
			}
			// Reached only when every element parsed.
			newStyleInternalAd = true;
		} catch (Throwable ignored) {
			newStyleInternalAd = false;
		}
	}
	/**
	 * Parses the bundled mwinternalvideo.json into parallel video lists. A missing file or any
	 * parse error is only logged, leaving the lists null, so displayInternalRewardedAd returns
	 * false.
	 */
	private void initInternalVideoAds() {
		try {
			InputStream isCreative = activity.getAssets().open("mwinternalvideo.json");
			if (isCreative == null)
				return;
			String buff = AdParams2.getJSONString(isCreative);
			JSONObject creativeParams = new JSONObject(buff);
			isCreative.close();

			JSONArray creatives = creativeParams.getJSONArray("videos");
			if (creatives == null) {
				log("cannot find video elements in mwinternalvideo.json");
				return;
			}
			internalVideoCreative = new ArrayList<>();
			internalVideoClickURL = new ArrayList<>();
			internalVideoKochavaURL = new ArrayList<>();
			internalVideoImpressionURL = new ArrayList<>();

			for (int i = 0; i < creatives.length(); i++) {
				JSONObject creative = creatives.getJSONObject(i);
				if (creative.has("creative")) {
					internalVideoCreative.add(creative.getString("creative"));
				}
				if (creative.has("clickurl")) {
					internalVideoClickURL.add(creative.getString("clickurl"));
				}
				try {
					internalVideoKochavaURL.add(creative.getString("kochavaurl"));
				} catch (JSONException ignored) {
					internalVideoKochavaURL.add("");
				}
				try {
					internalVideoImpressionURL.add(creative.getString("impurl"));
				} catch (JSONException ignored) {
					internalVideoImpressionURL.add("");
				}
				// The stored rotation index is read inside the loop, once per element, and gets
				// the same stored value each time.
				internalVideoNbr = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE).getInt("internalVideoNbr", -1);
			}
		} catch (Throwable ignored) {
			log("mwinternalvideo.json error");
		}
	}

	/**
	 * The lookup runs on a maximum-priority thread because paramsChanged may be waiting for it. If
	 * the thread cannot start, the flag is set so that nothing waits.
	 */
	private void checkLimitAdTracking() {
		try {
			// runs TrackingEnabledTask on its own thread
			Thread limitAdTrackingThread = new Thread(TrackingEnabledTask);
			limitAdTrackingThread.setPriority(Thread.MAX_PRIORITY);
			limitAdTrackingThread.start();
		} catch (Throwable t) {
			limitAdTrackingSet = true;
			t.printStackTrace();
		}
	}
	/**
	 * Builds the fast-ad adapter from the JSON that processFCA saved in a previous session. It
	 * runs only with a network; a missing file just means there is no fast ad.
	 */
	private void initFastAd() {
		try {
			fastAd = null;
			// Without a network fastAd stays null for this configuration, since initFastAd is not
			// called again until reinitialize.
			if(! isNetAvail())
				return;

			InputStream instr = activity.openFileInput("MWFastAd.json");
			String buff = AdParams2.getJSONString(instr);
			instr.close();
			JSONObject fastAdNetInfo = new JSONObject(buff);
			MWAdNetAdapter localFastAd = (MWAdNetAdapter) Class.forName("com.cyreno.advertising.MWFastAdAdapter").newInstance();
			localFastAd.init(this, activity, fastAdNetInfo, false);
			if(!localFastAd.unusable) {
				try {
					SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
					// The event settings and build id that processFCA saved are restored, so
					// events from the fast ad carry them before the params arrive.
					swEvents = settings.getInt("MWSWEvents", 0);
					adparams_build = settings.getString("MWADParamsBuild", "0");
				} catch (Throwable ignored) {
				}
				fastAd = localFastAd;
				if (fastAd.startNet()) {
					fastAd.enabled = true;
					// deadmanTime is set here because processOptions has not run yet;
					// processOptions replaces it later.
					deadmanTime = 62000;
					fastAd.preRequest(null);
				}
			}
		}catch(FileNotFoundException ignored){
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	public void setAlertOnErrors(boolean alert) {
		alertOnErrors = alert;
	}
	/**
	 * Lifecycle registration is on the Application, so this controller hears about every activity;
	 * the handlers compare against the owning activity.
	 */
	private void setupLifecycleCallbacks() {
		try {
			Application application = activity.getApplication();
			application.registerActivityLifecycleCallbacks(this);
			application.registerComponentCallbacks(this);
		} catch (Throwable e) {
			logCriticalError("setupLifecycleCallbacks", e);
		}
	}
	/**
	 * Only matters while a legacy house ad is showing, where switchOrientation swaps the layout
	 * direction.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		switchOrientation(newConfig.orientation);
	}
	/**
	 * Only the owning activity matters. Callbacks are removed before saving, so later events from
	 * other activities stop reaching this instance.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		if(activity == this.activity) {
			try{
				Application application = this.activity.getApplication();
				application.unregisterActivityLifecycleCallbacks(this);
				application.unregisterComponentCallbacks(this);
			}catch(Throwable ignored){
			}
			adcDestroy(this.activity);
		}
	}
	/**
	 * Pausing and resuming the owning activity also flips activityActive, which isAdDisplaying
	 * reads.
	 */
	@Override
	public void onActivityPaused(Activity activity) {
		if(activity == this.activity){
			activityActive = false;
			adcPause();
		}
	}
	@Override
	public void onActivityResumed(Activity activity) {
		if(activity == this.activity){
			activityActive = true;
			adcResume();
		}
	}
	/**
	 * currentActivity follows every started activity, while activityActive and onStart only react
	 * to the owning one.
	 */
	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
		if(activity == this.activity) {
			activityActive = true;
			onStart();
		}
	}
	@Override
	public void onActivityStopped(Activity activity) {
		if(activity == this.activity) {
			activityActive = false;
			onStop();
		}
	}
	Handler getHandler() {
		return handler;
	}
	/**
	 * Shows a cancellable dialog titled "AdControl" whose single button just closes it; failures,
	 * such as a finishing activity, are ignored.
	 */
	private void showAlert(String msg) {
		try {
			new AlertDialog.Builder(activity).setMessage(msg).setTitle("AdControl").
				setCancelable(true).setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {;}}).create().show();
		} catch (Throwable ignored) { 
		}
	}
	/**
	 * Dialogs must be built on the main thread, so calls from other threads are posted to the UI
	 * thread.
	 */
	protected void errorAlert(final String msg) {
		try {
			if(Looper.getMainLooper().getThread() == Thread.currentThread())
				showAlert(msg);
			else
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showAlert(msg);
					}
				});
		} catch (Throwable ignored) { 
		}
	}
	/**
	 * Appends to configError, separated by newlines, and always writes to logcat under a fixed
	 * tag.
	 */
	protected void logConfigError(String msg) {
		if(configError == null) {
			configError = new StringBuffer(msg);
		} else {
			configError.append("\n" + msg);
		}
		Log.e("CONFIGURATION ERROR", msg);
	}
	/**
	 * Besides logcat and the optional alert, the message is sent as an AC2 debug event when
	 * ac2events is on.
	 */
	protected void logError(String msg) {
		Log.e("MWAdNetController", msg);
		if(alertOnErrors)
			errorAlert(msg);
        sendAC2Event(msg);
	}
	/**
	 * Writes the message to logcat three times, appends it to criticalError, shows an alert in
	 * test mode or with alertOnErrors, and sends it as an AC2 debug event, adding the throwable's
	 * message when there is one.
	 */
	public void logCriticalError(String msg, Throwable tr) {
		for(int i=0; i<3; i++) {
			Log.e("MWAdNetController", "*CRITICAL ERROR:" + msg);
		}
		if(criticalError == null) {
			criticalError = new StringBuffer(msg);
		} else {
			criticalError.append("\n" + msg);
		}
		if(testMode || alertOnErrors) {
			if(tr != null)
				tr.printStackTrace();
			errorAlert(msg);
		} else if(tr != null){
			tr.printStackTrace();
		}
		if(tr != null)
			sendAC2Event("*CRITICAL ERROR:" + msg + " - " +  tr.getMessage());
		else
			sendAC2Event("*CRITICAL ERROR:" + msg);
	}
	protected void log(String msg) {
		if(logging) {
			Log.d("MWAdNetController", msg);
		}
	}

	/**
	 * Keys come from the Disable section and are matched exactly, case included. Before any
	 * Disable match the map is null and nothing is disabled.
	 */
	protected boolean isNetDisabled(String netName) {
		if(disabledNets == null)
			return false;
		return disabledNets.get(netName) != null;
	}

	/**
	 * Returns the longer side of the real display size whatever the orientation, or 0 on failure;
	 * getRawScreenWidth below returns the shorter side.
	 */
	public int getRawScreenHeight() {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			if(size.x > size.y)
				return size.x;
			else
				return size.y;
		} catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}
	public int getRawScreenWidth() {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			if(size.x < size.y)
				return size.x;
			else
				return size.y;
		} catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}
	/**
	 * Prefers the raw size and falls back to the metrics height only when the raw query returned
	 * 0; calculateWidth below works the same way for the shorter side.
	 */
	public int calculateHeight() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int rawheight = getRawScreenHeight();
			if(rawheight > 0)
				return rawheight;
			return height;
		} catch(Throwable ignored) {
		}
		return 0;
	}
	public int calculateWidth() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int rawwidth = getRawScreenWidth();
			if(rawwidth > 0)
				return rawwidth;
			return width;
		} catch(Throwable ignored) {
		}
		return 0;
	}

    /**
     * Diagonal in inches: the pixel diagonal divided by densityDpi. Example: 1600 x 2560 at 320
     * dpi gives sqrt(1600² + 2560²) ≈ 3018.9 / 320 ≈ 9.43. Any failure returns -1.
     */
    public double calculateScreenDiagonal() {
        double diagonal;
        int density;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.densityDpi;

            int width = calculateWidth();
            int height = calculateHeight();
            diagonal = Math.sqrt(width * width + height * height) / density;
        }
        catch (Throwable e) {
            return(-1.0);
        }
        return(diagonal);
    }

    /**
     * A tablet needs a diagonal of at least 7 inches, a short side of at least 768 dp and a long
     * side of at least 90% of 1024 dp. Example: 1600 x 2560 at density 2.0 gives 9.43 in, 1600 ≥
     * 1536 and 2560 ≥ 1843.2, so the device is a tablet.
     */
    public boolean isTablet() {
        try {
            double diagonal = calculateScreenDiagonal();
            if (diagonal < 7.0) {
                return(false);
            }
            int width = calculateWidth();
            int height = calculateHeight();
            if (width > height) {
                int temp = width;
                width = height;
                height = temp;
            }

            DisplayMetrics dm = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;

            // The sides are compared in pixels against dp limits scaled by density, after swapping
            // them so that width is the shorter side.
            if (width < 768 * density) {
                return(false);
            }
            if (height < 1024 * density * 0.9) {
                return(false);
            }
        }
        catch (Throwable e) {
            return(false);
        }
        return(true);
    }

    /**
     * A usable source is started when something can use it: an active tier, owning tiers, the
     * backup role, the amazonBidderAdapter slot or the backup list. In test mode every usable
     * source starts.
     */
    private boolean shouldStartSource(MWAdNetAdapter source) {
        if (source == null) {
            return(false);
        }
        if (source.unusable) {
            return(false);
        }
        if (source.activeTier != null) {
            return(true);
        }
        if (source.tiers != null && source.tiers.size() > 0) {
            return(true);
        }
        if (source == backupSource) {
            return(true);
        }
        if (source == amazonBidderAdapter) {
            return(true);
        }
        if (backups != null && backups.contains(source)) {
            return(true);
        }
        if (testMode) {
            return(true);
        }        
        return(false);
    }

    /**
     * Starts every eligible, not yet enabled source, in slices bounded by activateLimit. At the
     * end it disables the failures, posts the staggered request tasks and marks the controller
     * ready.
     */
    public void activateSources() {
        // Local start time for the slice budget; it shadows the static startTime.
        long startTime = System.currentTimeMillis();

        log("activateSources");
        if (sources == null) {
            ready = true;
            return;
        }

        boolean startNetResult;
        // Resumes at activateSourcesPosition, so a slice cut short by the time budget continues
        // with the next source not yet visited.
        for (int i = activateSourcesPosition; i < sources.size(); i++) {
            MWAdNetAdapter source = null;
            try {
                source = sources.get(i);
                if (shouldStartSource(source)) {
                    if (!source.enabled) {
                        startNetResult = false;
                        try {
                            startNetResult = source.startNet();
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            logCriticalError("startNet exception", e);
                        }
                        // A false or throwing startNet puts the source on the removal list.
                        // Removal waits until the whole pass is done.
                        if (startNetResult) {
                            source.enabled = true;
                        }
                        else {
                            if (activateRemoveSources == null) {
                                activateRemoveSources = new ArrayList<MWAdNetAdapter>();
                            }
                            if (source != null) {
                                activateRemoveSources.add(source);
                            }
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException e) {
            }
            finally {
                // Advanced in finally, so a source that throws is not visited again by the next
                // slice.
                activateSourcesPosition++;
            }
            // Example: if the slice has run 3600 ms at this point, which is over the 3500 ms
            // budget, it returns and ActivateOnUITask resumes it on the UI thread 25 ms later.
            if (System.currentTimeMillis() - startTime >= activateLimit) {
                log("activateSources delay");
                handler.postDelayed(ActivateOnUITask, 25);
                return;
            }
        }
        if (activateRemoveSources != null) {
            for (MWAdNetAdapter source : activateRemoveSources) {
                takeSourceOutOfService(source);
            }
        }
        // Outside test mode the delays are staggered: the bidder starts first (250 ms), then
        // backup and waterfall (275 ms), and rewarded after 1 s; the offerwall tier starts at
        // once.
        if (!testMode) {
            _startRequestProcess = true;
            if (bidderTier != null) {
                handler.postDelayed(StartBidderTierTask, 250);
            }
            handler.postDelayed(RequestBackupTask, 275);
            handler.postDelayed(StartTierTask, 275);
            if (rewardedTier != null) {
                handler.postDelayed(StartRewardTierTask, 1000);
            }
            if (offerwallTier != null) {
                offerwallTier.startRequests();
            }
        }
        ready = true;
        if (!testMode) {
            // Replays rewarded activations requested before ready. It iterates over a copy because
            // activateReward(name) writes to the same list.
            if (rewardedTiersThatHaveCalledActivate != null) {
                for (String tier : new ArrayList<String>(rewardedTiersThatHaveCalledActivate)) {
                    activateReward(tier);
                }
            }
        }

        // reset for the next activation run
        activateSourcesPosition = 0;
        activateRemoveSources = null;

        log("activateSources finished");
    }

    /**
     * Acts only when there is no enabled backup that holds or is loading an ad. Once ready, the
     * backup is chosen again from backups at backupIdx, wrapped to 0 past the end, so an index
     * advanced by requestError moves to the next backup. Example: 3 backups and backupIdx 3 select
     * index 0.
     */
    private void requestBackup() {
        if (testMode) {
            return;
        }
        log("requestBackup");
        if (backupSource == null || !backupSource.enabled || (!backupSource.isAdReady() && !backupSource.requestInProgress)) {
            if (ready) {
                if (backups != null && backups.size() > 0) {
                    if (backupIdx >= backups.size()) {
                        backupIdx = 0;
                    }
                    backupSource = backups.get(backupIdx);
                }
            }
            if (backupSource != null && backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress) {
                backupSource.preRequest(null);
            }
        }
    }

    /**
     * Starts the first tier, in waterfall order, that accepts requests and stops there; later
     * tiers are reached through tierFinished.
     */
    private boolean startTierProcessing() {
        log("startTierProcessing");
        try {
            if (tiers != null && tiers.size() > 0) {
                for (MWAdNetTier tier : tiers) {
                    if (tier != null) {
                        if (tier.startRequests()) {
                            tier.activated = true;
                            return(true);
                        }
                    }
                }
            }
            // No tier could start: the waterfall counts as finished for post-bid purposes, and a
            // single retry is scheduled 5 s later.
            waterfallFinished = true;
            checkRequestsFinished();
            log("startTierProcessing: unable to startRequests on any Tier");
            if (!retriedTiers) {
                retriedTiers = true;
                handler.postDelayed(StartTierTask, 5000);                               // retry once after 5 sec.
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return(false);
    }

    /**
     * Moves the interstitial waterfall from a finished tier to the next one by index.
     */
    protected void tierFinished(MWAdNetTier tier) {
        log("tierFinished: " + tier.name);
        if (tiers == null || tiers.size() == 0) {
            return;
        }
        // Banner, native, bidder and rewarded tiers run on their own and never move the waterfall.
        if (tier == bidderTier || tier == rewardedTier || tier == bannerTier || tier == nativeTier || tier.rewarded) {             // don't reset to 1st level
            return;
        }
        try {
            // At most tiers.size() attempts. Example with 3 tiers, when tier 1 finishes: try 2; if
            // it does not start, wrap to 0; then try 1; then the loop ends.
            for (int i = 0; i < tiers.size(); i++) {
                // Past the last tier the waterfall wraps to tier 0 and the round is marked
                // finished. With waterfallEndDelay set, the restart is posted after that delay
                // instead of tried at once.
                if ((tier.index + 1 >= tiers.size())) {
                    log("reset to 1st Tier");
                    waterfallFinished = true;
                    checkRequestsFinished();
                    tier = tiers.get(0);
                    if (waterfallEndDelay > 0) {
                        handler.postDelayed(StartTierTask, waterfallEndDelay);
                        return;
                    }
                }
                else {
                    tier = tiers.get(tier.index + 1);
                }
                if (tier.startRequests()) {
                    if (tier.rewarded) {
                        tier.activated = true;
                    }
                    return;
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only when no tier accepted requests within the attempts above.
        waterfallFinished = true;
        log("tierFinished: unable to startRequests on any Tier");
    }

    /**
     * Disables the source, records it in sourcesOutOfService, detaches it from its tiers and from
     * the backup roles; the source stays in sources and in sourcesByName.
     */
    protected void takeSourceOutOfService(MWAdNetAdapter source) {
        try {
            log("takeSourceOutOfService: " + source.sourceName);
            source.enabled = false;
            if (sourcesOutOfService == null) {
                sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
            }
            sourcesOutOfService.add(source);
            if (source.tiers != null) {
                // Each pass asks the source's current first tier to drop it, repeating up to the
                // number of tiers the source had when the loop began.
                int endCount = source.tiers.size();
                for (int i = 0; i < endCount; i++) {
                    if (source.tiers.size() > 0) {
                        MWAdNetTier tier = source.tiers.get(0);
                        tier.removeAdapter(source);
                    }
                }
            }
            // Dropping it from backups and clearing backupSource lets requestBackup choose another
            // backup next time.
            if (backups != null) {
                backups.remove(source);
            }
            if (backupSource == source) {
                backupSource = null;
            }
        }
        catch (Throwable e) {
            logCriticalError("Exception in takeSourceOutOfService", e);
        }
    }

    /**
     * The new-day flag is set before params are processed, and the activation counters are reset
     * before the first activation slice is posted 25 ms later.
     */
    private void finishParamsChanged() {
        log("finishParamsChanged");
        initNewDay();
        processParams();
        activateRemoveSources = null;
        activateSourcesPosition = 0;
        handler.postDelayed(ActivateOnUITask, 25);
        adNetInit = true;
    }

    /**
     * Handles params at most once per load; gotParams is cleared only by reinitialize. Both the
     * AdParams2 listener and ParamTask call it.
     */
    @Override
    public void paramsChanged() {
        if (gotParams) {
            return;
        }
        gotParams = true;

        try {
            // If the tracking flag is not known yet, processing moves to DelayParamsTask's thread
            // and waits up to about one second.
            if (!limitAdTrackingSet) {
                new Thread(DelayParamsTask).start();
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        finishParamsChanged();
    }

    /**
     * Lookups by configured source name. An unknown name gives null here, 0 for the response time,
     * "Unavailable" for the SDK version, and "(None)" for ext info and net name.
     */
    public String getAdResponseInfoFromSource(String name) {
        MWAdNetAdapter source = sourcesByName.get(name);
        if (source != null) {
            return source.getAdResponseInfo();
        }
        return null;
    }

    public long getResponseTimeFromSource(String name) {
        MWAdNetAdapter source = sourcesByName.get(name);
        if (source != null) {
            return source.responseTime;
        }
        return 0;
    }

    public String getSDKVersionFromSource(String name) {
        MWAdNetAdapter source = sourcesByName.get(name);
        if (source != null) {
            return source.getSDKVersion();
        }
        return("Unavailable");
    }

    /**
     * Pretty-prints the adapter's params with an indent of 2; returns "(None)" when there are none
     * or printing fails.
     */
    public String getExtInfoFromSource(String name) {
        String extInfo;

        MWAdNetAdapter source = sourcesByName.get(name);
        if (source != null) {
            try {
                if (source.adapterParams != null) {
                    extInfo = source.adapterParams.toString(2);
                    return(extInfo);
                }
            }
            catch (Throwable e) {
            }
        }
        return("(None)");
    }

    public String getNetName(String name) {
        MWAdNetAdapter source = sourcesByName.get(name);
        if (source != null) {
            return source.netName;
        }
        return("(None)");
    }

    /**
     * Only saves the ad-net history when something changed since the last save.
     */
    protected void adcDestroy(Activity activity) {
        if (needSave) {
            saveLastAdNets();
        }
    }

    /**
     * Records the stop time, then pauses the fast ad, each source and each tier. A source whose
     * onPause throws is taken out of service instead of stopping the loop.
     */
    protected void adcPause() {
        stopTime = System.currentTimeMillis();

        // During a house-ad activity only the banner tier pauses, so sources keep running while
        // the app's own ad activity is in front.
        if (adStopStart) {
            if (bannerTier != null) {
                bannerTier.onPause();
            }
            return;
        }

        log("onPause");
        if (fastAd != null) {
            fastAd.onPause();
        }
        if (sources == null) {
            return;
        }

        ArrayList<MWAdNetAdapter> removeSources = null;
        // Sources are collected and disabled after the loop, since a failure in one must not skip
        // the rest.
        for (int i = 0; i < sources.size(); i++) {
            MWAdNetAdapter source = null;
            try {
                source = sources.get(i);
                source.onPause();
            }
            catch (Throwable e) {
                logCriticalError("onPause exception", e);
                if (removeSources == null) {
                    removeSources = new ArrayList<MWAdNetAdapter>();
                }
                if (source != null) {
                    removeSources.add(source);
                }
            }
        }
        if (removeSources != null) {
            for (MWAdNetAdapter source : removeSources) {
                takeSourceOutOfService(source);
            }
        }
        if (removeSources != null) {
            for (MWAdNetAdapter source : removeSources) {
                takeSourceOutOfService(source);
            }
        }
        // Tier pausing is in its own try, so a failing tier is logged but does not remove any
        // source.
        try {
            if (tiers != null) {
                for (int i = 0; i < tiers.size(); i++) {
                    MWAdNetTier tier = tiers.get(i);
                    tier.onPause();
                }
            }
            if (bannerTier != null) {
                bannerTier.onPause();
            }
            if (nativeTier != null) {
                nativeTier.onPause();
            }
            if (bidderTier != null) {
                bidderTier.onPause();
            }
        }
        catch (Throwable e) {
            logCriticalError("onPause exception", e);
        }
    }

    /**
     * Mirrors adcPause. In the house-ad case it also clears adStopStart and onStartSeen, which
     * ends the no-start-stop cycle.
     */
    protected void adcResume() {
        if (adStopStart) {
            if (bannerTier != null) {
                bannerTier.onResume();
            }
            adStopStart = false;        // reset for next cycle
            onStartSeen = false;        // reset for next cycle
            return;
        }

        log("onResume");
        if (fastAd != null) {
            fastAd.onResume();
        }
        if (sources == null) {
            return;
        }
        ArrayList<MWAdNetAdapter> removeSources = null;
        for (int i = 0; i < sources.size(); i++) {
            MWAdNetAdapter source = null;
            try {
                source = sources.get(i);
                source.onResume();
            }
            catch (Throwable e) {
                logCriticalError("onResume exception", e);
                if (removeSources == null) {
                    removeSources = new ArrayList<MWAdNetAdapter>();
                }
                if (source != null) {
                    removeSources.add(source);
                }
            }
        }
        if (removeSources != null) {
            for (MWAdNetAdapter source : removeSources) {
                takeSourceOutOfService(source);
            }
        }
        if (removeSources != null) {
            for (MWAdNetAdapter source : removeSources) {
                takeSourceOutOfService(source);
            }
        }
        try {
            if (tiers != null) {
                for (int i = 0; i < tiers.size(); i++) {
                    MWAdNetTier tier = tiers.get(i);
                    tier.onResume();
                }
            }
            if (bannerTier != null) {
                bannerTier.onResume();
            }
            if (nativeTier != null) {
                nativeTier.onResume();
            }
            if (bidderTier != null) {
                bidderTier.onResume();
            }
        }
        catch (Throwable e) {
            logCriticalError("onResume exception", e);
        }
    }

    /**
     * Example: reinitializePeriod 900000 ms (15 minutes) and a stop 20 minutes ago gives
     * elapsedTime 1200000, so onStart rebuilds the controller.
     */
    private boolean shouldReinitialize() {
        if (stopTime == 0) {
            return false;           // no stop has occurred
        }
        if (reinitializePeriod == 0) {
            return false;           // not configured
        }
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - stopTime;
        return elapsedTime > reinitializePeriod;        // reinitialize if over threshold
    }

    /**
     * Drops every source and tier and builds a new AdParams2 that inherits the old listeners, so
     * the whole params-to-activation sequence runs again with a new session id and reset slots and
     * impression depths.
     */
    private void reinitialize() {

        try {
            handler.removeCallbacks(null);
        }
        catch(Throwable e) {
        }

        startTime = System.currentTimeMillis();
        stopTime = 0;

        configError = null;
        criticalError = null;

        sources = null;
        sourcesByName = null;
        tiers = null;
        sourcesOutOfService = null;
        disabledNets = null;

        backupSource = null;

        rewardedTier = null;
        rewardedAdTiers = null;

        sourcesProcessed = false;

        amazonBidderAdapter = null;
        MWXSettings.startSessionSent = false;

        try {
            // Banners are cleared before bannerTier is dropped, through UnityAdControl when
            // running under Unity.
            if (bannerTier != null) {
                if (MWAdNetController.unity)
                    UnityAdControl.instance.clearBanner();
                else
                    clearBanner();
            }
        }
        catch(Throwable e) {
        }
        bannerTier = null;
        nativeTier = null;
        bidderTier = null;
        offerwallTier = null;

        // gotParams must be false or the coming ParamTask, or the listener call, would be ignored.
        gotParams = false;
        ready = false;
        adsShown = 0;
        realAds = 0;

        retriedTiers = false;

        slotInterstitial = 1;
        slotRewarded = 1;
        slotBanner = 1;
        slotNative = 1;

        MWAdNetAdapter.amazonConfigured = false;
        // Static adapter state is cleared too, since it would otherwise carry over into the new
        // configuration.
        MWMAXAdapter.adUnitIDs = null;

        // The fast ad is rebuilt from the saved file before the new params arrive, as at
        // construction.
        initFastAd();
        AdParams2 oldAdParams = adParams;

        // The listeners are carried over, and they include this controller, which added itself to
        // the old object when it was built.
        adParams = new AdParams2(activity, paramsName);
        if (oldAdParams != null) {
            adParams.setListeners(oldAdParams.getListeners());

            if (oldAdParams.listenerTimeoutValue > 0) {
                adParams.setListenerTimeout(oldAdParams.listenerTimeoutValue);
            }
        }
        else {
            adParams.addListener(this);
        }
        if (adParams.ready) {
            handler.postDelayed(ParamTask, 100);
        }
        else {
            handler.postDelayed(ParamTask, 5000);
        }

        // A new event session starts with the rebuilt configuration, and the impression depths
        // start again at 0.
        eventSessionID = UUID.randomUUID().toString();
        MWXSettings.userSessionID = eventSessionID;
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
        MWAdNetAdapter.resetPostbidMargins();
        return;
    }

    /**
     * Starts tiers again after a stop, or rebuilds everything when the app was away longer than
     * reinitializePeriod. During a house ad it only records the start and touches the banner tier.
     */
    private void onStart() {
        if (adStopStart) {
            onStartSeen = true;         // flag for onResume handling
            if (bannerTier != null) {
                bannerTier.onStart();
            }
            return;
        }

        log("onStart");
        if (sources == null) {
            return;
        }

        // Refreshes FBToken whenever MWMWX2Adapter.FBStarted is set.
        if (MWMWX2Adapter.FBStarted) {
            getFBToken();
        }

        // After a stop longer than reinitializePeriod the controller rebuilds itself instead of
        // restarting tiers; the tracking lookup is restarted first so that paramsChanged can wait
        // for it.
        if (shouldReinitialize()) {
            log("need to reinitialize");

            checkLimitAdTracking();
            reinitialize();
            return;
        }

        try {
            if (tiers != null) {
                for (int i = 0; i < tiers.size(); i++) {
                    MWAdNetTier tier = tiers.get(i);
                    tier.onStart();
                }
            }
            if (bannerTier != null) {
                bannerTier.onStart();
            }
            if (nativeTier != null) {
                nativeTier.onStart();
            }
            if (bidderTier != null) {
                bidderTier.onStart();
            }
        }
        catch (Throwable e) {
            logCriticalError("onStart exception", e);
        }
    }

    /**
     * A stop that arrives during a house ad before onStart was seen only stops the banner.
     * Otherwise the flags are reset and the full stop runs.
     */
    private void onStop(){
        stopTime = System.currentTimeMillis();
        if (adStopStart){
            // onStop beat the onStart
            if (!onStartSeen){
                if (bannerTier != null)
                    bannerTier.onStop();
                return;
            }
            // reset the flags
            adStopStart = false;
            onStartSeen = false;
        }
        log("onStop");

        saveLastAdNets(); // this only saves if it needs to

        if (sources == null)
            return;

        try {
            if (tiers != null){
                for (int t = 0; t < tiers.size(); t++)
                    tiers.get(t).onStop();
            }
            if (bannerTier != null)
                bannerTier.onStop();
            if (nativeTier != null)
                nativeTier.onStop();
            if (bidderTier != null)
                bidderTier.onStop();

            // Pending events are uploaded at every stop and the counter restarts; the event
            // service is then told the app went to the background.
            if (mwesControl){
                eventCount = 0;
                MWESController.uploadEvents();
            }

            MWEventService.sharedInstance().appToBackgroundCallback();
        }
        catch (Throwable e){
            logCriticalError("onStop exception", e);
        }

    }

    /**
     * Stores at most 8 request entries, 4 display entries and 3 each of banner and native entries
     * under numbered keys such as "LastAdNet0" to "LastAdNet7". needSave is cleared before the
     * commit.
     */
    protected void saveLastAdNets(){

        try {
            if (!needSave)
                return;

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Example: 11 request entries in memory save only indices 0 to 7, the newest ones,
            // because entries are inserted at the front.
            int numToSave = (adDisplayRequestArray.size() <= 8) ? adDisplayRequestArray.size():8;

            for (int i = 0; i < numToSave; i++){
                editor.putString("LastAdNet" + i, adDisplayRequestArray.get(i));
            }

            int numberofDisplays = (adDisplayArray.size() <= 4) ? adDisplayArray.size():4;
            for (int i = 0; i < numberofDisplays; i++) {
                editor.putString("LastDNet"+i, adDisplayArray.get(i));
            }

            if (lastBannerAdNet != null && lastBannerAdNet.size() > 0){
                int numberofBanners = (lastBannerAdNet.size() > 3)? 3: lastBannerAdNet.size();
                for (int i = 0; i < numberofBanners; i++) {
                    editor.putString("LastBannerNet"+i, lastBannerAdNet.get(i));
                }
            }

            if (lastNativeAdNet != null && lastNativeAdNet.size() > 0){
                int numberofNative = (lastNativeAdNet.size() > 3)? 3: lastNativeAdNet.size();
                for (int i = 0; i < numberofNative; i++) {
                    editor.putString("LastNativeNet"+i, lastNativeAdNet.get(i));
                }
            }

            needSave = false;

            editor.commit();
        }
        catch (Throwable e){
            e.printStackTrace();
        }

    }

    // read the ad nets stored by saveLastAdNets
    private void loadLastAdNets(){

        // Reads the numbered keys in order and skips missing ones, so the lists keep the
        // newest-first order they were saved in.
        try {

            adDisplayRequestArray = new ArrayList<String>();
            adDisplayArray = new ArrayList<String>();

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            for (int i = 0; i < 8; i++)
            {
                String value = prefs.getString("LastAdNet"+i,null);
                if (value != null)
                    adDisplayRequestArray.add(value);
            }

            for (int i = 0; i < 4; i++)
            {
                String value = prefs.getString("LastDNet"+i,null);
                if (value != null)
                    adDisplayArray.add(value);
            }

            for (int i = 0; i < 8; i++)
            {
                String value = prefs.getString("LastBannerNet"+i,null);
                if (value != null)
                    lastBannerAdNet.add(value);
            }

            for (int i = 0; i < 8; i++)
            {
                String value = prefs.getString("LastNativeNet"+i,null);
                if (value != null)
                    lastNativeAdNet.add(value);
            }
        }
        catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Forwarded only when the "analytics" option was 2 and the game implements MWAdEvents;
     * failures are swallowed.
     */
    protected void logEvent(String param) {
        if (!analytics)
            return;

        try {
            if (mwActivity instanceof MWAdEvents) {
                ((MWAdEvents) mwActivity).logAdEvent(param, null);
            }
        }
        catch (Throwable e){
        }
    }

    /**
     * Same gate as above, with a parameter map for the game's analytics call.
     */
    protected void logEvent(String param, HashMap map) {
        if (!analytics)
            return;

        try {
            if (mwActivity instanceof MWAdEvents) {
                ((MWAdEvents) mwActivity).logAdEvent(param, map);
            }
        }
        catch (Throwable e){
        }
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss Z" in GMT, so the zone always prints as +0000. A date of 0
     * means now, and a failure returns a single space.
     */
    private String formatDate(long date){
        try {
            if (date == 0){
                date = System.currentTimeMillis();
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter.format(new Date(date));
        }
        catch (Throwable e){
            e.printStackTrace();
        }

        return " ";
    }

    // --------------------------------------------------------------
    // demo data -----------------------------------------------------
    // --------------------------------------------------------------

    private void loadDemoData(){

        // Values already in memory win over stored ones, while the ask counts are read from
        // storage on every call, which lets adDismissed pick up answers after a demo ad.
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (mwGender == null)
                mwGender = prefs.getString("MWGender", null);

            if (mwAgeRange == null)
                mwAgeRange = prefs.getString("MWAgeRange", null);

            genderAskCount = prefs.getInt("MWGenderAskCount", 0);
            ageAskCount = prefs.getInt("MWAgeAskCount", 0);
        }
        catch (Throwable e){
        }
    }

    // --------------------------------------------------------------
    // cache info----------------------------------------------------
    // --------------------------------------------------------------

    protected String getCachedAdInfo(){

        // Lists each source holding a ready ad as "source=... ad id=... response info=...
        // price=...; ", leaving out missing parts. An exception, for example while sources is
        // still null, returns the exception text instead.
        StringBuilder builder = new StringBuilder();

        try {
            for (int s = 0; s < sources.size(); s++){
                MWAdNetAdapter source = sources.get(s);
                if (source.isAdReady()){
                    builder.append("source="+source.sourceName);
                    if (source.adID != null){
                        builder.append(" ad id="+source.adID);
                    }
                    String response = source.getAdResponseInfo();
                    if (response != null)
                        builder.append(" response info="+response);

                    double price = source.getAdPrice();
                    if (price > 0){
                        builder.append(" price="+price);
                    }

                    builder.append("; ");
                }
            }
        }
        catch (Throwable e){
            return "Exception getting cache info:"+e.getLocalizedMessage();
        }

        return builder.toString();

    }

    //mwes stuff

    private void setupMWESThread(){
        // Starts the single background drain thread at most once, and only when background mode is
        // on and events have not been disabled.
        try {
            log("setupMWESThread");

            if (swEvents == -1){
                return;
            }

            if (mwesQueue != null)
                return;

            if (!mwesBackground)
                return;

            mwesQueue = new LinkedBlockingQueue<HashMap<String, Object>>();
            Thread thread = new Thread(MWESTask);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
        catch (Throwable e){
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in setupMWESThread", e);
        }
    }

    /**
     * UTF-8 bytes in Base64 without line breaks; for example "*BF" becomes "KkJG". If encoding
     * throws, the original string is returned.
     */
    private String base64Encode(String string){
        try {
            return Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_WRAP);
        }
        catch (Throwable e){
            e.printStackTrace();
        }
        return string;
    }

    // service is the MWES service name, e.g. ac2_events
    protected void addMWESEvent(HashMap<String, Object> hashMap, String service){

        // Adds session and build fields to the map and hands it to the background queue or writes
        // it directly. Any exception turns event reporting off.
        try {
            // The background thread starts lazily on the first event after the options enable it.
            if (mwesQueue == null && mwesBackground){
                setupMWESThread();
            }

            // After any pipeline error swEvents is -1, and every event is dropped here.
            if (swEvents == -1)
                return;

            hashMap.put("mwes_service_name",service);
            if (eventSessionID == null){
                eventSessionID = UUID.randomUUID().toString();
                MWXSettings.userSessionID = eventSessionID;  // keep the internal value up to date
            }

            hashMap.put("ac2_session_id",eventSessionID);

            // Only the ad-events service gets build, version, fallback and experiment fields;
            // debug events carry their own.
            if (service.equals(AC2SWSERVICE)){
                hashMap.put("adparams_build",adparams_build);
                hashMap.put("ac2_version", AC2VERSION);
                hashMap.put("obv", "1.1");
                if (adParams.fallback)
                    hashMap.put("fallback_cached_adparams", "1");
                if (adParams.experimentID != null) {
                    hashMap.put("experiment_id", adParams.experimentID);
                }
                if (adParams.variantID != null) {
                    hashMap.put("variant_id", adParams.variantID);
                }
            }

            // In background mode the map is queued for MWESTask; otherwise it is written on the
            // caller's thread.
            if (mwesQueue != null && mwesBackground) {
                mwesQueue.put(hashMap);
            }
            else
                addMWESEventReal(hashMap);

        }
        catch (Throwable e){
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    /**
     * The FORCE marker is removed before storing, so it never reaches the table. A forced event,
     * or the 50th event since the last upload, triggers an upload. Example: after 10 stored
     * events, an interstitial impression carrying FORCE uploads at once and resets the count.
     */
    private void addMWESEventReal(HashMap<String, Object> hash){

        try {
            eventCount++;

            boolean upload = false;

            String force = (String)hash.get("FORCE");
            if (force != null){
                upload = force.equals("true");
                hash.remove("FORCE");
            }

            MWESController.addEvent(hash, swTable);

            // upload every 50 events or when forced
            if (eventCount >= 50 || upload){
                eventCount = 0;
                MWESController.uploadEvents();
            }
        }
        catch (Throwable e){
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    /**
     * Types other than the five known ones, and null, are logged as critical errors and sent as
     * the encoding of "unknown"; valid types are sent base64-encoded.
     */
    private String verifySWType(String string){

        if (string == null){
            logCriticalError("SW type is null", null);
            return base64Encode("unknown");
        }

        if (!string.equals("banner") && !string.equals("native") && !string.equals("rewarded") && !string.equals("offerwall") && !string.equals("interstitial")){
            logCriticalError("SW invalid type: "+string, null);
            return base64Encode("unknown");
        }

        return base64Encode(string);
    }

    protected void addSWSDKInitEvent(MWAdNetAdapter adapter, String error, String partnerSDK, String sdkVersion){

        try {
            // don't add events unless they requested them
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("sdk_init"))){
                return;
            }

            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("mwes_session_event", SDK_INIT);
            hash.put("sdk_start_time", formatDate(adapter.sdkStartTime));
            hash.put("partner_response_time", adapter.sdkInitTime);
            hash.put("partner_sdk", partnerSDK);
            hash.put("partner_sdk_version", sdkVersion);
            if (error != null)
                hash.put("partner_response_error_code", error);

            addMWESEvent(hash, AC2SWSERVICE);
        }
        catch (Throwable e){
            logCriticalError("Exception in addSWSDKInitEvent", e);
        }

    }

    /**
     * A null adapter means a house ad and is tagged *INTERNAL for both tier and source. For an
     * adapter, the tier label is chosen by reference: the below-floor module first, then the
     * backup source, then the active tier's name, else *UNKNOWN.
     */
    protected void addSWImpressionEvent(String type, MWAdNetAdapter adapter){

        try {
            // don't add events unless they requested them
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_impression"))){
                return;
            }

            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("mwes_session_event", AD_IMPRESSION);
            hash.put(AD_TYPE, verifySWType(type));

            // The placement is chosen by type: the game placement for interstitial and rewarded,
            // and the dedicated banner or native placement for those types.
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))){
                hash.put(GAME_AD_PLACEMENT, placement);
            }

            if (placementBanner != null && type.equals("banner")){
                hash.put(GAME_AD_PLACEMENT, placementBanner);
            }

            if (placementNative != null && type.equals("native")){
                hash.put(GAME_AD_PLACEMENT, placementNative);
            }

            if (adapter == null){
                hash.put(AD_TIER, base64Encode("*INTERNAL"));
                hash.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                hash.put("partner_sdk_version", adapter.getSDKVersion());
                hash.put(AD_SOURCE, base64Encode(adapter.sourceName));
                if (adapter == belowFloorModule)
                {
                    hash.put(AD_TIER, base64Encode("*BF"));
                }
                else if (adapter == backupSource)
                {
                    hash.put(AD_TIER, base64Encode("*BACKUP"));
                }
                else if (adapter.activeTier != null)
                {
                    hash.put(AD_TIER, base64Encode(adapter.activeTier.name));
                }
                else
                    hash.put(AD_TIER,  base64Encode("*UNKNOWN"));

                // The price is added only when positive. The floor is sent as the adapter's floor
                // string when priceFloor is positive, otherwise as the encoding of "0.0".
                double price = adapter.getRealPrice();
                if (price > 0){
                    hash.put(AD_PRICE, base64Encode(String.valueOf(price)));
                }

                String floorString = adapter.priceFloorString;
                if (adapter.priceFloor > 0)
                    hash.put(AD_PRICE_FLOOR, base64Encode(floorString));
                else
                    hash.put(AD_PRICE_FLOOR, base64Encode("0.0"));

                if (adapter.adID != null){
                    hash.put(AD_CREATIVE_ID, adapter.adID);
                }
                // add adomains if we have them
                String domains = adapter.addomain();
                if (domains != null){
                    hash.put(AD_ADOMAIN, domains);
                }

                // add the impression depth param
                int impressionDepth;

                // Impression depth comes from the per-type counter that incNextSlot advances;
                // unknown types report 0.
                switch (type) {
                    case "interstitial":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                    default:
                        impressionDepth = 0;
                        break;
                }
                hash.put(AD_IMP_DEPTH, impressionDepth);

                // add the requestID that should be associated with this ad.
                if (adapter.banners) // banners have their own requestID
                    hash.put(AD_REQUEST_ID, adapter.bannerAdRequestID);
                else
                    hash.put(AD_REQUEST_ID, adapter.adRequestID);

                // false tells the adapter this is not a no-fill report, so it adds its own
                // success-side fields.
                adapter.addInfoToSWEvent(hash, false);
            }

            // Interstitial and rewarded impressions force an immediate upload.
            if (type.equals("interstitial") || type.equals("rewarded"))
                hash.put("FORCE", "true");

            addMWESEvent(hash, AC2SWSERVICE);
        }
        catch (Throwable e){
            logCriticalError("Exception in addSWImpressonEvent", e);
        }
    }

    // the client says it picked up the ad and is preparing to display it

    protected void addSWDisplayAttemptEvent(String type, MWAdNetAdapter adapter){

        // Reported when the client has the ad and is about to show it. Unlike the impression
        // event, no price is sent, only interstitial and rewarded placements are attached, and the
        // request id always comes from adRequestID.
        try {
            // don't add events unless they requested them
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_attempt"))){
                return;
            }

            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("mwes_session_event", AD_DISPLAY_ATTEMPT);
            hash.put(AD_TYPE, verifySWType(type));

            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))){
                hash.put(GAME_AD_PLACEMENT, placement);
            }

            if (adapter == null){
                hash.put(AD_TIER, base64Encode("*INTERNAL"));
                hash.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                hash.put("partner_sdk_version", adapter.getSDKVersion());
                hash.put(AD_SOURCE, base64Encode(adapter.sourceName));
                if (adapter == belowFloorModule)
                {
                    hash.put(AD_TIER, base64Encode("*BF"));
                }
                else if (adapter == backupSource)
                {
                    hash.put(AD_TIER, base64Encode("*BACKUP"));
                }
                else if (adapter.activeTier != null)
                {
                    hash.put(AD_TIER, base64Encode(adapter.activeTier.name));
                }
                else
                    hash.put(AD_TIER,  base64Encode("*UNKNOWN"));

                String floorString = adapter.priceFloorString;
                if (adapter.priceFloor > 0)
                    hash.put(AD_PRICE_FLOOR, base64Encode(floorString));
                else
                    hash.put(AD_PRICE_FLOOR, base64Encode("0.0"));

                if (adapter.adID != null){
                    hash.put(AD_CREATIVE_ID, adapter.adID);
                }
                // add adomains if we have them
                String domains = adapter.addomain();
                if (domains != null){
                    hash.put(AD_ADOMAIN, domains);
                }

                // add the impression depth param
                int impressionDepth;

                switch (type) {
                    case "interstitial":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        impressionDepth = MWXContextualParamsUtil.getImpDepth(
                                MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                    default:
                        impressionDepth = 0;
                        break;
                }
                hash.put(AD_IMP_DEPTH, impressionDepth);

                // add the bidder name (optional).
                if (adapter != null) {
                    String bidderName = adapter.bidderName();
                    if (bidderName != null && bidderName.length() > 0){
                        hash.put(AD_BIDDER_NAME, bidderName);
                    }
                }

                hash.put(AD_REQUEST_ID, adapter.adRequestID);

                adapter.addInfoToSWEvent(hash, false);
            }

            addMWESEvent(hash, AC2SWSERVICE);
        }
        catch (Throwable e){
            logCriticalError("Exception in addSWDisplayAttemptEvent", e);
        }
    }

    /**
     * Like the impression event without floor, creative or domain fields. The impression depth is
     * added for house-ad closes too.
     */
    protected void addSWCloseEvent(String type, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_close")) {
                    return;
                }
            }

            HashMap<String, Object> props = new HashMap<>();
            props.put("mwes_session_event", AD_CLOSE);
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }
            if (source == null) {
                props.put(AD_TIER, base64Encode("*INTERNAL"));
                props.put(AD_SOURCE, base64Encode("*INTERNAL"));
            } else {
                props.put("partner_sdk_version", source.getSDKVersion());
                props.put(AD_SOURCE, base64Encode(source.sourceName));
                if (source == this.belowFloorModule) {
                    props.put(AD_TIER, base64Encode("*BF"));
                } else if (source == this.backupSource) {
                    props.put(AD_TIER, base64Encode("*BACKUP"));
                } else if (source.activeTier != null) {
                    props.put(AD_TIER, base64Encode(source.activeTier.name));
                } else {
                    props.put(AD_TIER, base64Encode("*UNKNOWN"));
                }

                double realPrice = source.getRealPrice();
                if (realPrice > 0) {
                    props.put(AD_PRICE, base64Encode(String.valueOf(realPrice)));
                }

                props.put(AD_REQUEST_ID, source.adRequestID);
                source.addInfoToSWEvent(props, false);
            }

            int imp = 0;
            switch(type) {
                case "interstitial":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }

            props.put(AD_IMP_DEPTH, imp);

            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWCloseEvent", t);
        }
    }

    protected void addSWRequestEvent(boolean nofill, String type, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_request")) {
                    return;
                }
            }
            // No-fill reports are dropped while the device is offline.
            if (nofill && !isNetAvail()) return;

            // Requests from sources whose net is ISM are never reported.
            if (source.netName.equals("ISM")) return;

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_REQUEST);
            props.put("partner_sdk_version", source.getSDKVersion());
            props.put("partner_response_time", source.responseTime);
            props.put(AD_TYPE, verifySWType(type));
            props.put(AD_SOURCE, base64Encode(source.sourceName));
            if (source == this.belowFloorModule) {
                props.put(AD_TIER, base64Encode("*BF"));
                // ad_tier_select is "U" unless the source runs in a tier, in which case that
                // tier's select value is sent.
                props.put(AD_TIER_SELECT, "U");
            } else if (source == this.backupSource) {
                props.put(AD_TIER, base64Encode("*BACKUP"));
                props.put("ad_tier_select", "U");
            } else if (source.activeTier != null) {
                props.put(AD_TIER, base64Encode(source.activeTier.name));
                props.put("ad_tier_select", source.activeTier.select);
            } else {
                props.put(AD_TIER, base64Encode("*UNKNOWN"));
                props.put("ad_tier_select", "U");
            }

            // A no-fill with cacheRejectedPrice is reported with that price and the message "Ad
            // Not Cached". Otherwise requestMsg defaults to NO_FILL, and successful requests
            // default to SUCCESS.
            if (nofill) {
                if (source.cacheRejectedPrice != null) {
                    props.put(AD_PRICE, base64Encode(source.cacheRejectedPrice));
                    source.requestMsg = "Ad Not Cached";
                }

                if (source.requestMsg == null) {
                    source.requestMsg = "NO_FILL";
                }
            } else {
                if (source.requestMsg == null) {
                    source.requestMsg = "SUCCESS";
                }

                double realPrice = source.getRealPrice();
                // Prices of successful banner requests from one named net are left out; other
                // positive prices are sent.
                if (realPrice > 0 && !(type.equals("banner") && source.netName.equalsIgnoreCase("AdMob"))) {
                    props.put(AD_PRICE, base64Encode(String.valueOf(realPrice)));
                }

            }

            String bfPriceFloor = source.priceFloorString;
            if (source.priceFloor > 0) {
                props.put(AD_PRICE_FLOOR, base64Encode(bfPriceFloor));
            } else {
                props.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }

            props.put(PARTNER_RESPONSE, source.requestMsg);
            if (source.requestMsg.equals("ERROR") && source.requestMsgError != null) {
                props.put("partner_response_error_code", source.requestMsgError);
            }

            int swImpDepth = 0;
            switch (type) {
                case "interstitial":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            props.put(AD_IMP_DEPTH, swImpDepth);

            // The requested floor, refresh flag and old price are reported once and then reset on
            // the source, so the next request starts clean. Example: swRefresh true with old price
            // 1.2 adds ad_refresh "1" and the encoding of "1.2", then both are cleared.
            if (source.swAdRequestFloor > 0) {
                props.put(AD_REQUESTED_FLOOR, base64Encode(String.valueOf(source.swAdRequestFloor)));
            }
            source.swAdRequestFloor = 0.0;

            if (source.swRefresh) {
                props.put("ad_refresh", "1");
                if (source.swRefreshOldPrice > 0) {
                    props.put(AD_REFRESH_OLD_PRICE, base64Encode(String.valueOf(source.swRefreshOldPrice)));
                }
            }
            source.swRefresh = false;
            source.swRefreshOldPrice = 0.0;

            props.put(AD_REQUEST_ID, source.adRequestID);
            source.addInfoToSWEvent(props, nofill);
            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWRequestEvent", t);
        }
    }

    /**
     * Always reports interstitial depth and has no *BF or *BACKUP labelling; the raw margins list
     * goes in under the "requests" key.
     */
    protected void addSWPostbidMarginsEvent(ArrayList margins, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_postbidmargins")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_POSTBID_MARGINS);
            props.put("partner_sdk_version", source.getSDKVersion());
            props.put(AD_SOURCE, base64Encode(source.sourceName));
            if (source.activeTier != null) {
                props.put(AD_TIER, base64Encode(source.activeTier.name));
                props.put("ad_tier_select", source.activeTier.select);
            } else {
                props.put(AD_TIER, base64Encode("*UNKNOWN"));
                props.put("ad_tier_select", "U");
            }

            int swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            props.put(AD_IMP_DEPTH, swImpDepth);
            props.put(MARGIN_REQUESTS, margins);
            props.put(AD_REQUEST_ID, source.adRequestID);
            source.addInfoToSWEvent(props, false);
            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWRequestEvent", t);
        }
    }

    /**
     * Carries no source fields because nothing filled: only the type, the placement and the
     * impression depth.
     */
    protected void addSWNofillEvent(String type) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_display_nofill")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_DISPLAY_NOFIL);
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }

            int swImpDepth = 0;
            switch (type) {
                case "interstitial":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            props.put(AD_IMP_DEPTH, swImpDepth);

            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWNoFillEvent", t);
        }
    }

    /**
     * errorCode becomes the partner response, and "ERROR" is used when it is null. The floor and
     * tier labels follow the same rules as the request event.
     */
    protected void addSWDisplayErrorEvent(String type, MWAdNetAdapter source, String errorCode) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_display_error")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_DISPLAY_ERROR);
            props.put("partner_sdk_version", source.getSDKVersion());
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }

            props.put(AD_SOURCE, base64Encode(source.sourceName));
            if (source == this.belowFloorModule) {
                props.put(AD_TIER, base64Encode("*BF"));
            } else if (source == this.backupSource) {
                props.put(AD_TIER, base64Encode("*BACKUP"));
            } else if (source.activeTier != null) {
                props.put(AD_TIER, base64Encode(source.activeTier.name));
            } else {
                props.put(AD_TIER, base64Encode("*UNKNOWN"));
            }

            if (errorCode != null) {
                props.put(PARTNER_RESPONSE, errorCode);
            } else {
                props.put(PARTNER_RESPONSE, "ERROR");
            }

            String bfPriceFloor = source.priceFloorString;
            if (source.priceFloor > 0.0F) {
                props.put(AD_PRICE_FLOOR, base64Encode(bfPriceFloor));
            } else {
                props.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }

            int swImpDepth = 0;
            switch (type) {
                case "interstitial":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            props.put(AD_IMP_DEPTH, swImpDepth);

            props.put(AD_REQUEST_ID, source.adRequestID);
            source.addInfoToSWEvent(props, false);
            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWDisplayErrorEvent", t);
        }
    }

    /**
     * The below-floor check comes before the null check, so a below-floor click gets only the *BF
     * tier label and no source, price or depth fields.
     */
    protected void addSWClickEvent(String type, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_click")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_CLICK);
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }
            if (source == this.belowFloorModule) {
                props.put(AD_TIER, base64Encode("*BF"));
            } else if (source == null) {
                props.put(AD_TIER, base64Encode("*INTERNAL"));
                props.put(AD_SOURCE, base64Encode("*INTERNAL"));
            } else {
                props.put("partner_sdk_version", source.getSDKVersion());
                props.put(AD_SOURCE, base64Encode(source.sourceName));
                if (source == this.backupSource) {
                    props.put(AD_TIER, base64Encode("*BACKUP"));
                } else if (source.activeTier != null) {
                    props.put(AD_TIER, base64Encode(source.activeTier.name));
                } else {
                    props.put(AD_TIER, base64Encode("*UNKNOWN"));
                }

                double realPrice = source.getRealPrice();
                if (realPrice > 0) {
                    props.put(AD_PRICE, base64Encode(String.valueOf(realPrice)));
                }

                String bfPriceFloor = source.priceFloorString;
                if (source.priceFloor > 0.0F) {
                    props.put(AD_PRICE_FLOOR, base64Encode(bfPriceFloor));
                } else {
                    props.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                }

                if (source.adID != null) {
                    props.put(AD_CREATIVE_ID, source.adID);
                }

                String adomain = source.addomain();
                if (adomain != null) {
                    props.put(AD_ADOMAIN, adomain);
                }

                // For banners, a click the user did not make (userClickedBanner false) is reported
                // as auto_popup "1" and uploaded at once.
                if (type.equals("banner")) {
                    if (source.userClickedBanner) {
                        props.put(AD_AUTO_POPUP, "0");
                    } else {
                        props.put(AD_AUTO_POPUP, "1");
                        props.put("FORCE", "true");
                    }
                }

                int swImpDepth = 0;
                switch (type) {
                    case "interstitial":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }
                props.put(AD_IMP_DEPTH, swImpDepth);

                if (source.banners) {
                    props.put(AD_REQUEST_ID, source.bannerAdRequestID);
                } else {
                    props.put(AD_REQUEST_ID, source.adRequestID);
                }

                source.addInfoToSWEvent(props, false);
            }

            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWClickEvent", t);
        }
    }

	/**
	 * Records the two-sided price comparison made by overrideOnPrice. The selected adapter is
	 * listed first, both entries carry an encoded source and price, and the JSON is sent as a
	 * string under "ad".
	 */
	protected void addSWAuctionEvent(MWAdNetAdapter selectedAdapter, MWAdNetAdapter otherAdapter) {
		try {
			if (swEvents == 0 && (eventList==null || eventList.size()==0 || !eventList.contains("ac2_auction"))) 	{
				return;
			}
			// Nothing is sent unless both sides exist.
			if (selectedAdapter == null || otherAdapter == null)
				return;
			JSONObject auctionDataObject = new JSONObject();
			auctionDataObject.put(SELECTED_AD_ASOURCE, base64Encode(selectedAdapter.sourceName));

			JSONArray ads = new JSONArray();
			JSONObject selectedAd = new JSONObject();
			selectedAd.put(AD_SOURCEAD, base64Encode(selectedAdapter.sourceName));
			selectedAd.put(PRICE, base64Encode(String.valueOf(selectedAdapter.getAdPrice())));
			ads.put(selectedAd);

			JSONObject otherAd = new JSONObject();
			otherAd.put(AD_SOURCEAD, base64Encode(otherAdapter.sourceName));
			otherAd.put(PRICE, base64Encode(String.valueOf(otherAdapter.getAdPrice())));
			ads.put(otherAd);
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

	/**
	 * Like the impression event, plus the expiration reason and optional bidder name; the request
	 * id always comes from adRequestID.
	 */
	protected void addSWExpirationEvent(String adType, MWAdNetAdapter adapter, String reason) {
		try {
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
			if (adapter == belowFloorModule) {
				data.put(AD_TIER, base64Encode("*BF"));
			} else if (adapter == backupSource) {
					data.put(AD_TIER, base64Encode("*BACKUP"));
			} else if (adapter.activeTier!=null) {
				data.put(AD_TIER, base64Encode(adapter.activeTier.name));
			} else {
				data.put(AD_TIER, base64Encode("*UNKNOWN"));
			}

			double price = adapter.getRealPrice();
			if (price > 0) data.put(AD_PRICE, base64Encode(String.valueOf(price)));

			String floorString = adapter.priceFloorString;
			if (adapter.priceFloor > 0) {
				data.put(AD_PRICE_FLOOR, base64Encode(floorString));
			} else {
				data.put(AD_PRICE_FLOOR, base64Encode("0.0"));
			}

			if (adapter.adID != null) data.put(AD_CREATIVE_ID, adapter.adID);

			// Add tracking/targeting params
			String value = adapter.addomain();
			if (value!=null) data.put(AD_ADOMAIN, value);
			value = adapter.bidderName();
			if (value!=null && value.length()>0) data.put(AD_BIDDER_NAME, value);

			// The type string is mapped to a number and then to a depth counter; unknown types
			// keep depth 0.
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
			adapter.addInfoToSWEvent(data, false);

			addMWESEvent(data, AC2SWSERVICE);
		} catch (Throwable t) {
			logCriticalError("Exception in addSWExpirationEvent", t);
		}
	}

	/**
	 * Debug text goes to the separate AC2DebugEvents service, and only when the "ac2events" option
	 * was 1.
	 */
	protected void sendAC2Event(String info) {
		try {
			if (!ac2Events) {
				return;
			}
			HashMap<String, Object> data = new HashMap<>();
			data.put("mwes_session_event", "AC2Event");
			data.put("adparams_build", this.adparams_build);
			data.put("ac2info", info);
			data.put("ac2ver", AC2VERSION);
			addMWESEvent(data, "AC2DebugEvents");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds the game-facing analytics map for a finished display and passes it to logAdData; only
	 * games implementing MWAdEvents receive it.
	 */
	protected void adDisplayEvent(MWAdNetAdapter currentAdapter) {
		try {
			if (!(mwActivity instanceof MWAdEvents))
				return;
			MWAdEvents mwAdEvents = (MWAdEvents) mwActivity;

			HashMap<String, Object> data = new HashMap<>();

			// The event name follows the adapter's kind. An internal video counts as Rewarded, and
			// anything else, including a legacy house ad, is "Ad".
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
			// limittracking is added only when an advertising id is known.
			if (deviceAdvertisingID != null) {
				if (limitAdTracking) {
					data.put("limittracking", "1");
				} else {
					data.put("limittracking", "0");

				}
			}

			// wifi is "N" only when the active network is mobile.
			if (isWifiAvail())
				data.put("wifi", "Y");
			else
				data.put("wifi", "N");

			if (maxMediation)
				data.put("maxmed", "Y");
			else
				data.put("maxmed", "N");

			data.put("displayed", "Y");

			if (adParams.getCountry()==null) data.put("country", "99");
			else data.put("country", adParams.getCountry());

			if (carrierName != null && carrierName.length()>0) data.put("carrier", carrierName);

			// The slot is the running adsShown count, sent only for full-screen adapters and for
			// house ads.
			if (currentAdapter != null && !currentAdapter.banners && !currentAdapter.nativeAds){
				data.put("slot",String.valueOf(adsShown));
			}
			// House-ad branch: the times come from internalDisplayTime and now, and network,
			// ad-block and demo details are added.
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

				// A dismiss time earlier than the display time is treated as not set and replaced
				// with now.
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

			// Second prices apply only to interstitials. The non-post-bid figure is added only
			// when the shown adapter used a post-bid delay.
			if (currentAdapter != null &&!currentAdapter.rewarded && !currentAdapter.banners && !currentAdapter.nativeAds) {
				data.put("2ndprice", String.valueOf(secondPrice));
				if (currentAdapter.postBidDelay>0) {
					data.put("postbid", "1");
					data.put("2ndpricenonpostbid", String.valueOf(secondPriceNonPostbid));
				}
			}

			// mwxlostprice reports the best MWX bidder price whenever a non-MWX interstitial won
			// while such a bid existed.
			if (currentAdapter != null && !currentAdapter.netName.contains("MWX") && !currentAdapter.rewarded
					&& !currentAdapter.banners && !currentAdapter.nativeAds && hasMWXBidderAd) {
				data.put("mwxlostprice", highestMWXBidPrice);
			}

			// placement id
			if (currentAdapter != null && currentAdapter.getTdPlacementID() != null)
				data.put("placementid", currentAdapter.getTdPlacementID());

			// Lifetime totals across every ad type, read from the counters that
			// handleRevenueTracking maintains.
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
	 * Clears the current crash strings after a dismissal and keeps the last displayed ad as
	 * "prev".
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
		// Example: with 4 entries already stored, the oldest is removed before the new entry is
		// inserted at index 0. Entries read "net time" in GMT.
		needSave = true;
		try {
			if (lastBannerAdNet.size() > 3)
				lastBannerAdNet.remove(lastBannerAdNet.size()-1);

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
		// Same as the banner history, for native ads.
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
		// Types starting with R go to the request history and types starting with D to the display
		// history, each entry reading "type:info time"; only D types update the "ad" crash string.
		needSave = true;
		try {
			if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0)
				adDisplayRequestArray = new ArrayList<>();

			if (adDisplayArray == null || adDisplayArray.size() <= 0)
				adDisplayArray = new ArrayList<>();

			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date now = new Date();

			if (type.startsWith("R")) {
				if (adDisplayRequestArray.size() > 8)
					adDisplayRequestArray.remove(adDisplayRequestArray.size()-1);
				adDisplayRequestArray.add(0, type + ":" + dispAdInfo + " " + df.format(now));
			} else if (type.startsWith("D")) {
				if (adDisplayArray.size() > 4)
					adDisplayArray.remove(adDisplayArray.size() - 1);
				adDisplayArray.add(0, type + ":" + dispAdInfo + " " + df.format(now));
			}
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

	/**
	 * Joins up to 4 display entries and 8 request entries, then up to 3 banner and 3 native
	 * entries prefixed B: and N:, and appends the ad quality id on a new line. With no history it
	 * returns only the id, or "No ad".
	 */
	public String getLastAdNets(){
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
			sbDisplay.append("\nisaqID=" + isaqID);
		}

		return sbDisplay.toString();
	}

	/**
	 * Negative values are returned as given and only logged; a missing or non-integer key gives
	 * the default.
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
		// Example: an absent key returns null, so processParams leaves that MWES setting at its
		// default.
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

	/**
	 * Compares today's day of the year with the one stored in the MWAds2 file and stores the new
	 * day when they differ.
	 */
	private void initNewDay() {
		if (testMode) { // in test mode, each app load is treated as a new day
			newDay = true;
			return;
		}
		try {
			Calendar cal = Calendar.getInstance();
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

	/**
	 * Accepts a fast-cache source only on the MWX2 net. It stores swEvents and the build id for
	 * the next launch's initFastAd, and rewrites the saved file only when its params differ from
	 * the fast ad already loaded.
	 */
	boolean processFCA(MWAdNetAdapter addNet) {
		try {
			if (!addNet.netName.equals("MWX2")) {
				logConfigError("fca only allowed on MWMWX2Adapter: " + addNet.sourceName);
				return false;
			}
			if (addNet.unusable) return false;
			if ((addNet.adapterParams == null)) return false;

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

			if (fastAd != null && fastAd.adapterParams.toString().equals(addNet.adapterParams.toString())) return true; // don't need to save

			saveFCAConfig(addNet);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Instantiates each configured adapter by class name, initialises it with its JSON, and fills
	 * sources and sourcesByName. Fast-cache entries are diverted to processFCA.
	 */
	private void processSources(JSONArray sourcesArray) {
		log("processSources");
		maxMediation = false;
		unityBidding = false;
		vungleBidding = false;
		ironSourceBidding = false;
		chartboostBidding = false;
		digitalTurbineBidding = false;
		boolean FCAFlag = false;

		testForSupportV4();
		testForSupportV7Recycler();

		try {
			if (sources == null) {
				sources = new ArrayList<MWAdNetAdapter>();
			}
			if (sourcesByName == null) {
				sourcesByName = new HashMap<String, MWAdNetAdapter>();
			}

			for (int i = 0; i < sourcesArray.length(); i++) {

				// get array element as JSON object

				JSONObject jObj = sourcesArray.optJSONObject(i);

				String className;

				// get class name

				try {
					className = jObj.getString("class");
				} catch (Throwable t) {
					logConfigError("Source with no class");
					continue;
				}

				// the adapter keeps the class name as configured
				String declaredClassName = className;

				if (className.equals("MWISMAdapter")) {
					haveISM = true;
				}

				// MWX2 is set by processOptions, which processParams runs before this, so the
				// older class names map to the V2 adapters.
				if (MWX2) {
					if (className.equals("MWMWXAdapter")) {
						className = "MWMWX2Adapter"; // convert V1 name to V2 name
					}

					if (className.equals("MWMWXNativeAdapter")) {
						className = "MWMWX2NativeAdapter"; // convert V1 name to V2 name
					}
				}

				if (className.equals("MWMAXMediationAdapter")) {
					className = "MWMAXAdapter";	// mediation is served by the MAX adapter
				}

				// get an instance of the source as an object

				MWAdNetAdapter adNetSource;

				try {
					// Classes are loaded by simple name from this package, so a configured name
					// must match a class there exactly.
					Class<?> cls = Class.forName("com.cyreno.advertising." + className);

					// create an instance of the class named in the adNetParams

					adNetSource = (MWAdNetAdapter) cls.newInstance();

					adNetSource.declaredClassName = declaredClassName;
				} catch (Throwable t) {
					logConfigError("class not found, com.cyreno.advertising." + className);
					continue;
				}

				String name = jObj.getString("name");

				// Duplicate names are skipped; the error is logged only when the duplicate is not
				// the current backup source's name.
				if (name != null &&
						sourcesByName.get(name) != null) { // is this a name dup?
					if (backupSource == null || // yes, but are we looking at the backup source?
							backupSource.sourceName == null ||
							!backupSource.sourceName.equals(name)) {        // no, dup source def.
						logConfigError("Duplicate source name: " + name);
					}
					continue;
				}

				adNetSource.init(this, activity, jObj, testMode);

				// Fast-cache sources never enter sources or the name index; they only feed the
				// saved fast-ad file.
				if (adNetSource.FCA == 1) {

					if (adNetSource.unusable) {          // if FCA can't even initialize, don't mark other FCA sources as usable
						continue;
					}

					if (processFCA(adNetSource)) {
						FCAFlag = true;
					}
					continue;
				}

				// Unusable sources are kept out of the list but still indexed by name below, so
				// name lookups can find them.
				if (!adNetSource.unusable) {
					sources.add(adNetSource); // have a good source.  Add it to the list.
				}

				if (!adNetSource.unusable && adNetSource instanceof MWAmazonBidderAdapter) {
					// only one of these allowed to be configured.
					if (amazonBidderAdapter == null) {
						amazonBidderAdapter = (MWAmazonBidderAdapter) adNetSource;
					} else {
						logConfigError("Only allowed to have one MWAmazonBidderAdapter configured at a time.");
					}
				}

				// index the source by name
				sourcesByName.put( adNetSource.sourceName, adNetSource);
			}

			// If a fast ad was loaded from a previous session and no fast-cache source was
			// accepted this time, the saved file is deleted, so the next launch has no fast ad.
			if (fastAd != null && !FCAFlag) {
				deleteFCAConfig();    // user was fastAd, but either is disabled, or not needed anymore
			}

			// The below-floor module is rebuilt with empty params each time sources are processed.
			belowFloorModule = new MWAdNetBelowFloor(this, new JSONObject(), testMode);

		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processSources");
		}

		// Set even after an exception; optOutCCPASaleOfData only walks the sources once this is
		// true.
		sourcesProcessed = true;
	}

	/**
	 * Reads the global always-finish-activities setting; 1 means activities are destroyed when
	 * left, and processOptions then enforces a minimum ad delay.
	 */
	private boolean isAlwaysFinishActivitiesOptionEnabled() {
		try {
			int result = Settings.Global.getInt(
					activity.getApplicationContext().getContentResolver(),
					Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
			return (result == 1);
		} catch (Throwable t) {}

		return false;
	}

	/**
	 * An empty array leaves soundOffDSPs null. Unreadable entries are skipped, and names are
	 * stored lower-cased in the US locale.
	 */
	private void processDSPSoundOff(JSONArray jsonArray) {

		if (jsonArray.length() == 0) return;

		soundOffDSPs = new HashMap<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String dsp = jsonArray.getString(i);
				soundOffDSPs.put(dsp.toLowerCase(Locale.US), "");
			} catch (Throwable t) {
				continue;
			}
		}
	}

	/**
	 * Reads the Options section into timing, feature and event settings; seconds are converted to
	 * milliseconds where noted.
	 */
	private void processOptions(JSONObject jObj) {
		log("processOptions");

		try {

			// Example: "minadtime" 20 gives 20000 ms, and 4 would give 4000, which is raised to
			// 6000.
			minAdTime = getPositiveIntParam(jObj, "minadtime", 20) * 1000;
			if (minAdTime < 6000) {
				log("minadtime cannot be < 6");
				minAdTime = 6000;
			}

			// The rewarded gap is 0 by default, which lets isTimeForAd skip it.
			minAdTimeReward = getPositiveIntParam(jObj, "minadtimereward", 0) * 1000;

			deadmanTime = getPositiveIntParam(jObj, "deadman", 62) * 1000;

			int analyticsModeLevel = getPositiveIntParam(jObj, "analytics", 0);

			// Only level 2 enables logEvent; other levels leave analytics as it was.
			if (analyticsModeLevel == 2) {
				analytics = true;
			}

			// internalAds and its default take the same value; an internal ad may fill once
			// adsShown + 1 reaches it.
			defaultInternalAds = internalAds = getPositiveIntParam(jObj, "internalads", 1);
			internalRewardedAds = getPositiveIntParam(jObj, "internalrewardedads", 1);

			// When always-finish-activities is on, delays below 250 ms, including 0, become 250
			// ms, so ads are shown through DisplayTask.
			adDelayTime = getPositiveIntParam(jObj, "addelaytime", 0);
			if (adDelayTime < 250) {
				if (alwaysFinishActivitiesOptionEnabled) {
					adDelayTime = 250;
					log("adDelayTime override");
				}
			}

			// Example: "reinitialize" 10 becomes 15 minutes, then 900000 ms; 0 keeps
			// reinitialization off.
			reinitializePeriod = getPositiveIntParam(jObj, "reinitialize", 0);
			if (reinitializePeriod > 0 && reinitializePeriod < 15) {
				reinitializePeriod = 15;
			}

			reinitializePeriod *= 60 * 1000;

			unityDisplayTimeout = getPositiveIntParam(jObj, "displaytimeout", 0);
			if (unityDisplayTimeout > 0) {
				unityDisplayTimeout *= 1000;
				log("unityDisplayTimeout=" + unityDisplayTimeout);
			}

			if (getPositiveIntParam(jObj, "nosupportalert", 0) == 1) {
				noSupportAlert = true;
			} else {
				noSupportAlert = false;
			}

			{
			    // Read from adParams rather than from the Options object.
			    allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
			}

			if (!hasBannerRefreshTimeBeenSet) {
				// Only take the web delivered auto-refresh rate if we didn't manually set one.
				// Minimum auto-refresh rate is 5 seconds.
				bannerRefreshTime = getPositiveIntParam(jObj, "bannerrefreshtime", 25);
				// Example: 3 is below the 5 s minimum and becomes 25, then 25000 ms.
				if (bannerRefreshTime < 5) bannerRefreshTime = 25;
				bannerRefreshTime *= 1000;
			}

            //parse for sound off disabled DSP's
            JSONArray dspsArray = null;
            soundOffDSPs = null;

            try {
                dspsArray = jObj.getJSONArray("dspsoundoff");
            } catch (Throwable e) {
                // not present or other error
            }

            if (dspsArray != null) {
                processDSPSoundOff(dspsArray);
            }

			// get the app name from the options
			try {
				appName = jObj.getString("appname");
			} catch (Throwable t) {
				appName = null;
			}
			if (appName == null) {
				logConfigError("Missing appname");
				appName = "";
			}

			try {
				appURL = jObj.getString("appurl");
			} catch (Throwable t) {
				appURL = null;
			}

			if (appURL != null && (appURL.indexOf("itunes.apple.com") != -1)) {
				logConfigError("Warning: These AdParams may not be for Android");
			}

			if (appURL == null) {
				appURL = "";
			}

			if (getPositiveIntParam(jObj, "activatereward", 0) == 1) {
				_canActivateReward = true;
			}

			// MWX2 is always enabled here, whatever the params say.
			MWX2 = true;

			if (getPositiveIntParam(jObj, "MWX2OM", 1) == 1) {
				MWX2OMManager.setEnableOMFromOptions( true );
			} else {
				MWX2OMManager.setEnableOMFromOptions( false );
			}

			// AC2 LOGGING CONFIGURATION

			if (getPositiveIntParam(jObj, "ac2events", 0) == 1) {
				ac2Events = true;
			} else {
				ac2Events = false;
			}

			// SW EVENT LOGGING CONFIGURATION

			swEvents = getPositiveIntParam(jObj, "swevents", 0);

			// With swEvents 0, "sweventslist" is a comma-separated list such as
			// "ad_impression,ad_click". Items are not trimmed, and a value containing "[" is
			// rejected as unparsable.
			if ( swEvents == 0 ){
				// See if we have a specific list sent to us instead

				if ( jObj.has("sweventslist")){
					String stringList = jObj.getString("sweventslist");

					if ( stringList.length() > 0 && stringList.contains("[") == false ) {
						eventList = Arrays.asList(stringList.split(","));
					}else {
						logConfigError("Invalid 'sweventslist' value.");    // String list not parsable
					}
				}
			}

			if (getPositiveIntParam(jObj, "admobbackground", 0) == 1) {
				admobBackgroundInit = true;
			} else {
				admobBackgroundInit = false;
			}

			if (getPositiveIntParam(jObj, "rvbid", 0) == 1) {
				rvBidding = true;
			} else {
				rvBidding = false;
			}

			if (getPositiveIntParam(jObj, "rvdeactivate", 0) == 1) {
				rvDeactivateAfterDisplay = true;
			} else {
				rvDeactivateAfterDisplay = false;
			}

			// iSAQ option
			try {
				// The ad quality key; startAdQuality needs at least 3 characters to start.
				isaq = jObj.getString("isaq2");
			} catch (Throwable e) {
				isaq = null;
			}

			// mwx delay option
			try {
				MWXSettings.setMWXDelay(jObj.getInt("mwxdelay"));
			} catch (Throwable e) {
				MWXSettings.setMWXDelay(0);
			}

			// separate ism networks
			if (getPositiveIntParam(jObj, "ismsegment", 0) == 1) {
				ismSegment = true;
			} else {
				ismSegment = false;
			}

			bmwl = getPositiveIntParam(jObj, "bmwl", 1);

			if (getPositiveIntParam(jObj, "admobhybrid", 0) == 1) {
				admobHybrid = true;
			} else {
				admobHybrid = false;
			}

			if (getPositiveIntParam(jObj, "mwesbackground", 1) == 1) {
				mwesBackground = true;
			} else {
				mwesBackground = false;
			}

			winloss = getPositiveIntParam(jObj, "winloss", 1);

			// Seconds in the params, stored in ms; tierFinished delays the waterfall restart by
			// it.
			waterfallEndDelay = getPositiveIntParam(jObj, "waterfalldelay", 0);
			if (waterfallEndDelay > 0) {
				waterfallEndDelay *= 1000;
			}

			// option to force MRAID v2
			if (getPositiveIntParam(jObj, "forcemraid2", 0) == 1) {
				MWXSettings.activeMRAID = "2.0";
			}

			if (getPositiveIntParam(jObj, "downloadomscript", 0) == 1) {
				MWX2OMManager.downloadOMScript = true;
			}

			// These stay null when absent, so processParams applies only the ones present.
			mwesTimeout = getNullablePositiveIntParam(jObj, "mwestimeout");
			mwesBatchSize = getNullablePositiveIntParam(jObj, "mwesbatchsize");
			mwesContinueDelay = getNullablePositiveIntParam(jObj, "mwescontinuedelay");

			BMFullCache = getPositiveIntParam(jObj, "bmfullcache", 1);
			MWXFullCache = getPositiveIntParam(jObj, "mwxfullcache", 1);

			if (getPositiveIntParam(jObj, "mwxreducecache", 1) == 1) {
				mwxReduceCache = true;
			} else {
				mwxReduceCache = false;
			}
		} catch ( Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processOptions");

			return;
		}

		// UID2 config if present

		try {
			// Both keys must exist; getString throws on a missing one and the manager stays
			// inactive.
			String sUID2SubId = jObj.getString("uid2subid");
			String sUID2PubKey = jObj.getString("uid2pubkey");

			if ((sUID2SubId != null) && (sUID2PubKey != null) && (uid2Manager != null)) {
				uid2Manager.activate(sUID2SubId, sUID2PubKey);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Sorts the configured tiers into the waterfall list or into the special tier slots.
	 */
	private void processTiers(JSONArray tiersArray) {

		log("processTiers");

		try {

			tiers = new ArrayList<MWAdNetTier>();

			// Tracks the highest priority seen so far for the order warning. Example: priorities
			// 1, 3, 2 warn at 2 and keep 3.
			int priority = -1;

			for (int i = 0; i < tiersArray.length(); i++) {

				JSONObject jTier = tiersArray.optJSONObject(i);

				try {
					MWAdNetTier tier = new MWAdNetTier(this, jTier);

					if (tier.unusable) {
						continue;
					}

					// Each tier goes to one slot, checked in the order banners, rewarded, native,
					// bidder, offerwall. Only the first banner, native, bidder and offerwall tier
					// is kept, while every rewarded tier is added.
					if (tier.banners) {
						if (bannerTier != null) {
							logConfigError("Only one banner Tier allowed");
						} else {
							bannerTier = tier;
						}
					} else if (tier.rewarded) {
						addRewardedTier(tier);
					} else if (tier.nativeAds) {
						if (nativeTier != null) {
							logConfigError("Only one native Tier allowed");
						} else {
							nativeTier = tier;
						}
					} else if (tier.bidder) {
						if (bidderTier != null) {
							logConfigError("Only one bidder Tier allowed");
						} else {
							// The plain tier is cleaned and wrapped in MWAdNetBidderTier; an
							// unusable wrapper leaves bidderTier unset.
							MWAdNetBidderTier.cleanupAdapters(tier);
							MWAdNetBidderTier nt = new MWAdNetBidderTier(tier);
							if (!nt.unusable) {
								bidderTier = nt;
							}
						}
					} else if (tier.offerwall) {
						if (offerwallTier != null) {
							logConfigError("Only one offerwall Tier allowed");
						} else {
							offerwallTier = tier;
						}
					} else {
						if (tier.priority < priority) {
							// just issue warning and proceed
							logConfigError("Tiers are not in priority order");
						} else {
							priority = tier.priority;
						}

						this.tiers.add(tier);
						// index records the position in tiers that tierFinished uses to find the
						// next tier.
						tier.index = this.tiers.size() - 1;
					}
				} catch (Throwable t) {
					logConfigError(t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processTiers");
		}
	}

	/**
	 * Replaces the saved fast-ad params with this adapter's JSON, written in the platform's
	 * default charset; write failures are only printed.
	 */
	private void saveFCAConfig(MWAdNetAdapter adNet) {

		deleteFCAConfig();

		try {

			FileOutputStream outputStream = activity.openFileOutput("MWFastAd.json", Context.MODE_PRIVATE);

			outputStream.write(adNet.adapterParams.toString().getBytes());

			outputStream.close();

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void deleteFCAConfig() {

		try {
			activity.deleteFile("MWFastAd.json");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds the backup rotation from the source names listed and chooses the active backup.
	 */
	private void processBackup(JSONArray backupArray) {

		log("processBackup");

		backups = new ArrayList<MWAdNetAdapter>();
        backupIdx = 0;

        MWAdNetAdapter firstBackup = null;    // used to select a backup if one was not configured

        try {

			for (int i = 0; i < backupArray.length(); i++) {

				String backupSourceTag = backupArray.getString(i);

                MWAdNetAdapter backupTestSource = sourcesByName.get( backupSourceTag );
                if ( backupTestSource == null ) {
                    logConfigError("Backup source not found: " + backupSourceTag );
                    continue;
                }

                // A source already owned by a tier cannot be a backup; this also clears any backup
                // chosen earlier.
                if ( backupTestSource.tiers != null && backupTestSource.tiers.size() > 0 ) {
                    logConfigError("Backup source already owned by a Tier");
                    backupSource = null; // clear any default backup that we might have found
                    continue;
                }

                if ( backupTestSource.unusable ) {
                    if ( backupSource == backupTestSource ) { // if the backup source is also unusable...
                        backupSource = null; // ...reset it. It will be reset later if an alternate source can be found
                    }
                    continue;
                }

				// backup sources cannot use request slots

				if ( backupTestSource.requestSlotMin != 0 && backupTestSource.requestSlotMax != 0 ) {
					// Example: a backup configured with request slots 1 to 3 has both set to 0,
					// with a config error logged.
					backupTestSource.requestSlotMin = 0;
					backupTestSource.requestSlotMax = 0;
					logConfigError( backupTestSource.sourceName + " backup source cannot use requestslot");
				}

				// A MAX backup marks MAX as active.
				if (backupTestSource.netName.equals("MAX")) {
					MAXActive = true;
				}

				backups.add( backupTestSource );

				if (firstBackup == null) {
					firstBackup = backupTestSource;
				}

			}
		} catch (Throwable t) {
			logConfigError("Exception processBackup");
		}

		// Without an earlier choice, the first accepted backup becomes the active one, and it is
		// flagged as a backup.
		if (backupSource == null) {
			backupSource = firstBackup;
		}

		if (backupSource != null) {
			backupSource.backup = true;
		}
	}

	/**
	 * versionName of this app's package, or "0" when it cannot be read.
	 */
	private String getAppVersion() {

		try {

			Context context = activity.getApplicationContext();

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return info.versionName;

		} catch (Throwable t) {}

		return "0";
	}

	/**
	 * Each entry lists nets to disable when its "version" matches this device or build. "appv.2.1"
	 * matches an app versionName of "2.1", "acv.3.4.7" matches AC2VERSION, and a bare value is
	 * compared without case to the model, the manufacturer or the OS release.
	 */
	private void processDisable(JSONArray disableArray) {
		String appVersion = getAppVersion();

		boolean versionsMatch;

		for (int i = 0; i < disableArray.length(); i++) {
			try {
				JSONObject disableObj = disableArray.getJSONObject(i);

				String version = disableObj.getString("version");

				versionsMatch = false;

				// version comparison with the app version

				if (version.startsWith("appv.") && appVersion.equals(version.substring(5))) {
					versionsMatch = true;
				}

				// version comparison with the controller version

				if (version.startsWith("acv.") && AC2VERSION.equals(version.substring(4))) {
					versionsMatch = true;
				}

				if (version.equalsIgnoreCase(Build.MODEL)) {
					versionsMatch = true;
				}

				if (version.equalsIgnoreCase(Build.MANUFACTURER)) {
					versionsMatch = true;
				}

				if (version.equalsIgnoreCase(Build.VERSION.RELEASE)) {
					versionsMatch = true;
				}

				if (versionsMatch) {

					// get the list of nets to disable

					JSONArray netArray = disableObj.getJSONArray("nets");

					if (disabledNets == null) {
						disabledNets = new HashMap<String, String>();
					}

					// add nets to disabled unless in verify mode

					if (verifyMode != true) {
						for (int j = 0; j < netArray.length(); j++) {
							String net = netArray.getString(j);

							disabledNets.put(net, "");
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				logConfigError("Exception processDisable");
			}
		}
	}

	/**
	 * Under MAX mediation, every startable source whose net is neither MAX nor MWX2 is marked
	 * unusable and taken out of service; haveISM is cleared first.
	 */
	private void verifyMAXGuardrails() {
		if (sources == null) return;

		haveISM = false;

		try {

            if ( maxMediation == true ) {
                // only MAX and MWX2 sources may run under MAX mediation

                for ( MWAdNetAdapter n : sources ) {

                    if ( !shouldStartSource(n) ) continue;  // don't count disabled networks

                    if ( !n.netName.equals("MAX") && !n.netName.equals("MWX2")) {

						n.unusable = true;

						logConfigError("Non MAX Mediation source not allowed: " + n.sourceName );

						if ( activateRemoveSources == null )
							activateRemoveSources = new ArrayList<MWAdNetAdapter>();

						if ( n != null ) {
							activateRemoveSources.add(n);
						}
					}
                }

                if ( activateRemoveSources != null) {
					for (MWAdNetAdapter n : activateRemoveSources) {
						takeSourceOutOfService(n);
					}
				}
            }

		} catch (Throwable t) {
		}

		activateRemoveSources = null;
	}
    /**
     * name() is also used in preference keys, so renaming a constant changes which stored counters
     * are read.
     */
    public enum AdTypes
    {
        INTERSTITIAL,
        REWARDED,
        BANNER,
        NATIVE
    }

    // ad quality user ID, created once and stored in preferences
    protected static String getISAQID( Activity act )
    {
        try
        {
            SharedPreferences sp = act.getSharedPreferences( "MWAds", Context.MODE_PRIVATE );
            // The id is created once, stored under MWISAQID, and cached in the static isaqID that
            // getLastAdNets reports.
            isaqID = sp.getString( "MWISAQID", null );
            if (isaqID == null)
            {
                isaqID = UUID.randomUUID().toString();
                SharedPreferences.Editor e = sp.edit();
                e.putString( "MWISAQID", isaqID );
                e.commit();
            }
        }
        catch (Throwable t)
        {
            // do nothing
        }

        return isaqID;
    }

    // start ad quality sdk
    protected void startAdQuality()
    {
        // Needs an app key of at least 3 characters and runs once. A Disable entry for the net
        // name "isaq" turns it off.
        try
        {
            if (isaq == null) return;
            if (isaq.length() < 3) return;
            if (aqInit) return;

            if (isNetDisabled( "isaq" ))
            {
                log( "isaq disabled" );
                return;
            }

            log( "Starting ad quality" );
            aqInit = true;

            // MWXSettings.context is filled only when nothing has set it yet.
            if (MWXSettings.context == null) MWXSettings.context = activity;
            // set up user id
            getISAQID( activity );
            ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
            // user id
            if (isaqID != null && isaqID.length() > 0) builder.setUserId( isaqID );
            builder.setTestMode( false );
            builder.setLogLevel( ISAdQualityLogLevel.INFO );
            ISAdQualityConfig config = builder.build();
            IronSourceAdQuality.getInstance().initialize( activity, isaq, config);
            // Consent is always set to true for the ad quality SDK.
            IronSourceAdQuality.getInstance().setUserConsent( true );
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private void storeAdparamsBuild()
    {
        // Only builds of at least 20 characters that contain "-ver" are used. Example:
        // "mygame_android_params-ver12" stores "mygame_android_params" as the "adparams" crash
        // string.
        if (adparams_build == null)
        {
            return;
        }

        if (adparams_build.length() < 20)
        {
            return;
        }

        String split[] = adparams_build.split( "-ver" );
        if (split == null || split.length < 2)
        {
            return;
        }

        log("adparams name=" + split[0]);
        mwActivity.setCrashString( "adparams", split[0] );
    }

    // called after have downloaded params
    // need to parse the JSON for sources and tier settings
    protected void processParams()
    {
        // Steps run in a fixed order: Options, Disable, Sources, Tiers, Backup, MWES setup, then
        // the backup, MAX and ad quality checks.
        log( "processParams" );

        // A missing build id is stored as "0", which events then report.
        adparams_build = adParams.getBuild();
        if (adparams_build == null) adparams_build = "0";

        // Options come first because processSources reads the MWX2 flag that processOptions sets.
        JSONObject options = adParams.getSectionObject( "Options" );
        if (options != null) processOptions( options );
        JSONArray disable = adParams.getSectionArray( "Disable" );
        if (disable != null) processDisable( disable );

        // get the ad source library first
        JSONArray sources = adParams.getSectionArray( "Sources" );
        // With no Sources section processing stops here, so tiers, backup, MWES and ad quality are
        // all skipped.
        if (sources == null)
        {
            logConfigError( "No Sources found" );
            return;
        }
        processSources( sources );

        // get the desired tiers
        JSONArray tiersArray = adParams.getSectionArray( "Tiers" );
        if (tiersArray == null)
        {
            logConfigError( "No Tiers found" );
        }
        else
        {
            processTiers( tiersArray );
        }

        // handle the backup source
        JSONArray backupArray = adParams.getSectionArray( "Backup" );
        if (backupArray == null)
        {
            log( "No Backup source found" );
        }
        else
        {
            processBackup( backupArray );
            if (backupSource != null)
            {
                log( "Backup source=" + backupSource.sourceName );
            }
        }

        try
        {
            mwesControl = true;
            swTable = "ac2";
            appName = adParams.getString( "appName", "ac2" );
            // MWES is initialised only when no shared event service exists yet. The app name is
            // lower-cased with spaces turned into underscores, for example "My Game" becomes
            // "my_game".
            if (MWEventService.sharedInstance == null)
            {
                MWESController.initMWES( activity,
                        "database",
                        swTable,
                        appName.replace( " ", "_" ).toLowerCase( Locale.US ),
                        this );
            }
            deviceAdvertisingID = MWESController.getDeviceAdvertisingId();
        }
        catch (Throwable t2)
        {
            // On failure events go to the service's default table.
            swTable = MWEventService.sharedInstance().getDefaultTable();
            logError( "AC2 MWES init error" );
        }

        // apply extra MWES options
        if (mwesTimeout != null) MWESController.setEventUploadTimeout( mwesTimeout );
        if (mwesBatchSize != null) MWESController.setEventUploadCountMax( mwesBatchSize );
        if (mwesContinueDelay != null)
            MWESController.setEventUploadContinueDelayMS( mwesContinueDelay );
        // check if backup is needed
        try
        {
            // A backup whose net is listed in Disable is taken out of service here, after
            // processBackup chose it.
            if (backupSource != null)
            {
                if (isNetDisabled( backupSource.netName ))
                {
                    takeSourceOutOfService( backupSource );
                }
            }
        }
        catch (Throwable t2)
        {
            t2.printStackTrace();
        }

        storeAdparamsBuild();

        if (maxMediation) verifyMAXGuardrails();

        // start ad quality
        if (!verifyMode) startAdQuality();
    }

    /**
     * Tries sources in a fixed order: waterfall tiers (with price overrides), below floor against
     * the bidder price, the bidder tier, below floor against the backup price, backup, below floor
     * alone, fast ad, then a house ad when nofill and the count allow. Every successful path
     * stamps lastAdTime and counts the ad.
     */
    private boolean privateDisplayAd(boolean nofill) {
        log("privateDisplayAd");
        // Offline, only house ads can be shown; they count in adsShown but not in realAds.
        if (!isNetAvail()) {
            log("no network for displayAd");
            if (displayInternal()) {
                lastAdTime = SystemClock.uptimeMillis();
                adsShown++;
                return true;
            }
            return false;
        }
        // The game's sound is silenced before any ad is shown; displayAdFromSource and adDismissed
        // restore it.
        silence();

        try {
            // Price statistics are rebuilt for this display from every ready interstitial
            // candidate.
            highestMWXBidPrice = 0;
            highestPrice = 0;
            secondPrice = 0;
            secondPriceNonPostbid = 0;
            highestPriceIsPostbid = false;
            hasMWXBidderAd = false;

            if (tiers != null && tiers.size() > 0) {
                for (MWAdNetTier tier : tiers) {
                    // Only interstitial tiers take part in the price statistics; rewarded, banner
                    // and native tiers are left out.
                    if (!tier.rewarded && !tier.banners && !tier.nativeAds) {
                        handleParticipatingAdapters(tier.currentAdapter);
                    }
                }
            }
            if (bidderTier != null && bidderTier.otherSources != null) {
                for (MWAdNetAdapter bidderAdapter : bidderTier.otherSources) {
                    handleParticipatingAdapters(bidderAdapter);
                }
            }
            handleParticipatingAdapters(backupSource);
            handleParticipatingAdapters(fastAd);
            handleParticipatingAdapters(belowFloorModule);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // go through the desired tiers in order
        // go next if no fill
        if (displayTiers())
        {
            lastAdTime = SystemClock.uptimeMillis();
            adsShown++;
            realAds++;
            return true;
        }

        // check Below Floor Module against the bidder tier price
        double maxPriceNonBackupNonPostbid = bidderTier != null ? bidderTier.getAdPrice() : 0;
        if (isBelowFloorBetter(maxPriceNonBackupNonPostbid))
        {
            if (displayBelowFloor()) {
                lastAdTime = SystemClock.uptimeMillis();
                adsShown++;
                realAds++;
                return true;
            }
        }

        if(tryBidderTier())
        {
            lastAdTime = SystemClock.uptimeMillis();
            adsShown++;
            realAds++;
            return true;
        }

        // The same comparison is made against the backup price before the backup is tried.
        double backupPrice = backupSource != null ? backupSource.getAdPrice() : 0;

        // check if better to display Below Floor Module before backup
        if (isBelowFloorBetter(backupPrice))
        {
            if (displayBelowFloor()) {
                lastAdTime = SystemClock.uptimeMillis();
                adsShown++;
                realAds++;
                return true;
            }
        }

        if (displayBackup())
        {
            lastAdTime = SystemClock.uptimeMillis();
            adsShown++;
            realAds++;
            return true;
        }

        // Below floor is tried once more without a price check, in case neither comparison
        // preferred it.
        if (displayBelowFloor())
        {
            lastAdTime = SystemClock.uptimeMillis();
            adsShown++;
            realAds++;
            return true;
        }

        // check fast ad again, may have last minute loaded
        if (displayFastAd())
        {
            lastAdTime = SystemClock.uptimeMillis();
            adsShown++;
            realAds++;
            return true;
        }

        // Example: internalAds 3 allows a house ad from adsShown 2 on (3 ≤ 3), and internalAds 1
        // allows one at once.
        if (internalAds <= (adsShown + 1))
        {
            if (!bidderTimer) {
                log("need to request bidder ads");
                bidderTimer = true;
                handler.postDelayed( StartBidderTierTask, 5000);
            }
            if (nofill && displayInternal())
            {
                lastAdTime = SystemClock.uptimeMillis();
                adsShown++;
                return true;
            }
        }

        // log the no fill event
        addSWNofillEvent( "interstitial" );
        if (!bidderTimer) {
            log("need to request bidder ads");
            bidderTimer = true;
            handler.postDelayed(StartBidderTierTask, 5000);
        }
        return false;
    }

    /**
     * Folds one ready full-screen adapter's price into the highest and second prices, and into the
     * second price without post-bid. Example with prices in order 1.0, 3.0 (post-bid) and 2.0
     * gives highest 3.0, second 2.0 and second without post-bid 2.0.
     */
    private void handleParticipatingAdapters(MWAdNetAdapter adapter) {
        if (adapter != null && adapter.enabled && adapter.isAdReady() && !adapter.rewarded && !adapter.banners && !adapter.nativeAds) {
            double adapterPrice = adapter.getAdPrice();
            if (adapterPrice > 0) {
                if (adapter.netName.contains("MWX") && adapter.bidder) {
                    hasMWXBidderAd = true;
                    if (adapterPrice > highestMWXBidPrice) {
                        highestMWXBidPrice = adapterPrice;
                    }
                }
                if (adapterPrice > highestPrice) {
                    secondPrice = highestPrice;
                    if (!highestPriceIsPostbid) {
                        secondPriceNonPostbid = highestPrice;
                    }
                    highestPrice = adapterPrice;
                    if (adapter.postBidDelay > 0) {
                        highestPriceIsPostbid = true;
                    } else {
                        highestPriceIsPostbid = false;
                    }
                } else if (adapterPrice > secondPrice) {
                    secondPrice = adapterPrice;
                    if (adapter.postBidDelay == 0) {
                        secondPriceNonPostbid = adapterPrice;
                    }
                }
            }
        }
    }

    /**
     * Example: minAdTime 20000 and 7500 ms since the last ad gives (12500 / 1000) = 12 seconds,
     * truncated. When only the rewarded gap blocks, the value is clamped to 0.
     */
    public int getTimeTillNextAd()
    {
        if (isTimeForAd()) return 0;
        long ms = SystemClock.uptimeMillis();
        ms = ms - lastAdTime;
        int secs = (int) ((minAdTime - ms) / 1000);
        if (secs < 0) secs = 0;
        return secs;
    }

    /**
     * Both the interstitial gap and, when configured, the rewarded gap must have passed. Example:
     * minAdTime 20000 and an ad 15 s ago returns false.
     */
    public boolean isTimeForAd()
    {
        long ms = SystemClock.uptimeMillis();
        if (ms - lastAdTime < minAdTime)
            return false;
        if (minAdTimeReward > 0)
        {
            if (ms - lastAdTimeReward < minAdTimeReward)
                return false;
        }
        return true;
    }

    /**
     * seconds is the gap in seconds. Only the interstitial gap is checked; minAdTime and the
     * rewarded gap are ignored.
     */
    public boolean isTimeForAd( int seconds )
    {
        // Example: seconds 30 with the last interstitial 25 s ago returns false.
        long ms = SystemClock.uptimeMillis();
        if (ms - lastAdTime < seconds * 1000 )
            return false;
        return true;
    }

    /**
     * A cheaper readiness check than a display: time gap, network, then the current adapter of any
     * interstitial tier, the backup, or the bidder tier's current adapter. Below floor and the
     * fast ad are not considered.
     */
    public boolean isInterstitialReady()
    {
        try
        {
            // check for time between ads
            if (!isTimeForAd()) return false;

            // check network
            if (!isNetAvail()) return false;

            // check waterfall tiers
            if (tiers != null)
            {
                for (MWAdNetTier t : tiers)
                {
                    if (!t.rewarded && !t.banners && !t.nativeAds)
                    {
                        if (t.currentAdapter != null)
                        {
                            if (t.currentAdapter.isAdReady())
                                return true;
                        }
                    }
                }
            }

            // backup source
            if (backupSource != null)
            {
                if (backupSource.isAdReady()) return true;
            }

            if (bidderTier != null && bidderTier.currentAdapter != null)
            {
                if (bidderTier.currentAdapter.isAdReady()) return true;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Also used by overrideOnPrice and fastAdOverride. Success advances the interstitial slot and
     * tells the game directly.
     */
    private boolean displayFastAd()
    {
        if (fastAd == null) return false;
        if (!fastAd.enabled) return false;
        if (fastAd.unusable) return false;
        if (!isNetAvail()) return false;
        if (fastAd.isAdReady())
        {
            if (fastAd.preDisplay( null ))
            {
                adWasDisplayed = true;
                lastDisplayNet = fastAd.netName;

                incNextSlot(AdTypes.INTERSTITIAL);
                mwActivity.adWasDisplayed();
                return true;
            }
        }
        return false;
    }

    public boolean continueAdDisplay()
    {
        // The audio manager is fetched lazily here because silence and restoreVolume do nothing
        // without it.
        if (audio == null)
        {
            try
            {
                audio = (AudioManager) activity.getSystemService( Context.AUDIO_SERVICE );
            }
            catch (Throwable t)
            {
            }
        }

        // Set before any path so that a dismissal after this point is accepted.
        displayAdCalled = true;

        log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);
        // check if params and core adnets are not yet ready
        if (adsShown == 0 && !adParams.ready && !adNetInit)
        {
            log("first ad nets not ready");
            if (displayFastAd())
            {
                lastAdTime = SystemClock.uptimeMillis();
                adsShown++;
                realAds++;
                return true;
            }

            // if primary cache layer is ready, process and bring up first ad
            if (adParams.cacheReady)
            {
                paramsChanged();
                handler.postDelayed( DisplayTask, 1000 );
                return true;
            }
        }

        if (adDelayTime <= 0)
        {
            // the normal display call
            if (!privateDisplayAd( false ))
            {
                if (internalAds <= (adsShown + 1))
                {
                    if (displayInternal())
                    {
                        lastAdTime = SystemClock.uptimeMillis();
                        adWasDisplayed = true;
                        mwActivity.adWasDisplayed();
                        adsShown++;
                    }
                    else
                    {
                        adWasDisplayed = false;
                        return false;
                    }
                }
                else
                {
                    adWasDisplayed = false;
                    return false;
                }
            }
            else
            {
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            }
        }
        else
        {
            // this case delays ad display on a timer
            handler.postDelayed( DisplayTask, adDelayTime );
        }

        return true;
    }

    // main version of display ad, checks time between ads when asked to
    public boolean displayAd(Boolean checkTime)
    {
        // Resets the display flags, then applies the interstitial and rewarded gaps only when
        // checkTime is true.
        log("displayAd");
        adWasDisplayed = false;
        adWasDismissed = false;

        if (checkTime && !isTimeForAd())
        {
            log("displayad: not time for ad");
            return false;
        }

        return continueAdDisplay();
    }

    public boolean displayAdTime(int seconds )
    {
        // Ignores minAdTime and the rewarded gap; only the given seconds since the last
        // interstitial matter.
        log("displayAd");
        adWasDisplayed = false;
        adWasDismissed = false;

        if (!isTimeForAd( seconds ))
        {
            log("displayAdTime: not time for ad");
            return false;
        }

        return continueAdDisplay();
    }

    protected boolean isOfferwallAvailable()
    {
        if (offerwallTier == null) return false;
        if (!isNetAvail()) return false;
        return offerwallTier.isAdReadyToDisplay();
    }

    /**
     * displayAdCalled follows the result, so adDismissed accepts a dismissal only after an
     * offerwall was shown.
     */
    protected boolean displayOfferwall()
    {
        if (offerwallTier == null) return false;
        if (!isNetAvail()) return false;
        adWasDismissed = false;
        adWasDisplayed = offerwallTier.display();
        displayAdCalled = adWasDisplayed;
        return adWasDisplayed;
    }

    protected String getLastDisplayAdNetworkName()
    {
        if (lastDisplayNet == null) return "(None)";
        return lastDisplayNet;
    }

    //*****************************************************************************
    // Rewarded Ads
    //*****************************************************************************

    // main function to handle displaying a rewarded ad
    // returns false if unable to display, otherwise true and then listen for callbacks
    protected boolean displayRewardedAd()
    {
        // Shows an ad from the first rewarded tier, activating rewarded requests first if that has
        // not been done. A failed display is reported as a rewarded no-fill.
        if (!ready)
        {
            log("displayRewardedAd not ready");
            return false;
        }

        adWasDisplayed = false;
        adWasDismissed = false;

        // fail safe to highest tier activation here
        if (!_canActivateReward)
        {
            activateReward();
        }

        rewardedTier = retrieveRewardedTier( null );
        if (rewardedTier == null) return false;

        if (!isNetAvail())
        {
            log("no network unable to display rewarded");
            return false;
        }

        displayAdCalled = true;

        adWasDisplayed = rewardedTier.displayRewardedAd();
        if (!adWasDisplayed)
        {
            addSWNofillEvent( "rewarded" );
        }
        else
        {
            internalClick = false;
            internalVideoShown = false;
        }

        return adWasDisplayed;
    }

    // main function to handle displaying a rewarded ad
    // returns false if unable to display, otherwise true and then listen for callbacks
    protected boolean displayRewardedAd( String name )
    {
        // Like the unnamed version, but the tier is found by name prefix and only that tier is
        // activated when needed.
        log("displayRewardedAd " + name);
        if (!ready)
        {
            log("displayRewardedAd not ready");
            return false;
        }

        adWasDisplayed = false;
        adWasDismissed = false;

        rewardedTier = retrieveRewardedTier( name );
        if (rewardedTier == null)
        {
            log("cannot display rewarded, no tier");
            return false;
        }

        // fail safe to specific tier activation here
        if (!rewardedTier.activated)
        {
            activateReward( rewardedTier.name );
        }

        if (!isNetAvail()) return false;

        displayAdCalled = true;

        adWasDisplayed = rewardedTier.displayRewardedAd();
        if (!adWasDisplayed)
        {
            addSWNofillEvent( "rewarded" );
        }
        else
        {
            internalVideoShown = false;
            internalClick = false;
        }

        return adWasDisplayed;
    }

    // tools to get information about the source of a rewarded ad
    protected String getLastRewardedAdNetworkName()
    {
        // internalVideoShown takes priority, so an internal video is always reported as
        // "Internal"; the source-name and click getters below follow the same rule.
        if (internalVideoShown) return "Internal";
        if (rewardedTier == null) return "(None)";
        if (rewardedTier.lastSourceDisplayed == null) return "(None)";
        if (rewardedTier.lastSourceDisplayed.netName == null) return "(None)";
        return rewardedTier.lastSourceDisplayed.netName;
    }

    // get the source name of the last rewarded ad
    protected String getLastRewardedAdSourceName()
    {
        if (internalVideoShown) return "Internal";
        if (rewardedTier == null) return "(None)";
        if (rewardedTier.lastSourceDisplayed == null) return "(None)";
        if (rewardedTier.lastSourceDisplayed.sourceName == null) return "(None)";
        return rewardedTier.lastSourceDisplayed.sourceName;
    }

    // get whether a rewarded ad was clicked
    protected boolean getLastRewardedAdClicked()
    {
        if (internalVideoShown) return internalClick;
        if (rewardedTier == null) return false;
        if (rewardedTier.lastSourceDisplayed == null) return false;
        return rewardedTier.lastSourceDisplayed.clicked;
    }

    // returns whether we have a rewarded ad ready to display
    protected boolean isRewardedAdAvailable()
    {
        // Unlike displayRewardedAd, this checks rewardedTier before activating, so a null tier
        // returns false without activating anything.
        if (!ready)
        {
            log("isRewardedAdAvailable not ready");
            return false;
        }

        if (rewardedTier == null) return false;
        if (!isNetAvail()) return false;

        // fail safe to highest tier activation here
        if (!_canActivateReward)
        {
            activateReward();
        }

        return rewardedTier.isRewardedAdAvailable();
    }

    // returns whether we have a rewarded ad ready to display
    protected boolean isRewardedAdAvailable( String name )
    {
        // Looks up and remembers the tier by name prefix, activating it when needed before asking
        // it for an ad.
        if (!ready)
        {
            log("isRewardedAdAvailable not ready");
            return false;
        }

        rewardedTier = retrieveRewardedTier( name );
        if (rewardedTier == null) return false;
        // fail safe to specific tier activation here
        if (!rewardedTier.activated)
        {
            activateReward( rewardedTier.name );
        }
        if (!isNetAvail()) return false;

        return rewardedTier.isRewardedAdAvailable();
    }

    /**
     * Runs once. _startRequestProcess decides whether to schedule the start now or leave it to
     * activateSources, which posts StartRewardTierTask itself.
     */
    protected void activateReward()
    {
        if (_canActivateReward) return;
        _canActivateReward = true;

        rewardedTier = retrieveRewardedTier( null ); // highest tier
        if (rewardedTier != null && _startRequestProcess)
        {
            handler.postDelayed( StartRewardTierTask, 100 );
        }
    }

    /**
     * The name is remembered first so that activateSources can replay it; before ready that is all
     * this does.
     */
    protected void activateReward( String name )
    {
        log("activateReward: " + name);
        if (rewardedTiersThatHaveCalledActivate == null) {
            rewardedTiersThatHaveCalledActivate = new ArrayList<>();
        }
        if (!rewardedTiersThatHaveCalledActivate.contains(name)) {
            rewardedTiersThatHaveCalledActivate.add(name);
        }
        if (!ready) return;

        rewardedTier = retrieveRewardedTier( name );
        if (rewardedTier != null)
        {
            if (!rewardedTier.activated)
            {
                log(rewardedTier.name + " activated");
                rewardedTier.startRewardTierRequest();
            }
            else
            {
                log(rewardedTier.name + " already activated");
            }
        }
    }

  /**
   * The first rewarded tier added also becomes the default rewardedTier. A later tier with the
   * same name replaces the earlier one but keeps its insertion position.
   */
  protected synchronized void addRewardedTier(MWAdNetTier tier) {
    if (rewardedAdTiers == null) {
      rewardedAdTiers = new LinkedHashMap<String,MWAdNetTier>();
    }
    if (rewardedTier == null) {
      rewardedTier = tier;
    }
    rewardedAdTiers.put(tier.name, tier);
  }

  /**
   * A non-empty name returns the first usable tier, in insertion order, whose name starts with it;
   * for example "rw" finds "rw_high" before "rw_low". A null or empty name returns the first tier
   * inserted, and no match returns null.
   */
  protected synchronized MWAdNetTier retrieveRewardedTier(String tier) {
    if (rewardedAdTiers == null || rewardedAdTiers.size() == 0) {
      return null;
    }
    try {
      MWAdNetTier foundTier;
      if (tier != null && !tier.isEmpty()) {
        for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
          foundTier = entry.getValue();
          if (foundTier.name.startsWith(tier) && !foundTier.unusable) {
            return foundTier;
          }
        }
      }
      else {
        return rewardedAdTiers.get(rewardedAdTiers.entrySet().iterator().next().getKey());
      }
    }
    catch (Throwable err) {
      err.printStackTrace();
    }
    return null;
  }

  /**
   * An ad counts as displaying after a display and before its dismissal, when a house ad is up or
   * the owning activity is inactive.
   */
  protected boolean isAdDisplaying() {
    if (!adWasDisplayed) {
      return false;
    }
    if (adWasDismissed) {
      return false;
    }
    if (internalAdShowing) {
      return true;
    }
    if (activityActive) {
      return false;
    }
    return true;
  }

  /**
   * Returns true when the active network is connected, and also when the check itself throws, so a
   * failing lookup never blocks ads.
   */
  protected boolean isNetAvail() {
    try {
      ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected()) {
        return true;
      }
    }
    catch (Throwable err) {
      // assume a connection if it cannot be checked
      return true;
    }
    return false;
  }

  /**
   * Returns false only for an active mobile network or on an error; no active network at all
   * counts as wifi.
   */
  protected boolean isWifiAvail() {
    try {
      ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        return false;
      }
    }
    catch (Throwable err) {
      return false;
    }
    return true;
  }

  private void sendOrderedAudioBroadcast(Intent intent, boolean ordered) {
    if (ordered) {
      activity.sendOrderedBroadcast(intent, null);
    }
    else {
      activity.sendBroadcast(intent);
    }
  }

  /**
   * Undoes what silence did: resumes music paused by broadcast, or releases the audio focus, and
   * restores the saved volume when the sound was muted.
   */
  private void restoreVolume() {
    if (audio == null) {
      return;
    }

    // Music paused by broadcast gets a play broadcast unless it is already playing; otherwise the
    // transient focus is abandoned.
    if (musicPaused) {
      try {
        if (localMusic && !audio.isMusicActive()) {
          Intent intent = new Intent("com.android.music.musicservicecommand");
          intent.putExtra("command", "play");
          sendOrderedAudioBroadcast(intent, true);
        }
        else {
          if (audioListener != null) {
            audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);
          }
        }
        musicPaused = false;
      }
      catch (Throwable ignore) {
      }
    }
    // The saved volume is restored only if it was silenced and either forced or the game's sound
    // is off.
    if (volumeSilenced) {
      if (forceSilence || !mwActivity.isSoundOn()) {
        try {
          audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
        }
        catch (Throwable ignore) {
        }
        volumeSilenced = false;
      }
    }
    forceSilence = false;
  }

  protected void updateSounds() {
    sounds = mwActivity.isSoundOn();
  }

  /**
   * Saves the music volume, then either mutes the music stream or pauses other music. It does
   * nothing when the game's sound is on, unless forced.
   */
  private void silence() {
    if (audio == null) {
      return;
    }
    try {
      prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    catch (Throwable ignore) {
    }

    // forceSilence skips the game-sound check, so ads from a network in soundOffDSPs are muted
    // even when the game's sound is on.
    if (forceSilence) {
      // continue
    }
    else {
      sounds = mwActivity.isSoundOn();
      if (sounds) {
        musicPaused = false;
        volumeSilenced = false;
        return;
      }
    }

    try {
      // Under Unity, or when nothing else is playing, the music stream is muted at volume 0.
      if (unity || !audio.isMusicActive()) {
        try {
          audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        catch (Throwable ignore) {
        }
        volumeSilenced = true;
        return;
      }
      localMusic = false;
      musicPaused = false;
      // Otherwise another player is asked by broadcast to pause. After blocking this thread for
      // 500 ms, stopped music is marked for a play broadcast later.
      Intent intent = new Intent("com.android.music.musicservicecommand");
      intent.putExtra("command", "pause");
      sendOrderedAudioBroadcast(intent, false);
      Thread.sleep(500L);
      if (!audio.isMusicActive()) {
        localMusic = true;
        musicPaused = true;
        return;
      }

      // If music still plays, transient duckable focus is requested; musicPaused records whether
      // it was granted, so restoreVolume knows to abandon it.
      AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
      };
      audioListener = focusListener;
      int result = audio.requestAudioFocus(focusListener,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        musicPaused = true;
      }
    }
    catch (Throwable ignore) {
    }
  }

  /**
   * Mutes only when the game's sound is on. The first name is lower-cased before the lookup, and
   * the second is looked up as given.
   */
  protected void silenceForDSP(String nwName, String nwName2) {
    if (soundOffDSPs == null || soundOffDSPs.size() == 0) {
      return;
    }
    if (nwName == null) {
      return;
    }
    String lowerDSP = null;
    lowerDSP = soundOffDSPs.get(nwName.toLowerCase(Locale.US));
    if (lowerDSP != null) {
      if (mwActivity.isSoundOn()) {
        forceSilence = true;
        silence();
        return;
      }
    }
    if (nwName2 == null) {
      return;
    }
    lowerDSP = soundOffDSPs.get(nwName2);
    if (lowerDSP != null) {
      if (mwActivity.isSoundOn()) {
        forceSilence = true;
        silence();
      }
    }
  }

  /**
   * Tells the game about the click, as "Internal" for a house ad, and increments the click counter
   * for the adapter's ad type.
   */
  protected void reportClick(MWAdNetAdapter source) {
    try {
      internalClick = false;
      if (mwActivity instanceof MWAdEvents) {
        if (source == null) {
          internalClick = true;
          ((MWAdEvents)mwActivity).adClick("Internal",
            "Internal", placement);
        }
        else {
          ((MWAdEvents)mwActivity).adClick(source.sourceName,
            source.netName, placement);
        }
      }

      if (source != null) {
        if (source.rewarded) {
          MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
        }
        else if (source.banners) {
          MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
        }
        else if (source.nativeAds) {
          MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
        }
        else {
          MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
        }
      }
    }
    catch (Throwable ignore) {
    }
  }

  /**
   * An expired backup ad triggers a new backup request after 1 s; other expirations are left to
   * their tiers.
   */
  protected void adExpired(MWAdNetAdapter adapter) {
    if (testMode) {
      return;
    }
    if (adapter == backupSource) {
      handler.postDelayed(RequestBackupTask, 1000L);
    }
  }

  /**
   * The game is told first. The event is sent when swEvents is nonzero or eventList names
   * ad_offerwall_credit.
   */
  protected void offerwallCredits(int amount, int total) {
    if (amount == 0 && total == 0) {
      return;
    }

    mwActivity.offerwallCredits(amount, total);

    try {
      boolean isMWES = false;
      if (swEvents != 0) {
        isMWES = true;
      }
      if (eventList != null && eventList.size() > 0) {
        if (eventList.contains("ad_offerwall_credit")) {
          isMWES = true;
        }
      }

      if (isMWES) {
        Map<String, Object> cdata = new HashMap<String, Object>();
        cdata.put("mwes_session_event", AD_OFFERWALL_CREDIT);
        cdata.put(AD_TYPE, verifySWType("offerwall"));
        cdata.put("credits", String.valueOf(amount));
        cdata.put("totalcredits", String.valueOf(total));

        addMWESEvent((HashMap<String, Object>)cdata, AC2SWSERVICE);
      }
    }
    catch (Throwable ignore) {
    }
  }

  protected void adDismissed(MWAdNetAdapter source, boolean error) {
    // Only successful dismissals restart a gap timer: rewarded ads and internal videos set
    // lastAdTimeReward, other non-offerwall ads set lastAdTime.
    if (!error) {
      if (source == null) {
        if (internalVideoShowing) {
          lastAdTimeReward = SystemClock.uptimeMillis();
        }
        else {
          lastAdTime = SystemClock.uptimeMillis();
        }
      }
      else if (!source.offerwall) {
        if (source.rewarded) {
          lastAdTimeReward = SystemClock.uptimeMillis();
        }
        else {
          lastAdTime = SystemClock.uptimeMillis();
        }
      }
    }

    // The last-click flag for the adapter's type, rewarded or interstitial, is stored for the next
    // request's contextual params.
    if (source != null) {
      if (source.clicked) {
        if (source.rewarded) {
          MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 1);
        }
        else {
          MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 1);
        }
      }
      else {
        if (source.rewarded) {
          MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
        }
        else {
          MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
        }
      }
    }

    // A dismissal without a display call is logged and otherwise ignored.
    if (!displayAdCalled) {
      if (source == null) {
        logCriticalError("adDismissed without previous display call", null);
      }
      else {
        logCriticalError("adDismissed without previous display call source=" +
            source.sourceName, null);
      }
      return;
    }
    displayAdCalled = false;
    restoreVolume();
    adWasDismissed = true;

    // The game is told of the dismissal after 50 ms, even on the error path.
    handler.postDelayed(NotifyDismissedTask, 50L);

    clearCrashData();

    // The error path stops here, skipping analytics and the reloading below.
    if (error) {
      return;
    }

    if (demoAd > 0) {
      loadDemoData();
    }

    // An offerwall dismissal is logged as a close; other dismissals are logged as rewarded or
    // interstitial impressions.
    adDisplayEvent(source);
    if (source != null && source.offerwall) {
      addSWCloseEvent("offerwall", source);
    }
    else if (source != null && source.rewarded) {
      addSWImpressionEvent("rewarded", source);
    }
    else {
      if (internalVideoShowing) {
        addSWImpressionEvent("rewarded", source);
      }
      else {
        addSWImpressionEvent("interstitial", source);
      }
    }

    highestMWXBidPrice = highestPrice = secondPrice = secondPriceNonPostbid = 0.0D;
    highestPriceIsPostbid = hasMWXBidderAd = false;
    internalVideoShowing = false;
    demoAd = 0;

    if (testMode) {
      return;
    }

    if (source == null) {
      return;
    }

    // A rewarded tier is either deactivated or asked to schedule its next request, depending on
    // the "rvdeactivate" option.
    if (source.rewarded && source.activeTier != null) {
      if (rvDeactivateAfterDisplay) {
        source.activeTier.activated = false;
      }
      else {
        source.activeTier.startRewardTierRequestDelay();
      }
      return;
    }

    if (source.offerwall) {
      if (offerwallTier != null) {
        offerwallTier.startRequests();
      }
      return;
    }

    // Reload delay is half of minAdTime minus 1 s, within 2 s to 15 s. Example: minAdTime 20000
    // gives 9000 ms, 6000 gives 2000 ms, and 40000 gives 19000, capped at 15000.
    int next = (minAdTime / 2) - 1000;
    if (next <= 1000) {
      next = 2000;
    }
    if (next > 15000) {
      next = 15000;
    }

    // Any pending bidder start is replaced, so the next bidder round begins after the reload
    // delay.
    if (bidderTimer) {
      try {
        handler.removeCallbacks(StartBidderTierTask);
      }
      catch (Throwable ignore) {
      }
    }
    bidderTimer = true;
    handler.postDelayed(StartBidderTierTask, next);

    // Bidders and the below-floor module are not reset through the waterfall.
    if (source.bidder && source.activeTier == bidderTier) {
      // don't reset bidders
      return;
    }

    if (source == belowFloorModule) {
      // don't reset belowFloor module
      return;
    }

    if (source == backupSource) {
      handler.postDelayed(RequestBackupTask, next);
      return;
    }

    try {
      // see if anything to reset
      if (source.tiers != null && source.tiers.size() > 1) {
        Iterator<MWAdNetTier> tierIterator = source.tiers.iterator();
        MWAdNetTier tier;
        while (tierIterator.hasNext()) {
          tier = tierIterator.next();
          tier.clearAdapterState(source);
        }
      }
    }
    catch (Throwable ignore) {
    }

    // The waterfall restarts from its first tier after the reload delay.
    handler.postDelayed(StartTierTask, next);
  }

  /**
   * Also restarts the rewarded gap timer. The game hears of the reward 60 ms later on the UI
   * thread.
   */
  protected void adRewarded(MWAdNetAdapter source) {
    try {
      lastAdTimeReward = SystemClock.uptimeMillis();
      handler.postDelayed(NotifyRewardGoodTask, 60L);
    }
    catch (Throwable err) {
      err.printStackTrace();
    }
  }

  protected void adRewardedError(MWAdNetAdapter source) {
    try {
      lastAdTimeReward = SystemClock.uptimeMillis();
      handler.postDelayed(NotifyRewardBadTask, 60L);
    }
    catch (Throwable err) {
      err.printStackTrace();
    }
  }

  /**
   * Reports a failed request, then routes the failure: test listener, backup rotation, the delayed
   * ISM path, or the active tier.
   */
  protected void requestError(MWAdNetAdapter source) {
    if (!source.belowFloor && !source.offerwall) {
      if (source.rewarded) {
        addSWRequestEvent(true, "rewarded", source);
      }
      else {
        addSWRequestEvent(true, "interstitial", source);
      }
    }

    if (testMode) {
      if (testListener != null) {
        testListener.requestFailed(source.sourceName, source.requestErrorMsg);
      }
      return;
    }

    if (source == backupSource) {
      log("backup request error");
      // With one backup or none, the same backup is retried in 15 s; with more, the next backup is
      // requested after 2 s.
      if (backups == null || backups.size() <= 1) {
        handler.postDelayed(RequestBackupTask, 15000L);
      }
      else {
        backupIdx++;
        handler.postDelayed(RequestBackupTask, 2000L);
      }
      return;
    }

    if (haveISM) {
      saveISMAdapter = source;
      handler.postDelayed(ISMErrorTask, 5000L);
      return;
    }

    if (source.activeTier != null) {
      source.activeTier.requestError(source);
      return;
    }
    log("activeTier is null adapter: " + source.sourceName);
  }

  /**
   * A successful interstitial waterfall request ends the waterfall round for post-bid timing;
   * special, bidder and backup sources do not.
   */
  private void testWaterfallEnd(MWAdNetAdapter source) {
    if (source == null) {
      return;
    }
    if (source.offerwall || source.bidder || source.banners ||
        source.nativeAds || source.rewarded) {
      return;
    }
    if (source == backupSource) {
      return;
    }
    waterfallFinished = true;
    checkRequestsFinished();
  }

  /**
   * Reports the success, hands it to the adapter's tier, checks the post-bid state, and notifies
   * the game once about the first loaded interstitial.
   */
  protected void requestSuccess(MWAdNetAdapter source) {
    if (!source.offerwall) {
      if (source.rewarded) {
        addSWRequestEvent(false, "rewarded", source);
      }
      else {
        addSWRequestEvent(false, "interstitial", source);
      }
    }

    if (testMode) {
      if (testListener != null) {
        testListener.requestSuccessfull(source.sourceName);
      }
      return;
    }
    if (source.activeTier != null) {
      source.activeTier.requestSuccess(source);
    }
    else {
      log("activeTier is null adapter: " + source.sourceName);
    }

    testWaterfallEnd(source);

    if (!firstInterstitialLoaded && !source.rewarded) {
      // call in 20ms
      firstInterstitialLoaded = true;
      handler.postDelayed(FirstInterstitialTask, 20L);
    }
  }

  /**
   * Test list of full-screen sources that are usable and enabled; "InternalAd" is always last, and
   * it is the only entry before sources exist.
   */
  public ArrayList<String> getSourceNames() {
    if (sources == null) {
      ArrayList<String> one = new ArrayList<String>();
      one.add("InternalAd");
      return one;
    }

    ArrayList<String> sourceNames = new ArrayList<String>();
    MWAdNetAdapter a;
    for (int i = 0; i < sources.size(); i++) {
      a = sources.get(i);
      if (a.unusable) {
        continue;
      }
      if (!a.enabled) {
        continue;
      }
      if (a.banners || a.nativeAds) {
        continue;
      }

      sourceNames.add(a.sourceName);
    }
    sourceNames.add("InternalAd");

    return sourceNames;
  }

  /**
   * Test mode only. "InternalAd" succeeds at once unless internalAds is 0.
   */
  public boolean requestAdFromSource(String sourceName) {
    if (!testMode) {
      return false;
    }
    if (sourceName.equals("InternalAd")) {
      if (internalAds == 0) {
        return false;
      }
      if (testListener != null) {
        testListener.requestSuccessfull("InternalAd");
      }
      return true;
    }

    MWAdNetAdapter a;
    a = sourcesByName.get(sourceName);
    if (a == null) {
      log("cannot find source");
      return false;
    }
    return a.preRequest(null);
  }

  /**
   * Test mode only. It sets the placement to "Test", restores the sound when nothing displayed,
   * and advances the rewarded or interstitial slot on success.
   */
  public boolean displayAdFromSource(String sourceName) {
    if (!testMode) {
      return false;
    }
    adWasDismissed = false;
    adWasDisplayed = false;
    placement = "Test";
    displayAdCalled = true;

    if (sourceName.equals("InternalAd")) {
      boolean got = displayInternal();
      if (got) {
        adsShown++;
        adWasDisplayed = true;
      }
      return got;
    }

    MWAdNetAdapter a;
    a = sourcesByName.get(sourceName);
    if (a == null) {
      log("cannot find source");
      return false;
    }
    boolean got = false;
    silence();
    if (a.preDisplay(null)) {
      lastDisplayNet = a.netName;
      adsShown++;
      realAds++;
      adWasDisplayed = true;
      got = true;
      if (a.rewarded) {
        this.incNextSlot(AdTypes.REWARDED);
      }
      else {
        this.incNextSlot(AdTypes.INTERSTITIAL);
      }
    }

    if (!got) {
      restoreVolume();
    }

    return got;
  }

  /**
   * Shows the backup ad and advances the interstitial slot. lastDisplayNet records the backup's
   * net.
   */
  private boolean displayBackup() {
    if (backupSource == null) {
      return false;
    }

    if (backupSource.preDisplay(null)) {
      if (backupSource == null) {
        lastDisplayNet = "ERROR";
      }
      else {
        lastDisplayNet = backupSource.netName;
      }
      this.incNextSlot(AdTypes.INTERSTITIAL);
      return true;
    }
    return false;
  }

  /**
   * A bid price of 0 always prefers below floor; otherwise below floor wins only with a nonzero
   * price above the bid. Example: bid 1.0 against 1.2 returns true, against 0 returns false.
   */
  private boolean isBelowFloorBetter(double bidPrice) {
    if (belowFloorModule == null) {
      return false;
    }

    double fp = belowFloorModule.getAdPrice();

    if (bidPrice == 0) {
      return true;
    }

    if (fp == 0) {
      return false;
    }
    return bidPrice < fp;
  }

  /**
   * Asks the bidder tier to pick its highest bidder again; the false argument is passed through
   * unchanged.
   */
  protected void refreshBidderPrices() {
    if (bidderTier == null) {
      return;
    }

    bidderTier.findHighestBidder(false);
  }

  protected double getBidPrice() {
    if (bidderTier == null) {
      return 0.0D;
    }

    return bidderTier.getAdPrice();
  }

	/**
	 * Compares a ready waterfall tier with the best price elsewhere. Example: backup 1.5, below
	 * floor 2.0 and bidder 2.5 make 2.5 the best, from the bidder; a tier at 2.2 then loses and
	 * the bidder displays. A tier at 3.0 wins: an auction event is logged and false is returned so
	 * that the caller shows the tier.
	 */
	private boolean overrideOnPrice(MWAdNetTier thisTier)
	{
		MWAdNetAdapter backupCPMSource = null;
		double         higherCPM       = 0.0;
		double         backupCPM;
		double         tierBidCPM      = 0.0;
		double         bidderHighCPM;
		double         backupHighCPM;

		// see if anybody bid higher
		if (backupSource != null)
		{
			higherCPM = backupSource.getAdPrice();
			backupCPMSource = backupSource;
		}
		if (fastAd != null)
		{
			backupCPM = fastAd.getAdPrice();
			if (backupCPM > higherCPM)
			{
				higherCPM = backupCPM;
				backupCPMSource = fastAd;
			}
		}
		if (belowFloorModule != null)
		{
			backupCPM = belowFloorModule.getAdPrice();
			if (backupCPM > 0.0)
			{
				if (higherCPM > 0.0)
				{
					if (backupCPM > higherCPM)
					{
						higherCPM = backupCPM;
						backupCPMSource = belowFloorModule;
					}
				}
				else
				{
					higherCPM = backupCPM;
					backupCPMSource = belowFloorModule;
				}
			}
		}
		if (bidderTier != null)
		{
			tierBidCPM = bidderTier.getAdPrice();
		}
		if ((higherCPM == 0.0) && (tierBidCPM == 0.0))
		{
			return false;
		}

		// only one of these is non-zero: the bidder's price if it wins, otherwise the best backup price
		if (tierBidCPM > higherCPM)
		{
			higherCPM = tierBidCPM;
			bidderHighCPM = higherCPM;
			backupHighCPM = 0.0;
		}
		else
		{
			bidderHighCPM = 0.0;
			backupHighCPM = higherCPM;
		}

		double thisCPM = thisTier.getAdPrice();
		log("overrideOnPrice tierPrice=" + thisCPM + " highPrice=" + higherCPM);

		if ((higherCPM != 0.0) && (thisCPM != 0.0))
		{
			if (higherCPM > thisCPM)
			{
				if (bidderHighCPM > 0.0)
				{
					log("overrideOnPrice try bidder");
					addSWAuctionEvent(bidderTier.currentAdapter, thisTier.currentAdapter);
					boolean showResponse = bidderTier.display();
					if (showResponse)
					{
						if (bidderTier.lastSourceDisplayed == null)
						{
							lastDisplayNet = "ERROR";
						}
						else
						{
							lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
						}

					}
					return showResponse;
				}
				else if (backupHighCPM > 0.0)
				{
					log("overrideOnPrice try backup");
					addSWAuctionEvent(backupCPMSource, thisTier.currentAdapter);

					if (backupCPMSource == belowFloorModule)
					{
						return displayBelowFloor();
					}

					if (backupCPMSource == fastAd)
					{
						return displayFastAd();
					}

					return displayBackup();
				}
			}
			else
			{
				if (bidderHighCPM != 0.0)
				{
					addSWAuctionEvent(thisTier.currentAdapter, bidderTier.currentAdapter);
				}
				else if (backupHighCPM != 0.0)
				{
					addSWAuctionEvent(thisTier.currentAdapter, backupCPMSource);
				}
			}
		}

		return false;
	}

	/**
	 * Shows the below-floor ad and advances the interstitial slot.
	 */
	private boolean displayBelowFloor()
	{
		if ((belowFloorModule != null) &&
			    belowFloorModule.preDisplay(null))
		{
			lastDisplayNet = belowFloorModule.netName;
			incNextSlot(AdTypes.INTERSTITIAL);
			return true;
		}
		return false;
	}

	/**
	 * The first tier with a ready ad either loses to a higher price elsewhere or displays itself;
	 * if its display fails, the next tier is tried. An exception ends the search with false.
	 */
	private boolean displayTiers()
	{
		try
		{
			if (tiers != null)
			{
				for (MWAdNetTier tier : tiers)
				{
					if (tier.isAdReadyToDisplay())
					{
						if (overrideOnPrice(tier))
						{
							return true;
						}
						else if(tier.display())
						{
							if(tier.lastSourceDisplayed == null)
							{
								lastDisplayNet = "ERROR";
							}
							else
							{
								lastDisplayNet = tier.lastSourceDisplayed.netName;
							}
							return true;
						}
					}
				}
			}
		}
		catch (Throwable throwable)
		{
		}

		return false;
	}

	/**
	 * The fast ad is shown instead of the bidder only with a strictly higher price.
	 */
	private boolean fastAdOverride(double tierCPM)
	{
		if (fastAd != null)
		{
			double fastAdCPM = fastAd.getAdPrice();
			if (fastAdCPM > tierCPM)
			{
				return displayFastAd();
			}
		}

		return false;
	}

	/**
	 * Shows the bidder tier's ad unless the fast ad outbids it.
	 */
	private boolean tryBidderTier()
	{
		if (bidderTier != null)
		{
			double tierCPM = bidderTier.getAdPrice();

			if (fastAdOverride(tierCPM))
			{
				return true;
			}
			else if(bidderTier.display())
			{
				if(bidderTier.lastSourceDisplayed == null)
				{
					lastDisplayNet = "ERROR";
				}
				else
				{
					lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Only prices strictly below highestPrice count, so a tie with the winner is skipped. Example:
	 * highest 2.0, tiers at 2.0 and 1.5, backup at 1.8 gives 1.8.
	 */
	protected void findSecondHighest(double highestPrice)
	{
		double secAdPrice;

		try
		{
			double secondPrice = 0.0;

			if (tiers != null)
			{
				for (MWAdNetTier tier : tiers)
				{
					if (!tier.isAdReadyToDisplay())
					{
						continue;
					}

					secAdPrice = tier.getAdPrice();
					if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
					{
						secondPrice = secAdPrice;
					}
				}
			}

			if (backupSource != null)
			{
				secAdPrice = backupSource.getAdPrice();
				if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
				{
					secondPrice = secAdPrice;
				}
			}

			if (belowFloorModule != null)
			{
				secAdPrice = belowFloorModule.getAdPrice();
				if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
				{
					secondPrice = secAdPrice;
				}
			}

			if (fastAd != null)
			{
				secAdPrice = fastAd.getAdPrice();
				if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
				{
					secondPrice = secAdPrice;
				}
			}

			if ((bidderTier != null) && (bidderTier.otherSources != null))
			{
				for (MWAdNetAdapter source : bidderTier.otherSources)
				{
					secAdPrice = source.getAdPrice();
					if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
					{
						secondPrice = secAdPrice;
					}
				}
			}

			secondHighestAdPrice = secondPrice;
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}
	}

	/**
	 * Adds one display and revenue / 1000 to the per-type totals. Example: revenue 2.5 adds
	 * 0.0025. The double is stored as raw long bits because SharedPreferences has no double type,
	 * and the first revenue time is set once.
	 */
	protected void handleRevenueTracking(AdTypes type, double revenue) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			String key = "ADS_DISPLAYED_" + type.name();
			String revKey = "ADS_REVENUE_" + type.name();

			int currentCount = prefs.getInt(key, 0);
			double currentRev = Double.longBitsToDouble(prefs.getLong(revKey, 0));

			editor.putInt(key, currentCount + 1);
			editor.putLong(revKey, Double.doubleToRawLongBits(currentRev + (revenue / 1000.0)));

			// Set first revenue date if not set
			if (prefs.getLong("FIRST_REVENUE_DATE", 0) == 0) {
				editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
			}

			editor.apply();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A null type sums the counters of every AdTypes value.
	 */
	public int getTotalAdsDisplayed(AdTypes type) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
			if (type != null) {
				return prefs.getInt("ADS_DISPLAYED_" + type.name(), 0);
			} else {
				int total = 0;
				for (AdTypes at : AdTypes.values()) {
					total += prefs.getInt("ADS_DISPLAYED_" + at.name(), 0);
				}
				return total;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}

	/**
	 * Same as above for revenue, decoding each stored long back into a double.
	 */
	public double getTotalAdsRevenue(AdTypes type) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
			if (type != null) {
				return Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + type.name(), 0));
			} else {
				double total = 0;
				for (AdTypes at : AdTypes.values()) {
					total += Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + at.name(), 0));
				}
				return total;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}

	/**
	 * Landscape lays the house-ad body out horizontally, any other orientation vertically; it does
	 * nothing unless a house ad is showing.
	 */
	private void switchOrientation(int newOrientation)
	{
		try
		{
			if (internalAdShowing)
			{
				LinearLayout bodyLayout = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
				if (bodyLayout != null)
				{
					if (newOrientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						bodyLayout.setOrientation(LinearLayout.HORIZONTAL);
					}
					else
					{
						bodyLayout.setOrientation(LinearLayout.VERTICAL);
					}
				}
			}
		}
		catch (Throwable throwable) {}
	}

	/**
	 * Scans the installed package list for an exact name; any failure counts as not installed.
	 */
	private boolean isInstalled(String packageName)
	{
		try
		{
			PackageManager packageManager   = activity.getPackageManager();
			List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
			for (int i = 0; i < packageInfoList.size(); i++)
			{
				PackageInfo pi = packageInfoList.get(i);
				if (pi.packageName != null)
				{
					if (pi.packageName.equals(packageName))
					{
						return true;
					}
				}
			}
		}
		catch (Throwable throwable)
		{
		}
		return false;
	}

	/**
	 * The result is cached after the first call. It checks the hosts file for two ad network
	 * names, then, except on one manufacturer, looks for any package from ADBLOCKEAPPS.
	 */
	private boolean isAdBLocking()
	{
		if (adBlockCalled)
		{
			return adBlock;
		}
		adBlockCalled = true;

		try
		{
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				if (line.contains("admob") || line.contains("mopub"))
				{
					adBlock = true;
					return true;
				}
			}
			bufferedReader.close();
		}
		catch (Throwable throwable)
		{
		}

		try
		{
			if (Build.MANUFACTURER.equalsIgnoreCase("lenovo"))
			{
				// Lenovo devices are not checked for ad-blocking apps
				return false;
			}

			for (String appName : ADBLOCKEAPPS)
			{
				if (isInstalled(appName))
				{
					adBlock = true;
					return true;
				}
			}
		}
		catch (Throwable t)
		{
		}

		adBlock = false;
		return false;
	}

	/**
	 * The slot is the one about to be shown. Before the first ad the seconds since start are sent
	 * instead of the real-ad count.
	 */
	private void addEventParams(HashMap<String, String> event)
	{
		event.put("Slot", String.valueOf(adsShown + 1));
		if (adParams.getCountry() != null)
		{
			event.put("Country", adParams.getCountry());
		}
		else
		{
			event.put("Country", "99");
		}
		if (adsShown > 0)
		{
			event.put("RealAds", String.valueOf(realAds));
		}
		else
		{
			event.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
		}

		event.put("AdBlock", String.valueOf(isAdBLocking()));

		event.put("Android", Build.VERSION.RELEASE);

		event.put("AdParams", adParams.status);
	}

	/**
	 * Reads the game's legacy house-ad info at the rotating index, wrapped at getMaxInternalAds.
	 * It needs at least 4 entries: image id, click URL, tracking URL and alternate URL. Example:
	 * max 3 and index 3 reads index 0.
	 */
	protected boolean getInternalInfo()
	{
		boolean gotIt = false;

		if (internalAdNbr >= mwActivity.getMaxInternalAds())
		{
			internalAdNbr = 0;
		}

		ArrayList<String> internalAdInfo = mwActivity.getInternalAdInfo(internalAdNbr);
		if ((internalAdInfo != null) && (internalAdInfo.size() >= 4))
		{
			try
			{
				internalAdNbr++;

				currentInternalImageID = Integer.parseInt(internalAdInfo.get(0));
				currentInternalURL = internalAdInfo.get(1);
				currentInternalKochavaURL = internalAdInfo.get(2);
				backupInternalURL = internalAdInfo.get(3);

				gotIt = true;
			}
			catch (Throwable e)
			{
				internalAdNbr = 0;
			}
		}

		if (!gotIt)
		{
			internalAdNbr = 0;
		}

		return gotIt;
	}

	private boolean displayNewStyleInternalAd()
	{
		try
		{
			String creative = null;
			String clickurl = null;
			String lcreative = null;

			demoAd = 0;

			try
			{
				// The rotation index survives restarts through preferences.
				internalAdNbr = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE).getInt("internalAdNbr", 0);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			// Example: 3 creatives and a stored index of 3 wrap to 0; a negative stored index also
			// becomes 0.
			if ((internalAdNbr >= internalCreative.size()) || (internalAdNbr < 0))
			{
				internalAdNbr = 0;
			}

			if (internalAdNbr < internalCreative.size())
			{
				clickurl = newInternalClickURL.get(internalAdNbr);

				currentInternalURL = clickurl;
			}

			// Tablets use the tablet creative lists; empty entries fall back to the portrait
			// creative, and the landscape one falls back to the chosen creative.
			if (tablet)
			{
				if (internalCreativeTablet.size() > 0)
				{
					creative = internalCreativeTablet.get(internalAdNbr);
				}
				if (internalCreativeTabletLandscape.size() > 0)
				{
					lcreative = internalCreativeTabletLandscape.get(internalAdNbr);
				}
			}
			else
			{
				if (internalCreative.size() > 0)
				{
					creative = internalCreative.get(internalAdNbr);
				}
				if (internalCreativeLandscape.size() > 0)
				{
					lcreative = internalCreativeLandscape.get(internalAdNbr);
				}
			}

			if ((creative == null) || (creative.isEmpty()))
			{
				creative = internalCreative.get(internalAdNbr);
			}

			if ((lcreative == null) || (lcreative.isEmpty()))
			{
				lcreative = creative;
			}

			if (clickurl == null)
			{
				log("no click url for internal ad");
				return false;
			}

			internalDisplayTime = System.currentTimeMillis();
			// Marked before launching the activity, so the owning activity's pause and stop only
			// touch the banner tier.
			setNoStartStop();

			Intent internalAdIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
			internalAdIntent.putExtra("creative", creative);
			internalAdIntent.putExtra("lcreative", lcreative);
			internalAdIntent.putExtra("clickurl", clickurl);
			internalAdIntent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
			internalAdIntent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
			internalAdIntent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
			internalAdIntent.putExtra("advertisingid", deviceAdvertisingID);
			internalAdIntent.putExtra("demoad", demoAd);
			activity.startActivity(internalAdIntent);
			lastDisplayNet = "Internal";

			internalAdShowing = true;
			// The next index is stored right away, so the following launch shows the next
			// creative.
			internalAdNbr++;

			SharedPreferences.Editor editor = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE).edit();
			editor.putInt("internalAdNbr", internalAdNbr).apply();
			editor.apply();

			if (!isNetAvail())
			{
				try
				{
					logEvent("IntAdNoNet");
				}
				catch (Throwable t)
				{
				}
			}
			else
			{
				HashMap<String, String> event = new HashMap<String, String>();
				addEventParams(event);
				logEvent("IntAd", event);
			}

			lastAdTime = SystemClock.uptimeMillis();

			storeLastAdNet("Internal", "D");

			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * Shows the next internal video from the bundled list, counting it as a rewarded impression
	 * and restarting the rewarded gap.
	 */
	public boolean displayInternalRewardedAd()
	{
		log("displayInternalRewardedAd");
		displayAdCalled = true;
		internalClick = false;

		if (internalRewardedAds == 0)
		{
			return false;
		}

		if ((internalVideoCreative == null) ||
				(internalVideoCreative.size() <= 0))
		{
			return false;
		}

		try
		{
			// Pre-increment with wrap. Example: 2 videos and a stored index of 1 plays video 0,
			// and a stored index of -1 also plays video 0.
			if (++internalVideoNbr >= internalVideoCreative.size())
			{
				internalVideoNbr = 0;
			}

			if (internalVideoNbr >= internalVideoCreative.size())
			{
				return false;
			}

			String clickurl = internalVideoClickURL.get(internalVideoNbr);
			String creative = internalVideoCreative.get(internalVideoNbr);

			currentInternalURL = clickurl;

			if ((creative == null) ||
					(creative.isEmpty()) ||
					(clickurl.isEmpty()))
			{
				log("error displaying internal rewarded video");
				return false;
			}

			internalDisplayTime = System.currentTimeMillis();
			setNoStartStop();

			Intent internalAdIntent = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);
			internalAdIntent.putExtra("creative", creative);
			internalAdIntent.putExtra("clickurl", clickurl);
			internalAdIntent.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));
			internalAdIntent.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));
			activity.startActivity(internalAdIntent);

			internalVideoShown = true;
			lastDisplayNet = "InternalVideo";
			storeLastAdNet("InternalVideo", "D");

			adWasDisplayed = true;
			internalAdShowing = true;
			internalVideoShowing = true;

			incNextSlot(AdTypes.REWARDED);

			SharedPreferences.Editor editor = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE).edit();
			editor.putInt("internalVideoNbr", internalVideoNbr).apply();
			editor.apply();

			lastAdTimeReward = SystemClock.uptimeMillis();

			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * Launches the house-ad activity with only the demo question type, counting it like a house-ad
	 * display.
	 */
	private boolean showInternalDemo()
	{
		internalDisplayTime = System.currentTimeMillis();
		setNoStartStop();

		Intent internalAdIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
		internalAdIntent.putExtra("demoad", demoAd);
		activity.startActivity(internalAdIntent);

		internalAdShowing = true;
		internalAdNbr++;

		if (!isNetAvail())
		{
			try
			{
				logEvent("IntAdNoNet");
			}
			catch (Throwable t)
			{
			}
		}
		else
		{
			HashMap<String, String> event = new HashMap<String, String>();
			addEventParams(event);
			logEvent("IntAd", event);
		}

		lastAdTime = SystemClock.uptimeMillis();

		storeLastAdNet("Internal", "D");

		return true;
	}

    protected void getFBToken() {
        try {
            // From the main thread the token lookup runs on the AsyncTask executor; from other
            // threads it runs inline. Tokens containing ':' or ',' are logged as critical errors.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FBToken = BidderTokenProvider.getBidderToken(MWAdNetController.this.activity);
                            if (FBToken != null) {
                                if (FBToken.contains(":")) {
                                    logCriticalError("FBToken contains :", null);
                                }
                                if (FBToken.contains(",")) {
                                    logCriticalError("FBToken contains ,", null);
                                }
                            } else {
                                log("FBToken is null");
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            } else {
                FBToken = BidderTokenProvider.getBidderToken(activity);
                if (FBToken != null) {
                    if (FBToken.contains(":")) {
                        logCriticalError("FBToken contains :", null);
                    }
                    if (FBToken.contains(",")) {
                        logCriticalError("FBToken contains ,", null);
                    }
                } else {
                    log("FBToken is null");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*
     *    remember how much time the banner should be displayed for
     */

    public void setBannerRefreshTime(int secs) {
        // A value of 99999000 locks the refresh time; otherwise the minimum is 3 s. Example: 2
        // becomes 3000 ms, and a manual value overrides the params from then on.
        if (bannerRefreshTime == 99999000) return;  // refresh time is locked at this value
        hasBannerRefreshTimeBeenSet = true;
        bannerRefreshTime =  Math.max(secs, 3) * 1000;
    }

    /**
     * Marks the round of the given tier, bidder or waterfall, as unfinished again and clears the
     * post-bid delay of every bidder source.
     */
    protected void clearPostBid(MWAdNetTier tier) {
        try {
            if (tier != null) {
                if (tier.bidder)
                    bidderFinished = false;
                else
                    waterfallFinished = false;
            }
            if (bidderTier != null && bidderTier.otherSources != null) {
                for (int i = 0; i < bidderTier.otherSources.size(); i++) {
                    MWAdNetAdapter adapter = bidderTier.otherSources.get(i);
                    adapter.clearPostBidDelay();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();;
        }
    }

    /**
     * Once both the waterfall and the bidder rounds are done, each bidder source is told to cut
     * its post-bid wait short.
     */
    private void checkRequestsFinished() {
        if (bidderTier != null) {
            bidderFinished = bidderTier.requestsFinished;
        }

        if (waterfallFinished && bidderFinished) {
            try {
                if (bidderTier != null && bidderTier.otherSources != null) {
                    for (int i = 0; i < bidderTier.otherSources.size(); i++) {
                        MWAdNetAdapter adapter = bidderTier.otherSources.get(i);
                        adapter.preemptPostBid();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Called when the bidder round ends, so that the post-bid check can run.
     */
    protected void bidderRequestsFinished() {
        bidderFinished = true;
        checkRequestsFinished();
    }

    /**
     * True while the bidder round is unfinished and some enabled bidder source has refreshOpt 1
     * and no post-bid delay.
     */
    protected boolean anyRefresh() {
        if (bidderTier != null && bidderTier.otherSources != null) {
            if (bidderTier.requestsFinished) {
                return false;
            }
            for (int i = 0; i < bidderTier.otherSources.size(); i++) {
                MWAdNetAdapter adapter = bidderTier.otherSources.get(i);
                if (adapter != null && adapter.enabled && adapter.refreshOpt == 1 && adapter.postBidDelay == 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * House ads in order: demo question, new-style activity ad, then the legacy layout ad. Every
     * path that succeeds advances the interstitial slot.
     */
    protected boolean displayInternal() {
        try {
            log("displayInternal");
            demoAd = 0;
            internalClick = false;
            if (internalAds == 0) return false;
            if (displayInternalDemo()) {
                lastDisplayNet = "Internal Demo";
                incNextSlot(AdTypes.INTERSTITIAL);
                return true;
            }

            if (newStyleInternalAd) {
                boolean rc = displayNewStyleInternalAd();
                if (rc) incNextSlot(AdTypes.INTERSTITIAL);
                return rc;
            }

            if (!getInternalInfo()) return false;

            if (currentInternalURL.startsWith("market://details?id=")) {
                String packageID = currentInternalURL.substring(currentInternalURL.indexOf("=") + 1);
                if (isInstalled(packageID)) {
                    lastAdTime = 0;
                    logEvent("IntAdHidden");
                    log("internal ad not shown, app is installed");
                    return false;
                }
            }
            internalDisplayTime = System.currentTimeMillis();
            internalAdShowing = true;
            // The legacy path replaces the activity's content view with the game's house-ad layout
            // and sets the button image.
            activity.setContentView(mwActivity.getInternalAdLayout());
            ImageButton button = activity.findViewById(mwActivity.getInternalAdButton());
            if (button != null)
                button.setImageResource(currentInternalImageID);
            switchOrientation(activity.getResources().getConfiguration().orientation);
            lastDisplayNet = "Internal";
            if (isNetAvail()) {
                HashMap<String, String> params = new HashMap<>();
                addEventParams(params);
                logEvent("IntAd", params);
            } else {
                try {
                    logEvent("IntAdNoNet");
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            try {
                // Any failure while setting up the layout runs the game's skip action and reports
                // no ad.
                mwActivity.internalAdSkipAction(null);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
            return false;
        }
        lastAdTime = SystemClock.uptimeMillis();
        storeLastAdNet("Internal", "D");
        incNextSlot(AdTypes.INTERSTITIAL);
        return true;
    }

    /**
     * Asks for gender first, then the age range, each up to allowedDemoAsks times with the counts
     * stored. It never runs on Android 8.0, offline, or once both answers are known.
     */
    private boolean displayInternalDemo() {
        try {
            if (!allowDemoAds) return false;
            if (allowedDemoAsks < 1) return false;
            if (mwGender != null && mwAgeRange != null) return false;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) return false;
            if (!isNetAvail()) return false;
            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                demoAd = 1;
                genderAskCount++;
                SharedPreferences preferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("MWGenderAskCount", genderAskCount);
                editor.commit();
                return showInternalDemo();
            } else if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
                demoAd = 2;
                ageAskCount++;
                SharedPreferences preferences = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("MWAgeAskCount", ageAskCount);
                editor.commit();
                return showInternalDemo();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Only the first click of a house ad is sent as a click event; reportClick runs on every
     * click.
     */
    public void internalAdClick() {
        if (!internalClick) addSWClickEvent("interstitial", null);
        internalClick = true;
        reportClick(null);
    }

    public void internalAdDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
    }

    /**
     * A dismissed internal video is handled as a dismissal followed by a reward.
     */
    public void internalVideoDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
        adRewarded(null);           // reward the user
    }

    /**
     * Makes both this controller and the game skip their normal pause and stop handling while the
     * app's own ad activity is in front.
     */
    protected void setNoStartStop() {
        adStopStart = true;
        mwActivity.setNoStartStop();
    }

    protected View getBanner(Activity activity) {
        try {
            if (null == bannerTier) return null;
            return bannerTier.getBanner(activity);
        } catch (Throwable t) {
            logCriticalError("Exception in getBanner", t);
            return null;
        }
    }

    protected void clearBanner() {
        try {
            if (bannerTier != null) bannerTier.clearBanner();
        } catch (Throwable t) {
            logCriticalError("Exception in clearBanner", t);
        }
    }

    public boolean getNative(Activity activity, ACNativeAdRequest acNativeAdRequest) {
        try {
            if (null == nativeTier) return false;
            return nativeTier.getNative(activity, acNativeAdRequest);
        } catch (Throwable t) {
            logCriticalError("Exception in getNative", t);
            return false;
        }
    }

    /*
     *   returns the rewarded tier names ordered by ascending priority
     */

    public synchronized List<String> getRewardedTierNames() {
        // Example: tiers a, b and c with priorities 5, 1 and 5 return b, a, c. Equal priorities
        // keep insertion order, and putting a key twice into the LinkedHashMap does not duplicate
        // it.
        LinkedHashMap<String, MWAdNetTier> sortedRewardedAdTiers = new LinkedHashMap<>();
        ArrayList<Integer> priorities = new ArrayList<>();
        if (rewardedAdTiers != null) {
            for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
                priorities.add(entry.getValue().priority);
            }
            Collections.sort(priorities, (aInt1, aInt2) -> aInt1.compareTo(aInt2));
            for (Integer integer : priorities) {
                for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
                    if (entry.getValue().priority == integer) {
                        sortedRewardedAdTiers.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return new ArrayList<String>(sortedRewardedAdTiers.keySet());
    }

    /**
     * Static hooks for the internal ad activities; they do nothing when no controller exists.
     */
    protected static void internalDismissed() {
        if (_instance != null) _instance.internalAdDismiss();
    }

    protected static void internalVideoDismissed() {
        if (_instance != null) _instance.internalVideoDismiss();
    }

    protected static void internalAdClicked() {
        if (_instance != null) _instance.internalAdClick();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onLowMemory() {

    }

    public HashMap<String, MWAdNetAdapter> getSourcesByName() {
        return sourcesByName;
    }

    public Boolean getNewDay() {
        return newDay;
    }

    public Activity getActivity() {
        return activity;
    }

    public AdParams2 getAdParams() {
        return adParams;
    }

    public ArrayList<MWAdNetAdapter> getSources() {
        return sources;
    }

    public int getAdsShown() {
        return adsShown;
    }

    public int getRealAds() {
        return realAds;
    }

    public int getMinAdTime() {
        return minAdTime;
    }

    /**
     * A stored 4-character string is kept. Otherwise GDPR users get ccpaNotSet, COPPA gets
     * ccpaOptOut and everyone else ccpaOptIn, and the new value is saved.
     */
    public String createCCPAPrivacyString(boolean coppaEnabled) {
        String ccpa = loadCCPA();
        if (ccpa == null || ccpa.length() != 4) {
            if (subjectToGDPR) {
                ccpaPrivacyString = "1---";
            }
            else if (coppaEnabled) {
                ccpaPrivacyString = "1YYN";
            }
            else {
                ccpaPrivacyString = "1YNN";
            }
            saveCCPA();
        }
        else {
            ccpaPrivacyString = ccpa;
        }
        return ccpaPrivacyString;
    }

    /**
     * Returns the cached string, loading it from preferences on first use; it may still be null.
     */
    public String getCCPAPrivacyString() {
        if (ccpaPrivacyString == null) {
            ccpaPrivacyString = loadCCPA();
        }
        return ccpaPrivacyString;
    }

    /**
     * Under GDPR only ccpaNotSet is stored. Otherwise the opt-out value is stored and every
     * enabled source flagged noSale is taken out of service once sources are processed.
     */
    public void optOutCCPASaleOfData() {
        log("optOutCCPASaleOfData");
        if (subjectToGDPR) {
            ccpaPrivacyString = "1---";
            saveCCPA();
            return;
        }
        else if (ccpaPrivacyString != null && !ccpaPrivacyString.equals("1YYN")) {
            ccpaPrivacyString = "1YYN";
            saveCCPA();
        }
        try {
            if (sourcesProcessed) {
                for (MWAdNetAdapter adapter : sources) {
                    if (adapter.enabled && adapter.noSale) {
                        takeSourceOutOfService(adapter);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }
    /**
     * Under GDPR only ccpaNotSet is stored; otherwise the opt-in value is stored when it is not
     * already current.
     */
    public void optInCCPASaleOfData() {
        log("optInCCPASaleOfData");
        if (subjectToGDPR) {
            ccpaPrivacyString = "1---";
            saveCCPA();
        }
        else if (ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YNN")) {
            ccpaPrivacyString = "1YNN";
            saveCCPA();
        }
    }

    /**
     * Written both to the default shared preferences, where loadCCPA reads it, and to the
     * activity's own preferences, each with commit.
     */
    private void saveCCPA() {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
            editor.commit();
            editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
            editor.commit();
        }catch (Throwable t) {
            logCriticalError("problem saving CCPA string", t);
        }
    }

    private String loadCCPA() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return sharedPref.getString("IABUSPrivacy_String", null);
    }

    /**
     * Both Amazon bidder helpers do nothing, or return null, when no amazonBidderAdapter was
     * configured.
     */
    void requestAmazonBid() {
        if (amazonBidderAdapter != null) amazonBidderAdapter.requestAmazonBid();
    }
    String getAmazonKeywords(double price) {
        if (amazonBidderAdapter != null) return amazonBidderAdapter.getAmazonKeywords(price);
        return null;
    }

    /**
     * Example: with slotInterstitial 1, the first interstitial sets the impression depth to 1 and
     * the next slot becomes 2.
     */
    public void incNextSlot(AdTypes adTypes) {
        switch (adTypes) {
            case INTERSTITIAL:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, slotInterstitial++);
                break;
            case REWARDED:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, slotRewarded++);
                break;
            case BANNER:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, slotBanner++);
                break;
            case NATIVE:
                MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, slotNative++);
                break;
        }
    }

    /**
     * Returns the slot the next ad of that type will use, without changing it.
     */
    public int getNextSlot(AdTypes adTypes) {
        switch (adTypes) {
            case INTERSTITIAL:
                return slotInterstitial;
            case REWARDED:
                return slotRewarded;
            case BANNER:
                return slotBanner;
            case NATIVE:
                return slotNative;
        }
        return 0;
    }

    /**
     * The MWCallback notifications from the event service are only logged.
     */
    @Override
    public void onMWIDReceived(String s) {
        log("MWID: " + s);
    }

    @Override
    public void onSuccess() {
        log("MWID Success");
    }

    @Override
    public void onError() {
        log("MWID Error");
    }
}
