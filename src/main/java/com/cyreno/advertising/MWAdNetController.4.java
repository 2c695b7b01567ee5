package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {

    protected boolean analytics;
    public static AdParams2 adParams;

    protected MWActivity mwActivity;
    protected Activity activity;

    private String eventSessionID;
    private String adparams_build;

    protected boolean adStopStart;

    private static String AD_CREATIVE_ID = "creative_id";
    private static String AD_IMPRESSION = "102";
    private static String AD_DISPLAY_ATTEMPT = "109";
    private static String AD_ADOMAIN = "adomain";
    private static String AD_BIDDER_NAME = "abn";
    private static String GAME_AD_PLACEMENT = "gap";
    private static String AD_SOURCE = "as";
    private static String AD_TIER = "ar";
    private static String AD_TYPE = "at";
    private static String AD_PRICE = "ap";
    private static String AD_PRICE_FLOOR = "af";
    private static String AD_REQUEST_ID = "ad_request_id";
    private static String AD_IMP_DEPTH = "aid";
    private static String SDK_INIT = "110";

    private boolean onStartSeen;
    private long stopTime;
    private int swEvents;
    private boolean ac2Events;

    private static String AC2SWSERVICE = "ac2_events";

    private ArrayList<MWAdNetAdapter> sources; // list of all supported sources

    protected MWAdNetAdapter backupSource; // backup source

    protected MWAdNetBidderTier bidderTier;
    protected MWAdNetTier nativeTier;
    protected MWAdNetTier bannerTier;
    protected MWAdNetBelowFloor belowFloorModule;

    private String swTable;
    private List<String> eventList;
    private int eventCount;
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    private boolean mwesControl;
    private boolean mwesBackground;


    private boolean needSave; // true if we should save


    private void onStop(){
        stopTime = System.currentTimeMillis();
        // When the stop arrives before the matching start has been seen, only the banner tier is
        // stopped and the rest of the stop work is skipped; stopTime is still recorded. Once the
        // start has been seen, both flags are cleared and a full stop follows.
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

            // The upload below also empties the batch, so the 50-event counter in addMWESEventReal
            // starts again from zero.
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


    protected ArrayList<MWAdNetTier> tiers;

    protected String placement; // the game's ad placement
    protected String placementBanner; // the game's banner placement
    protected String placementNative; // the game's native placement
    protected String mwGender;
    protected String mwAgeRange;

    private int genderAskCount;
    private int ageAskCount;


    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;


    protected void saveLastAdNets(){

        try {
            // Nothing is written unless needSave is set, so repeated stops do not rewrite
            // preferences. The flag is cleared once the values are queued in the editor.
            if (!needSave)
                return;

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // At most 8 request entries, 4 display entries and 3 each of banner and native entries
            // are stored, under keys such as LastAdNet0 to LastAdNet7.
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

            // commit writes synchronously on the calling thread.
            editor.commit();
        }
        catch (Throwable e){
            e.printStackTrace();
        }

    }

    // read the ad nets stored by saveLastAdNets
    private void loadLastAdNets(){

        try {

            // Fresh lists replace any earlier contents. Missing keys are skipped, so the lists
            // keep index order and hold only the stored values.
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


    protected void logEvent(String param) {
        if (!analytics)
            return;

        try {
            // Events are sent only when analytics is on and the activity implements MWAdEvents.
            // Errors from the listener are swallowed.
            if (mwActivity instanceof MWAdEvents) {
                ((MWAdEvents) mwActivity).logAdEvent(param, null);
            }
        }
        catch (Throwable e){
        }
    }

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

    private String formatDate(long date){
        try {
            // 0 stands for "now". Output is in GMT with a numeric zone, so the suffix is always
            // +0000.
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

        // On failure a single space is returned, not an empty string.
        return " ";
    }

    // --------------------------------------------------------------
    // demo data -----------------------------------------------------
    // --------------------------------------------------------------

    private void loadDemoData(){

        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            // Values already set take precedence over the stored ones. The ask counts always come
            // from preferences and default to 0.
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

        StringBuilder builder = new StringBuilder();

        try {
            for (int s = 0; s < sources.size(); s++){
                MWAdNetAdapter source = sources.get(s);
                // Only sources with a ready ad are listed, and each entry ends with "; ". Price
                // appears only when it is positive.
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
            // On any exception the partial text is dropped and only the error message is returned.
            return "Exception getting cache info:"+e.getLocalizedMessage();
        }

        return builder.toString();

    }


    //mwes stuff

    private void setupMWESThread(){
        try {
            log("setupMWESThread");

            // -1 means events were turned off by an earlier error. The queue and thread are
            // created at most once, and only in background mode.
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

    private String base64Encode(String string){
        try {
            // NO_WRAP keeps the result on one line; for example, "banner" becomes "YmFubmVy". If
            // encoding fails, the plain string is returned.
            return Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_WRAP);
        }
        catch (Throwable e){
            e.printStackTrace();
        }
        return string;
    }

    // service is the MWES service name, e.g. ac2_events
    protected void addMWESEvent(HashMap<String, Object> hashMap, String service){

        try {
            if (mwesQueue == null && mwesBackground){
                setupMWESThread();
            }

            if (swEvents == -1)
                return;

            // The caller's map is changed in place, so a map passed here should not be reused for
            // another event.
            hashMap.put("mwes_service_name",service);
            // The session ID is made once per controller and copied to MWXSettings, so every later
            // event and the internal settings share the same ID.
            if (eventSessionID == null){
                eventSessionID = UUID.randomUUID().toString();
                MWXSettings.userSessionID = eventSessionID;  // keep the internal value up to date
            }

            hashMap.put("ac2_session_id",eventSessionID);

            // adParams must be set before an ac2_events event is added; otherwise the caught
            // exception sets swEvents to -1 and no further events are sent.
            if (service.equals(AC2SWSERVICE)){
                hashMap.put("adparams_build",adparams_build);
                hashMap.put("ac2_version", "3.4.7");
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

            // With a background queue the event is only queued here; without one it is stored and
            // counted on the calling thread.
            if (mwesQueue != null && mwesBackground) {
                mwesQueue.put(hashMap);
            }
            else
                addMWESEventReal(hashMap);

        }
        catch (Throwable e){
            // Any failure turns events off for the rest of the controller's life, because swEvents
            // == -1 makes every later add return early.
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    private void addMWESEventReal(HashMap<String, Object> hash){

        try {
            eventCount++;

            boolean upload = false;

            // FORCE is a control flag, not event data, so it is removed before the event is
            // stored.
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

    private String verifySWType(String string){

        if (string == null){
            logCriticalError("SW type is null", null);
            return base64Encode("unknown");
        }

        // A null or unlisted type is logged and reported as encoded "unknown". The return value is
        // always Base64.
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
            // An sdkStartTime of 0 is formatted as the current time by formatDate.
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

    protected void addSWImpressionEvent(String type, MWAdNetAdapter adapter){

        try {
            // don't add events unless they requested them
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_impression"))){
                return;
            }

            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("mwes_session_event", AD_IMPRESSION);
            hash.put(AD_TYPE, verifySWType(type));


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
                // Identity checks for the below-floor module and the backup source come before
                // activeTier, so those two always report their fixed tier labels.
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

                double price = adapter.getRealPrice();
                if (price > 0){
                    hash.put(AD_PRICE, base64Encode(String.valueOf(price)));
                }

                String floorString = adapter.priceFloorString;
                // The floor string is sent only when the numeric floor is positive; otherwise
                // "0.0" is sent, whatever priceFloorString holds.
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
                    // Types with no depth counter, such as offerwall, report a depth of 0.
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

                adapter.addInfoToSWEvent(hash, false);
            }

            // Interstitial and rewarded impressions force an immediate upload instead of waiting
            // for 50 events.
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

            // Unlike the impression event, this event adds no price and no banner or native
            // placement, and it always uses adRequestID, even for banners.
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
                    // An empty bidder name is left out rather than sent as an empty value.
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
}
