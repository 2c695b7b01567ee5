/*
 * Declares the contract for one ad server reply as passed from AdRequestHandler to
 * AdResponseHandler. It covers an error code and exception, the raw response body, and flags for
 * which ad network or bidder serves the ad. It also holds tracking and notice URLs, creative and
 * reward data, and timing and viewability settings. AdRequestHandler treats a null error code as
 * success and anything else as an error.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public interface AdResponse {

    MWXErrorCode getErrorCode();

    void setErrorCode(MWXErrorCode error);

    Throwable getException();

    void setException(Throwable ex);

    void setResponse(String response);

    String getResponse();

    boolean isGoogleAd();

    void setGoogleAd(boolean isGoogleAd);

    boolean isChartboostAd();

    void setChartboostAd(boolean isChartboostAd);

    boolean isFANAd();

    void setFANAd(boolean isFANAd);

    boolean isSdkBidder();

    void setSdkBidder(boolean isSdkBidder);

    boolean isIronSourceAd();

    void setIronSourceAd(boolean isIronSourceAd);

    boolean isUnityAd();

    void setUnityAd(boolean isUnityAd);

    boolean isVungleAd();

    void setVungleAd(boolean isVungleAd);

    void setVASTVideoPlayer(boolean vastVideoPlayer);

    boolean getVASTVideoPlayer();

    void setUrl(String url);

    String getUrl();

    String getnurl();

    String getlurl();

    void setnurl(String nurl);

    void setlurl(String lurl);

    void setClickTrackingUrl(String clickTrackingUrl);

    String getClickTrackingUrl();

    void setImpressionTrackingUrl(String impressionTrackingUrl);

    String getImpressionTrackingUrl();

    String getCreativeId();

    void setCreativeId(String creativeId);

    void setCustomData(String customData);

    /**
     * Reward data is set as one string but read back as a separate currency type and amount, so
     * implementations derive both from it.
     */
    void setRewardedCurrencyData(String rewardedCurrencyData);

    String getRewardedCurrencyType();

    String getRewardedCurrencyAmount();

    boolean getBelowFloor();

    void setAdType(String adType);

    String getAdType();

    void setPrecacheRequired(boolean precacheExists);

    boolean getPrecacheRequired();

    /**
     * The viewability setting is given as a string but read back as a boolean.
     */
    void setMWX2EnableOMViewability(String enableOMViewability);

    boolean getMWX2EnableOMViewability();

    /**
     * The timeout is given as a string together with an ad type but read back as a long, so the
     * implementation converts it.
     */
    void setMWX2AdTimeout(String adTimeout, MWXContextualParamsUtil.AdType adType);

    long getMWX2AdTimeout();

    void setMWX2FailUrl(String failUrl);

    String getMWX2FailUrl();

    void setMWX2TrackerUrl(String trackerUrl);

    String getMWX2TrackerUrl();

    void setMWXRequestID(String requestID);

    String getMWXRequestID();

    void setMWXNativeBrowserClick(String nativeBrowserClick);

    String getMWXNativeBrowserClick();

    /**
     * The TTL, too, is set as a string and read back as a long.
     */
    void setMWXTTL(String ttl);

    long getMWXTTL();

    boolean isDigitalTurbineAd();

    void setDigitalTurbineAd(boolean isDigitalTurbineAd);

    String getExcessiveUrl();

    void setExcessiveURL(String excessiveUrl);

    String getMTW();

    void setMTW(String isMtw);

    String getPlacement();

    String getOMVendorValues();

    void setOMVendorValues(String vendorValues);

    boolean isOMEnabled();

    void setOMEnabled(boolean isOMEnabled);

}
