/*
 * Header names that are looked up in ad server responses, kept in one place so the reading code
 * shares the same strings. The constants are protected in a final class with a private
 * constructor, so they are visible only within this package and the class can't be instantiated.
 */
package com.cyreno.mwx2.internal;

/**
 * Constants specific to MWX response headers.
 */
public final class ResponseConstants {

    protected static final String AD_TYPE_HEADER = "X-Adtype";
    protected static final String CLICK_THROUGH_HEADER = "X-Clickthrough";
    protected static final String MWX_TRACKER_URL_HEADER = "X-MWX-Tracker";
    protected static final String IMPRESSION_URL_HEADER = "X-Imptracker";
    protected static final String MWX_AD_TIMEOUT_HEADER = "X-AdTimeout";
    protected static final String MWX_MWXID_HEADER = "X-MWX-DEVICE-ID";
    protected static final String MWX_PRECACHE_HEADER = "X-Precacherequired";
    protected static final String MWX_VASTPLAYER_HEADER = "X-Vastvideoplayer";
    protected static final String MWX_FAIL_URL_HEADER = "X-Failurl";
    protected static final String MWX_CUSTOMCLASS_HEADER = "X-Custom-Event-Class-Name";
    protected static final String MWX_CUSTOMDATA_HEADER = "X-Custom-Event-Class-Data";
    protected static final String MWX_OM_HEADER = "X-MWX-Enable-Om-Viewability";
    protected static final String MWX_OM_VENDORS_HEADER = "X-MWX-Om-Vendor-Values";
    protected static final String MWX_OM_VENDORS_HEADER2 = "X-MWX-Om-Vendor-Values2";

    /**
     * Unlike most of these names, it has no "X-" prefix, and it must match the server's header
     * exactly.
     */
    protected static final String MWX_NATIVE_BROWSER_CLICKS = "MWX-Native-Browser-Click";

    //Response headers for MWX2
    protected static final String MWX2_BELOWFLOOR = "X-below-floor";
    protected static final String MWX2_TTL = "X-Ad-Ttl";
    protected static final String MWX2_MTW = "X-AUCTION_MIN_TO_WIN";
    protected static final String MWX2_NURL = "X-nurl";
    protected static final String MWX2_LURL = "X-lurl";
    protected static final String MWX_REQUEST_ID = "MWX-RequestId";

    protected static final String MWX_CREATIVE_ID = "X-CreativeId";
    /**
     * Holds the same string as MWX_OM_HEADER, so either constant reads the same header.
     */
    protected static final String MWX_ENABLE_OM_VIEWABILITY = "X-MWX-Enable-Om-Viewability";
    /**
     * Holds the same string as MWX_OM_VENDORS_HEADER.
     */
    protected static final String MWX2_OM_VENDOR_VALUES = "X-MWX-Om-Vendor-Values";

    /**
     * Written in lower case, unlike the other names.
     */
    protected static final String MWX_REWARDED_CURRENCIES = "x-rewarded-currencies";

    private ResponseConstants() {
    }
}
