package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback
{
    public enum AdTypes
    {
        INTERSTITIAL,
        REWARDED,
        BANNER,
        NATIVE
    }

    // test control
    protected boolean verifyMode = false;

    public int adsShown;
    protected int internalAds;          // number of normal ads to display between each internal
    private int realAds;                // to tell how many aren't just the same internal ads over and over

    // Ad Parameters and setting
    public static AdParams2 adParams;
    private boolean adNetInit;
    protected int adDelayTime;               // ms time to delay showing the ad from request
    private String adparams_build = null;

    private boolean displayAdCalled;

    // control variables
    protected boolean adWasDisplayed;
    private boolean adWasDismissed;

    // ad waterfall info
    protected ArrayList<MWAdNetTier> tiers;
    protected MWAdNetAdapter backupSource;              // used when nothing else is available
    protected MWAdNetAdapter fastAd;
    protected boolean internalVideoShown;               // internally displayed video (no waterfall)
    private boolean internalClick;                      // for clicks on button internal rewarded ad
    protected MWAdNetTier rewardedTier;                 // the tier that gave us the last rewarded (for some funcs)
    protected MWAdNetTier offerwallTier;
    private String lastDisplayNet;                       // name of last interstitial ad network displayed

    // price tracking of the participating adapters
    private boolean hasMWXBidderAd;
    private double highestMWXBidPrice;
    private double highestPrice;
    private boolean highestPriceIsPostbid;
    private double secondPrice;
    private double secondPriceNonPostbid;

    // for rewarded ads
    private int minAdTimeReward;                        // in ms
    public boolean ready;
    private boolean _canActivateReward = false;
    private boolean _startRequestProcess = false;
    protected List<String> rewardedTiersThatHaveCalledActivate;

    // Application
    protected MWActivity mwActivity;
    protected Activity activity;
    protected Handler handler;
    String appName;

    // ad display limits
    private int minAdTime;              // in ms
    protected long lastAdTime;          // last time we DISPLAYED an interstitial time
    protected long lastAdTimeReward;

    // Utilities
    protected AudioManager audio;

    // MWES
    private boolean mwesControl;
    private String swTable;
    public String deviceAdvertisingID;
    private Integer mwesTimeout;
    private Integer mwesBatchSize;
    private Integer mwesContinueDelay;

    // MAX mediation
    public boolean maxMediation = false;
    private boolean bidderTimer = false;
    protected MWAdNetBidderTier bidderTier;
    protected MWAdNetBelowFloor belowFloorModule;

    // ad quality SDK
    private String isaq;
    private boolean aqInit = false;
    // ad quality user ID
    protected static String isaqID;

    // ad quality user ID, created once and stored in preferences
    protected static String getISAQID( Activity act )
    {
        try
        {
            SharedPreferences sp = act.getSharedPreferences( "MWAds", Context.MODE_PRIVATE );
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
        try
        {
            // The key must be at least 3 characters long.
            if (isaq == null) return;
            if (isaq.length() < 3) return;
            if (aqInit) return;

            if (isNetDisabled( "isaq" ))
            {
                log( "isaq disabled" );
                return;
            }

            log( "Starting ad quality" );
            // This is set before initialising, so a failed init is not retried.
            aqInit = true;

            if (MWXSettings.context == null) MWXSettings.context = activity;
            // set up user id
            getISAQID( activity );
            ISAdQualityConfig.Builder b = new ISAdQualityConfig.Builder();
            // user id
            if (isaqID != null && isaqID.length() > 0) b.setUserId( isaqID );
            b.setTestMode( false );
            b.setLogLevel( ISAdQualityLogLevel.INFO );
            ISAdQualityConfig config = b.build();
            IronSourceAdQuality.getInstance().initialize( activity, isaq, config);
            IronSourceAdQuality.getInstance().setUserConsent( true );
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private void storeAdparamsBuild()
    {
        if (adparams_build == null)
        {
            return;
        }

        // Builds shorter than 20 characters are skipped, so the "0" default is never stored.
        if (adparams_build.length() < 20)
        {
            return;
        }

        // The name is everything before "-ver". A build without that marker is not stored.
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
        log( "processParams" );

        adparams_build = adParams.getBuild();
        // A missing build becomes "0", which storeAdparamsBuild then skips because it is too
        // short.
        if (adparams_build == null) adparams_build = "0";

        JSONObject options = adParams.getSectionObject( "Options" );
        if (options != null) processOptions( options );
        JSONArray disable = adParams.getSectionArray( "Disable" );
        if (disable != null) processDisable( disable );

        // get the ad source library first
        JSONArray sources = adParams.getSectionArray( "Sources" );
        // Without Sources nothing else is set up: no tiers, backup, MWES or ad quality.
        if (sources == null)
        {
            logConfigError( "No Sources found" );
            return;
        }
        processSources( sources );

        // get the desired tiers
        JSONArray t = adParams.getSectionArray( "Tiers" );
        if (t == null)
        {
            logConfigError( "No Tiers found" );
        }
        else
        {
            processTiers( t );
        }

        // handle the backup source
        JSONArray b = adParams.getSectionArray( "Backup" );
        if (b == null)
        {
            log( "No Backup source found" );
        }
        else
        {
            processBackup( b );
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
            // MWES is initialised at most once per process. Later calls only refresh the
            // advertising ID.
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
            // If init fails, events fall back to the service's default table.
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
            // The backup is checked against the disable list only after it has been parsed.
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
     * Waterfall order: tiers, then below floor if it beats the bidder tier, then the bidder tier,
     * then below floor if it beats the backup, then the backup, below floor at any price, and the
     * fast ad. Internal ads come last. Every success stamps lastAdTime and adsShown, but only
     * network ads add to realAds.
     */
    private boolean privateDisplayAd(boolean nofill) {
        log("privateDisplayAd");
        // Offline, only an internal ad can be shown, and it does not count towards realAds.
        if (!isNetAvail()) {
            log("no network for displayAd");
            if (displayInternal()) {
                lastAdTime = SystemClock.uptimeMillis();
                adsShown++;
                return true;
            }
            return false;
        }
        silence();

        try {
            // Price tracking is reset on every display attempt so that prices from an earlier call
            // never take part in this one.
            highestMWXBidPrice = 0;
            highestPrice = 0;
            secondPrice = 0;
            secondPriceNonPostbid = 0;
            highestPriceIsPostbid = false;
            hasMWXBidderAd = false;

            if (tiers != null && tiers.size() > 0) {
                for (MWAdNetTier tier : tiers) {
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

        // As a last network option, below floor is tried whatever its price.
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

        // Internal ads are due once internalAds <= adsShown + 1. For example, internalAds 3 and
        // adsShown 2 qualifies.
        if (internalAds <= (adsShown + 1))
        {
            // bidderTimer lets at most one delayed bidder request (5 s) be pending from here.
            if (!bidderTimer) {
                log("need to request bidder ads");
                bidderTimer = true;
                handler.postDelayed( StartBidderTierTask, 5000);
            }
            // The internal ad is shown here only when nofill is set. continueAdDisplay passes
            // false and does its own internal fallback.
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
     * Folds one adapter into the price tracking. Null, disabled, not-ready, rewarded, banner and
     * native adapters are ignored, as are non-positive prices.
     */
    private void handleParticipatingAdapters(MWAdNetAdapter adapter) {
        if (adapter != null && adapter.enabled && adapter.isAdReady() && !adapter.rewarded && !adapter.banners && !adapter.nativeAds) {
            double adapterPrice = adapter.getAdPrice();
            if (adapterPrice > 0) {
                // MWX bidders are also tracked on their own, so their best bid is known apart from
                // the overall highest price.
                if (adapter.netName.contains("MWX") && adapter.bidder) {
                    hasMWXBidderAd = true;
                    if (adapterPrice > highestMWXBidPrice) {
                        highestMWXBidPrice = adapterPrice;
                    }
                }
                // Prices are ranked in the order adapters are visited. The second non-postbid
                // price only changes when a non-postbid highest is pushed down, or when a
                // non-postbid adapter lands in second place. Example: 2.0 postbid, then 3.0
                // non-postbid, gives highest 3.0 non-postbid, second 2.0 and second non-postbid 0.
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
     * Returns the whole seconds left in the interstitial gap, truncated. Example: minAdTime 30000
     * with 12500 ms elapsed gives 17. When only the rewarded gap is blocking, the result is 0 even
     * though isTimeForAd is false.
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
     * Both gaps are measured with uptimeMillis, which does not advance during deep sleep. The
     * rewarded gap only applies when minAdTimeReward > 0.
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
     * s is in seconds. Only the interstitial gap is checked; minAdTime and the rewarded gap are
     * ignored.
     */
    public boolean isTimeForAd( int s )
    {
        long ms = SystemClock.uptimeMillis();
        if (ms - lastAdTime < s * 1000 )
            return false;
        return true;
    }

    /**
     * Looks only at tier current adapters, the backup and the bidder tier. The fast ad, below
     * floor and internal ads are not considered, so this can return false while displayAd would
     * still show something.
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
     * On success this records the network and advances the interstitial slot. The caller stamps
     * lastAdTime and the counters.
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
        // The audio service is fetched lazily. If that fails, it stays null and is tried again on
        // the next call.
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

        // A positive adDelayTime defers the display and returns true at once. adWasDisplayed then
        // stays false until the delayed task runs.
        if (adDelayTime <= 0)
        {
            // the normal display call
            if (!privateDisplayAd( false ))
            {
                // This fallback shows an internal ad after the waterfall fails. It counts in
                // adsShown but not in realAds.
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
        log("displayAd");
        // Flags are cleared before any early return so callers never read the state of a previous
        // ad.
        adWasDisplayed = false;
        adWasDismissed = false;

        if (checkTime && !isTimeForAd())
        {
            log("displayad: not time for ad");
            return false;
        }

        return continueAdDisplay();
    }

    public boolean displayAdTime(int s )
    {
        log("displayAd");
        adWasDisplayed = false;
        adWasDismissed = false;

        if (!isTimeForAd( s ))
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

    protected boolean displayOfferwall()
    {
        if (offerwallTier == null) return false;
        if (!isNetAvail()) return false;
        adWasDismissed = false;
        adWasDisplayed = offerwallTier.display();
        // displayAdCalled follows the offerwall result rather than being forced true.
        displayAdCalled = adWasDisplayed;
        return adWasDisplayed;
    }

    protected String getLastDisplayAdNetworkName()
    {
        // Before any interstitial is shown, this returns "(None)".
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
        // The rewarded state is reset only after the ready check.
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

        // A null name selects the highest tier. The tier is stored before the network check, so
        // the last-source getters follow it even when offline.
        rewardedTier = retrieveRewardedTier( null );
        if (rewardedTier == null) return false;

        if (!isNetAvail())
        {
            log("no network unable to display rewarded");
            return false;
        }

        displayAdCalled = true;

        adWasDisplayed = rewardedTier.displayRewardedAd();
        // A failure is logged as a rewarded no-fill. A success clears the internal flags so the
        // getters report the network source.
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
        // Internal videos take precedence over whatever the tier last displayed.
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
        if (!ready)
        {
            log("isRewardedAdAvailable not ready");
            return false;
        }

        // This uses the tier from the last lookup, not the highest tier. If no lookup has happened
        // yet, it returns false before any activation.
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
        if (!ready)
        {
            log("isRewardedAdAvailable not ready");
            return false;
        }

        // This replaces rewardedTier, so later calls without a name use this tier.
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
     * This is one-shot. The highest tier's request is started 100 ms later, and only when
     * _startRequestProcess is set.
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

    protected void activateReward( String name )
    {
        log("activateReward: " + name);
        // The name is recorded once, duplicates are ignored, and this happens even before ready.
        // Until then nothing is activated.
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

}
