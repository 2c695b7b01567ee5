package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks,
    MWCallback
{

  public enum AdTypes
  {
    INTERSTITIAL,
    REWARDED,
    BANNER,
    NATIVE
  }

  private static String AC2SWSERVICE = "ac2_events";
  private static String AD_TYPE = "at";
  private static String AD_OFFERWALL_CREDIT = "108";

  protected int backupIdx;
  protected ArrayList<MWAdNetAdapter> backups;
  protected MWAdNetAdapter backupSource;
  private ArrayList<MWAdNetAdapter> sources;
  private HashMap<String, MWAdNetAdapter> sourcesByName;
  protected MWAdNetTier offerwallTier;
  private Object audioListener;

  private int minAdTime;
  protected String placement;

  private boolean adWasDismissed;
  protected MWActivity mwActivity;
  protected Activity activity;
  protected Handler handler;
  protected MWAdNetBelowFloor belowFloorModule;
  protected MWAdNetBidderTier bidderTier;
  private boolean bidderTimer;
  private double highestPrice;
  private double secondPrice;
  private double highestMWXBidPrice;
  private double secondPriceNonPostbid;
  private boolean hasMWXBidderAd;
  private boolean highestPriceIsPostbid;

  public int adsShown;
  private int realAds;             // real ads shown only
  protected int internalAds;
  private boolean activityActive;
  protected boolean internalAdShowing;
  protected boolean internalVideoShowing;
  private boolean internalClick;

  protected boolean adWasDisplayed;
  private boolean displayAdCalled;
  private String lastDisplayNet;
  private int demoAd;
  private boolean waterfallFinished;

  private int swEvents;
  private List<String> eventList;

  protected boolean testMode;
  protected AdTestListener2 testListener;

  protected AudioManager audio;
  protected boolean sounds;
  private boolean musicPaused;
  private boolean localMusic;
  private boolean volumeSilenced;
  private boolean forceSilence;
  private HashMap<String, String> soundOffDSPs;
  private int prevVolume;

  protected boolean haveISM;

  protected LinkedHashMap<String,MWAdNetTier> rewardedAdTiers;
  protected MWAdNetTier rewardedTier;
  protected long lastAdTime;
  protected long lastAdTimeReward;

  private boolean rvDeactivateAfterDisplay;
  protected static boolean unity;
  private MWAdNetAdapter saveISMAdapter;

  /**
   * The first tier ever added becomes rewardedTier. Adding a tier with an existing name replaces
   * it but keeps its original position in iteration order.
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
   * A non-empty name matches by prefix, in insertion order, skipping unusable tiers. A null or
   * empty name returns the first inserted tier even if it is unusable.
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
   * An internal ad counts as showing even while this activity is active. A network ad is taken as
   * showing only while the activity is not active.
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
   * Only an active mobile-type network counts as not Wi-Fi. No active network counts as Wi-Fi, and
   * a failed check counts as no Wi-Fi.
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

  /**
   * true sends an ordered broadcast, false a normal one.
   */
  private void sendOrderedAudioBroadcast(Intent intent, boolean android5) {
    if (android5) {
      activity.sendOrderedBroadcast(intent, null);
    }
    else {
      activity.sendBroadcast(intent);
    }
  }

  /**
   * Volume is put back only when silence was forced or sound is still off. forceSilence is always
   * cleared on the way out.
   */
  private void restoreVolume() {
    if (audio == null) {
      return;
    }

    if (musicPaused) {
      try {
        if (localMusic && !audio.isMusicActive()) {
          Intent i = new Intent("com.android.music.musicservicecommand");
          i.putExtra("command", "play");
          sendOrderedAudioBroadcast(i, true);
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
   * The previous volume is read before deciding anything, so restoreVolume can put it back. If
   * sound is on and silence is not forced, nothing is changed.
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
      // With no music playing (or under unity), only the music stream is muted. Otherwise the
      // player is asked to pause, and audio focus is requested if that does not stop the music.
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
      Intent i = new Intent("com.android.music.musicservicecommand");
      i.putExtra("command", "pause");
      sendOrderedAudioBroadcast(i, false);
      // This blocks the calling thread for half a second while the player reacts to the pause
      // request.
      Thread.sleep(500L);
      if (!audio.isMusicActive()) {
        // localMusic marks that the player itself was paused, so restoreVolume sends "play" rather
        // than abandoning audio focus.
        localMusic = true;
        musicPaused = true;
        return;
      }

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

  protected void silenceForDSP(String nwName, String nwName2) {
    if (soundOffDSPs == null || soundOffDSPs.size() == 0) {
      return;
    }
    if (nwName == null) {
      return;
    }
    String lowerDSP = null;
    // The first name is lowercased with Locale.US before lookup; the second name is looked up as
    // given. Silence is forced only while game sound is on.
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

  protected void reportClick(MWAdNetAdapter source) {
    try {
      // internalClick is reset on every call and set only for internal (null source) clicks.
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
        // Click counters are checked in this order: rewarded first, then banner, native, and
        // finally interstitial.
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
   * Only the backup source is re-requested on expiry, after one second; other adapters are left
   * alone here.
   */
  protected void adExpired(MWAdNetAdapter adapter) {
    if (testMode) {
      return;
    }
    if (adapter == backupSource) {
      handler.postDelayed(RequestBackupTask, 1000L);
    }
  }

  protected void offerwallCredits(int amount, int total) {
    // A credit report with both values zero is dropped before reaching the activity.
    if (amount == 0 && total == 0) {
      return;
    }

    mwActivity.offerwallCredits(amount, total);

    try {
      boolean isMWES = false;
      // The event is sent if swEvents is non-zero or eventList names ad_offerwall_credit.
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
    if (!error) {
      // A null source means an internal ad. internalVideoShowing decides whether the rewarded
      // timer or the interstitial timer is updated.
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

    // A dismiss with no matching display call is logged and ignored. Because displayAdCalled is
    // cleared below, a second dismiss for the same ad also ends here.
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

    // Listeners are notified 50 ms later, after the dismiss state above is set.
    handler.postDelayed(NotifyDismissedTask, 50L);

    clearCrashData();

    // On an error dismiss, sound is still restored and listeners are still notified, but no events
    // are recorded and nothing is reloaded.
    if (error) {
      return;
    }

    if (demoAd > 0) {
      loadDemoData();
    }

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

    // Price and bid state belong to the ad just shown and are cleared after every successful
    // dismiss.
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

    // Delay before the next waterfall starts: half of minAdTime less one second, capped at 15000.
    // Any result of 1000 or less becomes 2000. For example, 30000 gives 14000, 4000 gives 1000 and
    // so 2000, and 40000 gives 19000 and so 15000. A result between 1000 and 2000 (minAdTime 5000
    // gives 1500) is kept as is.
    int next = (minAdTime / 2) - 1000;
    if (next <= 1000) {
      next = 2000;
    }
    if (next > 15000) {
      next = 15000;
    }

    // Cancel any pending bidder start first, so that only one StartBidderTierTask is ever queued.
    if (bidderTimer) {
      try {
        handler.removeCallbacks(StartBidderTierTask);
      }
      catch (Throwable ignore) {
      }
    }
    bidderTimer = true;
    handler.postDelayed(StartBidderTierTask, next);

    // Bidder and below-floor sources still get the bidder timer above, but their tiers are not
    // reset or restarted here.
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
        Iterator<MWAdNetTier> it2 = source.tiers.iterator();
        MWAdNetTier a2;
        while (it2.hasNext()) {
          a2 = it2.next();
          a2.clearAdapterState(source);
        }
      }
    }
    catch (Throwable ignore) {
    }

    handler.postDelayed(StartTierTask, next);
  }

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

  protected void requestError(MWAdNetAdapter source) {
    // source must not be null. Below-floor and offerwall failures are not reported as request
    // events.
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
      // With one backup or none, the same backup is retried after 15 s. Otherwise backupIdx moves
      // on and the next attempt comes after 2 s.
      if (backups == null || backups.size() <= 1) {
        handler.postDelayed(RequestBackupTask, 15000L);
      }
      else {
        backupIdx++;
        handler.postDelayed(RequestBackupTask, 2000L);
      }
      return;
    }

    // Only one adapter is held for ISMErrorTask, so a later error within the 5 s delay replaces
    // it.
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
   * Only a plain interstitial source that is not the backup marks the waterfall finished.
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

    // Runs once per controller, on the first successful non-rewarded request outside test mode.
    if (!firstInterstitialLoaded && !source.rewarded) {
      // call in 20ms
      firstInterstitialLoaded = true;
      handler.postDelayed(FirstInterstitialTask, 20L);
    }
  }

  /**
   * "InternalAd" is always last. With no sources configured, it is the only entry.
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
   * Works in test mode only. InternalAd succeeds only when internalAds is non-zero.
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

  public boolean displayAdFromSource(String sourceName) {
    if (!testMode) {
      return false;
    }
    // Display state is reset as for a real display, so that a later adDismissed is accepted.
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
    // Sound is silenced before the adapter shows and restored if it does not show. The internal
    // path does neither and does not count realAds.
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
   * Unlike a test display, this does not update adsShown or realAds.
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

  private boolean isBelowFloorBetter(double bidPrice) {
    if (belowFloorModule == null) {
      return false;
    }

    double fp = belowFloorModule.getAdPrice();

    // A zero bid always prefers the below-floor ad, even if its own price is zero. Otherwise a
    // zero floor price never wins.
    if (bidPrice == 0) {
      return true;
    }

    if (fp == 0) {
      return false;
    }
    return bidPrice < fp;
  }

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

  private Runnable RequestBackupTask = new Runnable() {
    public void run() {
      try {
        // Any other queued copy of this task is removed, so several posts collapse into one run.
        handler.removeCallbacks(RequestBackupTask);
      }
      catch (Throwable ignore) {
      }
      requestBackup();
    }
  };

  private Runnable StartTierTask = new Runnable() {
    public void run() {
      try {
        handler.removeCallbacks(StartTierTask);
      }
      catch (Throwable ignore) {
      }
      startTierProcessing();
    }
  };

  private boolean firstInterstitialLoaded = false;
}
