/*
 * Loads and shows a rewarded full-screen ad for one ad unit, then reports load, show, click,
 * dismiss, expiry and reward events to an MWXRewardableListener. loadAd sends a request through
 * DefaultRequestHandler, and loadAdPayload parses a ready JSON payload; both paths end with the
 * response either handed to a network-specific full-screen bidder or loaded as HTML into an
 * MraidInterstitialViewController. Callbacks from the controller (MraidInterstitialListener) and
 * from the bidder (MWFullScreenBidderListener) share the adReady flag, the pending reward fields
 * and adResponse, and impression, click and failure URLs are fired through TrackerRequestHandler.
 * Win and loss notices fill macros in the response's notice URLs, and at most one notice is sent
 * per instance. showAd returns false until a load has completed and onLoaded or the bidder's
 * preDisplay allows it.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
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
 * Acts as both listener types, so controller events and bidder events go through the same state
 * and reach the same listener callbacks.
 */
public class Rewardable extends MWXRewardable implements MraidInterstitialListener, MWFullScreenBidderListener {
    private static class Singleton {
        private static final Map<String, Rewardable> rewardableMap = new HashMap<>();
    }

    /**
     * Set from the response's VAST video flag; non-video, non-bidder ads get a default reward as
     * soon as the response arrives.
     */
    private boolean video;
    private final Context context;
    private String adUnitId;
    private String clickTrackingUrl;
    private MWXRewardableListener listener;
    private DefaultRequestHandler requestHandler;
    private AdResponse adResponse;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private MWXFullScreenBidder fullScreenBidder;
    private String hostname;
    /**
     * True only between onLoaded and the next showAd, failure, dismissal, expiry or cleanup;
     * showAd checks it on the controller path.
     */
    private boolean adReady;
    private String impressionUrl;
    /**
     * Pending reward, delivered in onDismissed only when both type and amount are non-null, then
     * cleared; set by the response handler, the MWX2Reward bridge command and fullScreenReward.
     */
    private String rewardType;
    private String rewardAmount;
    /**
     * Set to this in loadAd so the anonymous response handler can pass the outer instance to the
     * bidder's init.
     */
    private Rewardable loadInstance;
    private Map<String,String> parameters;

    MWX2OMManager omManager;

    /**
     * Sets the global MWXSettings.context as a side effect and builds a new instance on every
     * call; nothing is reused or cached here.
     */
    static public Rewardable getRewardable(final Context context, final String adUnitId, Map<String,String> parameters) {
        MWXSettings.context = context;
        return new Rewardable(context, adUnitId, parameters);
    }

    static public boolean exists(final String adUnitId) {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }

//region Ctor & internal members

    public Rewardable(final Context context, final String adUnitId, Map<String,String> parameters) {
        super();
        // Keeps the application context rather than the caller's; the OM manager on the next line
        // still receives the context as passed.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;
        this.omManager = new MWX2OMManager(context);
    }
    //endregion

//region Tracker Request Handler

    private void fireURL(String url) {
        try {
            // The macro check only logs; the URL is fired whether or not placeholders remain.
            if (anyMacros(url)) {
                Log.e("MWX2", "*** possible unreplaced macros detected");
            }
            // The tracker's response body is ignored and errors are only logged; any exception
            // thrown while building the request is caught below.
            TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(),new TrackerResponseHandler() {

                public void processTrackerResponse(String trackerResponse) {
                }
                public void processTrackerError(Throwable error) {
                    Log.e("MWX2", "*** Error sending url: " + error.toString());
                }
            });
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    //endregion

    //region Win/Loss Notice processing
    private boolean winLossSent;

    /**
     * Replaces every "${name}" occurrence with the Uri-encoded value, e.g. "p=${AUCTION_PRICE}"
     * with "1.5" gives "p=1.5"; an empty value removes the placeholder.
     */
    private String replaceMacro(String url, String replacedTxt, String replacingTxt) {
        String macro = "${" + replacedTxt + "}";
        return url.replace(macro,Uri.encode(replacingTxt));

    }

    /**
     * A rough test: true when "${" and "}" both appear anywhere in the string, even in the wrong
     * order or in unrelated places.
     */
    private boolean anyMacros(String url) {
        return url.indexOf("${") != -1 && url.indexOf("}") != -1;
    }

    @Override
    public void sendLoss(String minToWin) {
        try {
            Log.i("MWX2", "*** sendLoss price=" + minToWin);
            // winLossSent is shared with sendWin, so whichever of the two runs first is the only
            // notice this instance ever sends.
            if (winLossSent) {
                Log.e("MWX2", "duplicate loss");
                return;
            }
            winLossSent = true;
            if (minToWin == null) minToWin = "";
            // With no response yet the flag is still set, so a later win or loss call is dropped
            // even though nothing was fired.
            if (adResponse != null) {
                String url = adResponse.getlurl();
                if (url == null) return;
                url = replaceMacro(url, "AUCTION_MBR", "1");
                // Below-floor responses report loss code 100, a blank price and the response's own
                // min-to-win value.
                if (adResponse.getBelowFloor()) {
                    url = replaceMacro(url, "AUCTION_PRICE", "");
                    String mtw = adResponse.getMTW();
                    if (mtw == null) mtw = "";
                    url = replaceMacro(url, "AUCTION_MIN_TO_WIN", mtw);
                    url = replaceMacro(url, "AUCTION_LOSS", "100");
                } else if (minToWin.equals("ERROR")) {
                    url = replaceMacro(url, "AUCTION_LOSS", "1");
                    url = replaceMacro(url, "AUCTION_PRICE", "");
                    url = replaceMacro(url, "AUCTION_MIN_TO_WIN", "");
                } else {
                    // Uses the larger of the response's and the caller's min-to-win, e.g. response
                    // "2.5" and caller "1.0" give "2.5"; a non-numeric value throws
                    // NumberFormatException, the outer catch swallows it and no URL is fired.
                    if (!minToWin.equals("") && adResponse.getMTW() != null && Double.parseDouble(adResponse.getMTW()) > Double.parseDouble(minToWin))
                        minToWin = adResponse.getMTW();
                    url = replaceMacro(url, "AUCTION_LOSS", "102");
                    url = replaceMacro(url, "AUCTION_PRICE", minToWin);
                    url = replaceMacro(url, "AUCTION_MIN_TO_WIN", minToWin);
                }
                // Currency is always reported as USD, whatever the branch.
                url = replaceMacro(url, "AUCTION_CURRENCY", "USD");
                fireURL(url);
            }
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public void sendWin(String bidPrice, String minToWin) {
        try {
            Log.i("MWX2", "*** sendWin price=" + bidPrice + " mtw=" + minToWin);
            if (winLossSent) {
                Log.e("MWX2", "duplicate win");
                return;
            }
            winLossSent = true;
            if (adResponse != null) {
                String url = adResponse.getnurl();
                if (url == null) return;
                // A win always reports loss code 0, before the price macros are filled.
                url = replaceMacro(url, "AUCTION_LOSS", "0");
                url = replaceMacro(url, "AUCTION_MBR", "1");
                if (adResponse.getBelowFloor()) {
                    url = replaceMacro(url, "AUCTION_PRICE", "");
                    String mtw = adResponse.getMTW();
                    if (mtw == null) mtw = "";
                    url = replaceMacro(url, "AUCTION_MIN_TO_WIN", mtw);
                } else {
                    if (!minToWin.equals("") && adResponse.getMTW() != null && Double.parseDouble(adResponse.getMTW()) > Double.parseDouble(minToWin))
                        minToWin = adResponse.getMTW();
                    // The price is the caller's bid price; min-to-win gets the larger of the two
                    // values, as in sendLoss.
                    url = replaceMacro(url, "AUCTION_PRICE", bidPrice);
                    url = replaceMacro(url, "AUCTION_MIN_TO_WIN", minToWin);
                }
                url = replaceMacro(url, "AUCTION_CURRENCY", "USD");
                fireURL(url);
            }
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public String getMinToWin() {
        if (adResponse != null) {
            return adResponse.getMTW();
        }
        return null;
    }

    //endregion

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getMWXRequestID() {
        if (adResponse != null) {
            return adResponse.getMWXRequestID();
        }
        return null;
    }

    @Override
    public void setListener(MWXRewardableListener listener) { this.listener = listener; }

    public boolean isAdReady() { return adReady; }

    public Map<String,String> getParameters() { return parameters; }

    public void setParameters(Map<String,String> parameters) { this.parameters = parameters; }

    @Override
    public void loadAd() {
        try {
            // Delegates with no extra parameters and swallows any error thrown while building the
            // request.
            loadAd(null);
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public void loadAdFromActivity(Activity activity) {
        // Posts the load to the activity's UI thread, so the request starts after this method
        // returns.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            loadAd();
        }});
    }

    /**
     * Each array element must be an object; its first key and that key's string value become one
     * entry, e.g. [{"X-Adtype":"html"}] gives {X-Adtype=html}, and a later duplicate key
     * overwrites an earlier one. A JSONException ends the loop and returns what was collected so
     * far, while a non-object or empty element throws past this catch to loadAdPayload.
     */
    private HashMap convertjsonArrayToMap(JSONArray jsonArray) {

        HashMap resultMap = new HashMap();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String key = jsonObject.keys().next();
                String value = jsonObject.getString(key);

                resultMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultMap;
    }
    /**
     * Missing headers become "", so the equals checks in loadAdPayload never see null.
     */
    private String getMapValue(HashMap<String, String> valueMap, String key) {
        String result = valueMap.get(key);
        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * The catch only covers posting the task; an exception thrown inside run on the UI thread is
     * not handled here.
     */
    public void loadBidderPayload(final Activity unityActivity) {
        try {
            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullScreenBidder.processPayload();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            onFailed(mraidInterstitialViewController);
        }
    }

    @Override
    public void loadAdPayload(String payload) {
        try {
            // A controller with TTL 0 is created up front so that processAd and the failure path
            // have one to work with.
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager, 0);
            }

            JSONObject result = new JSONObject(payload);
            DefaultAdResponse adResponse = new DefaultAdResponse();
            // Only the first entry of the "ads" array is used; an empty array throws and reports
            // failure.
            JSONObject bannerData = result.getJSONArray("ads").getJSONObject(0);
            HashMap headers = convertjsonArrayToMap(bannerData.getJSONArray("headers"));

            // The URL is left empty for this path, so the base URL later built from its scheme and
            // authority has no real host.
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(getMapValue(headers, "X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(getMapValue(headers, "X-Imptracker"));
            adResponse.setMWX2TrackerUrl(getMapValue(headers, "X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(getMapValue(headers, "X-Failurl"));
            adResponse.setMWX2AdTimeout(getMapValue(headers, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_REWARDED);
            adResponse.setAdType(getMapValue(headers, "X-Adtype"));

            // Boolean headers count as true only when exactly "1"; a missing header reads as ""
            // and so as false.
            if (getMapValue(headers, "X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            if (getMapValue(headers, "X-Vastvideoplayer").equals("1")) {
                adResponse.setVASTVideoPlayer(true);
            } else {
                adResponse.setVASTVideoPlayer(false);
            }

            adResponse.setMWXNativeBrowserClick(getMapValue(headers, "MWX-Native-Browser-Click"));

            // Either of two custom event class names marks the response for the matching
            // full-screen bidder, and that class's data header is kept as custom data.
            if (getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                adResponse.setFANAd(true);
                adResponse.setCustomData(getMapValue(headers, "X-Custom-Event-Class-Data"));
            } else {
                adResponse.setFANAd(false);
            }
            adResponse.setCreativeId(getMapValue(headers, "X-CreativeId"));
            adResponse.setRewardedCurrencyData(getMapValue(headers,"x-rewarded-currencies"));

            if (getMapValue(headers, "X-MWX-Enable-Om-Viewability").equals("1")) {
                adResponse.setOMEnabled(true);
            } else {
                adResponse.setOMEnabled(false);
            }
            adResponse.setOMVendorValues(getMapValue(headers, "X-MWX-Om-Vendor-Values"));

            if (getMapValue(headers, "X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }
            // optString yields "" when the ad has no payload field, so loading continues with
            // empty markup.
            adResponse.setResponse(bannerData.optString("payload"));

            processAd(adResponse);
        } catch (Throwable e) {
            onFailed(mraidInterstitialViewController);
            e.printStackTrace();
        }
    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        // Locks on this, as do showAd, onLoaded, onFailed and onDismiss, so a new load cannot
        // interleave with those steps.
        synchronized (this) {

            // A previous handler is only logged; it is replaced below, and its callbacks still
            // write to this instance.
            if (requestHandler != null) {
                Log.e("MWX2", "rewardable requestHandler is not null");
            }

            StringBuilder sb = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // Joins the parameters as key:value pairs separated by commas, e.g. {a=1, b=2}
                    // gives "a:1,b:2", in the map's iteration order.
                    String format = String.format(Locale.US, "%s%s:%s", sb.length() > 0 ? "," : "", key, parameters.get(key));

                    sb.append(format);
                }
            }

            AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, sb.toString());
            urlBuilder.setExtraParams(extraParams);

            loadInstance = this;
            // A loaded but unshown controller is detached and destroyed before being replaced, so
            // it stops reporting to this instance.
            if (adReady && mraidInterstitialViewController != null) {
                mraidInterstitialViewController.setListener(null);
                mraidInterstitialViewController.destroy();
            }
            // Created with TTL 0; the response's TTL is assigned when the response arrives.
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager, 0);

            mraidInterstitialViewController.rewarded = true;
            requestHandler = new DefaultRequestHandler(urlBuilder, new AdResponseHandler() {
                public void processResponse(AdResponse adResponse) {
                    try {

                        Rewardable.this.adResponse = adResponse;     // retain this object for future impression logging and clicking tracking
                        video = adResponse.getVASTVideoPlayer();

                        // Non-video, non-bidder ads get a default reward of "Dollar"/"1" right
                        // away; other ads wait for the MWX2Reward bridge command or
                        // fullScreenReward.
                        if (video == false && adResponse.isSdkBidder() == false) {
                            rewardType = "Dollar";
                            rewardAmount = "1";
                        }

                        // The first matching network flag picks the bidder, so the order of checks
                        // decides when a response sets more than one flag; no match means the HTML
                        // controller path.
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
                            fullScreenBidder.init(loadInstance, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), true, adResponse.getMWXTTL());
                            loadBidderPayload(unityActivity);
                        } else {
                            // The base URL passed to loadHtml is the response URL's scheme and
                            // authority joined with "://".
                            Uri uri = Uri.parse(adResponse.getUrl());
                            // The controller may have been cleared by onFailed or cleanup before
                            // the response arrived; the response is then dropped with no callback.
                            if (mraidInterstitialViewController == null) {
                                Log.d("MWX2", "mraidInterstitialViewController is null");
                                return;
                            }

                            mraidInterstitialViewController.TTL = adResponse.getMWXTTL();

                            mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                            mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired(), adResponse.getMWX2EnableOMViewability());
                        }
                    }
                    catch(Throwable e) { e.printStackTrace(); onFailed(mraidInterstitialViewController); }
                }

                // The response is stored before onFailed, which calls the listener before clearing
                // it, so the listener can read it through getAdResponse during the failure
                // callback.
                public void processError(AdResponse adResponse) {
                    Rewardable.this.adResponse = adResponse;
                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_REWARDED);
            // Cleared before the request runs so that getters return null until the new response
            // arrives.
            this.adResponse = null;
            requestHandler.setBidderInfo(bidderInfo);
            requestHandler.setPostbidInfo(postbidInfo);
            // Bidder and postbid info must be set before execute, since the request is built from
            // them.
            requestHandler.execute(RequestData.getInstance(context));
        }
    }

    // releases the bidder or controller and drops the listener and response
    @Override
    public void cleanup() {
        // Only one path is released: the bidder if one was chosen, otherwise the controller, which
        // receives the response for its own cleanup.
        if (fullScreenBidder != null) {
            fullScreenBidder.cleanup();
            fullScreenBidder = null;
        } else if (mraidInterstitialViewController != null) {
            mraidInterstitialViewController.cleanup(adResponse);
        }
        mraidInterstitialViewController = null;
        listener = null;
        requestHandler = null;
        adResponse = null;
        // With omManager gone, startOM and onShown skip measurement from here on, since both check
        // it for null.
        omManager = null;
        adReady = false;
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    private void startOM() {
        try {
            // Measurement starts only when the response enables OM viewability; video ads get a
            // video session that includes the close button, others a display session.
            if (adResponse != null && adResponse.getMWX2EnableOMViewability()) {
                if (omManager != null) {
                    omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                    omManager.setVendorValues(adResponse.getOMVendorValues());
                    omManager.setAdType(adResponse.getAdType());
                    omManager.activate();

                    if (adResponse.getVASTVideoPlayer()) {
                        omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), MWXSettings.SDK_VERSION);
                        omManager.startVideoSession();
                    } else {
                        omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);
                        omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are swallowed so that a measurement failure does not stop showAd from
            // displaying the ad.
            e.printStackTrace();
        }
    }

    @Override
    public boolean showAd() {
        synchronized (this) {
            // On the bidder path adReady is not checked; if preDisplay accepts, the impression is
            // tracked at once, since no controller will call onShown.
            if (fullScreenBidder != null) {
                if (fullScreenBidder.preDisplay()) {
                    impression();
                    return true;
                } else {
                    return false;
                }
            }

            if (adReady == false) {
                return false;
            }

            // Cleared before showing, so a second showAd call returns false rather than showing
            // the same controller twice.
            adReady = false;
            // Stopping the TTL timer keeps the ad from expiring while it is on screen.
            mraidInterstitialViewController.stopTTLTimer();
            startOM();
            mraidInterstitialViewController.show();
            return true;
        }
    }

    /**
     * Shared by loadAdPayload; it picks a bidder the same way as loadAd's response handler but
     * passes this directly and only creates a controller when none exists.
     */
    private void processAd(final AdResponse adResponse) {
        try {
            Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", adResponse.getUrl()));
            this.adResponse = adResponse;
            Uri uri = Uri.parse(adResponse.getUrl());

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
                fullScreenBidder.init(this, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), true, adResponse.getMWXTTL());
                loadBidderPayload(unityActivity);
            } else {
                if (mraidInterstitialViewController == null) {
                    mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager, adResponse.getMWXTTL());
                }
                mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired(), adResponse.getMWX2EnableOMViewability());
            }
        }
        catch(Throwable e) { e.printStackTrace(); onFailed(mraidInterstitialViewController); }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    //region MraidInterstitialListener methods

    public void onLoaded(final MraidInterstitialViewController vc) {
        try {
            synchronized (this) {
                if (mraidInterstitialViewController != null) mraidInterstitialViewController.stopFailTimer();
                adReady = true;
                if (listener != null) listener.onRewardableLoaded(this);

                if (mraidInterstitialViewController == null) return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The timers are stopped in their own try block, outside the lock, so an error there does not
     * stop the cleanup below.
     */
    public void onFailed(final MraidInterstitialViewController vc) {
        try {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.stopFailTimer();
                mraidInterstitialViewController.stopTTLTimer();
            }
        } catch (Throwable ignore) {}

        synchronized(this) {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;

            adReady = false;
            // The listener runs before adResponse is cleared, so it can still read the response
            // during the callback.
            if (listener != null) listener.onRewardableFailed(this);


            adResponse = null;
        }
    }

    public void onShow(final MraidInterstitialViewController vc) {
        if (listener != null) listener.onRewardableShow(this);
    }

    public void onShown(final MraidInterstitialViewController vc) {
        if (adResponse != null) {
            // The impression URL is the tracking URL plus "&mwdst=" and the rewarded impression
            // depth, e.g. depth 3 appends "&mwdst=3".
            this.impressionUrl = adResponse.getImpressionTrackingUrl() + "&mwdst=" + MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
            TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                public void processTrackerResponse(String trackerResponse) {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
                }

                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });
            if (omManager != null) {
                // Video ads record a native OM impression, all others a web impression.
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.recordNativeImpressionEvent();
                } else {
                    omManager.recordWebImpressionEvent();
                }
            }
            if (adResponse.getVASTVideoPlayer()) {
                // For VAST ads the shared contextual state records click type 0 and skip 1 for
                // later requests.
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1); // true
            }
        }
        // The listener is told the ad was shown even when there is no response and so no tracking.
        if (listener != null) listener.onRewardableShown(this);
    }

    public void onClick(final MraidInterstitialViewController vc) {
        if (adResponse != null) {
            // Built like the impression URL, with the same depth suffix; a tracking failure is
            // only logged.
            this.clickTrackingUrl = adResponse.getClickTrackingUrl() + "&mwdst=" + MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                public void processTrackerResponse(String trackerResponse) {
                }

                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }
        if (listener != null) listener.onRewardableClicked(this);
    }

    /**
     * Releases the controller and the response under the lock but leaves the pending reward and
     * the listener call to onDismissed.
     */
    public void onDismiss(final MraidInterstitialViewController vc) {
        synchronized (this) {
            adReady = false;
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.cleanup(adResponse);
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;


            adResponse = null;
        }
    }

    public void onDismissed(final MraidInterstitialViewController vc) {
        adReady = false;

        // The reward is delivered only when a listener is set, and always after the dismissed
        // callback.
        if (listener != null) {
            listener.onRewardableDismissed(this);
            if (rewardType != null && rewardAmount != null) {
                listener.onRewardableRewardUser(this, new MWXReward(rewardType, rewardAmount));
            }
        }

        // Pending reward fields are cleared even without a listener, so a reward never carries
        // over to the next ad.
        rewardType = null;
        rewardAmount = null;

        if (mraidInterstitialViewController != null) {
            mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = null;
        }

        requestHandler = null;


        adResponse = null;
    }

    public void onExpired(final MraidInterstitialViewController vc) {
        // Expiry is ignored unless the ad is still ready, so a shown ad or a repeated expiry does
        // not notify the listener.
        if (adReady == false) return;

        adReady = false;
        if (listener != null) listener.onRewardableExpired(this);
    }

    public void onBridge(final MraidInterstitialViewController vc, final String command, final Map<String, String> parameters) {
        // Commands come from the ad's creative: the first two toggle the close button, the others
        // handle rewards.
        if (command.equals("MNHideClose")) {
            vc.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            vc.showCloseButton();
        } else if (command.equals("MNReward")) {
            // MNReward rewards at once with the creative's type and amount and clears the pending
            // reward, so onDismissed does not reward a second time; without parameters or a
            // listener nothing changes.
            if (parameters != null && listener != null) {
                listener.onRewardableRewardUser(this, new MWXReward(parameters.get("type"), parameters.get("amount")));
                rewardType = null;
                rewardAmount = null;
            }
        } else if (command.equals("MWX2Reward")) {
            // MWX2Reward marks the controller as no longer rewarded and stores a pending reward
            // from the response, defaulting to "Dollar" and "1", paid out in onDismissed.
            if (vc != null) {
                vc.rewarded = false;
            }

            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
            if (rewardType == null || rewardType.isEmpty()) {
                rewardType = "Dollar";
            }
            if (rewardAmount == null || rewardAmount.isEmpty()) {
                rewardAmount = "1";
            }
        }
    }
    //endregion

    // forward to the listener callbacks without a controller
    public void impression() {
        onShown(null);
    }

    public void click() {
        onClick(null);
    }

    public void dismissed() {
        onDismissed(null);
    }

    public void fail() {
        try {
            // A fail URL can only be read from a response; without one nothing is tracked and
            // onFailed is not called.
            if (adResponse == null) {
                Log.e("MWX2", "adResponse is null handling fail");
                return;
            }
            String failUrl = adResponse.getMWX2FailUrl();
            // The fail URL is fired only when non-empty, and its result is ignored.
            if (failUrl != null && !failUrl.isEmpty()) {
                TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    public void processTrackerResponse(String trackerResponse) {
                    }

                    public void processTrackerError(Throwable error) {
                    }
                });
            }
            onFailed(null);
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public void fullScreenDismiss() {
        try {
            dismissed();
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public void fullScreenClick() {
        try {
            click();
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public void fullScreenLoadError(String message) {
        // The loss notice is sent first because fail ends in onFailed, which clears the response
        // that sendLoss reads its loss URL from.
        sendLoss("ERROR");
        fail();
    }

    @Override
    public void fullScreenLoadSuccess() {
        // Bidder success goes through onLoaded, setting adReady and telling the listener the ad is
        // loaded.
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void fullScreenDisplayError(String message) {
        try {
            // A display error is handled like a dismissal, so a reward already pending is still
            // delivered.
            dismissed();
        }
        catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public void fullScreenReward() {
        // The response's currency values replace any pending reward; empty or missing values fall
        // back to "Dollar" and "1", paid out on dismissal.
        if (adResponse != null) {
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
        }
        if (rewardType == null || rewardType.isEmpty()) {
            rewardType = "Dollar";
        }
        if (rewardAmount == null || rewardAmount.isEmpty()) {
            rewardAmount = "1";
        }
    }

    @Override
    public void fullScreenExpire() {
        // Goes through onExpired, so the listener hears of expiry only while the ad is still
        // ready.
        onExpired(mraidInterstitialViewController);
    }
}
