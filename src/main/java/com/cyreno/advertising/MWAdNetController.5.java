package com.cyreno.advertising;
import android.app.Application;
import android.content.ComponentCallbacks;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds ad event property maps and sends each one to the "ac2_events" service through
 * addMWESEvent. Tier, source, price and floor values are base64-encoded, while request IDs and
 * creative IDs are sent as plain values.
 */
public class MWAdNetController
        implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
    protected String placement;
    protected String placementBanner;
    protected String placementNative;

    private static String AC2SWSERVICE = "ac2_events";

    /**
     * These codes are sent under the mwes_session_event key, and each add method sends exactly one
     * of them.
     */
    private static String AD_CLOSE = "107";
    private static String AD_REQUEST = "101";
    private static String MARGIN_REQUESTS = "requests";
    private static String PARTNER_RESPONSE = "pr";
    private static String AD_POSTBID_MARGINS = "111";
    private static String AD_DISPLAY_ERROR = "105";
    private static String AD_CLICK = "104";
    private static String AD_DISPLAY_NOFIL = "106";

    /**
     * These are short property keys shared by all of the event builders.
     */
    private static String AD_TYPE = "at";
    private static String AD_TIER = "ar";
    private static String AD_SOURCE = "as";
    private static String AD_PRICE = "ap";
    private static String AD_PRICE_FLOOR = "af";
    private static String AD_IMP_DEPTH = "aid";
    private static String GAME_AD_PLACEMENT = "gap";
    private static String AD_REQUEST_ID = "ad_request_id";
    private static String AD_CREATIVE_ID = "creative_id";
    private static String AD_ADOMAIN = "adomain";
    private static String AD_REQUESTED_FLOOR = "arf";
    private static String AD_REFRESH_OLD_PRICE = "arop";
    private static String AD_AUTO_POPUP = "auto_popup";
    private static String AD_TIER_SELECT = "ad_tier_select";

    // When swEvents is 0, only the events named in this list are reported.
    private List<String> eventList;

    /**
     * Any nonzero value reports every event type and bypasses eventList.
     */
    private int swEvents;

    
    /**
     * Both fields are compared to the source by reference to choose the "*BACKUP" or "*BF" tier
     * label.
     */
    protected MWAdNetAdapter backupSource;
    protected MWAdNetBelowFloor belowFloorModule;

    /**
     * Builds the ad_close event. A null source is reported as "*INTERNAL" for both tier and
     * source. type must be non-null, or the switch below throws and the event is dropped.
     */
    protected void addSWCloseEvent(String type, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_close")) {
                    return;
                }
            }

            HashMap<String, Object> props = new HashMap<>();
            props.put("mwes_session_event", AD_CLOSE);
            props.put(AD_TYPE, verifySWType(type));
            // Only the placement that matches the ad type is sent, and other types get no gap key.
            // A null placement field also leaves gap out.
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }
            if (source == null) {
                props.put(AD_TIER, base64Encode("*INTERNAL"));
                props.put(AD_SOURCE, base64Encode("*INTERNAL"));
            } else {
                props.put("partner_sdk_version", source.getSDKVersion());
                props.put(AD_SOURCE, base64Encode(source.sourceName));
                // The order matters: a source that is the below-floor module or the backup source
                // is labelled by that role before its own activeTier is consulted.
                if (source == this.belowFloorModule) {
                    props.put(AD_TIER, base64Encode("*BF"));
                } else if (source == this.backupSource) {
                    props.put(AD_TIER, base64Encode("*BACKUP"));
                } else if (source.activeTier != null) {
                    props.put(AD_TIER, base64Encode(source.activeTier.name));
                } else {
                    props.put(AD_TIER, base64Encode("*UNKNOWN"));
                }

                double realPrice = source.getRealPrice();
                // A price of zero or below is omitted rather than sent.
                if (realPrice > 0) {
                    props.put(AD_PRICE, base64Encode(String.valueOf(realPrice)));
                }

                props.put(AD_REQUEST_ID, source.adRequestID);
                source.addInfoToSWEvent(props, false);
            }

            // Any type other than the four listed leaves the depth at 0.
            int imp = 0;
            switch(type) {
                case "interstitial":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    imp = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }

            props.put(AD_IMP_DEPTH, imp);

            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWCloseEvent", t);
        }
    }

    /**
     * Builds the ad_request event. source must be non-null, because it is dereferenced before any
     * check. A null source throws, and the catch below logs it and drops the event.
     */
    protected void addSWRequestEvent(boolean nofill, String type, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_request")) {
                    return;
                }
            }
            // A no-fill while the network is unavailable is not reported at all.
            if (nofill && !isNetAvail()) return;

            // Requests from the "ISM" network are never reported.
            if (source.netName.equals("ISM")) return;

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_REQUEST);
            props.put("partner_sdk_version", source.getSDKVersion());
            props.put("partner_response_time", source.responseTime);
            props.put(AD_TYPE, verifySWType(type));
            props.put(AD_SOURCE, base64Encode(source.sourceName));
            if (source == this.belowFloorModule) {
                props.put(AD_TIER, base64Encode("*BF"));
                // AD_TIER_SELECT holds the same key as the "ad_tier_select" literal used in the
                // other branches.
                props.put(AD_TIER_SELECT, "U");
            } else if (source == this.backupSource) {
                props.put(AD_TIER, base64Encode("*BACKUP"));
                props.put("ad_tier_select", "U");
            } else if (source.activeTier != null) {
                props.put(AD_TIER, base64Encode(source.activeTier.name));
                props.put("ad_tier_select", source.activeTier.select);
            } else {
                props.put(AD_TIER, base64Encode("*UNKNOWN"));
                props.put("ad_tier_select", "U");
            }

            if (nofill) {
                // A rejected cached price is reported even on a no-fill, and it forces the
                // response to "Ad Not Cached", so the NO_FILL default below does not apply.
                if (source.cacheRejectedPrice != null) {
                    props.put(AD_PRICE, base64Encode(source.cacheRejectedPrice));
                    source.requestMsg = "Ad Not Cached";
                }

                // A message the adapter already set is kept. The defaults only fill an unset
                // value.
                if (source.requestMsg == null) {
                    source.requestMsg = "NO_FILL";
                }
            } else {
                if (source.requestMsg == null) {
                    source.requestMsg = "SUCCESS";
                }

                double realPrice = source.getRealPrice();
                // AdMob banners never carry a price on request events (the name is matched
                // ignoring case). Example: a price of 0.25 is sent as base64Encode("0.25").
                if (realPrice > 0 && !(type.equals("banner") && source.netName.equalsIgnoreCase("AdMob"))) {
                    props.put(AD_PRICE, base64Encode(String.valueOf(realPrice)));
                }

            }

            String bfPriceFloor = source.priceFloorString;
            // Without a positive floor, the encoded "0.0" is sent, so the ar key and af key are
            // always present on this event.
            if (source.priceFloor > 0) {
                props.put(AD_PRICE_FLOOR, base64Encode(bfPriceFloor));
            } else {
                props.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }

            props.put(PARTNER_RESPONSE, source.requestMsg);
            // The error code is attached only when the response is exactly "ERROR".
            if (source.requestMsg.equals("ERROR") && source.requestMsgError != null) {
                props.put("partner_response_error_code", source.requestMsgError);
            }

            int swImpDepth = 0;
            switch (type) {
                case "interstitial":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            props.put(AD_IMP_DEPTH, swImpDepth);

            if (source.swAdRequestFloor > 0) {
                props.put(AD_REQUESTED_FLOOR, base64Encode(String.valueOf(source.swAdRequestFloor)));
            }
            // The requested floor is reported on one request event only. It is reset even when it
            // was not reported, so a later event never repeats a stale floor. An exception before
            // this point leaves it set.
            source.swAdRequestFloor = 0.0;

            if (source.swRefresh) {
                props.put("ad_refresh", "1");
                if (source.swRefreshOldPrice > 0) {
                    props.put(AD_REFRESH_OLD_PRICE, base64Encode(String.valueOf(source.swRefreshOldPrice)));
                }
            }
            // The refresh flag and old price are consumed here in the same way, so only the first
            // request event after a refresh is marked with ad_refresh.
            source.swRefresh = false;
            source.swRefreshOldPrice = 0.0;

            props.put(AD_REQUEST_ID, source.adRequestID);
            // The adapter's extra fields are added last, after every shared key, and it is told
            // whether this was a no-fill.
            source.addInfoToSWEvent(props, nofill);
            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWRequestEvent", t);
        }
    }

    /**
     * Builds the ad_postbidmargins event. source must be non-null. Only activeTier decides the
     * tier, so the below-floor and backup labels are never used here.
     */
    protected void addSWPostbidMarginsEvent(ArrayList margins, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_postbidmargins")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_POSTBID_MARGINS);
            props.put("partner_sdk_version", source.getSDKVersion());
            props.put(AD_SOURCE, base64Encode(source.sourceName));
            if (source.activeTier != null) {
                props.put(AD_TIER, base64Encode(source.activeTier.name));
                props.put("ad_tier_select", source.activeTier.select);
            } else {
                props.put(AD_TIER, base64Encode("*UNKNOWN"));
                props.put("ad_tier_select", "U");
            }

            // This event always reports the interstitial impression depth, whatever kind of ad the
            // source serves.
            int swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            props.put(AD_IMP_DEPTH, swImpDepth);
            // The margins list is put into the map as given, unencoded.
            props.put(MARGIN_REQUESTS, margins);
            props.put(AD_REQUEST_ID, source.adRequestID);
            source.addInfoToSWEvent(props, false);
            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWRequestEvent", t);
        }
    }

    /**
     * Builds the ad_display_nofill event. It carries no source fields, only the type, placement
     * and impression depth.
     */
    protected void addSWNofillEvent(String type) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_display_nofill")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_DISPLAY_NOFIL);
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }

            int swImpDepth = 0;
            switch (type) {
                case "interstitial":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            props.put(AD_IMP_DEPTH, swImpDepth);

            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWNoFillEvent", t);
        }
    }

    /**
     * Builds the ad_display_error event. source must be non-null. A null errorCode is reported as
     * "ERROR".
     */
    protected void addSWDisplayErrorEvent(String type, MWAdNetAdapter source, String errorCode) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_display_error")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_DISPLAY_ERROR);
            props.put("partner_sdk_version", source.getSDKVersion());
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }

            props.put(AD_SOURCE, base64Encode(source.sourceName));
            if (source == this.belowFloorModule) {
                props.put(AD_TIER, base64Encode("*BF"));
            } else if (source == this.backupSource) {
                props.put(AD_TIER, base64Encode("*BACKUP"));
            } else if (source.activeTier != null) {
                props.put(AD_TIER, base64Encode(source.activeTier.name));
            } else {
                props.put(AD_TIER, base64Encode("*UNKNOWN"));
            }

            if (errorCode != null) {
                props.put(PARTNER_RESPONSE, errorCode);
            } else {
                props.put(PARTNER_RESPONSE, "ERROR");
            }

            String bfPriceFloor = source.priceFloorString;
            if (source.priceFloor > 0.0F) {
                props.put(AD_PRICE_FLOOR, base64Encode(bfPriceFloor));
            } else {
                props.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }

            int swImpDepth = 0;
            switch (type) {
                case "interstitial":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            props.put(AD_IMP_DEPTH, swImpDepth);

            props.put(AD_REQUEST_ID, source.adRequestID);
            source.addInfoToSWEvent(props, false);
            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWDisplayErrorEvent", t);
        }
    }

    /**
     * Builds the ad_click event. A null source is allowed and is reported as "*INTERNAL".
     */
    protected void addSWClickEvent(String type, MWAdNetAdapter source) {
        try {
            if (this.swEvents == 0) {
                if (this.eventList == null || this.eventList.size() == 0 || !this.eventList.contains("ad_click")) {
                    return;
                }
            }

            HashMap props = new HashMap();
            props.put("mwes_session_event", AD_CLICK);
            props.put(AD_TYPE, verifySWType(type));
            if (this.placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                props.put(GAME_AD_PLACEMENT, this.placement);
            }
            if (this.placementBanner != null && type.equals("banner")) {
                props.put(GAME_AD_PLACEMENT, this.placementBanner);
            }
            if (this.placementNative != null && type.equals("native")) {
                props.put(GAME_AD_PLACEMENT, this.placementNative);
            }
            // This check comes before the null check, and the branch adds only the tier.
            // Below-floor clicks therefore carry no source, price, floor, impression depth or
            // request ID.
            if (source == this.belowFloorModule) {
                props.put(AD_TIER, base64Encode("*BF"));
            } else if (source == null) {
                props.put(AD_TIER, base64Encode("*INTERNAL"));
                props.put(AD_SOURCE, base64Encode("*INTERNAL"));
            } else {
                props.put("partner_sdk_version", source.getSDKVersion());
                props.put(AD_SOURCE, base64Encode(source.sourceName));
                if (source == this.backupSource) {
                    props.put(AD_TIER, base64Encode("*BACKUP"));
                } else if (source.activeTier != null) {
                    props.put(AD_TIER, base64Encode(source.activeTier.name));
                } else {
                    props.put(AD_TIER, base64Encode("*UNKNOWN"));
                }

                double realPrice = source.getRealPrice();
                if (realPrice > 0) {
                    props.put(AD_PRICE, base64Encode(String.valueOf(realPrice)));
                }

                String bfPriceFloor = source.priceFloorString;
                if (source.priceFloor > 0.0F) {
                    props.put(AD_PRICE_FLOOR, base64Encode(bfPriceFloor));
                } else {
                    props.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                }

                if (source.adID != null) {
                    props.put(AD_CREATIVE_ID, source.adID);
                }

                String adomain = source.addomain();
                if (adomain != null) {
                    props.put(AD_ADOMAIN, adomain);
                }

                // A banner click is marked as an auto popup ("1" plus FORCE) unless the adapter
                // recorded a user click on the banner.
                if (type.equals("banner")) {
                    if (source.userClickedBanner) {
                        props.put(AD_AUTO_POPUP, "0");
                    } else {
                        props.put(AD_AUTO_POPUP, "1");
                        props.put("FORCE", "true");
                    }
                }

                int swImpDepth = 0;
                switch (type) {
                    case "interstitial":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        swImpDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }
                props.put(AD_IMP_DEPTH, swImpDepth);

                // Banner-serving adapters keep a separate request ID for the banner, so it is used
                // instead of adRequestID.
                if (source.banners) {
                    props.put(AD_REQUEST_ID, source.bannerAdRequestID);
                } else {
                    props.put(AD_REQUEST_ID, source.adRequestID);
                }

                source.addInfoToSWEvent(props, false);
            }

            addMWESEvent(props, AC2SWSERVICE);
        } catch (Throwable t) {
            logCriticalError("Exception in addSWClickEvent", t);
        }
    }
}
