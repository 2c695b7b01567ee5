/*
 * Builds ad requests, sends them over HTTP, and turns each reply into a DefaultAdResponse. httpGet
 * sends a plain request; httpPost first builds a JSON body from device state, consent values from
 * MWXSettings, the optional postbid object and the optional bidder entries. Both paths check the
 * X-Adtype header and the status code for no fill before handing the open connection to
 * processResponse, which copies the ad headers and the body into the response. The ad type is
 * fixed at construction, while the bidder and postbid values come from setters and only reach the
 * next httpPost if they are set before it is called.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler {
    /**
     * When this is NONE, httpPost records no URL, leaves out the click and impression-depth
     * fields, adds no bidder entries, and returns null once the request has been sent.
     */
    private MWXContextualParamsUtil.AdType adType;
    /**
     * Each entry becomes a top-level key of the POST body named by bidder.name, added after "ext".
     * JSONObject.put replaces any earlier value under the same key, so a later entry wins over an
     * earlier one.
     */
    private ArrayList<MWXBidderInfo> bidderInfo;
    /**
     * Sent under the "postbid" key only when it is non-null; it is kept until it is replaced.
     */
    private JSONObject postbidInfo;

    public DefaultRequestHandler(AdRequestUrlBuilder urlBuilder, AdResponseHandler adResponseHandler, MWXContextualParamsUtil.AdType adType) {
        super(urlBuilder, adResponseHandler);
        this.adType = adType;
    }

    /**
     * Stores the list reference as given; httpPost reads it only when the ad type is not NONE.
     */
    public void setBidderInfo(ArrayList<MWXBidderInfo> bidderInfo) {
        this.bidderInfo = bidderInfo;
    }

    public void setPostbidInfo(JSONObject postbidInfo) {
        this.postbidInfo = postbidInfo;
    }

    /**
     * GET path: a missing header, a "clear" header or a 204 gives NO_FILL. Any exception,
     * including one from connecting, gives INTERNAL_ERROR with the exception attached to the
     * response.
     */
    @Override
    public AdResponse httpGet(RequestData info, String reqUrl) {

        DefaultAdResponse response = new DefaultAdResponse();
        HttpURLConnection urlConnection = null;

        try {
            response.setUrl(reqUrl);
            // The user agent from the request data goes to HttpUtil, which builds the connection.
            urlConnection = HttpUtil.getHttpUrlConnection(reqUrl, info.getUserAgent());

            // a missing or "clear" ad type header, or a 204, means there is no fill
            response.setMWXRequestID(urlConnection.getHeaderField("MWX-RequestId"));
            String adTypeString = urlConnection.getHeaderField("X-Adtype");
            if ((adTypeString == null) || adTypeString.equals("clear") || urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                response.setErrorCode(MWXErrorCode.NO_FILL);
                return response;
            }
            // The rewarded flag is set before processResponse, so it stays set even when the body
            // later turns out to be empty.
            if (adTypeString.equals("rewarded_video")) {
                response.setRewardedVideo(true);
            }

            return processResponse(urlConnection, response, adTypeString);

        } catch (Exception e) {
            response.setException(e);
            response.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
        } finally {
            // The finally block runs after processResponse has produced the return value, so the
            // body is fully read before the connection is dropped.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return response;
    }

    /**
     * POST path: collects the device context, writes it as UTF-8 JSON, then applies the same
     * no-fill checks as httpGet, except that a missing X-Adtype header alone does not mean no fill
     * here.
     */
    @Override
    public AdResponse httpPost(RequestData info, String reqUrl) {

        DefaultAdResponse response = new DefaultAdResponse();
        HttpURLConnection urlConnection = null;
        try {
            if (adType != MWXContextualParamsUtil.AdType.NONE)
                response.setUrl(reqUrl);

            JSONArray languageCodeJSON = new JSONArray();
            // Locales come from the system configuration rather than the app context. Each locale
            // is reduced to its lowercased language, so the locales en-US and fr-CA give
            // ["en","fr"]. Duplicate languages are kept.
            LocaleListCompat languages = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for (int i = 0; i < languages.size(); ++i) {
                Locale l = languages.get(i);
                languageCodeJSON.put(l.getLanguage().toLowerCase(Locale.US));
            }

            Context context = info.getContext();

            JSONObject deviceExtJSON = new JSONObject();
            deviceExtJSON.put("apilevel", Build.VERSION.SDK_INT);
            deviceExtJSON.put("devicename", Build.MODEL);
            deviceExtJSON.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
            deviceExtJSON.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
            deviceExtJSON.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
            deviceExtJSON.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
            deviceExtJSON.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
            deviceExtJSON.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
            deviceExtJSON.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
            deviceExtJSON.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
            deviceExtJSON.put("fmwname", MWXContextualParamsUtil.isUnity() ? "unity" : "native");
            // The click count, last click and impression depth are tracked per ad type, so they
            // are only sent for a real ad type.
            if (adType != MWXContextualParamsUtil.AdType.NONE)
                deviceExtJSON.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
            if (adType != MWXContextualParamsUtil.AdType.NONE)
                deviceExtJSON.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
            if (adType != MWXContextualParamsUtil.AdType.NONE)
                deviceExtJSON.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType));
            deviceExtJSON.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
            deviceExtJSON.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbNode(context));
            deviceExtJSON.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
            deviceExtJSON.put("inputlanguage", languageCodeJSON);

            String radio = MWXContextualParamsUtil.radio(context);
            // Null or empty radio and network strings are left out rather than sent as empty
            // values.
            if (radio != null && radio.length() > 0) deviceExtJSON.put("radio", radio);

            String network = MWXContextualParamsUtil.networkType(context);
            if (network != null && network.length() > 0) deviceExtJSON.put("networktype", network);

            String lastDomain = MWXContextualParamsUtil.lastDomain(adType);
            if (lastDomain != null && lastDomain.length() > 0)
                deviceExtJSON.put("lastdomain", lastDomain);
            // -1 marks a value that has not been recorded, and the key is then omitted.
            int lastSkip = MWXContextualParamsUtil.lastSkip();
            if (lastSkip != -1) deviceExtJSON.put("lastskip", lastSkip);
            int lastClickType = MWXContextualParamsUtil.lastVastClickType();
            if (lastClickType != -1) deviceExtJSON.put("lastclicktype", lastClickType);

            // Each audio array is omitted when it is null or empty.
            JSONArray audioOutputs = MWXContextualParamsUtil.getAudioOutputs(context);
            if (audioOutputs != null && audioOutputs.length() > 0)
                deviceExtJSON.put("audiooutputs", audioOutputs);

            JSONArray audioOutputTypes = MWXContextualParamsUtil.getAudioOutputTypes(context);
            if (audioOutputTypes != null && audioOutputTypes.length() > 0)
                deviceExtJSON.put("audiooutputtypes", audioOutputTypes);

            JSONArray audioInputTypes = MWXContextualParamsUtil.getAudioInputTypes(context);
            if (audioInputTypes != null && audioInputTypes.length() > 0)
                deviceExtJSON.put("audioinputtypes", audioInputTypes);

            JSONObject postBodyJSON = new JSONObject();
            postBodyJSON.put("osver", Build.VERSION.RELEASE);

            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            // The offset at the current instant includes daylight saving. For example, -19800000
            // ms gives abs 19800000, divided by 60000 is 330 minutes, sent as "-330"; a zero
            // offset gives "+0". Integer division drops leftover seconds.
            int offsetFromUtc = tz.getOffset(now.getTime());
            int offsetMilliseconds = Math.abs(offsetFromUtc);
            int offsetMinutes = offsetMilliseconds / 60000;
            String sgnOffset = "" + (offsetFromUtc >= 0 ? "+" : "-") + offsetMinutes;

            postBodyJSON.put("utcoffset", sgnOffset);

            // The consent and identity values are static settings read at send time; each is
            // included only when it is non-null.
            if (MWXSettings.uid2Token != null) {
                postBodyJSON.put("uid2token", MWXSettings.uid2Token);
            }
            if (MWXSettings.tcfString != null) {
                postBodyJSON.put("tcfstring", MWXSettings.tcfString);
            }
            if (MWXSettings.addConsentString != null) {
                postBodyJSON.put("addtl_consent", MWXSettings.addConsentString);
            }

            if (postbidInfo != null) {
                postBodyJSON.put("postbid", postbidInfo);
            }

            postBodyJSON.put("ext", deviceExtJSON);

            // Bidder entries are sent only for a real ad type and only if setBidderInfo gave a
            // non-null list.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                if (bidderInfo != null) {
                    for (MWXBidderInfo bidder : bidderInfo) {
                        postBodyJSON.put(bidder.name, bidder.values);
                    }
                }
            }

            // validates the url before connecting
            new URL(reqUrl);
            // The URL has already been parsed, so a malformed URL fails before any connection is
            // made and lands in the Throwable catch.
            urlConnection = HttpUtil.getHttpUrlConnection(reqUrl, info.getUserAgent());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoOutput(true);

            // Writing the body here and then calling getResponseCode sends the request and waits
            // for the reply.
            OutputStream os = urlConnection.getOutputStream();
            byte[] postBytes = postBodyJSON.toString().getBytes("utf-8");
            os.write(postBytes, 0, postBytes.length);


            // get the response code
            int responseCode = urlConnection.getResponseCode();

            // For NONE the reply is not inspected, and the caller gets null on success but the
            // empty response object if an error is thrown.
            if (adType == MWXContextualParamsUtil.AdType.NONE) return null;

            response.setMWXRequestID(urlConnection.getHeaderField("MWX-RequestId"));
            String adTypeString = urlConnection.getHeaderField("X-Adtype");
            // The null check lets a missing header pass through to processResponse as a null ad
            // type instead of counting as no fill.
            if ((adTypeString != null && adTypeString.equals("clear")) || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                // no fill
                response.setErrorCode(MWXErrorCode.NO_FILL);
                return response;
            }

            // Any status that is neither 204 nor 200 becomes SERVER_ERROR and is logged with its
            // code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // any other non-200 code is reported as a server error
                Log.e("MWX2", "http response code =" + responseCode);
                response.setErrorCode(MWXErrorCode.SERVER_ERROR);
                return response;
            }
            if (adTypeString != null && adTypeString.equals("rewarded_video")) {
                response.setRewardedVideo(true);
            }

            return processResponse(urlConnection, response, adTypeString);

        } catch (Throwable e) {
            // Only a real ad type gets an error code; for NONE the failure is just printed.
            if (adType != MWXContextualParamsUtil.AdType.NONE)
                response.setErrorCode(MWXErrorCode.SERVER_ERROR);
            e.printStackTrace();
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the value being
            // returned.
            if (urlConnection != null) try {
                urlConnection.disconnect();
            } catch (Throwable e) {
            }
        }
        return response;
    }

    /**
     * Reads the headers and body only when the status is 200 and a response handler exists. With a
     * 200 status and no handler, the response is returned without an error code or body. Headers
     * that are absent give null for the matching fields.
     */
    private DefaultAdResponse processResponse(HttpURLConnection urlConnection, DefaultAdResponse response, String adTypeString) {
        String clickTrackingUrl = "";
        String impressionTrackingUrl = "";
        String MWX2TrackerUrl = "";
        String MWX2FailUrl = "";
        String MWX2EnableOMViewability = "";
        boolean sdkBidder = false;
        boolean fanAd = false;
        boolean unityAd = false;
        boolean vungleAd = false;
        boolean ironSourceAd = false;
        boolean googleAd = false;
        boolean chartboostAd = false;
        boolean digitalTurbineAd = false;
        String adTimeout = "";
        String nativeBrowser = "";
        boolean precacheRequired = false;
        boolean OMEnabled = false;
        String OMVendorValues = "";
        String lurl = "";
        String nurl = "";
        String mtwStr = "";
        String ttlStr = "";

        boolean belowFloor;

        BufferedInputStream is = null;
        try {
            // see whether there is actually data to process
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && getResponseHandler() != null) {
                // The header values are read before the body stream is opened; they overwrite the
                // empty-string defaults and may be null.
                clickTrackingUrl = urlConnection.getHeaderField("X-Clickthrough");
                impressionTrackingUrl = urlConnection.getHeaderField("X-Imptracker");
                MWX2TrackerUrl = urlConnection.getHeaderField("X-MWX-Tracker");
                MWX2FailUrl = urlConnection.getHeaderField("X-Failurl");
                adTimeout = urlConnection.getHeaderField("X-AdTimeout");
                String precacheRequiredStr = urlConnection.getHeaderField("X-Precacherequired");
                String vastVideoPlayerStr = urlConnection.getHeaderField("X-Vastvideoplayer");
                String customEventClassName = urlConnection.getHeaderField("X-Custom-Event-Class-Name");
                String customEventClassData = urlConnection.getHeaderField("X-Custom-Event-Class-Data");
                String creativeId = urlConnection.getHeaderField("X-CreativeId");
                String rewardedCurrencies = urlConnection.getHeaderField("x-rewarded-currencies");
                nativeBrowser = urlConnection.getHeaderField("MWX-Native-Browser-Click");
                MWX2EnableOMViewability = urlConnection.getHeaderField("X-MWX-Enable-Om-Viewability");
                lurl = urlConnection.getHeaderField("X-lurl");
                nurl = urlConnection.getHeaderField("X-nurl");
                mtwStr = urlConnection.getHeaderField("X-AUCTION_MIN_TO_WIN");
                String belowFloorStr = urlConnection.getHeaderField("X-below-floor");
                // Only the exact value "1" counts as true; a missing header or any other value
                // gives false.
                belowFloor = (belowFloorStr != null && belowFloorStr.equals("1"));
                ttlStr = urlConnection.getHeaderField("X-Ad-Ttl");

                // Any class name longer than one character marks an SDK bidder, and each network
                // flag needs an exact match. For example, "vungle" sets sdkBidder and vungleAd,
                // while "vungle2" sets only sdkBidder.
                if ((customEventClassName != null) && customEventClassName.length() > 1) {
                    sdkBidder = true;
                    // The same network is recognised under either of two fully qualified class
                    // names.
                    fanAd = customEventClassName.equals("com.cyreno.mwx." + "FacebookInterstitial") ||
                            customEventClassName.equals("com.mopub.mobileads." + "FacebookInterstitial");
                    unityAd = customEventClassName.equals("unity");
                    vungleAd = customEventClassName.equals("vungle");
                    ironSourceAd = customEventClassName.equals("ironsource");
                    googleAd = customEventClassName.equals("google");
                    chartboostAd = customEventClassName.equals("chartboost");
                    digitalTurbineAd = customEventClassName.equals("digitalturbine");
                }

                // This reads the same header as the one stored in MWX2EnableOMViewability; this
                // copy decides the OM-enabled flag below.
                String OMViewability = urlConnection.getHeaderField("X-MWX-Enable-Om-Viewability");
                String VendorValues2 = urlConnection.getHeaderField("X-MWX-Om-Vendor-Values2");
                // The newer vendor-values header takes precedence, and the older one is used only
                // when it is absent, so the result may still be null.
                if (VendorValues2 != null)
                    OMVendorValues = VendorValues2;
                else
                    OMVendorValues = urlConnection.getHeaderField("X-MWX-Om-Vendor-Values");

                StringBuilder ad = new StringBuilder();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8092];
                int len;

                is = new BufferedInputStream(urlConnection.getInputStream());
                // Reads until end of stream; the len > 0 guard skips zero-length reads.
                while ((len = is.read(buf)) != -1) {
                    if (len > 0) {
                        body.write(buf, 0, len);
                    }
                }
                // Decoding only after all the bytes are collected keeps a multi-byte UTF-8
                // character intact when it is split across two reads.
                ad.append(body.toString("utf-8"));

                if (ad.toString().isEmpty()) {
                    // an empty ad body means no fill
                    response.setErrorCode(MWXErrorCode.NO_FILL);
                } else {
                    // set the response values
                    response.setResponse(ad.toString().trim());
                    // The body is trimmed only when stored, so a body of whitespace alone passes
                    // the emptiness check but is stored as an empty string.
                    response.setClickTrackingUrl(clickTrackingUrl);
                    response.setImpressionTrackingUrl(impressionTrackingUrl);
                    response.setMWX2TrackerUrl(MWX2TrackerUrl);
                    response.setMWX2FailUrl(MWX2FailUrl);
                    // The timeout string is passed together with this handler's ad type.
                    response.setMWX2AdTimeout(adTimeout, adType);
                    response.setAdType(adTypeString);
                    response.setFANAd(fanAd);
                    response.setUnityAd(unityAd);
                    response.setVungleAd(vungleAd);
                    response.setIronSourceAd(ironSourceAd);
                    response.setGoogleAd(googleAd);
                    response.setChartboostAd(chartboostAd);
                    response.setDigitalTurbineAd(digitalTurbineAd);
                    response.setSdkBidder(sdkBidder);
                    response.setCustomData(customEventClassData);
                    response.setCreativeId(creativeId);
                    response.setRewardedCurrencyData(rewardedCurrencies);
                    response.setMWXNativeBrowserClick(nativeBrowser);
                    response.setMWX2EnableOMViewability(MWX2EnableOMViewability);
                    response.setlurl(lurl);
                    response.setnurl(nurl);
                    response.setMTW(mtwStr);
                    response.setBelowFloor(belowFloor);
                    response.setMWXTTL(ttlStr);
                    // OM is enabled only by the exact value "1".
                    if (OMViewability != null && OMViewability.equals("1"))
                        OMEnabled = true;
                    response.setOMEnabled(OMEnabled);
                    response.setOMVendorValues(OMVendorValues);
                    if (precacheRequiredStr != null && precacheRequiredStr.equals("1"))
                        precacheRequired = true;
                    response.setPrecacheRequired(precacheRequired);

                    // The VAST player flag is always set explicitly, true only for "1".
                    if (vastVideoPlayerStr != null && vastVideoPlayerStr.equals("1"))
                        response.setVASTVideoPlayer(true);
                    else
                        response.setVASTVideoPlayer(false);

                    // The click-through URL is stored per ad type, and httpPost later sends it
                    // back as "lastdomain" for that ad type.
                    MWXContextualParamsUtil.setLastDomain(adType, clickTrackingUrl);
                }

            } else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // any non-200 code is reported as a server error
                response.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
        } catch (Throwable err) {
            // An exception here leaves whatever fields were already set; one before the body was
            // stored is reported as a server error.
            if (response.getResponse() == null)
                response.setErrorCode(MWXErrorCode.SERVER_ERROR);
            err.printStackTrace();
        } finally {
            // A failure to close the stream is printed and does not change the response.
            if (is != null) try {
                is.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return response;
    }
}
