package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.os.Handler;
import android.util.DisplayMetrics;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {

    public static AdParams2 adParams;
    public boolean ready;
    public StringBuffer configError;
    public StringBuffer criticalError;
    public int adsShown;
    protected boolean testMode;
    protected static boolean unity;


    protected Activity activity;
    protected Handler handler;
    protected ArrayList<MWAdNetTier> tiers;
    protected ArrayList<MWAdNetAdapter> backups;
    private int activateSourcesPosition;
    private ArrayList<MWAdNetAdapter> activateRemoveSources;
    protected MWAdNetAdapter backupSource;
    protected int backupIdx;
    private boolean retriedTiers;
    private ArrayList<MWAdNetAdapter> sources;
    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    protected HashMap<String, String> disabledNets;
    protected boolean gotParams;
    private boolean sourcesProcessed;
    protected boolean adStopStart;
    private boolean _startRequestProcess = false;
    private long stopTime;
    private String paramsName;
    private boolean onStartSeen;
    protected boolean limitAdTrackingSet;
    private long reinitializePeriod;
    private String eventSessionID;
    private boolean needSave;
    private boolean adNetInit;
    protected MWAdNetBidderTier bidderTier;
    protected MWAdNetAdapter fastAd;
    protected MWAdNetTier rewardedTier;
    protected LinkedHashMap<String,MWAdNetTier> rewardedAdTiers;
    protected List<String> rewardedTiersThatHaveCalledActivate;
    protected MWAmazonBidderAdapter amazonBidderAdapter;
    protected MWAdNetTier offerwallTier;
    protected MWAdNetTier bannerTier;
    protected MWAdNetTier nativeTier;


    private static int slotInterstitial;
    private static int slotRewarded;
    private static int slotBanner;
    private static int slotNative;
    protected static long startTime;

    private static int activateLimit = 3500;
    private int realAds;
    private boolean waterfallFinished;
    private int waterfallEndDelay;

    /**
     * Returns the diagonal in inches, the pixel diagonal divided by densityDpi. For example, 1200
     * x 1920 px at 240 dpi gives sqrt(1440000 + 3686400) = 2264.2 px, and 2264.2 / 240 = 9.43 in.
     * Any failure returns -1.0, which isTablet treats as not a tablet.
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
     * A tablet needs a diagonal of at least 7 inches and, with width taken as the short side, a
     * short side of at least 768 dp and a long side of at least 0.9 * 1024 = 921.6 dp. At density
     * 2.0, 1536 x 2048 px passes, while 1440 x 2560 fails because 1440 < 1536. Any exception
     * counts as not a tablet.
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
     * unusable is checked first and rejects a source outright. Otherwise a source starts if it has
     * an active tier or any tiers, is the current or a listed backup, or is the Amazon bidder, or
     * if test mode is on.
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

    public void activateSources() {
        long startTime = System.currentTimeMillis();

        log("activateSources");
        if (sources == null) {
            ready = true;
            return;
        }

        boolean startNetResult;
        // The loop resumes at activateSourcesPosition, so a run cut short by the time budget
        // continues with the next source. The position advances in finally even when get or
        // startNet throws, so a failing source is not retried within the same run.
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
                activateSourcesPosition++;
            }
            // Once a run has spent activateLimit (3500 ms), the remaining sources go to a new UI
            // task posted 25 ms later. activateRemoveSources is kept across these batches, so
            // failures from every batch are handled together below.
            if (System.currentTimeMillis() - startTime >= activateLimit) {
                log("activateSources delay");
                handler.postDelayed(ActivateOnUITask, 25);
                return;
            }
        }
        // Failed sources are taken out of service only after every source has had its startNet
        // call, so tiers and backups change once, not partway through the loop.
        if (activateRemoveSources != null) {
            for (MWAdNetAdapter source : activateRemoveSources) {
                takeSourceOutOfService(source);
            }
        }
        // Requests are staggered: the bidder tier at 250 ms, the backup and first waterfall tier
        // at 275 ms, and the rewarded tier at 1000 ms, while the offerwall starts at once. In test
        // mode no requests start.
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
        // ready is set before the rewarded activations are replayed. The list is copied first, so
        // the iteration stays valid if activateReward changes it.
        ready = true;
        if (!testMode) {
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


    private void requestBackup() {
        if (testMode) {
            return;
        }
        log("requestBackup");
        // A new backup is picked only when the current one is missing, disabled, or idle with no
        // ad. One that has an ad ready or a request in progress is left alone. backupIdx wraps to
        // 0 once it is past the end, for example after backups shrinks.
        if (backupSource == null || !backupSource.enabled || (!backupSource.isAdReady() && !backupSource.requestInProgress)) {
            if (ready) {
                if (backups != null && backups.size() > 0) {
                    if (backupIdx >= backups.size()) {
                        backupIdx = 0;
                    }
                    backupSource = backups.get(backupIdx);
                }
            }
            // This is checked again because the selection above runs only when ready, and the
            // chosen backup may be disabled or busy.
            if (backupSource != null && backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress) {
                backupSource.preRequest(null);
            }
        }
    }

    /**
     * Starts the first tier whose startRequests succeeds and marks it activated. If none starts,
     * the waterfall counts as finished and one retry is posted after 5 s. retriedTiers stays set
     * until reinitialize clears it, so there is at most one retry per session. Exceptions are
     * swallowed and the result is false.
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
     * Moves the waterfall to the tier after this one by index, which assumes tier.index matches
     * the tier's position in tiers. Bidder, rewarded, banner and native tiers never advance the
     * waterfall. At most tiers.size() tiers are tried. For example, with 3 tiers, when index 1
     * finishes the order is 2, then 0, then 1. Passing the last tier wraps to tiers[0] and marks
     * the waterfall finished. If waterfallEndDelay is positive, the restart is left to
     * StartTierTask.
     */
    protected void tierFinished(MWAdNetTier tier) {
        log("tierFinished: " + tier.name);
        if (tiers == null || tiers.size() == 0) {
            return;
        }
        if (tier == bidderTier || tier == rewardedTier || tier == bannerTier || tier == nativeTier || tier.rewarded) {             // don't reset to 1st level
            return;
        }
        try {
            for (int i = 0; i < tiers.size(); i++) {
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
        waterfallFinished = true;
        log("tierFinished: unable to startRequests on any Tier");
    }

    /**
     * Disables the source, records it as out of service, and detaches it from its tiers and from
     * backups. Each pass takes source.tiers.get(0) and stops once that list is empty. The loop
     * ends after the original count either way, whether or not removeAdapter shrinks the list.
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
                int endCount = source.tiers.size();
                for (int i = 0; i < endCount; i++) {
                    if (source.tiers.size() > 0) {
                        MWAdNetTier tier = source.tiers.get(0);
                        tier.removeAdapter(source);
                    }
                }
            }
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
     * New-day state and params are processed before activation is queued. The cursor and failure
     * list are reset so the run starts at the first source.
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
     * Only the first notification is handled until reinitialize clears gotParams. If
     * limit-ad-tracking is not yet set, the rest continues from DelayParamsTask on a separate
     * thread.
     */
    @Override
    public void paramsChanged() {
        if (gotParams) {
            return;
        }
        gotParams = true;

        try {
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
     * Returns the adapter params printed with an indent of 2. It returns "(None)" for an unknown
     * source, for missing params, or if printing throws.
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

    protected void adcDestroy(Activity activity) {
        if (needSave) {
            saveLastAdNets();
        }
    }

    /**
     * stopTime is recorded first, even on the adStopStart path, since shouldReinitialize measures
     * the time away from it. In adStopStart mode only the banner tier pauses. A source whose
     * onPause throws is taken out of service after the loop.
     */
    protected void adcPause() {
        stopTime = System.currentTimeMillis();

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
     * In adStopStart mode only the banner resumes, and both flags are cleared so the next pause
     * and resume are handled in full.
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
     * The result is true only after a recorded stop, with a nonzero period, and when the elapsed
     * milliseconds strictly exceed that period. For example, a 1800000 ms period with a stop 31
     * minutes ago gives true.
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
     * Drops all sources, tiers and session state and builds a fresh AdParams2. The old listeners
     * and timeout carry over, and this controller is added as a listener only when there were no
     * old params. ParamTask runs after 100 ms if the params are already ready, otherwise after 5
     * s.
     */
    private void reinitialize() {

        try {
            handler.removeCallbacks(null);
        }
        catch(Throwable e) {
        }

        startTime = System.currentTimeMillis();
        // Clearing stopTime keeps shouldReinitialize false until the next pause.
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
        MWMAXAdapter.adUnitIDs = null;

        initFastAd();
        AdParams2 oldAdParams = adParams;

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

        // A new session ID and zeroed impression depths for every ad type mark the start of a new
        // session.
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
     * In adStopStart mode this records onStartSeen for adcResume and starts only the banner.
     * Otherwise, when reinitialization is due, it replaces the rest of start handling, with
     * checkLimitAdTracking run before reinitialize.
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

        if (MWMWX2Adapter.FBStarted) {
            getFBToken();
        }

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


    // Task stuff

    private Runnable ParamTask = new Runnable() {
        @Override
        public void run() {
            // Each task first removes its own pending posts, so copies queued earlier do not run
            // it again.
            try { handler.removeCallbacks(ParamTask); } catch (Throwable e) {}
            paramsChanged();
        }
    };

    private Runnable ActivateOnUITask = new Runnable() {
        @Override
        public void run() {
            try { handler.removeCallbacks(ActivateOnUITask); } catch (Throwable e) {}
            // Going through runOnUiThread makes activateSources run on the UI thread, whichever
            // thread the handler uses.
            activity.runOnUiThread(ActivateTask);
        }
    };

    private Runnable RequestBackupTask = new Runnable() {
        @Override
        public void run() {
            try { handler.removeCallbacks(RequestBackupTask); } catch (Throwable e) {}
            requestBackup();
        }
    };

    private Runnable StartTierTask = new Runnable() {
        @Override
        public void run() {
            try { handler.removeCallbacks(StartTierTask); } catch (Throwable e) {}
            startTierProcessing();
        }
    };

}
