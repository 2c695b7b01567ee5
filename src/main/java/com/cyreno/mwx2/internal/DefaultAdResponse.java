/*
 * Holds the fields of one parsed ad response: payload, tracking and win/loss URLs, error state,
 * network flags, reward data and timing values. Most members are plain getters and setters. A few
 * setters turn raw strings into ready values: TTL and timeout become milliseconds, with defaults
 * chosen by ad type; reward and placement data are pulled out of JSON; and a "1" viewability flag
 * starts a script download. Open Measurement is reported as disabled whenever the response is
 * marked as an SDK bidder.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DefaultAdResponse implements AdResponse {

    private String response;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    private Throwable exception;
    private MWXErrorCode errorCode;
    private String adType;
    /**
     * Milliseconds after setMWXTTL. It is 0 when the TTL was absent or unparsable.
     */
    private long mwxTTL;
    private boolean preCacheRequired;
    private boolean vastVideoPlayer;
    private boolean fanAd;
    private boolean unityAd;
    private boolean vungleAd;
    private boolean ironSourceAd;
    private boolean chartboostAd;
    private boolean digitalTurbineAd;
    private boolean googleAd;
    private boolean sdkBidder;
    private boolean rewardedVideo;
    private String rewardedCurrencyType;
    private String rewardedCurrencyAmount;
    private String url;
    private String mwx2TrackerUrl;
    private String mwx2FailUrl;
    /**
     * Milliseconds after setMWX2AdTimeout. Zero, negative and unparsable inputs are replaced by
     * one of the two defaults below.
     */
    private long mwx2AdTimeout;
    /**
     * Set to "0" when no click destination is supplied, so a populated response never returns null
     * here.
     */
    private String mwxNativeBrowserClick;
    private String placement;
    private String creativeId;
    private boolean MWX2EnableOMViewability;
    private boolean omEnabled;
    private String omVendorValues;
    private String lurl;
    private String nurl;
    private String mtw;
    private boolean belowFloor;
    private String mwxRequestID;
    /**
     * Fallback timeouts in the same millisecond unit that setMWX2AdTimeout produces; banners get
     * the shorter one.
     */
    private static final long DEFAULT_AD_TIMEOUT = 55000l;
    private static final long DEFAULT_AD_TIMEOUT_BANNER = 25000l;

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    @Override
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    @Override
    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    @Override
    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public MWXErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    @Override
    public void setMWX2TrackerUrl(String mwx2TrackerUrl) {
        this.mwx2TrackerUrl = mwx2TrackerUrl;
    }

    @Override
    public String getMWX2FailUrl() {
        return mwx2FailUrl;
    }

    @Override
    public void setMWX2FailUrl(String mwx2FailUrl) {
        this.mwx2FailUrl = mwx2FailUrl;
    }

    @Override
    public long getMWXTTL() {
        return mwxTTL;
    }

    /**
     * Parses the TTL as seconds and stores milliseconds. For example, "30" becomes 30000. "0"
     * stays 0, and "-5" stays -5 because only positive values are scaled. The string is not
     * trimmed before parsing, so " 30" fails and falls to 0.
     */
    @Override
    public void setMWXTTL(String ttlString) {
        if (ttlString == null || ttlString.trim().length() == 0) {
            mwxTTL = 0;
        } else {
            try {
                mwxTTL = Long.parseLong(ttlString);
                // Scaling only positive values keeps zero and negative results from being
                // multiplied.
                if (mwxTTL > 0) {
                    mwxTTL = mwxTTL * 1000;
                }
            } catch (Throwable t) {
                mwxTTL = 0;
            }
        }
    }

    @Override
    public long getMWX2AdTimeout() {
        return mwx2AdTimeout;
    }

    /**
     * Values from 1 to 999 are read as seconds and scaled, so "20" becomes 20000. Values of 1000
     * or more are kept as given, so "1500" stays 1500. Zero or negative values pick the default:
     * "0" with MWX_BANNER gives 25000, and any other type gives 55000.
     */
    @Override
    public void setMWX2AdTimeout(String adTimeout, MWXContextualParamsUtil.AdType adType) {
        try {
            mwx2AdTimeout = Long.parseLong(adTimeout);
            if (mwx2AdTimeout > 0 && mwx2AdTimeout < 1000) {
                mwx2AdTimeout = mwx2AdTimeout * 1000;
            } else if (mwx2AdTimeout <= 0) {
                if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER)
                    mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
                else
                    mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
            }
        } catch (NumberFormatException n) {
            if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER)
                mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
            else
                mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
        }
    }

    @Override
    public String getAdType() {
        return adType;
    }

    @Override
    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public boolean getPrecacheRequired() {
        return this.preCacheRequired;
    }

    @Override
    public void setPrecacheRequired(boolean preCacheRequired) {
        this.preCacheRequired = preCacheRequired;
    }

    @Override
    public boolean getVASTVideoPlayer() {
        return vastVideoPlayer;
    }

    @Override
    public void setVASTVideoPlayer(boolean enabled) {
        this.vastVideoPlayer = enabled;
    }

    @Override
    public boolean isFANAd() {
        return fanAd;
    }

    @Override
    public void setFANAd(boolean fanAd) {
        this.fanAd = fanAd;
    }

    @Override
    public boolean isUnityAd() {
        return unityAd;
    }

    @Override
    public void setUnityAd(boolean unityAd) {
        this.unityAd = unityAd;
    }

    @Override
    public boolean isVungleAd() {
        return vungleAd;
    }

    @Override
    public void setVungleAd(boolean vungleAd) {
        this.vungleAd = vungleAd;
    }

    @Override
    public boolean isIronSourceAd() {
        return ironSourceAd;
    }

    @Override
    public void setIronSourceAd(boolean ironSourceAd) {
        this.ironSourceAd = ironSourceAd;
    }

    @Override
    public boolean isChartboostAd() {
        return chartboostAd;
    }

    @Override
    public void setChartboostAd(boolean chartboostAd) {
        this.chartboostAd = chartboostAd;
    }

    @Override
    public boolean isDigitalTurbineAd() {
        return digitalTurbineAd;
    }

    @Override
    public void setDigitalTurbineAd(boolean digitalTurbineAd) {
        this.digitalTurbineAd = digitalTurbineAd;
    }

    @Override
    public boolean isGoogleAd() {
        return googleAd;
    }

    @Override
    public void setGoogleAd(boolean googleAd) {
        this.googleAd = googleAd;
    }

    @Override
    public boolean isSdkBidder() {
        return sdkBidder;
    }

    @Override
    public void setSdkBidder(boolean sdkBidder) {
        this.sdkBidder = sdkBidder;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public void setRewardedVideo(boolean rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }

    @Override
    public boolean isOMEnabled() {
        // sdkBidder is read at call time, so setting it after setOMEnabled(true) still makes this
        // return false.
        if (sdkBidder) {
            return false;
        } else {
            return omEnabled;
        }
    }

    @Override
    public void setOMEnabled(boolean omEnabled) {
        // Also stores false when sdkBidder is already set, so a later setSdkBidder(false) does not
        // bring back an earlier true.
        if (sdkBidder) {
            this.omEnabled = false;
        } else {
            this.omEnabled = omEnabled;
        }

    }


    @Override
    public String getOMVendorValues() {
        return omVendorValues;
    }

    @Override
    public void setOMVendorValues(String omVendorValues) {
        this.omVendorValues = omVendorValues;
    }

    @Override
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Expects a JSON object with a "rewards" array and reads only its first element. For example,
     * {"rewards":[{"name":"coins","amount":"10"}]} gives type "coins" and amount "10".
     */
    @Override
    public void setRewardedCurrencyData(String rewardedCurrencyData) {
        // Null or empty input leaves any earlier reward type and amount unchanged.
        if (rewardedCurrencyData != null && !rewardedCurrencyData.isEmpty()) {
            try {
                JSONObject jo = new JSONObject(rewardedCurrencyData);
                JSONArray rewards = jo.getJSONArray("rewards");
                JSONObject reward = rewards.getJSONObject(0);
                this.rewardedCurrencyType = reward.getString("name");
                this.rewardedCurrencyAmount = reward.getString("amount");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getRewardedCurrencyType() {
        return this.rewardedCurrencyType;
    }

    @Override
    public String getRewardedCurrencyAmount() {
        return this.rewardedCurrencyAmount;
    }

    @Override
    public void setMWXNativeBrowserClick(String clickDest) {
        // An empty string is treated the same as null and replaced by "0".
        if (clickDest == null || clickDest.isEmpty()) {
            this.mwxNativeBrowserClick = "0";
        } else {
            this.mwxNativeBrowserClick = clickDest;
        }
    }

    @Override
    public String getMWXNativeBrowserClick() {
        return this.mwxNativeBrowserClick;
    }

    /**
     * Reads "placement_id" from a JSON object; for example, {"placement_id":"p1"} sets the
     * placement to "p1".
     */
    @Override
    public void setCustomData(String customData) {
        if (customData == null || customData.length() == 0) {
            // Missing custom data clears the placement, unlike a parse failure below, which keeps
            // whatever placement was stored before.
            placement = null;
        } else {
            try {
                JSONObject jo = new JSONObject(customData);
                placement = jo.getString("placement_id");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public void setMWX2EnableOMViewability(String enable) {
        // Resets the flag first, so null or any value other than "1" (case-insensitive) leaves
        // viewability disabled even after an earlier enabling call.
        MWX2EnableOMViewability = false;
        try {
            if (enable != null) {
                MWX2EnableOMViewability = enable.equalsIgnoreCase("1");
                // The JavaScript download is started only when the flag turns on. The flag is set
                // before the download call, so it stays true even if that call throws and the
                // catch below swallows the exception.
                if (MWX2EnableOMViewability) {
                    MWX2OMManager.downloadJavascript();
                }
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean getMWX2EnableOMViewability() {
        return MWX2EnableOMViewability;
    }

    @Override
    public String getlurl() {
        return lurl;
    }

    @Override
    public String getnurl() {
        return nurl;
    }

    @Override
    public String getMTW() {
        return mtw;
    }

    @Override
    public void setlurl(String lurl) {
        this.lurl = lurl;
    }

    @Override
    public void setnurl(String nurl) {
        this.nurl = nurl;
    }

    @Override
    public void setMTW(String mtw) {
        this.mtw = mtw;
    }

    /**
     * Always returns null, whatever was passed to setExcessiveURL, because that setter stores
     * nothing.
     */
    @Override
    public String getExcessiveUrl() {
        return null;
    }

    @Override
    public void setExcessiveURL(String excessiveURL) {
    }

    @Override
    public boolean getBelowFloor() {
        return belowFloor;
    }

    public void setBelowFloor(boolean belowFloor) {
        this.belowFloor = belowFloor;
    }

    @Override
    public String getMWXRequestID() {
        return mwxRequestID;
    }

    @Override
    public void setMWXRequestID(String mwxRequestID) {
        this.mwxRequestID = mwxRequestID;
    }

}
