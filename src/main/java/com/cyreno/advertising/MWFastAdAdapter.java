/*
 * Serves interstitials through the MWX library from a configured host and reports per-ad bid data
 * taken from each response. request clears the previous result, and finishRequest builds a
 * settings map of privacy, slot and bid values, replaces any old interstitial and starts loading
 * on the main thread or through the activity. The load callbacks record timing, the request ID and
 * the parsed response info in the inherited info field. Pricing, bidder and event methods read
 * that field. onPause and onResume drop an ad after more than an hour of being held or
 * backgrounded and start a new request through preRequest. Expiration and dismissal null the
 * interstitial, which makes isAdReady false until the next load.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWFastAdAdapter extends MWAdNetAdapter implements MWXInterstitialListener
{


  /**
   * The FastAd ad.
   */
  private MWXInterstitial interstitial;


  /**
   * True from a successful load until a failure callback; onInterstitialFailed uses it to ignore
   * failures that arrive after a load completed.
   */
  private boolean adReceived;
  /**
   * Load time of the held ad; 0 means none is held, set by request, failures and display.
   */
  private long adTime;
  private String mwxRequestID;
  private String primaryHost;
  /**
   * Time of the last onPause; 0 after onResume handles it.
   */
  private long pauseTime;
  /**
   * True only inside expireCachedAd, so onInterstitialExpired can report the cache-optimization
   * reason.
   */
  private boolean cacheOptimized;

  public void adapterInit(JSONObject config)
  {
    netName = "MWX2";

    tdPlacementID = netID;

    try {
      // A missing key throws and leaves primaryHost null, which marks the adapter unusable; a
      // wrong netID length is only logged.
      primaryHost = config.getString("primaryhost");
    }
    catch (Throwable e) {
      primaryHost = null;
    }
    if (primaryHost == null) {
      controller.logConfigError("Source=" +sourceName + ", primaryhost missing");
      unusable = true;
    }
    if (netID.length() != 36)
      controller.logConfigError("Source=" +sourceName + ", netid should be 36 characters");
  }


  public boolean startNet()
  {
    return true;
  }




 public String getSDKVersion() {  return MWXSettings.SDK_VERSION; }


  public boolean preemptDeadman() {
    return true;
  }



  public String bidderName() {
    // The bidder is reported only while an ad is ready, and an empty string stands for none.
    if (isAdReady()) {
      if ((info != null) && (info.bidderName != null))
        return info.bidderName;
    }
    return "";
  }

  public String addomain() {

    // Both a null and an empty domain return null.
    if ((info != null) && (info.adDomain != null) && (info.adDomain.length() > 0))
      return info.adDomain;
    return null;
  }

  public void addInfoToSWEvent(HashMap<String, Object> data, boolean loaded) {

      // Partner and campaign IDs are added only for events where loaded is false; zero IDs are
      // omitted.
      if ((info != null) && (!loaded)) {
          if (info.partnerID != 0)
              data.put("mwx_did", info.partnerID);
          if (info.campaignID != 0)
              data.put("mwx_cid", info.campaignID);
      }

      if (mwxRequestID != null)
          data.put("mwx_ad_request_id", mwxRequestID);
  }

  public void addInfoToEvent(HashMap<String, Object> data) {

      if (info == null)
          return;

      if (info.adDomain != null)
          data.put("advertiser", info.adDomain);
      
      if (info.bidderName != null)
          data.put("bidder", info.bidderName);
      
      if (info.bidPrice != null)
          data.put("bid", info.bidPrice);
      
      if (info.chargePrice != null)
          data.put("price", info.chargePrice);

      if (info.adType != null)
          data.put("adtype", info.adType);
  }

  public String getAdResponseInfo() {
    if (info == null)
      return null;
    return info.toString();
  }


  /**
   * Unlike getAdPrice, this ignores readiness and returns 0 when the price is missing or not
   * numeric.
   */
  public double getRealPrice() {

    if (info == null)
        return 0;

    if (info.chargePrice == null)
      return 0;

    try {
      return Double.parseDouble(info.chargePrice);
    } catch (Throwable t) {
    }
    return 0;
  }


  /**
   * Example: with chargePrice "1.25" and a ready ad it returns 1.25; with "1.25" but no ready ad
   * it returns 0; with null info, a null price or "abc" it uses the base price.
   */
  public double getAdPrice() {
    if (info == null)
        return super.getAdPrice();
    if (info.chargePrice == null)
      return super.getAdPrice();

    if (!isAdReady())
      return 0;


    try {
      return Double.parseDouble(info.chargePrice);
    } catch (Throwable t) {
    }
    return super.getAdPrice();
  }


  private void finishRequest() {
    HashMap<String, String> mwxSettings = new HashMap<String, String>();

    mwxSettings.put("fca", "1");
    // Uses the next slot number, so with 0 ads shown the value is "1".
    mwxSettings.put("mwadslot", String.valueOf(controller.getAdsShown() + 1) );     // start at 1

    if (controller.subjectToGDPR)
      mwxSettings.put("gdpr", "1");
    else
      mwxSettings.put("gdpr", "0");
    if (controller.consentObtained)
      mwxSettings.put("consent", "1");
    else
      mwxSettings.put("consent", "0");

    String ccpaString = controller.getCCPAPrivacyString();
    // Only four-character privacy strings are passed on; anything else omits the key.
    if ((ccpaString != null) && (ccpaString.length() == 4)) {
      mwxSettings.put("us_privacy", ccpaString);
    }

    // Converts milliseconds to whole seconds by truncation, so 1500 ms becomes "1".
    mwxSettings.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

    mwxSettings.put("mwbidprice", "0.01");


    // Cleans up the previous interstitial before a new one replaces the reference.
    if (interstitial != null)
      interstitial.cleanup();

    MWXSettings.countryISOCode = MWESController.getCountryISOCode(activity);
    interstitial = MWXInterstitial.getInterstitial(activity, netID, mwxSettings);
    interstitial.unityActivity = activity;
    interstitial.setListener(this);
    interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

    interstitial.FCA = true;
    interstitial.fcaStartTime = MWAdNetController.startTime;

    // On the main thread the load starts directly; otherwise the library is given the activity to
    // start it.
    if (Looper.getMainLooper().getThread() == Thread.currentThread())
      interstitial.loadAd();
    else
      interstitial.loadAdFromActivity(activity);



  }



    public boolean request()
    {
        // Resetting info, adReceived and adTime keeps bid data and the held-ad state of the
        // previous ad from leaking into this request.
        adTime = 0;
        MWXSettings.mwid = MWESController.getMWID();

        adReceived = false;
        info = null;
        finishRequest();
        return true;
    }


  public void onPause()
  {
    // remember when we went to the background
    pauseTime = System.currentTimeMillis();
  }

  public void onResume()
    {
      try {
        // Nothing is discarded while a request is running.
        if (requestInProgress)
          return;

        // if we arent in the middle of a request and we have an ad available

        if ((adTime != 0) && (isAdReady())) {
          // if we've had this thing lying around for an hour
          if (System.currentTimeMillis() - adTime > 3600 * 1000l) {
            log("FCA ad expired, get new one");
            if (interstitial != null) {
              interstitial.setListener(null);
              interstitial.cleanup();
              interstitial = null;
            }

            requestInProgress = false;
            preRequest(null);
          }
          pauseTime = 0;
          return;
        }
       // With no fresh ad held, a background stay over an hour (3,600,000 ms) discards any
       // interstitial and requests again.
       if ((pauseTime != 0) && (System.currentTimeMillis() - pauseTime >  3600 * 1000l)) {
          log("FCA return from background");
          if (interstitial != null) {
            interstitial.setListener(null);
            interstitial.cleanup();
            interstitial = null;
          }


          requestInProgress = false;
          preRequest(null);
          pauseTime = 0;
          return;
        }

      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }

      pauseTime = 0;
    }
    /**
     * Check to see if an ad is ready to be shown.
     *
     * @return True if the ad is ready to be shown.
     */
    public boolean isAdReady()
    {
        // Null after dismissal, expiration or a failed show.
        if (interstitial == null)
          return false;
        try {

          return interstitial.isAdReady();

        }
        catch (Throwable t)
        {
          return false;
        }
    }

  public boolean shouldCacheAd(MWXInterstitial ad) {
    return true;
  }


  private void mainDisplay() {
    try {
      // If showAd throws, the show counts as dismissed and the interstitial is dropped, so the
      // next request builds a new one.
      interstitial.showAd();
    } catch (Throwable t) {
      adDismissed();
      interstitial = null;
    }
  }


    /**
     * Display the ad, switching to the main thread if needed.
     */
    public boolean display()
    {
        log("display()");

        if (!isAdReady())
          return false;
        // Zeroing adTime stops onResume from treating the shown ad as a held one.
        adTime = 0;
        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {
          if (interstitial == null)
            return false;

          mainDisplay();
        }
        else
        {
            // Off the main thread the show is posted to the UI thread, and true is returned before
            // it runs.
            log("switching to main thread for display");
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                   mainDisplay();
                }
            });
        }

        return true;
    }

  @Override
  public void onInterstitialLoaded(MWXInterstitial ad) {

    try {
      responseTime = System.currentTimeMillis() - requestStartTime;
      // adReceived and adTime mark an ad as held, so onResume's one-hour check and
      // onInterstitialFailed's late-failure check apply from here on.
      mwxRequestID = ad.getMWXRequestID();
      adReceived = true;
      adTime = System.currentTimeMillis();

      // The parsed response feeds pricing, bidder and event data; a non-null result also replaces
      // the placement ID with its ad unit.
      info = MWAdTrackMoPub.trackResponse(ad.getAdResponse());
      if (info != null)
        tdPlacementID = info.adUnit;
      String creativeID = ad.getAdResponse().getCreativeId();
      // The creative ID replaces adID only when non-empty.
      if ((creativeID != null) && (!creativeID.isEmpty()))
        adID = creativeID;

      controller.addSWRequestEvent(false, "interstitial", this);
      requestInProgress = false;

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }


  public void expireCachedAd() {
    // The flag is set only for this call, so other expirations report the ordinary reason.
    cacheOptimized = true;
    if (interstitial != null)
      onInterstitialExpired(interstitial);
    cacheOptimized = false;
  }

  @Override
  public void onInterstitialFailed(MWXInterstitial ad) {

    try {
      // A failure after a completed load with no request running only clears adReceived; no
      // no-fill event is reported.
      if ((adReceived) && (!requestInProgress))
      {
        log("onInterstitialFailed not in progress");
        adReceived = false;
        return;
      }

      responseTime = System.currentTimeMillis() - requestStartTime;
      mwxRequestID = ad.getMWXRequestID();
      adTime = 0;
      requestInProgress = false;


      responseTime = System.currentTimeMillis() - requestStartTime;
      requestMsg = "NO_FILL";

      controller.addSWRequestEvent(true, "interstitial", this);
      adReceived = false;
      requestInProgress = false;

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void onInterstitialClicked(MWXInterstitial ad) {
    reportClick();
  }

  @Override
  public void onInterstitialDismissed(MWXInterstitial ad) {
    // Dropping the reference makes isAdReady false until the next request loads a new ad.
    adDismissed();
    interstitial = null;
  }

  @Override
  public void onInterstitialExpired(MWXInterstitial ad) {
    // Null ads are ignored, so expireCachedAd with no interstitial reports nothing.
    if (ad == null)
      return;

    try {
      log("onInterstitialExpired");

      // report the expiration and its reason
      if (cacheOptimized)
         controller.addSWExpirationEvent("interstitial", this, "CACHE_OPTIMIZATION");
      else 
        controller.addSWExpirationEvent("interstitial", this, "AD_EXPIRATION");

      // The listener is detached before cleanup so the discarded ad sends no further callbacks.
      ad.setListener(null);
      ad.cleanup();
    } catch (Throwable t) {
      t.printStackTrace();
    }

    // Done outside the try so the reference is cleared and the expiration is reported even if
    // cleanup throws.
    interstitial = null;
    adExpired();
  }

  @Override
  public void onInterstitialShow(MWXInterstitial ad) {

  }

  @Override
  public void onInterstitialShown(MWXInterstitial ad) {

  }
}
