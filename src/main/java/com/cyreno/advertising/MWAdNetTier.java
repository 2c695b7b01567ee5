/*
 * Runs one tier of ad sources built from a JSON config object. The constructor reads the tier's
 * type flag, geo and device filters, caps and threshold prices. It then resolves named sources
 * into a weighted list and an ordered backfill list, and stamps each adapter with the tier's type.
 * For interstitial, rewarded and offerwall tiers, startRequests tries a weighted pick first and
 * then walks the backfill, and requestError and adExpired advance that walk; rewarded tiers also
 * drive a separate bidder adapter and a postbid adapter. Banner tiers run a request and refresh
 * loop that reschedules itself on the controller's handler, and native tiers walk their sources
 * for each request. Session and daily caps gate requests and displays, and the daily count is kept
 * in shared preferences under the tier name.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetTier
{
    /**
     * Type flags read from the config. processParams accepts at most one of rewarded, bidder,
     * nativeAds, offerwall and banners, and a tier with none of them counts as a normal tier in
     * isNormalTier.
     */
    protected boolean            rewarded;
    protected boolean            bidder;
    protected boolean            nativeAds;
    protected boolean            offerwall;
    protected boolean            banners;

    /**
     * Set when the geo, device, level, special, priority, type or tracking rules exclude the tier;
     * processParams and the constructor stop as soon as it becomes true.
     */
    public    boolean            unusable;
    /**
     * Holds the result of the last startRequests call made through startRewardTierRequest.
     */
    public    boolean            activated;

    protected JSONObject         config;
    protected MWAdNetController  controller;
    /**
     * Adapter whose pending request or ready ad the tier currently owns. display, the price and
     * floor queries and the error and expiry callbacks all read it, and it is cleared once its ad
     * is shown or its request fails.
     */
    protected MWAdNetAdapter     currentAdapter;
    /**
     * requestNextBackfill compares each backfill entry with this field so it skips the adapter the
     * weighted pick already tried, clearing it after one skip.
     */
    protected MWAdNetAdapter     weightAdapter;   // current choice of toplevel weighted selection
    /**
     * Native source that getNative or nativeFail asked for an ad most recently; nativeFail uses it
     * to skip the same adapter when it moves down the backfill.
     */
    protected MWAdNetAdapter     currentNativeSource;
    /**
     * Sources with positive weight, in config order. Each entry's weightLimit is the running total
     * of weights up to and including that entry, and findSourceByWeight depends on this, so any
     * removal must rebuild the totals as removeAdapter does.
     */
    protected ArrayList<MWTierSource>   sources;
    protected String             name;
    /**
     * Marks how the last source was picked: U when none was found, W for a weighted pick, B for
     * backfill.
     */
    protected String             select;
    protected int                priority;
    protected int                totalWeight;
    /**
     * Index in backfill of the adapter last requested. A value of -1 means the backfill walk for
     * the current request cycle has not started, and requestNextBackfill resumes at this index
     * plus one.
     */
    protected int                backfillPosition;
    protected ArrayList<MWAdNetAdapter> backfill;
    protected boolean            requestInProgress;
    /**
     * True only while startRequests runs, so that a requestError raised during the weighted
     * preRequest does not start its own backfill walk.
     */
    protected boolean            noBackfillOnError;
    /**
     * True while requestNextBackfill loops, so that a requestError raised by a preRequest inside
     * the loop does not start a second, nested walk.
     */
    protected boolean            iteratingBackfill;
    protected boolean            inGeo;
    protected boolean            inDevice;
    protected boolean            selectedByBackfill;
    /**
     * Set just before a banner adapter's getBanner call and cleared by either banner callback;
     * setBannerTimeout arms the timer only while it is true.
     */
    private   boolean            waitingForBannerRequest;
    /**
     * Set by onStop and cleared by onStart; while true, both banner request paths return at once.
     */
    private   boolean            stopped;

    /**
     * Container view handed to the app. It is created once by getBanner and reused, and each
     * loaded banner's view is swapped into it.
     */
    protected FrameLayout        appBannerView;
    /**
     * Banner adapter with a request in flight. bannerLoaded and bannerLoadFailed ignore callbacks
     * from any other adapter, and bannerLoaded moves this adapter into currentBannerSource.
     */
    protected MWAdNetAdapter     nextBannerSource;
    protected MWAdNetAdapter     currentBannerSource;
    /**
     * Next position to try in the banner backfill walk. It is reset to 0 when a banner loads and
     * when the walk reaches the end of the list.
     */
    private   int                bannerBackfillIdx;

    /**
     * Set when requestNewBanner starts a refresh cycle; bannerLoaded measures the fill time from
     * it, and the backfill walk checks it against the refresh time.
     */
    private long                 bannerRequestStartTime;
    private long                 bannerRefreshStartTime;
    private long                 bannerActualRefresh;
    private boolean              bannersActive;
    /**
     * Lower bound for the scheduled refresh delay. It starts at 5000 ms and bannerLoaded raises it
     * to 10000 ms once a refresh cycle is seen to finish too quickly.
     */
    private long                 bannerLowestRefresh;
    /**
     * Number of banner responses, success or failure, in the current refresh cycle; bannerLoaded
     * uses it to shorten the next refresh delay.
     */
    private int                  bannerRequests;
    /**
     * Activity from the latest getBanner call; it is passed to adapters' getBanner and is used to
     * post banner callbacks back to the UI thread.
     */
    private Activity             bannerActivity;
    /**
     * Backfill position of the native source now being asked; -1 means the weighted pick was used.
     */
    private int                  nativeBackfillIndex;

    /**
     * Banner source whose precached price can take the place of a backfill entry during the banner
     * walk; set by processBannerBidSource.
     */
    private MWAdNetAdapter       bannerBidAdapter;
    /**
     * Number of outstanding bidder waits in a non-rewarded tier. When it drops back to zero,
     * decrementPostBidWait may start lastLookAdapter.
     */
    protected int                postBidWaitCount;
    /**
     * Last-look adapter kept in the backfill. processBackfill sets it only when the backfill also
     * holds another source with a postbid delay.
     */
    public  MWAdNetAdapter       lastLookAdapter;

    /**
     * Counts the sources tried before the first rewarded fill; requestError and requestSuccess
     * increase it only while timeToGetFirstReward is still 0.
     */
    private int                  firstRewardCount;
    private long                 timeToGetFirstReward;

    // rewarded bidder variables
    private  MWAdNetAdapter      rvBidAdapter;
    /**
     * Rewarded postbid source. It is kept out of the backfill, and checkForRVPostbid starts it
     * only once the bidder and the waterfall have settled.
     */
    private  MWAdNetAdapter      rvPostbidAdapter;
    /**
     * Price returned by getAdPrice when no adapter has a positive price; thresholdprice sets it
     * first and a matching country entry in thresholdprices overrides it.
     */
    private  double thresholdPrice;

    /**
     * True when rewardedbidsource chose this tier's bidder, which stops processBackfill from
     * choosing one out of the backfill.
     */
    private boolean              rvBidSelected;
    /**
     * Set when the bidder's request fails, so that checkForRVPostbid no longer waits for the
     * bidder.
     */
    private boolean              rvBidRequestError;
    /**
     * Set when the rewarded waterfall runs out of sources, so that checkForRVPostbid no longer
     * waits for currentAdapter.
     */
    private boolean              rvWaterfallFinish;

    /**
     * Static, so it is shared by every tier. Once any tier has read a rewardedbidsource list,
     * processBackfill in tiers parsed afterwards no longer picks a bidder out of its backfill.
     */
    private static boolean       RVBidderConfigured;
    /**
     * Adapter whose preDisplay succeeded most recently; display resets it to null first, so after
     * a failed display it stays null.
     */
    protected MWAdNetAdapter     lastSourceDisplayed;

    protected int                index;

    private static final int     MINLEVEL = 8;    // minimum supported level
    private static final int     MAXLEVEL = 11;   // maximum supported level

    // tier pacing based frequency capping
    protected int                savedDailyDisplays;
    /**
     * Displays in this session. The session cap is checked against this count alone, and the daily
     * cap against it plus savedDailyDisplays.
     */
    protected int                displays;
    protected int                sessionCap;
    protected int                dailyCap;
    /**
     * Held in milliseconds; processParams converts it from the configured seconds.
     */
    protected int                minAdTime;
    /**
     * Uptime in milliseconds of the last successful display through display(); startRequests uses
     * it to pace interstitial requests.
     */
    protected long               lastAdTime;

    protected double getThresholdPrice()
    {
        return this.thresholdPrice;
    }

    /**
     * Writes a debug line tagged with the tier name, only when the controller's logging flag is
     * on.
     */
    protected void log(String msg)
    {
        if (MWAdNetController.logging)
            Log.d("MWAdNetTier",name+": "+msg);

    }

    /**
     * The config must contain a string name; if it is missing, getString throws and the
     * constructor turns that into a RuntimeException. When the tier stays usable and has a daily
     * cap, the saved daily count is loaded, or reset to zero and stored when the controller
     * reports a new day. Preference errors are swallowed and leave the count at zero.
     */
    public MWAdNetTier(MWAdNetController ctlr, JSONObject adNets)
    {
        super();

        this.controller = ctlr;
        this.select = "U";

        this.config = adNets;
        // Created before processParams so that findSourceByWeight has a generator however the tier
        // is later used.
        this.rand = new Random();
        String s = null;

        try
        {
            s = adNets.getString("name");
            this.name = s;
        }
        catch (Throwable t)
        {
            throw new RuntimeException("Exception getting Tier name");
        }

        if (s == null)
        {
            throw new RuntimeException("Missing Tier name");
        }

        // Set before processParams because parsing leaves the backfill walk untouched and the
        // first request cycle must see it as not started.
        this.backfillPosition = -1;
        bannerLowestRefresh = 5000;
        processParams(adNets);

        if (unusable)
            return;

        if (dailyCap > 0)
        {
            try
            {
                SharedPreferences sp = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
                if (controller.getNewDay() == true)
                {
                    savedDailyDisplays = 0;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(this.name + "TDailyDisplays", 0);
                    editor.commit();
                }
                else
                {
                    this.savedDailyDisplays = sp.getInt(this.name + "TDailyDisplays", 0);
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * True only when none of the five type flags is set; processParams guarantees that at most one
     * of them is set.
     */
    protected boolean isNormalTier()
    {
        return !rewarded && !banners && !bidder && !nativeAds && !offerwall;
    }

    /**
     * Posted by startRewardTierRequestDelay. It first removes any other pending posts of itself
     * from the handler, so several delayed starts collapse into one request.
     */
    private  Runnable 	 StartRewardedTierTask = new Runnable() {
        public void run() {
            try { controller.handler.removeCallbacks(StartRewardedTierTask); } catch (Throwable t) { }
            startRewardTierRequest();
        }
    } ;

    /**
     * Returns def when the key is missing or holds no int. A negative value is logged as a config
     * error but still returned. For example, priority -1 comes back as -1, which processParams
     * then treats the same as a missing priority.
     */
    protected int getPositiveIntParam(JSONObject obj, String prm, int def)
    {
        try
        {
            int val;
            val = obj.getInt(prm);

            if (val < 0)
                this.controller.logConfigError("negative value for "+prm+" Tier:"+this.name);
            return val;
        }
        catch (Throwable t)
        {
            return def;
        }
    }

    /**
     * Order matters here. The geo filters run first and may end parsing, then the level, special
     * and priority checks, then the caps and the single-type rule, then prices, device filters,
     * the tracking limit, bid sources, sources and finally backfill. This way the type flags are
     * set before source compatibility is checked, and a rewardedbidsource bidder is known before
     * the backfill is read.
     */
    protected final void processParams(JSONObject adnets)
    {
        int x;
        JSONArray ary;

        try
        {
            // ingeo is read before exgeo so that processExGeo can see inGeo and reject a config
            // that uses both.
            ary = adnets.getJSONArray("ingeo");
        }
        catch (Throwable t)
        {
            ary = null;
        }

        if (ary != null)
            processInGeo(ary);

        try
        {
            ary = adnets.getJSONArray("exgeo");
        }
        catch (Throwable t)
        {
            ary = null;
        }

        if (ary != null)
            processExGeo(ary);


        if (unusable)
            return;

        // Tiers whose level is above MAXLEVEL (11) are dropped. For minlevel, 0 means not set, and
        // values 1 through 7 drop the tier.
        x = getPositiveIntParam(adnets, "level", 0);
        if (x > MAXLEVEL)
        {
            this.log("level > max level supported, Tier not used");
            this.unusable = true;
            return;
        }

        x = getPositiveIntParam(adnets, "minlevel", 0);
        if (x > 0 && x < MINLEVEL)
        {
            this.log("minlevel < min level supported, Tier not used");
            this.unusable = true;
            return;
        }

        // Any positive special value makes the tier unusable.
        x = getPositiveIntParam(adnets, "special",0);
        if (x > 0)
        {
            this.log("Tier does not support special value");
            this.unusable = true;
            return;
        }

        // A missing priority comes back as -1 here, the same as an explicit -1, and both drop the
        // tier.
        x = getPositiveIntParam(adnets, "priority",-1);
        if (x == -1)
        {
            this.controller.logConfigError("Missing priority Tier: "+this.name);
            this.unusable = true;
            return;
        }
        this.priority = x;

        this.sessionCap = getPositiveIntParam(adnets, "sessioncap", 0);
        this.dailyCap = getPositiveIntParam(adnets, "dailycap",0);
        // Converted to milliseconds; a configured 30 becomes 30000.
        this.minAdTime = getPositiveIntParam(adnets, "minadtime",0) * 1000;
        // Only 0 and 1 are accepted for rewarded, and any other value, such as 2, makes the tier
        // unusable.
        x = getPositiveIntParam(adnets, "rewarded", 0);

        if (x == 1)
        {
            this.rewarded = true;
        }
        else if (x != 0)
        {
            this.controller.logConfigError("Invalid rewarded param Tier: "+this.name);
            this.unusable = true;
            return;
        }

        // process feature flags in tier
        int tierFeatureCount =  x;

        // tierFeatureCount starts at 1 for a rewarded tier. The other flags count only when they
        // are exactly 1, and other values are ignored. For example, rewarded=1 together with
        // banner=1 gives a count of 2 and drops the tier.
        x = getPositiveIntParam(adnets, "banner", 0);
        if (x == 1)
        {
            this.banners = true;
            tierFeatureCount++;
        }
        x = getPositiveIntParam(adnets, "native", 0);
        if (x == 1)
        {
            this.nativeAds = true;
            tierFeatureCount++;
        }
        x = getPositiveIntParam(adnets, "bidder", 0);
        if (x == 1)
        {
            this.bidder = true;
            tierFeatureCount++;
        }

        x = getPositiveIntParam(adnets, "offerwall", 0);
        if (x == 1)
        {
            this.offerwall = true;
            tierFeatureCount++;
        }

        if (tierFeatureCount > 1)
        {
            this.unusable = true;
            this.controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder, offerwall Tier: "+this.name);
            return;
        }

        // A thresholdprice that cannot be parsed is logged only when the string is not empty, and
        // thresholdPrice then stays 0.
        this.thresholdPrice = 0;
        String price="";
        try {
            price = adnets.getString("thresholdprice");
            if (price != null)
                this.thresholdPrice = Double.parseDouble(price);
        } catch (Throwable t) {
            if(price.length()>0){
                String msg = "The value ("+price+") of thresholdprice of tier ("+this.name+") is not a correct format";
                this.controller.logConfigError(msg);
            }
        }

        // a threshold price configured for the current country overrides the default
        try {
            // Entries for other countries are ignored, and when several entries match, the last
            // one wins.
            ary = adnets.getJSONArray("thresholdprices");
            if (ary != null)
                this.getAdPriceForTierByCountry(ary);
        } catch (Throwable t) {
        }

        try
        {
            ary = adnets.getJSONArray("indevice");
        }
        catch (Throwable t)
        {
            ary = null;
        }

        if (ary != null)
            processInDevice(ary);

        try
        {
            ary = adnets.getJSONArray("exdevice");
        }
        catch (Throwable t)
        {
            ary = null;
        }

        if (ary != null)
            processExDevice(ary);

        // A limit of 1 drops the tier when ad tracking is limited, and a limit of 2 drops it when
        // tracking is not limited; any other value has no effect.
        if (controller.limitAdTracking)
        {
            if (getPositiveIntParam(adnets, "limit", 0) == 1)
            {
                this.unusable = true;
                this.log("tier not usable: ad tracking limited");
                return;
            }
        }
        else
        {
            if (getPositiveIntParam(adnets, "limit", 0) == 2)
            {
                this.unusable = true;
                this.log("tier not usable: limited to LAT only");
                return;
            }
        }

        // Read only for banner tiers, and before sources and backfill.
        if (banners)
        {
            try
            {
                ary = adnets.getJSONArray("bannerbidsource");
            }
            catch (Throwable t)
            {
                ary = null;
            }

            if (ary != null)
                processBannerBidSource(ary);
        }

        // Read before backfill so that rvBidSelected and RVBidderConfigured are already set when
        // processBackfill decides whether to take a bidder out of the waterfall.
        if (rewarded)
        {
            try
            {
                ary = adnets.getJSONArray("rewardedbidsource");
            }
            catch (Throwable t)
            {
                ary = null;
            }

            if (ary != null)
                processRewardedBidSource(ary);
        }

        try
        {
            ary = adnets.getJSONArray("sources");
        }
        catch (Throwable t)
        {
            ary = null;
        }

        if (ary != null)
            processSources(ary);

        try
        {
            ary = adnets.getJSONArray("backfill");
        }
        catch (Throwable t)
        {
            ary = null;
        }

        if (ary != null)
            processBackfill(ary);

        if (this.rvBidAdapter != null)
            this.log("### rvBidAdapter="+this.rvBidAdapter.sourceName);

        if (this.rvPostbidAdapter != null)
            this.log("### rvPostbidAdapter="+this.rvPostbidAdapter.sourceName);
    }

    /**
     * Drops the tier when the device country matches any entry, ignoring case. Nothing is done
     * when the country is unknown, and the list is only logged as a config error when ingeo was
     * already applied. Entries that are not strings are skipped.
     */
    protected final void processExGeo(JSONArray exgeo)
    {
        String geo = controller.getAdParams().getCountry();
        if (geo == null)
            return;

        if (this.inGeo)
        {
            this.controller.logConfigError("cannot have exgeo with ingeo for Tier: "+this.name);
            return;
        }

        for (int x=0; x<exgeo.length(); x++)
        {
            try
            {
                String country = exgeo.getString(x);
                if (country.equalsIgnoreCase(geo))
                {
                    // we are in excluded country
                    unusable = true;
                    return;
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * The tier starts out unusable and becomes usable only on a match, ignoring case. An empty
     * list is logged and leaves the tier unusable. When the country is unknown, no filtering is
     * done at all.
     */
    protected final void processInGeo(JSONArray ingeo)
    {
        String geo = controller.getAdParams().getCountry();
        if (geo == null)
            return;

        this.inGeo = true;
        this.unusable = true;
        if (ingeo.length() == 0)
        {
            this.controller.logConfigError("ingeo contains no countries in Tier:"+this.name);
            return;
        }

        for (int x=0; x<ingeo.length(); x++)
        {
            try
            {
                String country = ingeo.getString(x);
                if (country.equalsIgnoreCase(geo))
                {
                    // we are IN country
                    this.unusable = false;
                    return;
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Compares Build.MODEL with each entry, ignoring case, and drops the tier on a match. Entries
     * that are not strings are skipped.
     */
    protected final void processExDevice(JSONArray exdevice)
    {
        String dev = Build.MODEL;
        if (dev == null)
            return;

        if (this.inDevice)
        {
            this.controller.logConfigError("cannot have exdevice with indevice Tier: "+this.name);
            return;
        }

        for (int x=0; x<exdevice.length(); x++)
        {
            try
            {
                String device = exdevice.getString(x);
                if (device.equalsIgnoreCase(dev))
                {
                    // we are in excluded device
                    this.unusable = true;
                    this.log("exdevice: unusable: "+dev);
                    return;
                }
            }
            catch (Throwable t)
            {
            }
        }

    }

    /**
     * Makes the tier usable only when Build.MODEL matches an entry. An empty list is logged and
     * leaves the tier usable, because inDevice and unusable are set only after that check.
     */
    protected final void processInDevice(JSONArray indev)
    {
        String dev = Build.MODEL;
        if (dev == null)
            return;

        if (indev.length() == 0)
        {
            this.controller.logConfigError("indevice contains no devices Tier:"+this.name);
            return;
        }

        this.inDevice = true;
        this.unusable = true;

        for (int x=0; x<indev.length(); x++)
        {
            try
            {
                String device = indev.getString(x);
                if (device.equalsIgnoreCase(dev))
                {
                    // we are IN device
                    this.unusable = false;
                    return;
                }
            }
            catch (Throwable t)
            {
            }
        }
        this.log("indevice: not useable: "+dev);
    }

    /**
     * Only logs a config error; the caller still adds the duplicate entry, so a repeated source
     * covers two weight ranges.
     */
    private void checkForDuplicateSource(MWAdNetAdapter adapter)
    {
        for (MWTierSource se: this.sources)
        {
            if (se.adapter == adapter)
            {
                this.controller.logConfigError("Tier "+this.name+" duplicate source: "+adapter.sourceName);
                break;
            }
        }
    }


    /**
     * Each entry must be an object with a name. Unknown names are logged and skipped, unusable
     * adapters are skipped silently, and adapters that do not fit the tier's type or are already
     * used for precache are logged and skipped. Accepted adapters get the tier's type flags and
     * are registered with addTier, but only those with a positive weight join sources. For
     * example, weights 30, 0 and 70 give two entries with limits 30 and 100.
     */
    private void processSources(JSONArray ary)
    {
        String sname;
        String s;

        this.sources = new ArrayList<MWTierSource>();

        for (int x=0; x<ary.length(); x++)
        {
            // An entry that is not an object yields null here; the exception it causes below is
            // caught and logged as a processing error.
            JSONObject src = ary.optJSONObject(x);

            try
            {
                s = src.getString("name");
                sname = s;
            }
            catch (Throwable t)
            {
                this.controller.logConfigError("Exception processing sources Tier: "+this.name);
                continue;
            }

            MWAdNetAdapter a = this.controller.getSourcesByName().get(sname);
            if (a == null)
            {
                this.controller.logConfigError("Tier: "+this.name+" cannot find source: "+sname);
                continue;
            }

            if (a.unusable)
                continue;

            if (this.banners && !a.supportsBanners())
            {
                this.controller.logConfigError("Tier "+this.name+" source does not support banners: "+a.sourceName);
                continue;
            }

            if (this.nativeAds && !a.supportsNative())
            {
                this.controller.logConfigError("Tier "+this.name+" source does not support native: "+a.sourceName);
                continue;
            }

            // In a bidder tier, a source that does not bid itself is accepted only when it has a
            // non-zero priceFloor.
            if (this.bidder && !a.supportsBidder() && a.priceFloor == 0.0)
            {
                this.controller.logConfigError("source in bidder tier without pricefloor source: "+a.sourceName);
                continue;
            }

            if (this.offerwall && !a.supportsOfferwall())
            {
                this.controller.logConfigError("Tier "+this.name+" source does not support offerwall: "+a.sourceName);
                continue;
            }

            if (a.usedForPrecache)
            {
                this.controller.logConfigError("Tier: "+this.name+" source: "+a.sourceName+" already used in bannerbidsource");
                continue;
            }

            // Called before the type flags are overwritten, so it compares the adapter's type from
            // an earlier tier with this one.
            checkSourceTier(a);

            a.rewarded = this.rewarded;
            a.banners = this.banners;
            a.nativeAds = this.nativeAds;
            a.bidder = this.bidder;
            a.offerwall = this.offerwall;
            // Runs before addTier. The first time an adapter meets this tier its name warnings are
            // logged, and later calls for the same pair return early.
            checkSource(a);
            a.addTier(this);

            if (a.netName.equals("MAX"))
                this.controller.MAXActive = true;

            // A missing weight gives 0, so the source is registered with the tier but is never
            // picked by weight.
            int weight = getPositiveIntParam(src, "weight", 0);
            if (weight > 0)
            {
                if (weight > 100)
                    this.controller.logConfigError("Tier "+this.name +" source "+a.sourceName+" weight > 100");

                this.totalWeight += weight;
                MWTierSource se = new MWTierSource(a, weight, this.totalWeight);

                this.checkForDuplicateSource(a);
                this.sources.add(se);
            }
        }
        // A total above 130 is only logged; the weights keep working, because findSourceByWeight
        // rolls against the actual total.
        if (this.totalWeight > 130)
            this.controller.logConfigError("Tier "+this.name+" weight="+this.totalWeight);

    }

    /**
     * Logs warnings from name and setting checks only and never rejects the source. It returns
     * early when the adapter already lists this tier, so the warnings appear once per pair.
     */
    private void checkSource(MWAdNetAdapter adr)
    {
        if (adr.tiers != null)
        {
            if (adr.tiers.contains(this))
                return; // already checked so no duplicate warnings
        }

        if (adr instanceof MWAmazonBidderAdapter)
            this.controller.logConfigError("Tier "+this.name+" Source " + adr.sourceName + " - MWAmazonBidderAdapter is not allowed in any tier");

        if (!this.rewarded)
            if (adr.sourceName.toUpperCase().contains(" RWD"))
                this.controller.logConfigError("Tier "+this.name+" Source " + adr.sourceName + " - possible rewarded source in non rewarded tier");

        if (!this.banners)
            if (adr.sourceName.toUpperCase().contains(" BAN"))
                this.controller.logConfigError("Tier "+this.name+" Source " + adr.sourceName + " - possible banner source in non banner tier");

        if (this.banners)
            if (adr.refreshOpt > 0)
                this.controller.logConfigError("Tier "+this.name+" Source " + adr.sourceName + " - refresh source in banner tier");

        if (this.banners)
            if (adr.postBidDelay > 0)
                this.controller.logConfigError("Tier "+this.name+" Source " + adr.sourceName + " - postbid source in banner tier");

        if (this.rewarded || this.banners)
            if (adr.sourceName.toUpperCase().contains("INT"))
                this.controller.logConfigError("Tier "+this.name+" Source " + adr.sourceName + " - possible interstitial source in rewarded or banner tier");

    }

    /**
     * Logs a conflict when the adapter already belongs to another tier whose type flags differ
     * from this tier's. An adapter with no tiers yet, or one already in this tier, passes.
     */
    private void checkSourceTier(MWAdNetAdapter adr)
    {
        if (adr.tiers == null || adr.tiers.size() == 0 || adr.tiers.contains(this))
            return; // no conflict

        if (adr.rewarded != this.rewarded ||
            adr.nativeAds != this.nativeAds ||
            adr.banners != this.banners ||
            adr.bidder != this.bidder ||
            adr.offerwall != this.offerwall)
        {
            this.controller.logConfigError(adr.sourceName + " is configured in more than 1 type of tier");
        }

    }

    /**
     * Builds the ordered backfill list with the same checks as processSources. Rewarded tiers may
     * also take out one postbid adapter and one bidder, which then stay out of the list. Any
     * exception stops the remaining entries from being read.
     */
    private void processBackfill(JSONArray ary)
    {
        String sname;

        // no weights here
        MWAdNetAdapter adrLastLook = null;
        // Set when the backfill holds a source with a postbid delay that is not the last-look
        // source; lastLookAdapter is kept only when this is true.
        boolean        postBidFound = false;

        this.backfill = new ArrayList<MWAdNetAdapter>();

        for (int x=0; x<ary.length(); x++)
        {
            try
            {
                sname = ary.getString(x);

                MWAdNetAdapter a = this.controller.getSourcesByName().get(sname);
                if (a == null)
                {
                    this.controller.logConfigError("Tier: "+this.name+" cannot find source: "+sname);
                    continue;
                }

                if (a.unusable)
                    continue;

                if (this.banners && !a.supportsBanners())
                {
                    this.controller.logConfigError("Tier "+this.name+" source does not support banners: "+a.sourceName);
                    continue;
                }

                if (this.nativeAds && !a.supportsNative())
                {
                    this.controller.logConfigError("Tier "+this.name+" source does not support native: "+a.sourceName);
                    continue;
                }

                if (this.bidder && !a.supportsBidder() && a.priceFloor == 0.0)
                {
                    this.controller.logConfigError("source in bidder tier without pricefloor source: "+a.sourceName);
                    continue;
                }

                if (this.offerwall && !a.supportsOfferwall())
                {
                    this.controller.logConfigError("Tier "+this.name+" source does not support offerwall: "+a.sourceName);
                    continue;
                }

                if (a.usedForPrecache)
                {
                    this.controller.logConfigError("Tier: "+this.name+" source: "+a.sourceName+" already used in bannerbidsource");
                    continue;
                }

                checkSourceTier(a);

                a.rewarded = this.rewarded;
                a.banners = this.banners;
                a.nativeAds = this.nativeAds;
                a.bidder = this.bidder;
                a.offerwall = this.offerwall;
                checkSource(a);
                a.addTier(this);

                if (a.netName.equals("MAX"))
                    this.controller.MAXActive = true;

                // The first postbid source in a rewarded tier leaves the list. Any later one is
                // logged and then goes on through the checks below, so it can still become the
                // bidder or join the backfill.
                if (this.rewarded && a.postBidDelay > 0)
                {
                    // we found a postbid source
                    if  (this.rvPostbidAdapter == null)
                    {
                        rvPostbidAdapter = a;
                        continue;   // postbid sources do not go in waterfall
                    }
                    else
                    {
                        this.controller.logConfigError("Tier "+this.name + " only 1 active postbid source allowed source="+a.sourceName);
                    }
                }

                // A bidder is taken only when the controller's rvBidding is on and no
                // rewardedbidsource chose one, here or in any tier. A higher supportsRVBidder
                // score replaces the held bidder, which then drops into the backfill at this
                // point. For example, scores 1 then 2: the first is held, and the second replaces
                // it and pushes the first into the list. An equal or lower score joins the
                // backfill as usual.
                if (this.rewarded && this.controller.rvBidding && !rvBidSelected)
                    if (!RVBidderConfigured  && a.supportsRVBidder() > 0)
                    {
                        if (this.rvBidAdapter == null)
                        {
                            rvBidAdapter = a;
                            continue;   // rvBidAdapter is kept out of the waterfall
                        }
                        else
                        {
                            if (a.supportsRVBidder() > this.rvBidAdapter.supportsRVBidder())
                            {
                                this.backfill.add(this.rvBidAdapter);   // previous bidder falls back into the waterfall
                                rvBidAdapter = a;
                                continue;   // rvBidAdapter is kept out of the waterfall
                            }
                        }
                    }

                // Only the first last-look source is kept, and only when it has a postbid delay.
                // Such a source stays in the backfill; one without a delay, or any second
                // last-look source, is left out.
                if (a.lastLook == 1)
                {
                    if (adrLastLook == null)
                    {
                        if (a.postBidDelay > 0)
                            adrLastLook = a;
                        else
                        {
                            this.controller.logConfigError("Tier "+this.name + " has a last look adapter without a value for refdel (required)");
                            continue;
                        }
                    }
                    else
                    {
                        this.controller.logConfigError("Tier "+this.name + " has multiple last look sources specified");
                        continue;
                    }
                }
                else
                {
                    if (a.postBidDelay > 0)
                    {
                        // we found a postbid source
                        postBidFound = true;
                    }
                }


                this.backfill.add(a);
            }
            catch (Throwable t)
            {
                this.controller.logConfigError("Exception processing backfill Tier: "+this.name);
                return;
            }
        }

        // Without another postbid source in the list, the last-look flag is cleared and the
        // adapter stays as an ordinary backfill entry.
        if (adrLastLook != null)
        {
            if (postBidFound)
                this.lastLookAdapter = adrLastLook;
            else
                adrLastLook.lastLook = 0;
        }
    }

    /**
     * Takes the first usable entry that supports banners and banner precache as bannerBidAdapter,
     * then returns. An exception on one entry is printed and the next entry is tried.
     */
    private void processBannerBidSource(JSONArray ary)
    {
        String sname;

        for (int x=0; x<ary.length(); x++)
        {
            try
            {
                sname = ary.getString(x);

                MWAdNetAdapter a = this.controller.getSourcesByName().get(sname);
                if (a == null)
                {
                    this.controller.logConfigError("Tier: "+this.name+" cannot find source: "+sname);
                    continue;
                }

                if (a.unusable)
                    continue;

                if (!a.supportsBanners())
                {
                    this.controller.logConfigError("Tier "+this.name+" source does not support banners: "+a.sourceName);
                    continue;
                }

                if (!a.supportsBannerPrecache())
                {
                    this.controller.logConfigError("Tier "+this.name+" source does not support bannerbidsource: "+a.sourceName);
                    continue;
                }

                checkSourceTier(a);

                a.banners = this.banners;
                checkSource(a);
                a.addTier(this);
                this.bannerBidAdapter = a;
                return;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Sets the shared RVBidderConfigured flag even when no entry is accepted. The first usable
     * entry with a supportsRVBidder score of at least 1 becomes this tier's bidder.
     */
    private void processRewardedBidSource(JSONArray ary)
    {
        String sname;
        RVBidderConfigured = true;

        for (int x=0; x<ary.length(); x++)
        {
            try
            {
                sname = ary.getString(x);

                MWAdNetAdapter a = this.controller.getSourcesByName().get(sname);
                if (a == null)
                {
                    this.controller.logConfigError("Tier: "+this.name+" cannot find source: "+sname);
                    continue;
                }

                if (a.unusable)
                    continue;

                if (a.supportsRVBidder() < 1)
                {
                    this.controller.logConfigError("Tier "+this.name+" source does not support rv bidder: "+a.sourceName);
                    continue;
                }

                checkSourceTier(a);
                a.rewarded = this.rewarded;
                checkSource(a);
                a.addTier(this);
                this.rvBidAdapter = a;
                rvBidSelected = true;
                return;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Removes the adapter from every role it holds in this tier. Removing the entry with weight 30
     * from weights 30 and 70 rebuilds the remaining limit to 70, so rolls then run from 0 to 69.
     * If the adapter was the current one with its request still running, the request is treated as
     * failed so the tier moves on through requestError.
     */
    protected void removeAdapter(MWAdNetAdapter adapter)
    {
        this.log("removeAdapter - " + adapter.sourceName);

        if (this.sources != null)
        {
            for (int x=0; x<this.sources.size(); x++)
            {
                MWTierSource adapterSource = this.sources.get(x);
                if (adapterSource.adapter == adapter)
                {
                    this.sources.remove(adapterSource);
                    break;
                }
            }

            this.totalWeight = 0;
            for (MWTierSource adapterSource: this.sources)
            {
                this.totalWeight += adapterSource.weight;
                adapterSource.weightLimit = this.totalWeight;
            }
        }

        if (backfill != null)
            backfill.remove(adapter);

        adapter.removeTier(this);

        if (adapter == currentAdapter)
        {
            if (requestInProgress)
            {
                requestInProgress = false;
                if (adapter.requestInProgress)
                {
                    adapter.requestInProgress = false;
                    this.requestError(adapter);
                }
                else
                {
                    // request completed so we just give up here
                    currentAdapter = null;
                }

            }
            else
            {
                currentAdapter = null;
            }
        }

        if (adapter == this.currentBannerSource)
        {
            this.currentBannerSource = null;
        }

        if (adapter == this.currentNativeSource)
        {
            this.currentNativeSource = null;
        }

        if (bannerBidAdapter != null && adapter == bannerBidAdapter)
        {
            this.bannerBidAdapter.stopBannerPrecache();
            this.bannerBidAdapter = null;
        }

        if (this.rvBidAdapter == adapter)
            this.rvBidAdapter = null;


        if (this.rvPostbidAdapter == adapter)
            this.rvPostbidAdapter = null;

    }

    /**
     * Stores savedDailyDisplays plus displays, which is the whole day's count, because
     * savedDailyDisplays holds only what was loaded at start. Write errors are ignored.
     */
    protected void updateDailyDisplays()
    {
        try
        {
            SharedPreferences sp = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(name+"TDailyDisplays", savedDailyDisplays+displays);
            editor.commit();
        }
        catch (Throwable t)
        {
        }
    }

	protected void clearAdapterState(MWAdNetAdapter adapter)
	{
        if (adapter == this.currentAdapter)
        {
            this.currentAdapter = null;
        }
	}

    /**
     * Reports whether the current adapter has an ad. An offerwall tier also checks the first
     * backfill entry and makes it currentAdapter when it is ready, so display can use it.
     */
    protected boolean isAdReadyToDisplay()
    {
        MWAdNetAdapter adapter;

        if (currentAdapter != null && currentAdapter.isAdReady())
        {
            return true;
        }

        if (offerwall)
        {
            if (backfill == null)
                return false;

            if (backfill.size() > 0)
            {
                adapter = backfill.get(0);

                if (adapter != null)
                {
                    if (adapter.isAdReady())
                    {
                        currentAdapter = adapter;
                        return true;
                    }
                }
            }
        }


        return false;
    }

    /**
     * Used for interstitial and offerwall tiers. An offerwall tier first runs the readiness check,
     * which may adopt its first backfill entry. On a successful preDisplay the code records
     * lastAdTime for pacing, counts the display, saves the daily total when a daily cap is set,
     * advances the interstitial slot and clears currentAdapter. When preDisplay fails,
     * currentAdapter stays as it was and false is returned.
     */
    public boolean display()
    {
        lastSourceDisplayed = null;

        if (offerwall)
            if (!isAdReadyToDisplay())
                return false;

        boolean ok = false;
        MWAdNetAdapter a;

        a = currentAdapter;
        if (a != null)
        {
            if (a.preDisplay(this))
            {
                ok = true;
                lastAdTime = SystemClock.uptimeMillis();
                lastSourceDisplayed = currentAdapter;

                if (ok || !requestInProgress)
                    currentAdapter = null;

                displays++;
                if (dailyCap > 0)
                    updateDailyDisplays();

                this.controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
            }
        }

        if (ok && offerwall)
        {
            this.controller.addSWImpressionEvent("offerwall", lastSourceDisplayed);
        }

        return ok;
    }

    /**
     * Returns the current adapter's price only when its ad is ready, and 0.0 otherwise.
     */
    protected double getActiveAdPrice()
    {
        MWAdNetAdapter a;
        a = currentAdapter;
        if (a != null)
            if (currentAdapter.isAdReady())
                return currentAdapter.getAdPrice();
        return 0.0;
    }

    /**
     * Returns the current adapter only when its ad is ready, and null otherwise.
     */
    protected MWAdNetAdapter getActiveAdapter()
    {
        MWAdNetAdapter a;
        a = currentAdapter;
        if (a != null)
            if (currentAdapter.isAdReady())
                return currentAdapter;
        return null;
    }

    /**
     * Does not require a ready ad. It falls back to thresholdPrice when there is no current
     * adapter or when its price is 0 or below.
     */
    protected double getAdPrice()
    {
        MWAdNetAdapter a;
        a = currentAdapter;
        if (a != null)
        {
            double d = a.getAdPrice();
            if (d > 0.0)
                return d;
        }
        return thresholdPrice;
    }

    /**
     * The caps are checked first. After that, any ready ad from the current adapter, the bidder,
     * the postbid source or any backfill entry counts, and an exception gives false.
     */
    protected boolean isRewardedAdAvailable()
    {
        if (sessionCap > 0 && displays >= sessionCap)
            return false;

        if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap)
            return false;

        try
        {
            MWAdNetAdapter a;

            a = currentAdapter;
            if (a != null)
                if (currentAdapter.isAdReady())
                    return true;

            if (rvBidAdapter != null)
                if (rvBidAdapter.isAdReady())
                    return true;

            if (rvPostbidAdapter != null)
                if (rvPostbidAdapter.isAdReady())
                    return true;

            if (backfill == null || backfill.size()== 0)
                return false;

            for (int i=0; i< backfill.size(); i++)
            {
                a = backfill.get(i);

                if (a.isAdReady())
                    return true;
            }
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    /**
     * Set as a side effect of getRewardedFloor and read right after it by
     * getRewardedFloorForAdapter.
     */
    private MWAdNetAdapter highRewardedNet;

    /**
     * Returns the highest price among the ready current, bidder and postbid ads, with 0.01 as the
     * lowest result. Prices must be strictly higher to win, so on a tie the earlier adapter stays
     * in highRewardedNet. highRewardedNet stays null when no price is above 0.01.
     */
    protected double getRewardedFloor()
    {
        double floor = 0.01;
        highRewardedNet = null;

        MWAdNetAdapter a = currentAdapter;
        if (a != null)
        {
            if (a.isAdReady())
            {
                double d = a.getAdPrice();
                if(d > floor)
                {
                    floor = d;
                    highRewardedNet = currentAdapter;
                }
            }
        }

        a = rvBidAdapter;
        if (a != null)
        {
            if (a.isAdReady())
            {
                double d = a.getAdPrice();
                if(d > floor)
                {
                    floor = d;
                    highRewardedNet = rvBidAdapter;
                }
            }
        }

        a = rvPostbidAdapter;
        if (a != null)
        {
            if (a.isAdReady())
            {
                double d = a.getAdPrice();
                if(d > floor)
                {
                    floor = d;
                    highRewardedNet = rvPostbidAdapter;
                }
            }
        }
        return floor;
    }

    /**
     * Postbid sources and the bidder bid against the best ready price plus a margin. A best price
     * of 2.00 with postBidMargin 10 gives 2.00 + 0.10 × 2.00 = 2.20, and with no margin it gives
     * 2.01. Any other adapter gets its own priceFloor. Because getRewardedFloor returns at least
     * 0.01, the first path never reaches the priceFloor fallback.
     */
    protected double getRewardedFloorForAdapter(MWAdNetAdapter newAdpt)
    {
        double floor = 0;

        if (newAdpt.postBidDelay > 0 || this.rvBidAdapter == newAdpt)
        {
            // get the highest CURRENT floor and store it
            floor = this.getRewardedFloor();
            if (newAdpt.postBidMargin > 0)
            {
                floor += ((double) newAdpt.postBidMargin/100) * floor;
            }
            else
            {
                floor += 0.01;
            }
        }

        if (0.0 == floor)
            floor = newAdpt.priceFloor; // use the price floor

        // Cleared first so that information about an earlier best adapter is not sent again.
        newAdpt.postbidInfo = null;

        try
        {
            // A postbid adapter whose netName is MWX2 is told which other adapter currently holds
            // the best price. The extra ids are added only when that adapter's netName is also
            // MWX2 and the values are positive or non-null.
            if (newAdpt.postBidDelay > 0 && newAdpt.netName.equals("MWX2"))
            {
                // MWX2PostBid, add cbpsrc
                if (this.highRewardedNet != null && this.highRewardedNet != newAdpt)
                {
                    newAdpt.postbidInfo = new JSONObject();
                    newAdpt.postbidInfo.put("cbpsrc", this.highRewardedNet.sourceName);
                    String s = this.highRewardedNet.getClass().getSimpleName();
                    newAdpt.postbidInfo.put("cbpclass", s);

                    if (this.highRewardedNet.netName.equals("MWX2"))
                    {
                        if (highRewardedNet.info != null)
                        {
                            if (highRewardedNet.info.partnerID > 0)
                                newAdpt.postbidInfo.put("cbpmwdid", highRewardedNet.info.partnerID);
                            if (highRewardedNet.info.campaignID > 0)
                                newAdpt.postbidInfo.put("cbpmwcid", highRewardedNet.info.campaignID);
                            if (highRewardedNet.info.ad_request_id != null)
                                newAdpt.postbidInfo.put("ad_request_id", highRewardedNet.info.ad_request_id);
                        }

                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return floor;
    }


    /**
     * A price of -0.01 marks an adapter with no ready ad. The bidder or postbid ad is shown only
     * when it beats the current adapter. For example, current 1.50, bid 2.00 and no postbid ready
     * picks the bid, while a tie between bid and postbid picks the bidder. Returns false when the
     * current ad is priced highest, so displayRewardedAd shows that ad instead.
     */
    private boolean displayRVBid()
    {
        MWAdNetAdapter acurrent, abid, apostbid;
        double currentPrice, bidPrice, postbidPrice;

        this.log("RVBID displayRVBid");

        currentPrice = -0.01;
        bidPrice = -0.01;
        postbidPrice = -0.01;
        acurrent = currentAdapter;

        if (acurrent != null)
        {
            if (acurrent.isAdReady())
            {
                currentPrice = currentAdapter.getAdPrice();
            }
        }

        abid = this.rvBidAdapter;
        if (abid != null)
        {
            if (abid.isAdReady())
            {
                bidPrice = this.rvBidAdapter.getAdPrice();
            }
        }
        apostbid = this.rvPostbidAdapter;
        if (apostbid != null)
        {
            if (apostbid.isAdReady())
            {
                postbidPrice = this.rvPostbidAdapter.getAdPrice();
            }
        }

        if (bidPrice > currentPrice || postbidPrice > currentPrice)
        {
            MWAdNetAdapter adapterToUse = null;
            if (postbidPrice > bidPrice)
            {
                if (postbidPrice < 0 )
                    return false;
                adapterToUse = this.rvPostbidAdapter;
            }
            else
            {
                if (bidPrice < 0 )
                    return false;
                adapterToUse = this.rvBidAdapter;
            }

            if (adapterToUse == null )
                return false;

            // currentAdapter is left in place here, so a ready waterfall ad survives a bidder or
            // postbid display.
            if (adapterToUse.preDisplay(this))
            {
                // we have good display
                this.displays++;
                if (this.dailyCap > 0)
                    this.updateDailyDisplays();
                this.lastSourceDisplayed = adapterToUse;
                this.controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
                return true;
            }
        }

        return false;
    }

    /**
     * Tries in order: the caps, the bidder and postbid price comparison, the current adapter, and
     * then the first backfill entry that is ready and displays. Each success counts a display,
     * saves the daily total when capped and advances the rewarded slot. An exception inside
     * displayRVBid is printed, and the waterfall path is tried next.
     */
    protected boolean displayRewardedAd()
    {
        if (sessionCap > 0 && displays >= sessionCap)
            return false;

        if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap)
            return false;

        MWAdNetAdapter a;
        if (this.rvBidAdapter != null || this.rvPostbidAdapter != null)
        {
            try
            {
                if (this.displayRVBid())
                    return true;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

        }

        if ((a = currentAdapter) != null)
        {
            if (a.preDisplay(this))
            {
                this.displays++;
                if (this.dailyCap > 0)
                    this.updateDailyDisplays();
                this.lastSourceDisplayed = currentAdapter;
                currentAdapter = null;
                this.controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
                return true;
            }

            // The current adapter is dropped even when its preDisplay fails, so the tier does not
            // keep a source that could not show.
            currentAdapter = null;
        }
        if (backfill == null || backfill.size()== 0)
            return false;

        for (int i=0; i< this.backfill.size(); i++)
        {
            a = this.backfill.get(i);
            if (a.isAdReady() && a.preDisplay(this))
            {
                // we have good display
                this.displays++;
                if (this.dailyCap > 0)
                    this.updateDailyDisplays();
                this.lastSourceDisplayed = a;
                this.controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
                return true;
            }
        }
        return false;
    }

    protected Random rand;

    /**
     * Resets select to U. Returns null when there are no weighted sources or the total weight is
     * not positive, and sets select to W when a source is picked.
     */
    private MWAdNetAdapter findSourceByWeight()
    {
        this.select = "U";

        if (this.sources == null || this.sources.size() == 0 || this.totalWeight <= 0)
            return null;
        int roll;

        // roll is in 0..totalWeight-1, and each source covers weightLimit-weight up to
        // weightLimit-1. With weights 30 and 70 the limits are 30 and 100, so a roll of 0..29
        // picks the first source and 30..99 the second.
        roll = this.rand.nextInt(this.totalWeight);

        for (MWTierSource adpSrc: this.sources)
        {
            // A source whose range does not contain the roll is skipped. The ranges of consecutive
            // entries meet end to end, so with correct limits exactly one entry matches.
            if (roll >= adpSrc.weightLimit || roll < (adpSrc.weightLimit - adpSrc.weight))
            {
                continue;
            }

            this.log("findSourceByWeight rnd="+roll+ " tw="+this.totalWeight+" a.w="+adpSrc.weight+" a.wl="+adpSrc.weightLimit+" name="+adpSrc.adapter.sourceName);
            this.select = "W";

            return adpSrc.adapter;
        }

        log("no weighted source found");
        return null;
    }

    /**
     * Resumes the walk at backfillPosition + 1 and returns the first adapter that accepts
     * preRequest and stays enabled. It is refused for native and banner tiers, which walk their
     * own lists. When no adapter is left, it returns null and the caller decides whether the tier
     * is finished.
     */
    private MWAdNetAdapter requestNextBackfill()
    {
        MWAdNetAdapter adr;

        if (nativeAds)
        {
            this.controller.logCriticalError("requestNextBackfill called for native Tier", null);
            return null;
        }

        if (banners)
        {
            this.controller.logCriticalError("requestNextBackfill called for banner Tier", null);
            return null;
        }

        this.select = "U";

        if (this.backfill == null || this.backfill.size() == 0)
            return null;
        this.iteratingBackfill = true;

        for (int i=this.backfillPosition+1; i< this.backfill.size(); i++)
        {
            adr = this.backfill.get(i);

            // The weighted pick is skipped once so it is not asked twice in one cycle, unless it
            // is the only backfill entry.
            if (adr == this.weightAdapter && this.backfill.size() > 1)
            {
                // do not duplicate this attempt
                this.weightAdapter = null;
                continue;
            }

            // Set before preRequest so that callbacks fired during preRequest see a request in
            // progress.
            this.requestInProgress = true;

            if (adr.preRequest(this))
            {
                if (adr.enabled)
                {
                    this.backfillPosition = i;

                    this.selectedByBackfill = true;
                    this.log("backfill selected: "+adr.sourceName);
                    this.iteratingBackfill = false;
                    this.select = "B";
                    return adr;
                }
                
               	this.log("adapter disabled after good preRequest");
               	this.requestInProgress = false;
            }
        }
        this.iteratingBackfill = false;
        return null;
    }

    /**
     * Wall-clock start of the current request cycle; requestSuccess logs the time to fill once and
     * then resets it to 0.
     */
    private long requestStartTime;

    /**
     * Returns true when a request was started or a ready ad already exists. The order is: pacing,
     * caps, the rewarded bidder, the weighted pick, and then the backfill. A finished rewarded
     * waterfall hands over to the postbid source.
     */
    public boolean startRequests()
    {
        boolean ok;
        MWAdNetAdapter newAdpt;
        this.log("startRequests");

        // interstitial only
        if (!this.rewarded && this.minAdTime > 0 && this.lastAdTime > 0)
        {
            long now = SystemClock.uptimeMillis();
            // Requests are allowed 2 seconds early. With minadtime 30, a request is refused until
            // 28000 ms have passed since the last display.
            if ((now - this.lastAdTime) < (this.minAdTime - 2000))  //fudge factor
            {
                this.log("Too soon to do request");
                return false;
            }
        }

        // frequency capping
        if (sessionCap > 0 && displays >= sessionCap)
            return false;

        // The daily cap counts today's earlier sessions through savedDailyDisplays as well as this
        // session's displays.
        if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap)
            return false;

        // Per-cycle state is reset here: no pick made yet, the backfill walk not started, and
        // requestError barred from walking the backfill on its own.
        ok = false;
        this.requestStartTime = System.currentTimeMillis();
        selectedByBackfill = false;
        this.backfillPosition = -1;
        this.noBackfillOnError = true;


        try
        {
            if (this.rewarded)
            {
                // The bidder runs beside the waterfall. It is requested when not ready, or
                // refreshed when ready and refreshOpt is set; otherwise the postbid source may
                // start. In the first two cases ok makes the call report success even if the
                // waterfall finds nothing.
                if (this.rvBidAdapter != null)
                {
                    if (!this.rvBidAdapter.isAdReady())
                    {
                        // RV BIDDER NOT READY

                        rvBidRequestError = false;

                        this.rvBidAdapter.preRequest(this);
                        ok = true;
                    }
                    else
                    {
                        if (this.rvBidAdapter.refreshOpt > 0)
                        {
                            rvBidRequestError = false;
                            this.rvBidAdapter.refresh();
                            ok = true;
                        }
                        else
                            checkForRVPostbid();
                    }
                }
                // A ready waterfall ad ends the cycle without new requests; only the postbid
                // source may be started.
                if (this.currentAdapter!= null && this.currentAdapter.isAdReady())
                {
                    checkForRVPostbid();
                    return true;
                }
                rvWaterfallFinish = false;
            }

            // The pick is stored both as currentAdapter and as weightAdapter, so that the backfill
            // walk below skips it.
            newAdpt = findSourceByWeight();
            this.currentAdapter = newAdpt;
            this.weightAdapter = newAdpt;

            if (this.currentAdapter != null)
            {
                this.requestInProgress = true;
                if (this.currentAdapter.preRequest(this))
                {
                    // currentAdapter is checked again because a callback during preRequest can
                    // clear it.
                    if (this.currentAdapter !=null && this.currentAdapter.enabled)
                        return true;
                    
                   	this.log("adapter disabled after good preRequest");
               		this.requestInProgress = false;
                    // fall thru to next logic
                }
                this.requestInProgress = false;
            }

            // The position was reset to -1 above, so any other value means the backfill walk has
            // already advanced during the weighted request, and it is left to continue.
            if (this.backfillPosition != -1)
            {
                this.log("backfill processing already started");
                return true;
            }

            newAdpt = requestNextBackfill();
            this.currentAdapter = newAdpt;

            if (newAdpt != null)
                return true;

            // For a rewarded tier, an empty waterfall marks the waterfall finished so that
            // checkForRVPostbid no longer waits on it.
            if (this.rewarded)
            {
                rvWaterfallFinish = true;
                checkForRVPostbid(); // start the postbid source now that the waterfall is done
            }
        }
        finally
        {
            // Cleared even on early returns, so later failures from asynchronous requests walk the
            // backfill.
            this.noBackfillOnError = false;
        }
        return ok;
    }

    /**
     * In a rewarded tier, postbid failures are ignored, and a bidder failure only frees the
     * postbid source to start. Any other failure clears the request and walks the backfill unless
     * a walk or startRequests is already running. When nothing is left, non-rewarded, non-native
     * tiers report tierFinished and rewarded tiers hand over to the postbid source.
     */
    protected void requestError(MWAdNetAdapter adrn)
    {
        if (this.rewarded)
        {
            if (this.timeToGetFirstReward == 0)
                this.firstRewardCount++;
            if (adrn == this.rvPostbidAdapter)
            {
                return;
            }
            if (adrn == this.rvBidAdapter)
            {
                this.rvBidRequestError = true;
                this.checkForRVPostbid();
                return;
            }
        }


        this.requestInProgress = false;
	    if (this.currentAdapter == adrn)
       		currentAdapter = null;

        // With the controller's haveISM set, the current pick and the walk position are reset, so
        // the walk that follows starts at the top of the backfill.
        if (this.controller.haveISM)
        {
            currentAdapter = null;
            this.backfillPosition = -1;
        }

        if (this.iteratingBackfill || this.noBackfillOnError)
            return;

        MWAdNetAdapter a;

        a = requestNextBackfill();
        this.currentAdapter = a;
        if (a == null && !this.rewarded && !this.nativeAds)
            this.controller.tierFinished(this);
        else if (a == null && this.rewarded)
        {
            rvWaterfallFinish = true;
            checkForRVPostbid();
        }
    }

    /**
     * Does nothing without a postbid source. It returns while an enabled bidder with no recorded
     * error is still requesting or has no ad. It also returns while an enabled current adapter is
     * requesting or not ready, unless the waterfall has finished. Otherwise the postbid source is
     * requested when not ready, or refreshed when ready with refreshOpt set, and left alone while
     * disabled or already requesting.
     */
    private void checkForRVPostbid()
    {
        if  (this.rvPostbidAdapter == null)
            return;

        // wait for a pending bidder or waterfall request before starting postbid
        if (this.rvBidAdapter != null)
        {
            if (this.rvBidAdapter.enabled && this.rvBidRequestError == false)
            {
                if (this.rvBidAdapter.requestInProgress)
                    return;

                if (!this.rvBidAdapter.isAdReady())
                    return;
            }
        }

        if (this.currentAdapter != null)
        {
            if (this.currentAdapter.enabled && rvWaterfallFinish == false)
            {
                if (this.currentAdapter.requestInProgress)
                    return;
                if (!this.currentAdapter.isAdReady())
                    return;
            }
        }

        if (this.rvPostbidAdapter.enabled)
        {
            if (this.rvPostbidAdapter.requestInProgress == false)
            {
                if (!this.rvPostbidAdapter.isAdReady())
                    this.rvPostbidAdapter.preRequest(this);
                else
                {
                    if (this.rvPostbidAdapter.refreshOpt > 0)
                        this.rvPostbidAdapter.refresh();
                }
            }
        }
    }

    /**
     * The first-fill time is recorded only after startRewardTierRequest has stamped
     * rewardActivateTime. A fill from the bidder or the waterfall may start the postbid source. A
     * bidder fill returns early so that the waterfall's requestInProgress flag is not cleared by
     * it.
     */
    void requestSuccess(MWAdNetAdapter adrn)
    {
        if (this.rewarded)
        {
            if (this.rewardActivateTime > 0)
            {
                if (this.timeToGetFirstReward == 0)
                {
                    this.firstRewardCount++;
                    this.timeToGetFirstReward = System.currentTimeMillis() - rewardActivateTime;
                    this.log("Time first rewarded "+this.timeToGetFirstReward+"ms tried "
                            +this.firstRewardCount+" ad sources, since init "
                            + (System.currentTimeMillis() - MWAdNetController.startTime)+"ms");
                }
            }

            if (adrn != this.rvPostbidAdapter)
                this.checkForRVPostbid();

            if (adrn == this.rvBidAdapter)
            {
                rvBidRequestError = false;
                return;
            }
        }

        if (this.requestStartTime > 0)
        {
            long t = System.currentTimeMillis() - this.requestStartTime;
            this.log("Time to get ad "+ t +" milliseconds");
            requestStartTime = 0;
        }

        this.requestInProgress = false;
    }

    private long rewardActivateTime;

    /**
     * rewardActivateTime is stamped once, on the first call, so the first-fill time covers the
     * tier's whole life.
     */
    void startRewardTierRequest()
    {
        if (this.rewarded && this.rewardActivateTime == 0)
            this.rewardActivateTime = System.currentTimeMillis();
        this.activated = this.startRequests();
    }

    /**
     * Posts the start 100 ms later on the controller's handler; repeated calls before it runs
     * collapse into one start through the task's own removeCallbacks.
     */
    void startRewardTierRequestDelay()
    {
        this.controller.handler.postDelayed(StartRewardedTierTask, 100);
    }

    // BANNER PROCESSING

    private  Runnable BannerTimeoutTask = new Runnable() {
        // Runs after the controller's deadmanTime when the pending banner request has not
        // answered. It records a TIMEOUT request event, disables that adapter and moves on through
        // the backfill.
        public void run() {
            try
            {
                log("Banner timeout");
                clearBannerTimeout();

                if (nextBannerSource != null)
                {
                    nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
                    nextBannerSource.requestMsg = "TIMEOUT";

                    // force add RequestEvent
                    controller.addSWRequestEvent(true, "banner", nextBannerSource);
                    nextBannerSource.disableAdapter();
                    nextBannerSource = null;
                    requestBannerFromBackfill();
                }
            } catch (Throwable t) { }
        }
    } ;

    private  Runnable BannerRefreshTask = new Runnable() {
        public void run() {
            // Removes any other pending copies of itself so that only one refresh cycle starts.
            try	{ controller.handler.removeCallbacks(BannerRefreshTask); } catch (Throwable t) { }
            try	{ requestNewBanner(); } catch (Throwable t) { }
        }
    } ;

    private  Runnable BannerRefreshBackfillTask = new Runnable() {
        public void run() {
            // Posted 50 ms after a banner failure, so the next backfill request starts from the
            // handler and not inside the adapter's callback.
            try { controller.handler.removeCallbacks(BannerRefreshBackfillTask); } catch (Throwable t) { }
            try	{ requestBannerFromBackfill(); } catch (Throwable t) { }
        }
    } ;

    /**
     * Walks the backfill from bannerBackfillIdx and skips entries that are null, out of their slot
     * range, or past their session or daily cap. It requests the first adapter whose getBanner
     * call succeeds. When the walk reaches the end, it starts over at 0 after 10 seconds and
     * returns true.
     */
    private boolean requestBannerFromBackfill()
    {
        if (stopped)
        {
            log("requestBannerFromBackfill stopped");
            return false;
        }

        this.select = "B";

        try
        {
            MWAdNetAdapter adpt;
            if (this.backfill == null || this.backfill.size()==0)
            {
                nextBannerSource = null;
                return false;
            }

            // The loop runs at most once per backfill entry. Because the index may start partway
            // through the list, the end-of-list branch can be hit inside the loop.
            for (int i=0; i<this.backfill.size(); i++)
            {
                if (bannerBackfillIdx >=this.backfill.size())
                {
                    // end of backfill reached: restart from the top after a delay
                    bannerBackfillIdx = 0;
                    nextBannerSource = null;

                    log("end of banner backfill delay");
                    this.controller.getHandler().postDelayed(BannerRefreshTask, 10000);
                    return true;    // we do requestNewBanner from Task
                }

                adpt = this.backfill.get(bannerBackfillIdx);
                nextBannerSource = adpt;
                bannerBackfillIdx++;

                if (adpt == null || adpt.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER))
                {
                    nextBannerSource = null;
                    continue;
                } else {

                    if (nextBannerSource.sessionCap > 0 && nextBannerSource.displays >= nextBannerSource.sessionCap)
                    {
                        nextBannerSource = null;
                        continue;
                    }

                    if (nextBannerSource.dailyCap > 0 && (nextBannerSource.displays + nextBannerSource.savedDailyDisplays) >= nextBannerSource.dailyCap)
                    {
                        nextBannerSource = null;
                        continue;
                    }

                    // A positive precached price replaces the candidate with the bid adapter when
                    // the cycle is within 1 second of the refresh time, or when the price beats
                    // the candidate's priceFloor. For example, with a 30000 ms refresh, 29500 ms
                    // elapsed passes the 29000 ms mark whatever the price. The index is stepped
                    // back so the replaced candidate is tried next.
                    if (this.bannerBidAdapter != null)
                    {
                        double dPrice = this.bannerBidAdapter.getPrecachePrice();
                        if (0.0 < dPrice)
                        {
                            if ((System.currentTimeMillis() - bannerRequestStartTime) >= (this.controller.bannerRefreshTime - 1000))
                            {
                                this.log("bannerbidsource inserted into backfill timesup");
                                bannerBackfillIdx--;
                                nextBannerSource = this.bannerBidAdapter;
                            }
                            else if (dPrice > nextBannerSource.priceFloor)
                            {
                                this.log("bannerbidsource inserted into backfill price=" + dPrice);
                                bannerBackfillIdx--;
                                nextBannerSource = this.bannerBidAdapter;
                            }
                        }
                    }

                    // Set before getBanner so that the timeout can be armed and a callback fired
                    // during getBanner finds the request state ready.
                    this.nextBannerSource.activeTier = this;
                    this.waitingForBannerRequest = true;
                    this.nextBannerSource.requestStartTime = System.currentTimeMillis();
                    this.nextBannerSource.adRequestID = UUID.randomUUID().toString();

                    if (nextBannerSource.getBanner(bannerActivity))
                    {
                        this.setBannerTimeout();
                        return true;
                    }
                }
            }

            nextBannerSource = null;

        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing while a banner request is pending. Without a network it retries in 15 seconds.
     * Otherwise it starts a refresh cycle with a weighted pick and falls back to the backfill when
     * the pick is missing, out of range, capped, or its getBanner call fails.
     */
    private boolean requestNewBanner()
    {
        if (stopped)
        {
            log("requestNewBanner stopped");
            return false;
        }

        if (nextBannerSource != null)
        {
            log("nextBannerSource is not null");
            return true; // waiting for banner
        }

        try
        {
            if (!this.controller.isNetAvail())
            {
                this.log("net not avail, banner request delayed");
                this.controller.getHandler().postDelayed(BannerRefreshTask, 15000);
                return true;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            // Starts a new refresh cycle; bannerLoaded reads both the start time and the reset
            // request count.
            this.bannerRequestStartTime = System.currentTimeMillis();
            this.bannerRequests = 0;

            MWAdNetAdapter adp = findSourceByWeight();
            nextBannerSource = adp;

            if (adp == null || adp.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER))
            {
                return requestBannerFromBackfill();
            }

            if (nextBannerSource.sessionCap > 0 && nextBannerSource.displays >= nextBannerSource.sessionCap)
            {
                return requestBannerFromBackfill();
            }

            if (nextBannerSource.dailyCap > 0 && (nextBannerSource.displays + nextBannerSource.savedDailyDisplays) >= nextBannerSource.dailyCap)
            {
                return requestBannerFromBackfill();
            }

            nextBannerSource.activeTier = this;
            waitingForBannerRequest = true;
            nextBannerSource.requestStartTime = System.currentTimeMillis();
            nextBannerSource.adRequestID = UUID.randomUUID().toString();

            if (nextBannerSource.getBanner(bannerActivity) == false)
            {
                return requestBannerFromBackfill();
            }

            this.setBannerTimeout();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Arms BannerTimeoutTask only while a request is pending. When the pending adapter's
     * preemptDeadman returns true, no timer is set.
     */
    private void setBannerTimeout()
    {
        if (!this.waitingForBannerRequest)
        {
            this.log("cannot set banner timeout no request in progress");
            return;
        }

        if (nextBannerSource != null)
        {
            if (nextBannerSource.preemptDeadman())
                return;
        }

        this.controller.getHandler().postDelayed(BannerTimeoutTask, this.controller.deadmanTime);
    }

    private void clearBannerTimeout()
    {
        try
        {
            this.controller.getHandler().removeCallbacks(BannerTimeoutTask);
        }
        catch (Throwable t)
        {	}
    }

    /**
     * Converts density-independent pixels with the system display density and truncates the
     * result; 320 dp at density 2.0 gives 640 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The container is created once with a fixed size, 728×90 dp on tablets and 320×50 dp
     * otherwise, and the same view is returned on every call. When a banner request starts,
     * banners are marked active and bid precache starts. It returns null when no request could be
     * started.
     */
    protected View getBanner(Activity act)
    {
        log("getBanner");
        this.bannerActivity = act;

        if (appBannerView == null)
        {
            appBannerView = new BannerVG(this.controller.getActivity(), null);
            appBannerView.setHorizontalScrollBarEnabled(false);
            appBannerView.setVerticalScrollBarEnabled(false);
            if (controller.isTablet())
                appBannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
            else
                appBannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
        }

        if (this.requestNewBanner())
        {
            this.bannersActive = true;
            if (bannerBidAdapter != null)
                bannerBidAdapter.startBannerPrecache();
            return appBannerView;
        }
        else
            return null;
    }

    /**
     * Cancels the refresh tasks, detaches and empties the container, clears both the shown and the
     * pending banner sources, and stops precache. Exceptions are printed and ignored.
     */
    protected void clearBanner()
    {
        try
        {
            log("clearBanner");

            try
            {
                this.controller.handler.removeCallbacks(BannerRefreshTask);
            }
            catch (Throwable t)
            {	}
            try
            {
                this.controller.handler.removeCallbacks(BannerRefreshBackfillTask);
            }
            catch (Throwable t)
            {	}

            this.bannersActive = false;

            if (this.appBannerView != null) {
                this.appBannerView.removeAllViews();
                ViewGroup parent = (ViewGroup) this.appBannerView.getParent();
                if (parent != null) {
                    parent.removeView(this.appBannerView);
                }
            }

            if (this.currentBannerSource != null) {
                this.currentBannerSource.clearBanner();
                this.currentBannerSource.clicked = false;
                this.currentBannerSource.activeTier = null;
                this.currentBannerSource = null;
            }

            if (this.nextBannerSource != null) {
                this.nextBannerSource.clearBanner();
                this.nextBannerSource.activeTier = null;
                this.nextBannerSource = null;
            }

            if (bannerBidAdapter != null)
                bannerBidAdapter.stopBannerPrecache();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * A call from another thread is posted again on the UI thread. Failures from adapters other
     * than the pending one are ignored. The failure is logged, the timeout is cancelled, and the
     * backfill walk continues 50 ms later.
     */
    protected void bannerLoadFailed(final MWAdNetAdapter adp)
    {
        log("bannerLoadFailed:"+adp.sourceName);

        adp.requestMsg = "NO_FILL";
        waitingForBannerRequest = false;
        try
        {
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                log("bannerLoadFailed is not on main thread");

                this.bannerActivity.runOnUiThread(new Runnable() {@Override
                    public void run() {bannerLoadFailed(adp);}});

                return;
            }

            if (adp != nextBannerSource)
            {
                return;
            }

            bannerRequests++;
            nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;

            this.controller.addSWRequestEvent(true, "banner", adp);

            clearBannerTimeout();
            nextBannerSource = null;
            this.controller.handler.postDelayed(BannerRefreshBackfillTask, 50);

            if(MWAdNetController.unity)
                if (UnityAdControl.instance!=null)
                    UnityAdControl.instance.onBannerFailed();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * A call from another thread is posted again on the UI thread. Only the pending adapter is
     * accepted, and only while banners are active. The code then swaps the new view into the
     * container, counts the display, logs events, and schedules the next refresh.
     */
    protected void bannerLoaded(final MWAdNetAdapter adp)
    {
        this.log("bannerLoaded "+adp.sourceName);
        adp.requestMsg = "SUCCESS";
        adp.userClickedBanner = false;

        try
        {
            waitingForBannerRequest = false;
            // Reset on any load, so the next failure walk starts at the top of the backfill.
            bannerBackfillIdx = 0;

            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                this.log("bannerLoaded is not on main thread");
                this.bannerActivity.runOnUiThread(new Runnable() {@Override public void run() {bannerLoaded(adp);}});

                return;
            }

            if (adp != nextBannerSource)
            {
                return;
            }

            if (!bannersActive)
            {
                this.log("* banners not active");
                return;
            }

            bannerRequests++;
            long actual;
            long diff = System.currentTimeMillis() - bannerRequestStartTime;
            this.log("*banner obtained in "+diff+" millis and "+bannerRequests+" requests");

            // bannerRefreshStartTime is set at the end of each successful load, so from the second
            // load on this measures the real refresh interval. An interval shorter than both the
            // configured refresh time and 10 s raises the delay floor to 10000 ms.
            if (bannerRefreshStartTime > 0)
            {
                actual = System.currentTimeMillis() - bannerRefreshStartTime;
                bannerActualRefresh = actual;
                diff = actual;

                if (bannerActualRefresh < this.controller.bannerRefreshTime && bannerActualRefresh < 10000)
                {
                    this.bannerLowestRefresh = 10000;
                }

                this.log("*banner actual refresh time "+ actual +" millis");
            }

            nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;

            if (!controller.haveISM)
            {
                this.controller.addSWRequestEvent(false, "banner", adp);
            }

            clearBannerTimeout();
            this.controller.storeLastBannerAdNet(adp.netName);

            // The previous banner's click state is passed on before it is cleared. The adapter
            // keeps its activeTier.
            if (this.currentBannerSource != null)
            {
                // clear old banner
                if (this.currentBannerSource.clicked)
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 1);
                else
                    MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
                this.currentBannerSource.clearBanner();
                this.currentBannerSource.clicked = false;
                // WE DO NOT CLEAR activeTier
            }

            currentBannerSource = nextBannerSource;
            nextBannerSource = null;

            controller.handleRevenueTracking(MWAdNetController.AdTypes.BANNER, currentBannerSource.getBannerPrice());

            if(MWAdNetController.unity)
                if (UnityAdControl.instance!=null)
                    UnityAdControl.instance.onBannerLoaded();

            adp.displays++;
            if (adp.dailyCap > 0)
                adp.updateDailyDisplays();

            appBannerView.removeAllViews();
            View i = adp.getBannerView();
            // When the adapter returns no view, it is disabled and the container stays empty until
            // the next refresh.
            if (i != null)
            {
                adp.bannerAdRequestID = adp.adRequestID;

                if (i.getParent() == null)
                    appBannerView.addView(i);
                this.controller.incNextSlot(MWAdNetController.AdTypes.BANNER);

                // The impression event is skipped when the controller's haveISM is set and for the
                // AdMob network.
                if (!this.controller.haveISM && !adp.netName.equalsIgnoreCase("AdMob"))
                {
                    this.controller.addSWImpressionEvent("banner", adp);
                }

            }
            else
            {
                log("view is null cannot add to banner");
                adp.disableAdapter();
            }

            // set time for refresh;
            long nextRefresh = 0;
            // More responses in a cycle mean a shorter next delay. With a 30000 ms refresh and 3
            // requests, nextRefresh is 1000 + 1000 = 2000 and the delay is 28000. The shortening
            // is capped so the delay stays at least 5000: with a 12000 ms refresh and 20 requests,
            // 10000 + 2000 = 12000 is capped to 7000, which gives a delay of 5000.
            if (bannerRequests > 0)
            {
                nextRefresh = (bannerRequests / 2) * 1000;

                if (bannerRequests > 10)
                    nextRefresh += 2000;
                else
                    nextRefresh += 1000;

                if ((this.controller.bannerRefreshTime - nextRefresh) < 5000)
                    nextRefresh = (this.controller.bannerRefreshTime - 5000);
            }
            else
            {
                if (this.controller.bannerRefreshTime > 15000)
                    nextRefresh = 2000;
                else
                    nextRefresh = 1000;
            }

            // diff now holds the measured interval, or the fill time on the first load. An
            // interval more than 2 seconds past the configured refresh shortens the next delay by
            // another 1000 ms; for example, 33000 ms against 30000 ms adds 1000.
            if (diff > 0)
            {
                diff = diff - this.controller.bannerRefreshTime;
                if (diff > 2000)
                    nextRefresh += 1000; // raise it back
            }

            long timetoHit = this.controller.bannerRefreshTime - nextRefresh;
            // The delay never drops below bannerLowestRefresh, which is 5000 or 10000 ms.
            if (timetoHit < this.bannerLowestRefresh)
                timetoHit = this.bannerLowestRefresh;

            log("*banner refresh set to "+timetoHit);
            bannerRefreshStartTime = System.currentTimeMillis();
            // No refresh is scheduled when bannerRefreshTime equals 99999000.
            if (this.controller.bannerRefreshTime != 99999000)
                this.controller.handler.postDelayed(BannerRefreshTask, timetoHit);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Marks the shown banner source as touched on every intercepted touch. It returns false so the
     * touch still reaches the banner view.
     */
    class BannerVG extends FrameLayout {
        public BannerVG(Context context) {
            super(context);
        }

        public BannerVG(Context context, AttributeSet attrs) {
            super(context, attrs, 0);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            if (currentBannerSource != null)
            {
                currentBannerSource.userClickedBanner = true;
            }
            return false;
        }
    }

    //  NATIVE PROCESSING

    public boolean getNative(Activity act, final ACNativeAdRequest imrr)
    {
        // Tries the weighted pick first. If that source is missing, disabled or out of its slot
        // range, the first usable backfill entry is tried instead. nativeBackfillIndex records
        // where the search stopped so that nativeFail can continue from there. The chosen
        // adapter's getNative result is returned as it is, with no further fallback when it is
        // false.
        try
        {
            MWAdNetAdapter adpt;

            log("getNative");
            this.nativeBackfillIndex = -1;

            adpt = findSourceByWeight();
            this.currentNativeSource = adpt;

            if (adpt == null || !this.currentNativeSource.enabled || currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE))
            {
                if (this.backfill == null || this.backfill.size()== 0)
                    return false;

                this.select = "B";

                for (int i=0; i<this.backfill.size(); i++)
                {
                    this.nativeBackfillIndex = i;

                    adpt = this.backfill.get(i);
                    this.currentNativeSource = adpt;
                    if (adpt != null && this.currentNativeSource.enabled && !currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE))
                    {
                        imrr.activity = act;

                        this.currentNativeSource.activeTier = this;
                        return this.currentNativeSource.getNative(imrr);
                    }
                }
                return false;
            }

            imrr.activity = act;

            this.currentNativeSource.activeTier = this;
            return this.currentNativeSource.getNative(imrr);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Continues after nativeBackfillIndex. The entry equal to the failed source is skipped, and
     * the next enabled, in-range entry whose getNative succeeds is used. After a weighted failure
     * the index is -1, so the walk starts at 0. When every entry fails, the request is marked as
     * an error and notified.
     */
    protected void nativeFail(ACNativeAdRequest imrr)
    {
        try
        {
            this.log("nativeFail");

            if (this.currentNativeSource == null)
            {
                imrr.error = true;
                imrr.nativeAdError();
                return;
            }

            if (this.backfill == null || this.backfill.size()== 0)
            {
                imrr.error = true;
                imrr.nativeAdError();
                return;
            }

            imrr.nativeAdMWX2 = null;

            this.nativeBackfillIndex++;
            if (this.nativeBackfillIndex < this.backfill.size())
            {
                for (int i=this.nativeBackfillIndex; i<this.backfill.size(); i++)
                {
                    if (this.currentNativeSource != this.backfill.get(i))
                    {
                        this.currentNativeSource = this.backfill.get(i);
                        this.nativeBackfillIndex = i;

                        if (this.currentNativeSource != null && this.currentNativeSource.enabled && !currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE))
                        {
                            this.currentNativeSource.activeTier = this;
                            if (this.currentNativeSource.getNative(imrr))
                                return;
                        }
                    }
                }
            }
            // we failed and are out of sources
            imrr.error = true;
            imrr.nativeAdError();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    //  END NATIVE PROCESSING

    public void adExpired(MWAdNetAdapter adr)
    {
        // Acts only when the expired ad belongs to the current adapter. It restarts the backfill
        // walk from the top, unless a walk is already running. A non-rewarded tier with nothing
        // left reports tierFinished.
        this.log("Ad expired");

        if (this.currentAdapter == adr)
        {
            currentAdapter = null;

            if (this.iteratingBackfill)
                return;

            this.backfillPosition = -1;

            adr = requestNextBackfill();
            currentAdapter = adr;
            if (adr == null && !this.rewarded)
                this.controller.tierFinished(this);

        }

    }

    /**
     * A second call does nothing. It marks the tier stopped, which blocks new banner requests, and
     * in a banner tier it cancels the pending refresh tasks.
     */
    protected void onStop()
    {
        if (stopped)
            return;
        stopped = true;

        if (banners)
        {
            this.log("onStop");

            try {	this.controller.handler.removeCallbacks(BannerRefreshBackfillTask); } catch (Throwable t) { }
            try {	this.controller.handler.removeCallbacks(BannerRefreshTask); } catch (Throwable t) { }
        }
    }

    /**
     * Acts only after onStop. A banner tier whose banners are still active schedules a refresh
     * after 2 or 5 ms, depending on the controller's adStopStart flag, unless refresh is turned
     * off.
     */
    protected void onStart()
    {
        if (!stopped)
            return;
        stopped = false;

        if (banners)
        {
            if (bannersActive)
            {
                this.log("onStart");

                try {
                    int timeToFire;
                    if (this.controller.adStopStart)
                        timeToFire = 2;
                    else
                        timeToFire = 5;

                    if (this.controller.bannerRefreshTime != 99999000)
                        this.controller.handler.postDelayed(BannerRefreshTask, timeToFire);

                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Treated the same as stop, so pausing also halts banner refresh.
     */
    protected void onPause()
    {
        onStop();
    }

    protected void onResume()
    {
        onStart();
    }

    /**
     * Each entry needs a country and a value; the last entry matching the device country sets
     * thresholdPrice. The value is parsed before the country is compared, so a badly formatted
     * value is logged even for another country. A missing key is logged as a JSON error.
     */
    private void getAdPriceForTierByCountry(JSONArray ary){
        String country = this.controller.getAdParams().getCountry();
        String price="";
        for (int i=0; i<ary.length(); i++)
        {
            try
            {
                JSONObject obj = ary.getJSONObject(i);
                String exgeo = obj.getString("country");
                price = obj.getString("value");
                double priceNumber = Double.parseDouble(price);
                if (exgeo.equalsIgnoreCase(country))
                {
                    this.thresholdPrice = priceNumber;
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
                this.controller.logConfigError("country and value can not be empty.");
            }
            catch (RuntimeException r)
            {
                String msg = "The value ("+price+") of thresholdprices of tier ("+this.name+") is not a correct format";
                this.controller.logConfigError(msg);
            }
        }
    }

    /**
     * Counts only bidder adapters in non-rewarded tiers.
     */
    public void incrementPostBidWait(MWAdNetAdapter adpt)
    {
        if (this.rewarded || !adpt.bidder)
            return;

        this.postBidWaitCount++;
    }

    /**
     * Uses the same filter as incrementPostBidWait. When the count reaches zero and monitor is
     * set, the last-look adapter is refreshed if it is ready with refreshOpt set, which also
     * clears it from currentAdapter, and is requested otherwise. A count that would drop below
     * zero is reset to 0 and logged as a critical error.
     */
    public void decrementPostBidWait(boolean monitor, MWAdNetAdapter adpt)
    {
        if (this.rewarded || !adpt.bidder)
            return;

        this.postBidWaitCount--;

        if (postBidWaitCount == 0)
        {
            if (monitor && lastLookAdapter != null)
            {
                if (lastLookAdapter.refreshOpt > 0 && lastLookAdapter.isAdReady())
                {
                    lastLookAdapter.refresh();
                    if (lastLookAdapter == currentAdapter)
                    {
                        currentAdapter = null;
                    }
                }
                else
                {
                    lastLookAdapter.preRequest(this);
                }
            }
        }
        else if (postBidWaitCount < 0)
        {
            postBidWaitCount = 0;
            this.controller.logCriticalError("postBidWaitCount attempt below zero", null);
        }
    }

}
