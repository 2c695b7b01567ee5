package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks,
		MWCallback {

	String appName;    // app name from the options
	String appURL;     // app url from the options
	protected boolean testMode;            // true if user is in test mode
	protected boolean verifyMode;        // true if user is in verify mode
	protected HashMap<String, String> disabledNets;  // list of disabled ad networks
	public static AdParams2 adParams;
	protected MWAdNetAdapter fastAd;    // the fast-ad mechanism
	protected int bmwl;
	protected boolean analytics;
	protected ArrayList<MWAdNetTier> tiers;        // the list of Tiers that make up this controller
	protected MWAdNetTier bannerTier;    // the Tier that does banners
	protected MWAdNetTier nativeTier;    // the Tier that does native
	protected MWAdNetTier offerwallTier;    // the Tier that does offerwall
	protected MWAdNetBidderTier bidderTier; // specially formatted Tier that is used for bidding
	protected boolean chartboostBidding;    // someone is bidding with chartboost
	protected boolean digitalTurbineBidding;
	protected boolean unityBidding;
	protected boolean rvBidding;
	protected boolean vungleBidding;
	protected boolean ironSourceBidding;
	public boolean maxMediation;
	protected MWAmazonBidderAdapter amazonBidderAdapter; // only one allowed in the system.  if not NULL then it was configured.
	protected ArrayList<MWAdNetAdapter> backups;    // the list of backup ad networks
	protected MWAdNetAdapter backupSource;    // the default backup ad source
	protected boolean admobBackgroundInit;    // user activated admob background init option
	protected boolean alwaysFinishActivitiesOptionEnabled;    // true if always finish activities Settings option is active
	protected int adDelayTime;
	protected boolean noSupportAlert;
	protected int winloss;
	protected boolean admobHybrid;
	protected int MWXFullCache;
	protected int BMFullCache;
	protected boolean MAXActive;
	protected boolean haveISM;
	protected boolean ismSegment;
	protected int unityDisplayTimeout;
	protected Activity activity;
	protected int internalAds;
	protected int defaultInternalAds;
	private boolean MWX2;
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private int allowedDemoAsks;
	private int internalRewardedAds;
	private boolean mwesBackground;
	private Integer mwesBatchSize;
	private Integer mwesContinueDelay;
	private Integer mwesTimeout;
	private boolean rvDeactivateAfterDisplay;
	private int waterfallEndDelay;
	private MWUID2Manager uid2Manager;
	private ArrayList<MWAdNetAdapter> sources; // megalist of all the sources in the system
	private HashMap<String, MWAdNetAdapter> sourcesByName; // sources indexed by name
	private boolean sourcesProcessed;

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
			// Existing lists are reused, so sources from an earlier call stay and their names
			// count as duplicates.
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
					// A non-object array element gives a null jObj, which also lands here and is
					// logged as a source with no class.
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

				// MWX2 is only set by processOptions, so the V1 to V2 renaming happens only if
				// options were processed before sources.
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
					// Any failure here skips the entry: no such class, a class that is not an
					// MWAdNetAdapter, or a constructor that throws.
					Class<?> cls = Class.forName("com.cyreno.advertising." + className);

					// create an instance of the class named in the adNetParams

					adNetSource = (MWAdNetAdapter) cls.newInstance();

					adNetSource.declaredClassName = declaredClassName;
				} catch (Throwable t) {
					logConfigError("class not found, com.cyreno.advertising." + className);
					continue;
				}

				// A missing "name" throws out of this loop into the outer catch, so no later
				// source in the array is read.
				String name = jObj.getString("name");

				// A repeated name is skipped and the first definition kept; a repeat of the backup
				// source's name is skipped without an error.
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

				// FCA sources never go into sources or sourcesByName; processFCA alone decides
				// whether they are used.
				if (adNetSource.FCA == 1) {

					if (adNetSource.unusable) {          // if FCA can't even initialize, don't mark other FCA sources as usable
						continue;
					}

					if (processFCA(adNetSource)) {
						FCAFlag = true;
					}
					continue;
				}

				if (!adNetSource.unusable) {
					sources.add(adNetSource); // have a good source.  Add it to the list.
				}

				// The first usable Amazon bidder is kept; later ones are logged but stay in
				// sources.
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


			// Removes the saved fast-ad file when fastAd exists but no FCA source was accepted in
			// this pass.
			if (fastAd != null && !FCAFlag) {
				deleteFCAConfig();    // user was fastAd, but either is disabled, or not needed anymore
			}

			belowFloorModule = new MWAdNetBelowFloor(this, new JSONObject(), testMode);

		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processSources");
		}

		// Set even when parsing threw part way through.
		sourcesProcessed = true;
	}

	/**
	 * Any failure reading the global setting counts as off.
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

    private int minAdTime;            // min ms time between ad request that are allowed to come fresh from an ad source
    private int minAdTimeReward;      // min ms time between a rewarded ad request that is allowed to come fresh from an ad source
    protected int deadmanTime;          // deadman time in ms

	private boolean hasBannerRefreshTimeBeenSet;
	protected int bannerRefreshTime;
	private boolean ac2Events;
	private int swEvents;
	private List<String> eventList;

	protected MWAdNetBelowFloor belowFloorModule;

	private HashMap<String, String> soundOffDSPs;

	private void processDSPSoundOff(JSONArray jsonArray) {

		// An empty array leaves soundOffDSPs null, as processOptions left it.
		if (jsonArray.length() == 0) return;

		soundOffDSPs = new HashMap<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String dsp = jsonArray.getString(i);
				// Lowercased with Locale.US so keys do not depend on the device locale; the map is
				// used as a set.
				soundOffDSPs.put(dsp.toLowerCase(Locale.US), "");
			} catch (Throwable t) {
				continue;
			}
		}
	}

	private void processOptions(JSONObject jObj) {
		log("processOptions");

		try {

			// Seconds to ms with a floor of 6 s: the default 20 gives 20000.
			minAdTime = getPositiveIntParam(jObj, "minadtime", 20) * 1000;
			if (minAdTime < 6000) {
				log("minadtime cannot be < 6");
				minAdTime = 6000;
			}

			// Default 0 means no minimum for rewarded requests.
			minAdTimeReward = getPositiveIntParam(jObj, "minadtimereward", 0) * 1000;

			deadmanTime = getPositiveIntParam(jObj, "deadman", 62) * 1000;

			// Only level 2 turns analytics on; nothing here turns it off.
			int analyticsModeLevel = getPositiveIntParam(jObj, "analytics", 0);

			if (analyticsModeLevel == 2) {
				analytics = true;
			}

			// defaultInternalAds keeps the configured value while internalAds may change later.
			defaultInternalAds = internalAds = getPositiveIntParam(jObj, "internalads", 1);
			internalRewardedAds = getPositiveIntParam(jObj, "internalrewardedads", 1);

			adDelayTime = getPositiveIntParam(jObj, "addelaytime", 0);
			// Raised to 250 only when the system always-finish-activities option is on.
			if (adDelayTime < 250) {
				if (alwaysFinishActivitiesOptionEnabled) {
					adDelayTime = 250;
					log("adDelayTime override");
				}
			}

			// Minutes, where 0 disables; 1 to 14 become 15, so 15 gives 900000 ms.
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
			    // Read from the static adParams, not from jObj.
			    allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
			}

			// A manually set refresh time wins; values below 5, including 0, fall back to 25,
			// giving 25000 ms.
			if (!hasBannerRefreshTimeBeenSet) {
				// Only take the web delivered auto-refresh rate if we didn't manually set one.
				// Minimum auto-refresh rate is 5 seconds.
				bannerRefreshTime = getPositiveIntParam(jObj, "bannerrefreshtime", 25);
				if (bannerRefreshTime < 5) bannerRefreshTime = 25;
				bannerRefreshTime *= 1000;
			}

            //parse for sound off disabled DSP's
            JSONArray dspsArray = null;
            // Cleared first so that options without "dspsoundoff" drop any earlier list.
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
			// appName is never null after this; a missing name becomes "".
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

			// Only ever set to true here; a later config cannot clear it.
			if (getPositiveIntParam(jObj, "activatereward", 0) == 1) {
				_canActivateReward = true;
			}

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

			// "sweventslist" is only read when "swevents" is 0; it must be comma separated with no
			// brackets, and items are not trimmed.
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
				isaq = jObj.getString("isaq2");
			} catch (Throwable e) {
				isaq = null;
			}

			// mwx delay option
			try {
				// A missing or non-integer "mwxdelay" resets the delay to 0.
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

			waterfallEndDelay = getPositiveIntParam(jObj, "waterfalldelay", 0);
			if (waterfallEndDelay > 0) {
				waterfallEndDelay *= 1000;
			}

			// option to force MRAID v2
			if (getPositiveIntParam(jObj, "forcemraid2", 0) == 1) {
				// Only sets MRAID 2.0; a 0 leaves the current value.
				MWXSettings.activeMRAID = "2.0";
			}

			if (getPositiveIntParam(jObj, "downloadomscript", 0) == 1) {
				MWX2OMManager.downloadOMScript = true;
			}

			// Null when absent, which is kept apart from a configured value.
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
			// Both keys must be present and uid2Manager must exist, or UID2 stays inactive.
			String sUID2SubId = jObj.getString("uid2subid");
			String sUID2PubKey = jObj.getString("uid2pubkey");

			if ((sUID2SubId != null) && (sUID2PubKey != null) && (uid2Manager != null)) {
				uid2Manager.activate(sUID2SubId, sUID2PubKey);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	private void processTiers(JSONArray tiersArray) {

		log("processTiers");

		try {

			// Only the tier list is rebuilt; if the banner, native, bidder or offerwall tier is
			// already set, a later one is rejected.
			tiers = new ArrayList<MWAdNetTier>();

			// Starts below any priority so the first tier is always accepted; an out-of-order tier
			// is only warned about and still added.
			int priority = -1;

			for (int i = 0; i < tiersArray.length(); i++) {

				JSONObject jTier = tiersArray.optJSONObject(i);

				try {
					MWAdNetTier tier = new MWAdNetTier(this, jTier);

					if (tier.unusable) {
						continue;
					}

					// Checked in this order, so a tier with several flags is used only for the
					// first one that matches.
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
							MWAdNetBidderTier.cleanupAdapters(tier);
							MWAdNetBidderTier nt = new MWAdNetBidderTier(tier);
							// An unusable bidder leaves bidderTier null, so a later bidder tier
							// can still fill it.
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
						// index is the tier's position in tiers.
						tier.index = this.tiers.size() - 1;
					}
				} catch (Throwable t) {
					// A tier whose construction throws is logged and skipped; the other tiers
					// still load.
					logConfigError(t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processTiers");
		}
	}

	private long reinitializePeriod;    // reinitialize period in ms

	private boolean _canActivateReward = false;
	protected boolean mwxReduceCache;
	private String isaq;

	private void saveFCAConfig(MWAdNetAdapter adNet) {

		// Deletes the previous file first so only the current adapter's params remain.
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

	protected int backupIdx;                // index into backups

	private void processBackup(JSONArray backupArray) {

		log("processBackup");

		// backups is rebuilt, but a backupSource already chosen is kept as the default.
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

                // A source used by a Tier is rejected, and any default backup chosen so far is
                // dropped.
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
					backupTestSource.requestSlotMin = 0;
					backupTestSource.requestSlotMax = 0;
					logConfigError( backupTestSource.sourceName + " backup source cannot use requestslot");
				}



				if (backupTestSource.netName.equals("MAX")) {
					MAXActive = true;
				}

				backups.add( backupTestSource );

				if (firstBackup == null) {
					firstBackup = backupTestSource;
				}

			}
		} catch (Throwable t) {
			// A non-string entry ends the loop; the fallback below still runs.
			logConfigError("Exception processBackup");
		}

		// With no configured default, the first accepted backup becomes the default.
		if (backupSource == null) {
			backupSource = firstBackup;
		}

		if (backupSource != null) {
			backupSource.backup = true;
		}
	}

	private String getAppVersion() {

		try {

			Context context = activity.getApplicationContext();

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return info.versionName;

		} catch (Throwable t) {}

		// Fallback when the package version cannot be read.
		return "0";
	}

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

				if (version.startsWith("acv.") && "3.4.7".equals(version.substring(4))) {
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

	private void verifyMAXGuardrails() {
		if (sources == null) return;

		// Cleared on every call, even when MAX mediation is off.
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

                // Removal waits until the loop over sources has finished, so taking a source out
                // of service cannot disturb that iteration.
                if ( activateRemoveSources != null) {
					for (MWAdNetAdapter n : activateRemoveSources) {
						takeSourceOutOfService(n);
					}
				}
            }

		} catch (Throwable t) {
		}

		// Cleared even after an exception so the next run starts empty.
		activateRemoveSources = null;
	}
}
