/*
 * Loads, caches and shows one full-screen interstitial ad, rendered either as HTML by an MRAID
 * view controller or by a full-screen bidder object picked from flags on the ad response. A load
 * starts from loadAd, which builds a request URL from the parameters and runs a
 * DefaultRequestHandler, or from loadAdPayload, which parses a JSON payload into a
 * DefaultAdResponse; both paths end in processAd. Callbacks from the controller and from the
 * bidder change the shared adResponse, adReady and controller fields, fire tracking URLs and pass
 * events on to the MWXInterstitialListener. showAd displays only after onLoaded has set adReady or
 * the bidder's preDisplay succeeds, and win/loss notices go out at most once per instance because
 * winLossSent is never reset.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that the MRAID path and the bidder path report loads,
 * shows, clicks, dismissals and failures through the same handlers and the same state.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener, MWFullScreenBidderListener {
    /**
     * Holds the application context taken from the constructor argument, so the instance does not
     * keep an Activity alive.
     */
    private final Context context;
    private MWXInterstitialListener listener;
    private String adUnitId;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private DefaultRequestHandler requestHandler;
    private Map<String,String> parameters;
    /**
     * Response of the current load; cleared when a new request starts, after a failure, on dismiss
     * and in cleanup, and isAdReady reports false while it is null.
     */
    private AdResponse adResponse;
    /**
     * Set by onLoaded; cleared by showAd on the MRAID path and by onFailed, onDismiss,
     * onDismissed, onExpired and cleanup.
     */
    private boolean adReady;
    private String hostname;
    /**
     * Makes onDismiss run its tracker and cleanup once per ad; processAd resets it for each new
     * response.
     */
    private boolean onDismissHandled;
    /**
     * Kept in fields, like clickTrackingUrl below, so the tracker error callbacks can log the URL
     * they failed to send.
     */
    private String impressionUrl;
    private String clickTrackingUrl;
    /**
     * When non-null, showAd and cleanup take the bidder path instead of the MRAID controller path.
     */
    private MWXFullScreenBidder fullScreenBidder;
    /**
     * Shared by sendWin and sendLoss: the first of them to run sets it, and every later call of
     * either one returns early.
     */
    private boolean winLossSent;

    /**
     * Nulled by cleanup; startOM and onShown check it for null before any OM call.
     */
    MWX2OMManager omManager;

	/**
	 * Obtain an instance of an interstitial object
	 * @param context
	 * @param adUnitId
	 * @param parameters
     */
    public static Interstitial getInterstitial(Context context, String adUnitId, Map<String,String> parameters) {
        // Stores the caller's context in the static MWXSettings field before the instance is
        // built.
        MWXSettings.context = context;
        return new Interstitial(context, adUnitId, parameters);
    }

    public Interstitial(Context context, String adUnitId, Map<String,String> parameters) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;

        // The OM manager gets the context as passed in, not the application context kept in the
        // field above.
        omManager = new MWX2OMManager(context);
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /*
	 * Get the adUnitId
	 */
    public String getAdUnitId() {
        return this.adUnitId;
    }

    @Override
    public String getMWXRequestID() {
        // Null before any response arrives and after the response has been cleared by failure,
        // dismissal or cleanup.
        if (adResponse != null) {
            return adResponse.getMWXRequestID();
        } else {
            return null;
        }
    }

	/**
	 * Set the interstitial listener
	 * @param listener
	 */
    @Override
    public void setListener(MWXInterstitialListener listener) {
        this.listener = listener;
    }


    /**
	 * Test if an interstitial ad is loaded and ready to be shown.
	 * @return true if an ad is ready, false otherwise
	 */
    @Override
    public boolean isAdReady() {
        // Both a current response and the adReady flag are needed, so a stale flag with no
        // response still reports not ready.
        if (adResponse == null)
            return false;
        return adReady;
    }

	/**
	 * Cleanup an interstitial
	 */
    @Override
    public void cleanup() {
        // Only one of bidder cleanup and controller cleanup runs; with a bidder present, the
        // controller reference is dropped without its cleanup call. Clearing the listener and
        // omManager afterwards means later callbacks reach no caller and OM calls are skipped.
        if (fullScreenBidder != null) {
            fullScreenBidder.cleanup();
            fullScreenBidder = null;
        } else {
            if (mraidInterstitialViewController != null)
                mraidInterstitialViewController.cleanup(adResponse);
        }
        mraidInterstitialViewController = null;
        listener = null;
        requestHandler = null;
        adResponse = null;
        omManager = null;
        adReady = false;
    }

    public Map<String,String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String,String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Any Throwable from the load is printed and swallowed, so the caller gets no failure callback
     * from an exception thrown here.
     */
    @Override
    public void loadAd()  {
        try {
            loadAd(null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void loadAdFromActivity(Activity activity) {
        // Posts the load to the activity's UI thread; loadAd itself does not check which thread it
        // runs on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread, so processPayload
     * exceptions reach this catch only then; from another thread they occur later, outside it. The
     * bidder reports its result through fullScreenLoadSuccess or fullScreenLoadError.
     */
    public void loadBidderPayload(Activity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullScreenBidder.processPayload();
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
            onFailed(mraidInterstitialViewController);
        }
    }

    /**
     * Turns an array of single-key objects into one map, e.g.
     * [{"X-Adtype":"html"},{"X-CreativeId":"42"}] gives {X-Adtype=html, X-CreativeId=42}. Only the
     * first key of each object is read and a repeated key keeps the later value. A JSONException
     * ends the loop and returns what was gathered, while a non-object element or an empty object
     * throws an exception that reaches loadAdPayload's catch.
     */
    private HashMap convertjsonArrayToMap(JSONArray jsonArray) {
        HashMap headers = new HashMap();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                String key = object.keys().next();
                String value = object.getString(key);
                headers.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * Absent headers become an empty string, so the equals("1") checks and the setters below never
     * receive null.
     */
    private String getMapValue(HashMap<String, String> map, String key) {
        String ret = map.get(key);
        return (ret == null) ? "" : ret;
    }

    /**
     * The controller is created with TTL 0 before parsing; processAd reuses an existing
     * controller, so on this path the response's TTL is not applied to it.
     */
    public void loadAdPayload(String payload) {
        try {
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager, 0); // no TTL
            }

            JSONObject response = new JSONObject(payload);
            DefaultAdResponse defaultAdResponse = new DefaultAdResponse();

            // Only the first ad is used; a missing or empty "ads" array throws and ends in
            // onFailed through the catch below.
            JSONArray ads = response.getJSONArray("ads");
            JSONObject ad = ads.getJSONObject(0);

            HashMap<String, String> headers =  convertjsonArrayToMap(ad.getJSONArray("headers"));

            defaultAdResponse.setUrl("");
            defaultAdResponse.setClickTrackingUrl(getMapValue(headers, "X-Clickthrough"));
            defaultAdResponse.setImpressionTrackingUrl(getMapValue(headers, "X-Imptracker"));
            defaultAdResponse.setMWX2TrackerUrl(getMapValue(headers, "X-MWX-Tracker"));
            defaultAdResponse.setMWX2FailUrl(getMapValue(headers, "X-Failurl"));
            defaultAdResponse.setMWX2AdTimeout(getMapValue(headers, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            defaultAdResponse.setAdType(getMapValue(headers, "X-Adtype"));

            // These flags are on only for the exact value "1"; any other value, including an
            // absent header, turns them off.
            if (getMapValue(headers, "X-Precacherequired").equals("1"))
                defaultAdResponse.setPrecacheRequired(true);
            else
                defaultAdResponse.setPrecacheRequired(false);

            if (getMapValue(headers, "X-Vastvideoplayer").equals("1"))
                defaultAdResponse.setVASTVideoPlayer(true);
            else
                defaultAdResponse.setVASTVideoPlayer(false);

            defaultAdResponse.setMWXNativeBrowserClick(getMapValue(headers, "MWX-Native-Browser-Click"));

            // Either class name sets the FAN flag, which makes processAd pick MWXFANFullScreen;
            // only then is the class data header kept as custom data.
            if (getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")){
                defaultAdResponse.setFANAd(true);
                defaultAdResponse.setCustomData(getMapValue(headers, "X-Custom-Event-Class-Data"));
            }
            else
                defaultAdResponse.setFANAd(false);

            defaultAdResponse.setCreativeId(getMapValue(headers, "X-CreativeId"));
            defaultAdResponse.setRewardedCurrencyData(getMapValue(headers, "x-rewarded-currencies"));

            //OM
            if (getMapValue(headers, "X-MWX-Enable-Om-Viewability").equals("1"))
                defaultAdResponse.setOMEnabled(true);
            else
                defaultAdResponse.setOMEnabled(false);

            defaultAdResponse.setOMVendorValues(getMapValue(headers, "X-MWX-Om-Vendor-Values"));

            if (getMapValue(headers, "X-Precacherequired").equals("1"))
                defaultAdResponse.setPrecacheRequired(true);
            else
                defaultAdResponse.setPrecacheRequired(false);

            // optString yields an empty string when "payload" is absent, so the response body is
            // never null here.
            String html = ad.optString("payload");
            defaultAdResponse.setResponse(html);

            processAd(defaultAdResponse);

        } catch (Throwable ex) {
            // Destroys the controller created above, clears the state and tells the listener the
            // load failed.
            onFailed(mraidInterstitialViewController);
            ex.printStackTrace();
        }
    }

    /**
     * The response is stored and the dismiss guard reset before the cache check, so even an ad the
     * listener declines stays in adResponse. A declined ad returns with no listener callback and
     * adReady still false.
     */
    private void processAd(AdResponse adResponse) {
        try {
            this.adResponse = adResponse;
            onDismissHandled = false;
            if (listener != null && ! listener.shouldCacheAd(this)) {
                Log.e("MWX2", "^^^ AD NOT CACHED");
                return;
            }
            // Parsed before the branch but used only for the base URL on the MRAID path.
            Uri url = Uri.parse(adResponse.getUrl());
            // The first true flag in this order decides the bidder class; when none is true the
            // MRAID controller renders the response.
            fullScreenBidder = null;
            if (adResponse.isFANAd()) {
                fullScreenBidder = new MWXFANFullScreen();
            } else if (adResponse.isUnityAd()) {
                fullScreenBidder = new MWXUnityFullScreen();
            } else if (adResponse.isVungleAd()) {
                fullScreenBidder = new MWXVungleFullScreen();
            } else if (adResponse.isIronSourceAd()) {
                fullScreenBidder = new MWXIronSourceFullScreen();
            } else if (adResponse.isGoogleAd()) {
                fullScreenBidder = new MWXGoogleFullScreen();
            } else if (adResponse.isChartboostAd()) {
                fullScreenBidder = new MWXChartboostFullScreen();
            } else if (adResponse.isDigitalTurbineAd()) {
                fullScreenBidder = new MWXDigitalTurbineFullScreen();
            }
            if (fullScreenBidder != null) {
                // The bidder receives the activity held in unityActivity, the response body as its
                // payload, the placement and the TTL, then processes the payload on that
                // activity's UI thread.
                fullScreenBidder.init(this, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), false, adResponse.getMWXTTL());
                loadBidderPayload(unityActivity);
            } else {
                // Double-checked creation under the instance lock; a controller made earlier by
                // loadAdPayload or the FCA branch of loadAd is reused with the TTL it was built
                // with.
                if (mraidInterstitialViewController == null) {
                    synchronized(this) {
                        if (mraidInterstitialViewController == null) {
                            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager, adResponse.getMWXTTL());
                        }
                    }
                }
                mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                // The base URL always uses the https scheme and keeps only the host of the
                // response URL, dropping path and query. The load result comes back through
                // onLoaded or onFailed.
                mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US,"%s://%s", "https", url.getHost()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired(), adResponse.getMWX2EnableOMViewability());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any exception while choosing or starting a renderer is reported as a failed load.
            onFailed(mraidInterstitialViewController);
        }
    }


	/**
	 * Load and cache an interstitial ad
	 */
    @Override
    public void loadAd(Map<String, String> extraParams) {
        // The whole request setup holds the instance lock that showAd, onLoaded, onFailed and
        // onDismiss also take, so their state changes do not interleave with it.
        synchronized (this) {
            // A handler still present is only logged; its reference is replaced below.
            if (requestHandler != null) {
                Log.e("MWX2", "interstitial requestHandler is not null");
            }
            // Joins the parameters as key:value pairs with commas, e.g. {a=1, b=2} gives "a:1,b:2"
            // in the map's iteration order; null parameters give an empty string.
            StringBuilder params = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    params.append(String.format(Locale.US, "%s%s:%s", params.length() > 0 ? "," : "", key, parameters.get(key)));
                }
            }
            AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, hostname, adUnitId, params.toString());
            builder.setExtraParams(extraParams);
            // A loaded but unshown MRAID ad is detached from this listener and destroyed before
            // the reload; the controller reference is cleared in every case.
            if (adReady && mraidInterstitialViewController != null) {
                mraidInterstitialViewController.setListener(null);
                mraidInterstitialViewController.destroy();
            }
            mraidInterstitialViewController = null;

            // The anonymous subclass overrides both methods of InterstitialAdResponseHandler,
            // whose own versions only log.
            requestHandler = new DefaultRequestHandler(builder, new InterstitialAdResponseHandler() {
                @Override
                public void processResponse(AdResponse adResponse) {
                    processAd(adResponse);
                }

                @Override
                public void processError(AdResponse adResponse) {
                    // The error response is stored so the listener can read it through
                    // getAdResponse or getMWXRequestID during onInterstitialFailed; onFailed
                    // clears it after that callback.
                    Interstitial.this.adResponse = adResponse;
                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            // Cleared so isAdReady reports false while the request is in flight.
            adResponse = null;
            requestHandler.setBidderInfo(bidderInfo);
            requestHandler.setPostbidInfo(postbidInfo);
            // The FCA branch runs the request on the thread-pool executor, so it does not queue
            // behind other AsyncTasks the way execute() does on the default serial executor, and
            // it creates the controller right away with TTL 0 for processAd to reuse.
            if (FCA) {
               requestHandler.FCA = true;
               requestHandler.fcaStartTime = fcaStartTime;
               requestHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RequestData.getInstance(context));
               if (mraidInterstitialViewController == null) {
                    mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager, 0); // no TTL
                }
            } else {
               requestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * Runs only when the response enables OM viewability and omManager still exists: a VAST video
     * ad gets a video session with the web view and close button, any other ad a display session.
     * Exceptions are printed and swallowed so showAd still shows the ad.
     */
    private void startOM() {
        try {
            if (adResponse != null && adResponse.getMWX2EnableOMViewability()) {
                if (omManager != null) {
                    omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                    omManager.setVendorValues(adResponse.getOMVendorValues());
                    omManager.setAdType(adResponse.getAdType());
                    omManager.activate();
                    if (adResponse.getVASTVideoPlayer()) {
                        omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(),  MWXSettings.SDK_VERSION);
                        omManager.startVideoSession();
                    } else {
                        omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);
                        omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Show an interstitial ad if one is ready for display
	 */
    @Override
    public boolean showAd()  {
        // On the bidder path a successful preDisplay counts as the impression at once through
        // onShown(null), and adReady is left as it was. On the MRAID path adReady is cleared
        // first, so a second call returns false.
        synchronized(this) {
            if (fullScreenBidder != null) {
                if (fullScreenBidder.preDisplay()) {
                    impression();
                    return true;
                } else {
                    return false;
                }
            } else {
                if (adReady) {
                    adReady = false;
                    // Stopping the TTL timer before showing keeps the ad from expiring while it is
                    // on screen, and OM starts before show so the session covers the display.
                    mraidInterstitialViewController.stopTTLTimer();
                    startOM();
                    mraidInterstitialViewController.show();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    /** MraidInterstitialListener implementation methods */
    
    @Override
    public void onLoaded(MraidInterstitialViewController controller) {
        // Also reached from fullScreenLoadSuccess, where the controller argument may be null; only
        // the field is used here.
        synchronized(this) {
            if (mraidInterstitialViewController != null)
                mraidInterstitialViewController.stopFailTimer();
            adReady = true;
            if (listener != null)
                listener.onInterstitialLoaded(this);
        }
    }

    @Override
    public void onFailed(MraidInterstitialViewController controller) {
        // Timers are stopped outside the lock and their exceptions ignored, so a timer problem
        // cannot stop the cleanup below.
        try {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.stopFailTimer();
                mraidInterstitialViewController.stopTTLTimer();
            }
        } catch (Throwable ex) {
        }
        // The controller is destroyed and readiness cleared before the listener is told;
        // adResponse is cleared only after the callback so the listener can still read it.
        synchronized(this) {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adReady = false;
            if (listener != null)
                listener.onInterstitialFailed(this);
            adResponse = null;
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController controller) {
        // Passed straight to the listener; no tracking happens at this stage.
        if (listener != null)
            listener.onInterstitialShow(this);
    }

    @Override
    public void onShown(MraidInterstitialViewController controller) {

        // A call off the main thread is only logged; the impression is still tracked.
        if (android.os.Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            Log.d("MWX2", "onShown not on main thread");
        }
        if (adResponse!= null) {
            // The impression depth is appended as a query pair, e.g. a tracker URL ending in
            // "?id=7" with depth 3 becomes "?id=7&mwdst=3".
            impressionUrl = adResponse.getImpressionTrackingUrl() + "&mwdst=" + MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            TrackerRequestHandler.track(impressionUrl,  RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });
            // The OM impression kind matches the session started in startOM: native for VAST
            // video, web for everything else.
            if (omManager != null) {
                if (adResponse.getVASTVideoPlayer())
                    omManager.recordNativeImpressionEvent();
                else
                    omManager.recordWebImpressionEvent();
            }
            // Records click type 0 and skip value 1 in the shared contextual-parameter state after
            // a VAST video impression.
            if (adResponse.getVASTVideoPlayer()) {
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1);
            }
        }

        // Only notify the listener when called by an mraid controller
        if (listener != null && controller != null)
            listener.onInterstitialShown(this);
    }

    @Override
    public void onClick(MraidInterstitialViewController controller) {
        if (adResponse != null) {
            // Built the same way as the impression URL, with the interstitial impression depth
            // appended as "&mwdst=".
            clickTrackingUrl = adResponse.getClickTrackingUrl() + "&mwdst=" + MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }

        // Only notify the listener when called by an mraid controller
        if (listener != null && controller != null)
            listener.onInterstitialClicked(this);
    }

    @Override
    public void onDismiss(MraidInterstitialViewController controller) {
        // The guard makes tracker firing and cleanup run once even when both the controller and
        // dismissed() report the same dismissal.
        if (onDismissHandled)
            return;
        onDismissHandled = true;

        if (adResponse != null && adResponse.getMWX2TrackerUrl() != null) {
            final String mwx2TrackerUrl = adResponse.getMWX2TrackerUrl();

            TrackerRequestHandler.track(mwx2TrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", mwx2TrackerUrl));
                }
            });
        }

        // The controller cleanup receives the response before it is cleared; the controller itself
        // stays until onDismissed destroys it.
        synchronized(this) {
            adReady = false;
            try {
                if (mraidInterstitialViewController != null)
                    mraidInterstitialViewController.cleanup(adResponse);
            }catch (Throwable ex) {

            }
            requestHandler = null;

            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MraidInterstitialViewController controller) {
        // When onDismiss has already run, as in dismissed(), adResponse is null here, so the
        // controller cleanup below receives null.
        adReady = false;
        if (listener != null)
            listener.onInterstitialDismissed(this);
        // Release the controller right after the ad has been dismissed
        if (mraidInterstitialViewController != null) {
            mraidInterstitialViewController.cleanup(adResponse);
            mraidInterstitialViewController.setListener(null);
            mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = null;
        }
    }

    @Override
    public void onExpired(MraidInterstitialViewController controller) {
        // Only a loaded, not yet shown ad notifies expiry; repeated expiries and expiries after
        // show are ignored.
        if (!adReady)
            return;
        
        adReady = false;
        if (listener != null)
            listener.onInterstitialExpired(this);
    }

    @Override
    public void onBridge(MraidInterstitialViewController controller, String url, Map<String, String> params) {
        // Only these two bridge commands are acted on; any other URL is ignored, and the params
        // map is not read.
        if (url.equals("MNHideClose"))
            controller.hideCloseButton();
        else if (url.equals("MNUnhideClose"))
            controller.showCloseButton();
    }

    /**
     * MWFullScreenBidderListener implementation
     */
    @Override public void impression()              { onShown(null); }
    /**
     * Bidder events reuse the MRAID handlers with a null controller, so tracking runs but the
     * guards there skip the listener's shown and clicked callbacks.
     */
    @Override public void click()                   { onClick(null); }
    /**
     * A bidder dismissal runs both stages: onDismiss fires the tracker and cleans up, then
     * onDismissed notifies the listener.
     */
    @Override public void dismissed()               { onDismiss(null); onDismissed(null); }
    @Override
    public void fail(String failReason) {
        try {
            if (adResponse == null) {
                Log.e("MWX2", "adResponse is null handling fail");
                return;
            }

            String failUrl = adResponse.getMWX2FailUrl();
            if (failUrl != null && ! failUrl.isEmpty()) {
                if (failReason != null)
                    failUrl = failUrl + "&failreason=" + Uri.encode(failReason);
                TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                    }

                    @Override
                    public void processTrackerError(Throwable error) {
                        Log.e("MWX2", "Error sending fail url: " + error.toString());
                    }
                });

            }
            onFailed(null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rewards are ignored for this ad type.
     */
    @Override public void fullScreenReward()        {}
    @Override
    public void fullScreenDismiss()                 {
        try {
            dismissed();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void fullScreenClick()                   {
        try {
            click();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void fullScreenLoadError(String reason)  {
        sendLoss("ERROR");
        fail(reason);
    }
    @Override
    public void fullScreenLoadSuccess()             {
        // Passes the field, which may be null on the bidder path; onLoaded checks it before
        // stopping the fail timer.
        onLoaded(mraidInterstitialViewController);
    }
    @Override
    public void fullScreenDisplayError(String reason) {
        try {
            dismissed();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void fullScreenExpire() {
        onExpired(mraidInterstitialViewController);
    }

    private void fireURL(String url) {
        try {
            // Leftover macros are only logged; the URL is sent either way.
            if (anyMacros(url))
                Log.e("MWX2", "*** possible unreplaced macros detected");
            TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.e("MWX2", "*** Error sending url: " + error.toString());
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private String replaceMacro(String str, String macro, String value) {
       // Replaces every occurrence of "${NAME}" with the URL-encoded value, e.g.
       // "p=${AUCTION_PRICE}" with "1.5" becomes "p=1.5".
       return str.replace("${" + macro + "}", Uri.encode(value));
    }

    private boolean anyMacros(String str) {
       // True when "${" and "}" both appear anywhere in the string, even unpaired or out of order,
       // e.g. "a}b${".
       return (str.indexOf("${") != -1 && str.indexOf("}") != -1);
    }

    @Override
    public void sendLoss(String highestCompetingBidPriceBucket) {
        try {
            Log.i("MWX2", "*** sendLoss price=" + highestCompetingBidPriceBucket);
            if (winLossSent) {
                Log.e("MWX2", "duplicate loss");
                return;
            }
            // The flag is set before the response and lurl checks, so even a call that sends
            // nothing blocks every later win or loss.
            winLossSent = true;
            if (highestCompetingBidPriceBucket == null)
                highestCompetingBidPriceBucket = "";
            if (adResponse != null) {
                String lurl = adResponse.getlurl();
                if (lurl == null)
                    return;
               lurl = replaceMacro(lurl, "AUCTION_MBR", "1");
               // A below-floor bid reports loss code 100 with the response's min-to-win value; the
               // "ERROR" bucket from a load error reports code 1 with price and min-to-win
               // cleared.
               if (adResponse.getBelowFloor()) {
                  lurl = replaceMacro(lurl, "AUCTION_PRICE", "");
                  String mtw = adResponse.getMTW();
                  lurl = replaceMacro(lurl, "AUCTION_MIN_TO_WIN", mtw != null ? mtw : "");
                  lurl = replaceMacro(lurl, "AUCTION_LOSS", "100");
               } else if (highestCompetingBidPriceBucket.equals("ERROR")) {
                  lurl = replaceMacro(lurl, "AUCTION_LOSS", "1");
                  lurl = replaceMacro(lurl, "AUCTION_PRICE", "");
                  lurl = replaceMacro(lurl, "AUCTION_MIN_TO_WIN", "");
               } else {
                  // Otherwise the reported price is the larger of the bucket and the response's
                  // min-to-win, e.g. bucket 0.50 with min-to-win 0.75 gives 0.75 for both macros,
                  // and bucket 1.00 gives 1.00. A non-numeric value throws, and the catch below
                  // sends nothing.
                  if (! highestCompetingBidPriceBucket.equals("")) {
                      if (adResponse.getMTW() != null) {
                          Double minToWinPrice = Double.parseDouble(adResponse.getMTW());
                          Double bucketPrice = Double.parseDouble(highestCompetingBidPriceBucket);
                          if (minToWinPrice > bucketPrice)
                              highestCompetingBidPriceBucket = adResponse.getMTW();
                      }
                  }
                  lurl = replaceMacro(lurl, "AUCTION_LOSS", "102");
                  lurl = replaceMacro(lurl, "AUCTION_PRICE", highestCompetingBidPriceBucket);
                  lurl = replaceMacro(lurl, "AUCTION_MIN_TO_WIN", highestCompetingBidPriceBucket);
               }
               lurl = replaceMacro(lurl, "AUCTION_CURRENCY", "USD");
               fireURL(lurl);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void sendWin(String currentBidPriceBucket, String currentSecondPriceBucket) {
        try {
            Log.i("MWX2", "*** sendWin price=" + currentBidPriceBucket + " mtw=" + currentSecondPriceBucket);
            if (winLossSent) {
                Log.e("MWX2", "duplicate win");
                return;
            }
            // As in sendLoss, setting the flag first means a win without a response or nurl still
            // blocks any later loss.
            winLossSent = true;
            if (adResponse != null) {
                String nurl = adResponse.getnurl();
                if (nurl == null)
                    return;
                nurl = replaceMacro(nurl, "AUCTION_LOSS", "0");
                nurl = replaceMacro(nurl, "AUCTION_MBR", "1");
                if (adResponse.getBelowFloor()) {
                   nurl = replaceMacro(nurl, "AUCTION_PRICE", "");
                   String mtw = adResponse.getMTW();
                   nurl = replaceMacro(nurl, "AUCTION_MIN_TO_WIN", mtw != null ? mtw : "");
                } else {
                   // The reported min-to-win is the larger of the second-price bucket and the
                   // response's min-to-win, e.g. 0.40 against 0.60 gives 0.60. A null second-price
                   // bucket throws here and the catch below sends nothing.
                   if (!currentSecondPriceBucket.equals("") && adResponse.getMTW() != null)  {
                       Double minToWinPrice = Double.parseDouble(adResponse.getMTW());
                       Double bucketPrice = Double.parseDouble(currentSecondPriceBucket);
                       if (minToWinPrice > bucketPrice)
                          currentSecondPriceBucket = adResponse.getMTW();
                   }
                   nurl = replaceMacro(nurl, "AUCTION_PRICE", currentBidPriceBucket);
                   nurl = replaceMacro(nurl, "AUCTION_MIN_TO_WIN", currentSecondPriceBucket);
                }
                nurl = replaceMacro(nurl, "AUCTION_CURRENCY", "USD");
                fireURL(nurl);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public String getMinToWin() {
       // Returns null when no response is held.
       if (adResponse != null)
          return adResponse.getMTW();
       else
          return null;
    }
    
    @Override
    public boolean isBelowFloor() {
       // Returns false when no response is held.
       if (adResponse != null)
          return adResponse.getBelowFloor();
       else
          return false;
    }


    /**
     * Base handler that only logs; loadAd subclasses it and overrides both methods to route
     * responses to processAd and errors to onFailed.
     */
    private class InterstitialAdResponseHandler implements AdResponseHandler {

        @Override
        public void processResponse(AdResponse adResponse) {
            Log.e("MWX2", "failed to overrride processResponse");
        }

        @Override
        public void processError(AdResponse adResponse) {
            Log.e("MWX2", "failed to overrride processError");
        }
    }
}
