/*
 * Wraps the Audience Network SDK for three formats: interstitials and rewarded videos share the
 * load/show flow, and banners use their own listener. adapterInit checks the required support
 * libraries and the SDK version. startNet initializes the SDK once per process and ensures an
 * InterstitialAd exists. request loads an InterstitialAd or a RewardedVideoAd depending on the
 * inherited rewarded flag, and the listener callbacks set adReady. isAdReady and display then
 * consume that flag. Banners move from bannerView to displayView through getBannerView and are
 * destroyed in clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

import java.lang.reflect.Field;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedVideoAdListener, AudienceNetworkAds.InitListener
 {
   /**
    * Banner loaded by getBanner and not yet handed out; getBannerView moves it into displayView
    * and nulls this field.
    */
   private AdView bannerView;
   /**
    * Banner currently on screen, owned here until clearBanner detaches and destroys it.
    */
   private AdView displayView;
   private InterstitialAd ad;
   private RewardedVideoAd rad;
   /**
    * Set by onAdLoaded and cleared by display and expireAd, so each loaded ad is shown at most
    * once.
    */
   private boolean adReady;
   /**
    * Records a completion that arrived before dismissal so onRewardedVideoClosed can grant the
    * reward afterwards.
    */
   private boolean needReward;


   /**
    * Static so SDK initialization and privacy settings run once per process, shared by every
    * adapter instance.
    */
   private static boolean started = false;

   /**
    * Refers to this adapter so the anonymous banner listener can pass it to activeTier.
    */
   private MWFANAdapter instance;
   /**
    * Counts banner load failures since adapterInit and is never reset elsewhere, so disabling is
    * permanent for the adapter's life.
    */
   private int bannerErrors;


   public void adapterInit(JSONObject config)
   {
      netName = "FAN";
      tdPlacementID = netID;
      instance = this;
      bannerErrors = 0;

      // Either missing support library marks the adapter unusable and skips the rest of the setup.
      if (!controller.supportV4)
      {
         unusable = true;
         controller.logConfigError("Source=" +sourceName + "disabled, android support v4 is missing ");
         return;
      }
      if (!controller.supportV7Recycler)
      {
         unusable = true;
         controller.logConfigError("Source=" +sourceName + "disabled, android support recyclerview missing ");
         return;
      }

      // A version mismatch is only logged; the adapter stays usable.
      if (! getSDKVersion().equals("6.20.0")) {
         controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + getSDKVersion());

      }

      checkUnity();
   }

   public int getAdExpirationTime() {
      return 50;
   }

   /**
    * Expires the cached ad and reports the expiration.
    */
   public void expireAd() {
      log("expireAd");


      // The expiration event type follows the format currently in use.
      if (rewarded) {
         controller.addSWExpirationEvent("rewarded", this, "AD_EXPIRATION");
      } else
         controller.addSWExpirationEvent("interstitial", this, "AD_EXPIRATION");

      // Dropping the cached ads makes the next request build new ones.
      ad = null;
      rad = null;
      adReady = false;
      adExpired();
   }


   public String getSDKVersion() {
      try {
         // Reads the static VERSION_NAME field by reflection, so the argument to get is ignored;
         // any failure, such as the class being absent, yields "Unknown".
         final Class buildConfig = Class.forName("com.facebook.ads.BuildConfig");
         final Field versionNameField = buildConfig.getField("VERSION_NAME");
         final String versionName = (String) versionNameField.get(buildConfig);
         return versionName;
      } catch (Throwable e) {
         return "Unknown";
      }
   }


   public boolean doesNotifyOfReward() {
      return true;
   }
   public boolean supportsBanners() { return true; }

   public boolean startNet() {
      // The SDK may install its own default uncaught-exception handler, so the current one is
      // captured before any SDK call and put back afterwards.
      Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

      if (!started) {
         started = true;


         String ccpaString = controller.getCCPAPrivacyString();
         // Limited data use is set when the opt-out flag is Y. Any other value, including null,
         // clears the options with an empty array.
         if ((ccpaString != null) && (ccpaString.length() == 4) && (ccpaString.charAt(2) == 'Y'))
            AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
         else
            AdSettings.setDataProcessingOptions(new String[] {});


         // Initialization is skipped when the SDK reports it is already initialized; onInitialized
         // ignores the result.
         if (!AudienceNetworkAds.isInitialized(activity)) {
            AudienceNetworkAds.buildInitSettings(activity)
                    .withInitListener(this)
                    .initialize();
         }
      }


      if (ad == null) {
         ad = new InterstitialAd(activity, netID);
      }

      // restore the default exception handler if the SDK replaced it
      if (saved != Thread.getDefaultUncaughtExceptionHandler()) {
         log("restoring default exception handler");
         Thread.setDefaultUncaughtExceptionHandler(saved);
      }

      return true;
   }


   public boolean request() {
      Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

      // The rewarded flag chooses the ad object; each is created lazily and reused across requests
      // until expireAd nulls it.
      if (rewarded) {
         if (rad == null) {
            rad = new RewardedVideoAd(activity, netID);
         }
         rad.loadAd(rad.buildLoadAdConfig().withAdListener(this).build());
      }
      else
      {
         if (ad == null) {
            ad = new InterstitialAd(activity, netID);
         }
         ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());

      }

      // restore the default exception handler if the SDK replaced it
      if (saved != Thread.getDefaultUncaughtExceptionHandler()) {
         log("restoring default exception handler");
         Thread.setDefaultUncaughtExceptionHandler(saved);
      }

      return true;
   }

    public boolean isAdReady() {
      // Checks the local flag first so no SDK call is made until onAdLoaded has fired.
      if (!adReady)
         return false;

      try {
         if (rewarded) {
            if (rad == null)
               return false;
            return (rad.isAdLoaded());
         }
         if (ad == null)
            return false;
         // Only interstitials are checked for invalidation; an invalid one is expired immediately,
         // which reports the expiration and clears both cached ads.
         if (ad.isAdInvalidated()) {
            log("ad is no longer valid");
            expireAd();


            return false;
         }
         return (ad.isAdLoaded());
      } catch (Throwable t) {
         return false;
      }
   }

   public boolean display() {

      if (!isAdReady()) {
         return false;
      }
      controller.setNoStartStop();
      // Cleared before showing, so a second display call returns false even if show fails.
      adReady = false;
      if (rewarded) {
         // Resets the pending-reward flag for this showing so a reward from an earlier ad cannot
         // carry over.
         needReward = false;
         rad.show();
      }
      else {
         controller.silenceForDSP(netName, null);
         if (!ad.show()) {
            log("show returned false");
            return false;
         }
      }
      return true;
   }

   public void onError(Ad ad, AdError error) {
      requestErrorMsg = error.getErrorMessage();
      requestError();
   }

   public void onAdLoaded(Ad ad) {
      adReady = true;
      requestSuccess();
   }

   public void onAdClicked(Ad ad) {
      reportClick();
   }

   public void onInterstitialDisplayed(Ad ad)
   {

   }

   public void onInterstitialDismissed(Ad ad) {
      adDismissed();
   }

   /**
    * Completion and close can arrive in either order: if already dismissed the reward is granted
    * now, otherwise it is deferred to onRewardedVideoClosed.
    */
   public void onRewardedVideoCompleted() {
      if (dismissed)
         adRewarded();
      else
         needReward=true;
   }

   public void onLoggingImpression(Ad ad) {

   }

   /**
    * Dismissal is reported before any deferred reward.
    */
   public void onRewardedVideoClosed() {
      adDismissed();
      if (needReward)
         adRewarded();
   }

   public void onInitialized(AudienceNetworkAds.InitResult initResult) {

   }

   @Override
   public View getBannerView() {

      // Each call hands out the pending banner once; a second call without a new getBanner returns
      // null.
      displayTime = System.currentTimeMillis();
      displayView = bannerView;
      bannerView = null;
      return displayView;
   }

   public boolean getBanner(Activity act) {
      try {
         log("getBanner");

         try {
            // Only logs when called off the main thread and continues; the check itself cannot
            // abort the load.
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
               controller.logCriticalError("getBanner should be called on main thread", null);
         }
         catch (Throwable e) {
            // ignored
         }
         requestStartTime = System.currentTimeMillis();

         // Tablets get the 90-pixel-high banner size, other devices the 50-pixel one.
         if (MWAdNetController.tablet)
            bannerView = new AdView(act, netID, AdSize.BANNER_HEIGHT_90);
         else
            bannerView = new AdView(act, netID, AdSize.BANNER_HEIGHT_50);


         AdListener bannerListener = new AdListener() {
            public void onError(Ad ad, AdError error)
            {
               try {
                  if (error != null)
                     log("onError: " + error.getErrorMessage());
                  responseTime = System.currentTimeMillis() - requestStartTime;

                  // With attempts at 3, the fourth failure disables the adapter; the tier is still
                  // notified of that failure.
                  bannerErrors++;
                  if (bannerErrors > attempts) {
                     disableAdapter();
                  }
                  if (activeTier != null) {
                     activeTier.bannerLoadFailed(instance);
                  }
               }
               catch (Throwable t) { t.printStackTrace(); }
            }

            public void onAdLoaded(Ad ad) {
               try {


                  responseTime = System.currentTimeMillis() - requestStartTime;

                  if (activeTier != null) {
                     activeTier.bannerLoaded(instance);
                  }
               }
               catch (Throwable t) { t.printStackTrace(); }
            }

            public void onAdClicked(Ad ad) {
               clicked = true;
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
         };


         bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(bannerListener).build());


         return true;
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         return false;
      }
   }


   public void clearBanner() {
      try {

         log("clearBanner");
         // Does nothing if no banner was handed out; otherwise detaches it from its parent before
         // destroying it and then reports the display event.
         if (displayView != null) {
            ViewGroup parent = (ViewGroup) displayView.getParent();
            if (parent != null)
               parent.removeView(displayView);
            displayView.destroy();
            displayView = null;

            dismissTime = System.currentTimeMillis();
            controller.adDisplayEvent(this);
         }

      } catch (Throwable t) {
         t.printStackTrace();
         // On failure the pending banner is dropped too, so a later getBannerView returns null.
         bannerView = null;
      }
   }
}
