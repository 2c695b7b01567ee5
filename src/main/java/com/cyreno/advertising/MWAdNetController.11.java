package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import com.facebook.ads.BidderTokenProvider;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central ad controller. It keeps the ad sources and tiers, shows the full screen house ad, and
 * stores the IAB US Privacy (CCPA) string.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
    public enum AdTypes {INTERSTITIAL, REWARDED, BANNER, NATIVE}
    protected String FBToken;
    protected static MWAdNetController _instance;
    private ArrayList<MWAdNetAdapter> sources;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers; // linked hash map to preserve order
    protected MWAdNetTier bannerTier, nativeTier;
    protected MWAdNetBidderTier bidderTier;
    protected int bannerRefreshTime;

    public static AdParams2 adParams;

    public int adsShown;
    private int realAds;
    private int minAdTime;
    protected int internalAds;

    protected long lastAdTime;

    protected Activity activity;
    private int demoAd;
    private boolean sourcesProcessed;
    private boolean newStyleInternalAd;
    private boolean allowDemoAds;
    public String  currentInternalURL;
    protected String mwGender, mwAgeRange;
    private int currentInternalImageID;

    protected boolean internalAdShowing;      // true while the full screen house ad is displayed
    private boolean internalClick;    // true after the house ad is clicked
    private boolean hasBannerRefreshTimeBeenSet;
    private long internalDisplayTime;         // wall clock time when the internal house ad is displayed
    protected boolean adStopStart;
    protected MWActivity mwActivity;
    protected boolean subjectToGDPR;

    private String ccpaPrivacyString = null;

    private static int slotInterstitial, slotRewarded, slotBanner, slotNative;

    protected MWAmazonBidderAdapter amazonBidderAdapter;
    private String lastDisplayNet;

    private boolean waterfallFinished;              // true when all the non-bidding waterfall requests have finished
    private boolean bidderFinished;                 // true when all the bidding requests have finished
    private int allowedDemoAsks; // how many times to ask for gender and age with a demo ad
    private int genderAskCount, ageAskCount;
    private boolean newDay;

    // end of class member declarations

    protected void getFBToken() {
        // Any failure, including one from the token provider, is swallowed so that it never
        // reaches the caller. FBToken is then left as it was.
        try {
            // On the main thread the token is fetched on a background task and FBToken is assigned
            // later. Code that reads FBToken right after this call may see null or an older value.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FBToken = BidderTokenProvider.getBidderToken(MWAdNetController.this.activity);
                            if (FBToken != null) {
                                // A token containing ':' or ',' is logged as a critical error but
                                // is still kept.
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
        // Once bannerRefreshTime equals 99999000 ms, later calls cannot change it. They also leave
        // hasBannerRefreshTimeBeenSet untouched.
        if (bannerRefreshTime == 99999000) return;  // refresh time is locked at this value
        hasBannerRefreshTimeBeenSet = true;
        // Stored in milliseconds with a floor of 3 seconds. For example, secs=1 gives 3000 and
        // secs=30 gives 30000.
        bannerRefreshTime =  Math.max(secs, 3) * 1000;
    }

    protected void clearPostBid(MWAdNetTier tier) {
        try {
            // Only the finished flag that matches the tier's kind (bidder or waterfall) is reset.
            // A null tier resets neither, but the post-bid delays are still cleared.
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

    private void checkRequestsFinished() {
        // When a bidder tier exists, its requestsFinished flag replaces bidderFinished. This
        // includes the true value just set by bidderRequestsFinished.
        if (bidderTier != null) {
            bidderFinished = bidderTier.requestsFinished;
        }

        // Post-bid sources are preempted only after both the waterfall and the bidder requests
        // have finished.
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

    protected void bidderRequestsFinished() {
        bidderFinished = true;
        checkRequestsFinished();
    }

    protected boolean anyRefresh() {
        if (bidderTier != null && bidderTier.otherSources != null) {
            // No refresh is reported once the bidder requests have finished. Otherwise it is true
            // if any enabled source has refreshOpt 1 and no post-bid delay.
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

    protected boolean displayInternal() {
        try {
            log("displayInternal");
            // Reset on every attempt so that a click or demo state from an earlier display does
            // not carry over.
            demoAd = 0;
            internalClick = false;
            if (internalAds == 0) return false;
            // Order of preference: demo ad first, then the new style house ad, then the classic
            // house ad. Only the classic path reaches the lastAdTime and storeLastAdNet updates at
            // the end.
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
                    // Skipping an installed app's ad also zeroes lastAdTime.
                    lastAdTime = 0;
                    logEvent("IntAdHidden");
                    log("internal ad not shown, app is installed");
                    return false;
                }
            }
            // Wall clock time. lastAdTime below uses uptimeMillis, so the two must not be compared
            // with each other.
            internalDisplayTime = System.currentTimeMillis();
            internalAdShowing = true;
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
                // Any failure while showing the house ad runs the skip action, so the activity
                // does not stay in the house ad flow.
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

    private boolean displayInternalDemo() {
        try {
            if (!allowDemoAds) return false;
            if (allowedDemoAsks < 1) return false;
            if (mwGender != null && mwAgeRange != null) return false;
            // Demo ads are never shown on API level 26.
            if (Build.VERSION.SDK_INT == 26) return false;
            if (!isNetAvail()) return false;
            // Gender is asked before age range. Each is asked at most allowedDemoAsks times.
            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                demoAd = 1;
                genderAskCount++;
                // The ask count is written to "MWAds" before the ad is shown, so an attempt counts
                // even if showing fails. demoAd is 1 for gender and 2 for age.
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

    public void internalAdClick() {
        // The click event is sent only for the first click of a display. reportClick runs on every
        // click.
        if (!internalClick) addSWClickEvent("interstitial", null);
        internalClick = true;
        reportClick(null);
    }

    public void internalAdDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
    }

    public void internalVideoDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
        // The reward is given after the dismissal has been handled.
        adRewarded(null);           // reward the user
    }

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
        // Sorts by ascending priority. Tiers with equal priority keep their order from
        // rewardedAdTiers, because a repeated put on a LinkedHashMap leaves the key where it was
        // first inserted. For example, A=2, B=1, C=2 gives [B, A, C].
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

    protected static void internalDismissed() {
        // These static hooks do nothing when no controller instance exists.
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

    public String createCCPAPrivacyString(boolean coppaEnabled) {
        String ccpa = loadCCPA();
        // A stored string is reused only if it has exactly 4 characters. Otherwise a new one is
        // built and saved.
        if (ccpa == null || ccpa.length() != 4) {
            // The value follows the IAB US Privacy format: version, notice given, opted out of
            // sale, LSPA covered. "1---" means the string does not apply, and it is used whenever
            // GDPR applies. COPPA users start opted out ("1YYN").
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

    public String getCCPAPrivacyString() {
        // Loads the saved string if none is held yet. The result is null if nothing has been
        // created or saved.
        if (ccpaPrivacyString == null) {
            ccpaPrivacyString = loadCCPA();
        }
        return ccpaPrivacyString;
    }

    public void optOutCCPASaleOfData() {
        log("optOutCCPASaleOfData");
        // Under GDPR the string is forced to "1---" and no sources are taken out of service.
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
            // Sources marked noSale are removed only after the sources have been processed. Errors
            // are ignored.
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
    public void optInCCPASaleOfData() {
        log("optInCCPASaleOfData");
        // Only the string changes here. This method does not put any sources back into service.
        if (subjectToGDPR) {
            ccpaPrivacyString = "1---";
            saveCCPA();
        }
        else if (ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YNN")) {
            ccpaPrivacyString = "1YNN";
            saveCCPA();
        }
    }

    private void saveCCPA() {
        try {
            // Written both to the default shared preferences and to the activity's private
            // preferences. loadCCPA reads only the default ones.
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


    void requestAmazonBid() {
        if (amazonBidderAdapter != null) amazonBidderAdapter.requestAmazonBid();
    }
    String getAmazonKeywords(double price) {
        if (amazonBidderAdapter != null) return amazonBidderAdapter.getAmazonKeywords(price);
        return null;
    }

    public void incNextSlot(AdTypes adTypes) {
        switch (adTypes) {
            case INTERSTITIAL:
                // The value before the increment is reported. The first call passes depth 0 and
                // leaves the counter at 1. The counters are static, so all instances share them.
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
     * Returns the depth that the next incNextSlot call for this type will report.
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
