/*
 * Holds a banner ad view that fetches an ad, parses the response and renders it either in an MRAID
 * web view controller or through a network-specific bidder object. loadAd builds a request URL
 * from the key/value parameters and passes it to startAdRequest. That method replaces the view
 * controller, clears the previous response, runs the request and, with a positive interval, queues
 * a refresh message on a background HandlerThread. Responses come back through
 * BannerResponseHandler, which stores adResponse and then either reports a precache to the
 * listener or dispatches in realProcessResponse. Controller and bidder callbacks fire the tracking
 * URLs and open measurement before forwarding to the listener, and clearBanner tears down the
 * renderer and stops refreshing.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MraidBannerListener so that each MraidBannerViewController it creates reports load,
 * failure, click, expand, collapse and bridge events back to this instance.
 */
public class Banner extends MWXBanner implements MraidBannerListener {

    private final Context context;
    private String adUnitId;
    private Map<String, String> parameters;
    private AdResponse adResponse;
    private int autoRefreshInterval;

    /**
     * Read by loadAd when it builds a request URL. A refresh reuses the builder it was given, so
     * after setHostname a refresh keeps the old host until loadAd is called again.
     */
    private String hostname = "https://api.prod.adserver.example/ads/adserver/m/ad";

    /**
     * Written by the controller's expand and collapse callbacks and read on the refresh thread, so
     * it is an AtomicBoolean for visibility across threads.
     */
    private AtomicBoolean expanded;
    private HandlerThread refreshHandlerThread;
    private Handler refreshHandler;
    /**
     * The refresh handler acts only on this message code and returns false for any other code.
     */
    private static final int REFRESH_AD = 2;

    private MWX2OMManager omManager;
    private String impressionUrl;

    /**
     * Set true in onLoaded, and false on failure or when a new request starts.
     */
    private boolean adReady;
    /**
     * Guards against duplicate click tracking for one ad. loadAd and loadAdPayload reset it.
     */
    private boolean clicked;
    /**
     * Nothing here sets this back to false, so after precacheAd every later response, including
     * refreshes, takes the precache path.
     */
    private boolean precache;

    private String clickTrackingUrl;
    private MWXBannerListener listener;
    /**
     * Non-null only when a third-party network rendered the ad. clearBanner tears this down in
     * preference to the MRAID controller.
     */
    private MWX2BannerBidder bannerBidder;

    private MraidBannerViewController mraidBannerViewController;

    public static Banner getBanner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        // Sets the shared MWXSettings context before the banner is constructed.
        MWXSettings.context = context;
        return new Banner(context, adUnitId, autoRefreshInterval, parameters);
    }

    public Banner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        super(context);

        this.context = context;
        this.adUnitId = adUnitId;
        this.autoRefreshInterval = autoRefreshInterval;
        this.parameters = parameters;
        this.expanded = new AtomicBoolean();

        omManager = new MWX2OMManager(context);

        // A banner built with no interval can still start refreshing later, because startAdRequest
        // creates the thread lazily once the interval becomes positive.
        if (autoRefreshInterval > 0) {
            startRefreshIntervalThread();
        }
    }

    @Override
    public void allowClicks() {
        // Only the current controller is flagged. Each new request replaces the controller, and
        // this call does not flag the replacements.
        if (mraidBannerViewController != null) {
            mraidBannerViewController.allowClicks = true;
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getMWXRequestID() {
        // Null before the first response arrives and after a failure, because onFailed clears
        // adResponse.
        if (null != adResponse)
            return adResponse.getMWXRequestID();
        return null;
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void setListener(MWXBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    @Override
    public void setAutoRefreshInterval(int autoRefreshInterval) {
        // Read each time a refresh is scheduled. A value of zero or less stops startAdRequest from
        // queuing further refreshes.
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void loadAd() {
        this.loadAd(null);
    }

    @Override
    public void precacheAd() {
        // The flag must be set before the request so that the response handler sees it and holds
        // the response instead of rendering it.
        precache = true;
        loadAd(null);
    }

    @Override
    public void precacheLoad() {
        // Needs an adResponse stored by an earlier precached response, because realProcessResponse
        // reads it without a null check.
        realProcessResponse();
    }

    // Each header entry is a JSON object holding a single key/value pair.
    private HashMap convertjsonArrayToMap(JSONArray headers) {

        // For example, [{"X-Adtype":"html"}] becomes {X-Adtype=html}. Only the first key of each
        // object is read, a repeated key keeps the later value, and a JSONException returns the
        // entries gathered so far.
        HashMap<String, String> headerMap = new HashMap<>();
        try {
            for (int i = 0; i < headers.length(); i++) {
                JSONObject object = (JSONObject) headers.get(i);
                String key = object.keys().next();
                headerMap.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headerMap;
    }

    private String getMapValue(HashMap<String,String> headerMap, String key) {
        String value = headerMap.get(key);
        // A missing header becomes an empty string, so callers can call equals on the result
        // without a null check.
        if(value == null) {
            value = "";
        }
        return value;
    }


    @Override
    public void loadAdPayload(String payload) {
        try {
            clicked = false;

            JSONObject jp = new JSONObject(payload);

            DefaultAdResponse adResponse = new DefaultAdResponse();
            // Only the first entry of "ads" is used. A missing or empty array throws, and the
            // catch below reports the failure.
            JSONObject ad = jp.getJSONArray("ads").getJSONObject(0);
            HashMap<String, String> headerMap = convertjsonArrayToMap(ad.getJSONArray("headers"));

            // An injected payload has no request URL. realProcessResponse derives the HTML base
            // URL from this field.
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(getMapValue(headerMap, "X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(getMapValue(headerMap, "X-Imptracker"));
            adResponse.setMWX2TrackerUrl(getMapValue(headerMap, "X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(getMapValue(headerMap, "X-Failurl"));
            adResponse.setMWX2AdTimeout(getMapValue(headerMap, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_BANNER);
            adResponse.setAdType(getMapValue(headerMap, "X-Adtype"));
            adResponse.setMWXNativeBrowserClick(getMapValue(headerMap, "MWX-Native-Browser-Click"));

            // Either of the two class names marks the ad as FAN, and only then is the custom event
            // data copied.
            if (getMapValue(headerMap, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(headerMap, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                adResponse.setFANAd(true);
                adResponse.setCustomData(getMapValue(headerMap, "X-Custom-Event-Class-Data"));
            }
            else
                adResponse.setFANAd(false);

            adResponse.setCreativeId(getMapValue(headerMap, "X-CreativeId"));
            adResponse.setRewardedCurrencyData(getMapValue(headerMap, "x-rewarded-currencies"));

            // Only the exact value "1" enables measurement; any other value, or a missing header,
            // disables it.
            if (getMapValue(headerMap, "X-MWX-Enable-Om-Viewability").equals("1"))
                adResponse.setOMEnabled(true);
            else
                adResponse.setOMEnabled(false);

            adResponse.setOMVendorValues(getMapValue(headerMap, "X-MWX-Om-Vendor-Values"));

            // As above, only "1" marks the ad as needing precache.
            if (getMapValue(headerMap, "X-Precacherequired").equals("1"))
                adResponse.setPrecacheRequired(true);
            else
                adResponse.setPrecacheRequired(false);

            // optString yields an empty string when "payload" is absent rather than throwing.
            adResponse.setResponse(ad.optString("payload"));

            // The old controller is destroyed before its reference is replaced.
            if (mraidBannerViewController != null) {
                mraidBannerViewController.destroy();
            }

            mraidBannerViewController = new MraidBannerViewController(this, context, this);
            mraidBannerViewController.setOmManager(this.omManager);

            // The handler keeps this specific controller, so a later failure destroys the
            // controller that belongs to this ad even if the field has changed since.
            AdResponseHandler responseHandler = new BannerResponseHandler(mraidBannerViewController);

            // Unlike startAdRequest, this path neither resets adReady nor schedules a refresh.
            responseHandler.processResponse(adResponse);

        } catch (Throwable e) {
            e.printStackTrace();
            // A null controller means no controller is destroyed, but the listener is still told
            // the banner failed.
            onFailed(null);
        }
    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        clicked = false;

        // Locks the same monitor as onLoaded and onFailed, so building and starting a request does
        // not interleave with those callbacks.
        synchronized (this) {
            StringBuilder stringBuilder = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // The separator is added only after the first entry. For example {age=30, k=v}
                    // becomes "age:30,k:v", in the map's iteration order.
                    stringBuilder.append(String.format(Locale.US, "%s%s:%s", stringBuilder.length() > 0 ? "," : "", key, parameters.get(key)));
                }
            }

            AdRequestUrlBuilder requestBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, stringBuilder.toString());
            // The refresh messages carry this same builder, so these extras are sent again on
            // every refresh.
            requestBuilder.setExtraParams(extraParams);
            startAdRequest(requestBuilder);
        }
    }

    @Override
    public void onLoaded(MraidBannerViewController viewController) {
        synchronized (this) {
            if (viewController != null) {
                // Bidders report a load with a null controller, so in that case there is no
                // controller to call.
                viewController.stopFailTimer();
            }

            adReady = true;

            if (null != adResponse && !adResponse.getImpressionTrackingUrl().isEmpty()) {
                // The impression depth is incremented here. For example, if getImpDepth returns 2,
                // "&mwdst=3" is appended. The "&" means the tracker URL is expected to already
                // carry a query string.
                impressionUrl = adResponse.getImpressionTrackingUrl() + "&mwdst=" + (MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER) + 1);
                TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerError(Throwable e) {
                        Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                    }

                    @Override
                    public void processTrackerResponse(String payload) {
                    }
                });
            }

            // Measurement runs only for enabled responses not from an SDK bidder. The steps run in
            // this order: enable, activate, create the session on the web view, start it, then
            // record the impression.
            if (null != adResponse && adResponse.getMWX2EnableOMViewability() && null != omManager && !adResponse.isSdkBidder()) {

                omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                omManager.activate();
                omManager.createDisplaySession(viewController.getWebView(), MWXSettings.SDK_VERSION);
                omManager.startDisplaySession(viewController.getWebView(), null);
                omManager.recordWebImpressionEvent();

            }

            // The listener is notified last, after impression tracking and measurement are in
            // place.
            if (listener != null) {
                listener.onBannerLoaded(this);
            }
        }
    }

    @Override
    public void onFailed(MraidBannerViewController viewController) {
        synchronized (this) {
            if (viewController != null) {
                viewController.destroy();
            }

            // Clearing the response makes getMWXRequestID and getAdResponse return null after a
            // failure.
            adResponse = null;
            adReady = false;

            if (listener != null) {
                listener.onBannerFailed(this);
            }
        }
    }

    @Override
    public void onClicked(MraidBannerViewController viewController) {
        // Only the first click on a loaded ad is tracked and reported.
        if (clicked) {
            return;
        }

        clicked = true;

        if (adResponse != null) {
            // Unlike the impression, the depth is not incremented here. A depth of 2 appends
            // "&mwdst=2".
            clickTrackingUrl = adResponse.getClickTrackingUrl() + "&mwdst=" + MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerError(Throwable e) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }

                @Override
                public void processTrackerResponse(String payload) {
                }
            });
        }

        if (listener != null) {
            listener.onBannerClicked(this);
        }
    }

    @Override
    public void onExpanded(MraidBannerViewController viewController) {
        // The refresh thread checks this flag and postpones reloading while the ad is expanded.
        expanded.getAndSet(true);

        if (listener != null) {
            listener.onBannerExpanded(this);
        }
    }

    @Override
    public void onCollapsed(MraidBannerViewController viewController) {
        expanded.getAndSet(false);

        if (listener != null) {
            listener.onBannerCollapsed(this);
        }
    }

    @Override
    public void onBridge(MraidBannerViewController viewController, String action, Map<String, String> parameters) {
        // Only these two bridge actions are handled; any other action is ignored.
        if (action.equals("MNHideClose")) {
            viewController.hideCloseButton();
        } else if (action.equals("MNUnhideClose")) {
            viewController.showCloseButton();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Banner)) {
            return false;
        }

        Banner banner = (Banner)obj;
        // Two banners with the same ad unit ID compare equal. hashCode uses the same field, so the
        // two stay consistent.
        return this.adUnitId.equals(banner.adUnitId);
    }

    @Override
    public int hashCode() {
        return adUnitId.hashCode();
    }

    private void startRefreshIntervalThread() {
        // Refresh messages run on this dedicated thread, so refresh-driven calls to startAdRequest
        // happen off the caller's thread.
        refreshHandlerThread = new HandlerThread("Ad Refresh Interval Thread");
        refreshHandlerThread.start();
        refreshHandler = new Handler(refreshHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == REFRESH_AD) {
                    AdRequestUrlBuilder builder = (AdRequestUrlBuilder) msg.obj;
                    // While the ad is expanded, the same builder is re-queued after another
                    // interval. For example, with an interval of 30 it is retried every 30000 ms
                    // until the ad collapses.
                    if (!expanded.get()) {
                        startAdRequest(builder);
                    } else {
                        Message refreshMsg = refreshHandler.obtainMessage(REFRESH_AD);
                        refreshMsg.obj = builder;
                        refreshHandler.sendMessageDelayed(refreshMsg, autoRefreshInterval * 1000);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void stopRefreshIntervalThread() {
        if (refreshHandler != null) {
            // Drops every pending refresh. Setting the handler to null lets a later startAdRequest
            // create a fresh thread.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }

        if (refreshHandlerThread != null) {
            refreshHandlerThread.quitSafely();
        }
    }

    private void startAdRequest(AdRequestUrlBuilder requestBuilder) {

        // Exceptions from destroy are swallowed so that the new request still proceeds.
        if (mraidBannerViewController != null) {
            try {
                mraidBannerViewController.destroy();
                mraidBannerViewController = null;
            }
            catch (Throwable t) {
            }
        }

        mraidBannerViewController = new MraidBannerViewController(this, context, this);
        mraidBannerViewController.setOmManager(this.omManager);

        AdResponseHandler responseHandler = new BannerResponseHandler(mraidBannerViewController);

        // Stale state is cleared so that nothing reads the previous ad while the new request is in
        // flight.
        this.adReady = false;
        this.adResponse = null;

        DefaultRequestHandler requestHandler = new DefaultRequestHandler(requestBuilder, responseHandler, MWXContextualParamsUtil.AdType.MWX_BANNER);
        // bidderInfo is inherited from MWXBanner and passed along with the request.
        requestHandler.setBidderInfo(this.bidderInfo);
        requestHandler.execute(RequestData.getInstance(context));

        // Each request schedules the next one, so refreshes chain for as long as the interval
        // stays positive. refreshHandler is created here if it does not exist yet and the
        // interval is positive.
        if (autoRefreshInterval > 0) {
            if (refreshHandler == null) {
                startRefreshIntervalThread();
            }
            // Each request queues the next one, so refreshes chain until the interval drops to
            // zero or clearBanner removes the messages.
            Message refreshMsg = refreshHandler.obtainMessage(REFRESH_AD);
            refreshMsg.obj = requestBuilder;
            // The interval is in seconds; a value of 30 gives a delay of 30000 ms.
            refreshHandler.sendMessageDelayed(refreshMsg, autoRefreshInterval * 1000);
        }
    }

    private void realProcessResponse() {
        // The networks are checked in this order and the first match renders the ad. Anything
        // unmatched is loaded as HTML in the MRAID controller, with a base URL made of only the
        // scheme and authority of the response URL.
        if (adResponse.isGoogleAd()) {
            bannerBidder = new MWX2GoogleBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
        }
        else if (adResponse.isVungleAd()) {
            bannerBidder = new MWX2VungleBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
        }
        else if (adResponse.isIronSourceAd()) {
            bannerBidder = new MWX2IronSourceBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
        }
        else if (adResponse.isFANAd()) {
            bannerBidder = new MWX2FANBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
        }
        else if (adResponse.isChartboostAd()) {
            bannerBidder = new MWX2ChartboostBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
        }
        else if (adResponse.isDigitalTurbineAd()) {
            bannerBidder = new MWX2DigitalTurbineBanner();
            bannerBidder.init(this, adResponse.getResponse(), adResponse.getPlacement());
            bannerBidder.processPayload();
        }
        else {
            Uri adUri = Uri.parse(adResponse.getUrl());
            mraidBannerViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
            mraidBannerViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US, "%s://%s", adUri.getScheme(), adUri.getEncodedAuthority()),
                    adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getMWX2EnableOMViewability());
        }
    }

    protected void bidderLoaded() {
        // Bidder callbacks pass a null controller because no MRAID controller renders their ads.
        this.onLoaded(null);
    }

    protected void bidderError(String error) {
        this.onFailed(null);
    }

    protected void bidderClicked() {
        this.onClicked(null);
    }

    @Override
    public void clearBanner() {
        // A bidder takes priority, and the MRAID controller is cleaned up only when no bidder
        // exists. Refreshing stops in both cases.
        if (bannerBidder != null) {
            bannerBidder.clearBanner();
            bannerBidder = null;
        } else if (mraidBannerViewController != null) { // default view controller was used.
            mraidBannerViewController.cleanup(adResponse);
            mraidBannerViewController = null;
        }
        stopRefreshIntervalThread();
    }

    /**
     * Each instance is bound to the controller created for one request. Errors destroy that
     * controller, not whichever controller the Banner holds later.
     */
    private class BannerResponseHandler implements AdResponseHandler {

        private final MraidBannerViewController mraidBannerViewController;

        public BannerResponseHandler(MraidBannerViewController mraidBannerViewController) {
            this.mraidBannerViewController = mraidBannerViewController;
        }

        @Override
        public void processResponse(AdResponse adResponse) {
            try {
                // The response is stored before dispatch because both realProcessResponse and a
                // later precacheLoad read it from the Banner.
                Banner.this.adResponse = adResponse;

                // In precache mode the response is held until precacheLoad renders it.
                if (precache) {
                    if (listener != null)
                        listener.onPrecacheLoaded(Banner.this);
                }

                else
                    realProcessResponse();
            }
            catch (Throwable e) {
                e.printStackTrace();
                // Exceptions thrown while rendering fail the ad and destroy this handler's
                // controller.
                onFailed(mraidBannerViewController);
            }
        }

        @Override
        public void processError(AdResponse adResponse) {
            // Set for the duration of the notification so that the listener can inspect the error
            // response through getAdResponse.
            Banner.this.adResponse = adResponse;

            if (precache) {
                // This locks the handler object, not the Banner that loadAd, onLoaded and onFailed
                // lock.
                synchronized (this) {
                    if (mraidBannerViewController != null) {
                        mraidBannerViewController.destroy();
                    }

                    adReady = false;

                    if (listener != null)
                        listener.onPrecacheFailed(Banner.this);
                }
            }
            else
                onFailed(mraidBannerViewController);

            // Cleared after the listeners have been notified, so no error response outlives this
            // call.
            Banner.this.adResponse = null;
        }
    }
}
