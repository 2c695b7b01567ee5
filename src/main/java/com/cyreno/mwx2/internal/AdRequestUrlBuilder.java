/*
 * Builds the query URL for an ad request. Device and app details come from the RequestData
 * singleton, the hostname, ad unit id and keywords from the constructor, and further values from
 * global MWXSettings and any extra parameters set beforehand. Each value is encoded with
 * Uri.encode and appended as a key=value pair after a fixed version prefix. Optional fields are
 * left out when null or empty.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * AdRequestUrlBuilder constructs the URL for an ad request using the parameters provided during initialization and
 * the default parameters stored in the provided RequestData instance.
 */
public final class AdRequestUrlBuilder {
    private Context context;
    private String hostname;
	private String adUnitId;
    private String keywords;
    private Map<String, String> extraParams;

    private static final String MW_MWX_ID_ZEROS = "00000000-0000-0000-0000-000000000000";
    private static final String MW_MWX_ID_ONES = "11111111-1111-1111-1111-111111111111";

    public AdRequestUrlBuilder(Context context, String hostname, String adUnitId, String keywords) {
        // Only the application context is kept, so an Activity passed in is not retained by the
        // builder.
        this.context = context.getApplicationContext();
        this.hostname = hostname;
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    /**
     * Synchronized so concurrent calls on one builder do not interleave; every value is read fresh
     * from RequestData and MWXSettings on each call.
     */
    public synchronized String getAdRequestUrl() {
        RequestData rd = RequestData.getInstance(context);
        final String version  = rd.getAppVersion();
        final String operator = rd.getNetworkOperator();
        // The ad unit id is what goes out as the id parameter, and only when it is not null.
        final String advertisingId = adUnitId;
        final String userId = rd.getUserIdentifier();
        final String dntFlag = rd.isDoNotTrack() ? "1" : "0";
        final String deviceName	= String.format(Locale.US, "%s,%s,%s",
                rd.getDeviceManufacturer(),
                rd.getDeviceModel(),
                rd.getDeviceProduct());
        // Only WIFI maps to "2"; every other network type, null included, is sent as "3".
        final String connectionType = rd.getNetworkType() == NetworkType.WIFI ? "2" : "3";
        final String carrierName = rd.getNetworkOperatorName();
        final String countryCode = rd.getIsoCountryCode();
        
        // The operator string is split after its third character: "310260" gives mcc "310" and mnc
        // "260", while a two-character "31" gives mcc "31" and an empty mnc that is later omitted.
        final String mobileNetworkCode = operator == null ? "" : operator.substring(Math.min(3, operator.length()));
        final String mobileCountryCode = operator == null ? "" : operator.substring(0, Math.min(3, operator.length()));
        final String screenWidth = String.valueOf(rd.getScreenWidth());
        final String screenHeight = String.valueOf(rd.getScreenHeight());
        final String scale = String.valueOf(rd.getDensity());
        final String orientation = rd.getOrientation();
        final String bundleIdentifier = rd.getPackageName();
        final String timeZoneId = rd.getTimeZone();
		final String googleAdvertisingId = AdvertisingInfoUtil.getGoogleAdvertisingID();

		StringBuilder requestUrl = new StringBuilder();

        String serverUrl = "https://api.prod.adserver.example/ads/adserver/m/ad";
        // A null or empty hostname keeps the built-in default server URL; any other value replaces
        // it whole, and the query string is appended directly to it.
        if (hostname != null && !"".equals(hostname))
            serverUrl = hostname;

		requestUrl.append(String.format(Locale.US, "%s?v=%s&nv=%s&av=%s&mr=1", serverUrl, MWXSettings.API_VERSION, MWXSettings.SDK_VERSION, version));

		if (advertisingId != null)
	        requestUrl.append(String.format(Locale.US, "&id=%s", Uri.encode(advertisingId)));

		requestUrl.append(String.format(Locale.US, "&udid=%s", Uri.encode(userId)));
		requestUrl.append(String.format(Locale.US, "&dnt=%s", Uri.encode(dntFlag)));
        requestUrl.append(String.format(Locale.US, "&dn=%s", Uri.encode(deviceName)));
		requestUrl.append(String.format(Locale.US, "&ct=%s", Uri.encode(connectionType)));

        if (carrierName != null && carrierName.length() > 0)
            requestUrl.append(String.format(Locale.US, "&cn=%s", Uri.encode(carrierName)));

        if (countryCode != null && countryCode.length() > 0)
            requestUrl.append(String.format(Locale.US, "&iso=%s", Uri.encode(countryCode)));

        if (mobileNetworkCode != null && mobileNetworkCode.length() > 0)
            requestUrl.append(String.format(Locale.US, "&mnc=%s", Uri.encode(mobileNetworkCode)));

        if (mobileCountryCode != null && mobileCountryCode.length() > 0)
            requestUrl.append(String.format(Locale.US, "&mcc=%s", Uri.encode(mobileCountryCode)));

		requestUrl.append(String.format(Locale.US, "&w=%s", Uri.encode(screenWidth)));
		requestUrl.append(String.format(Locale.US, "&h=%s", Uri.encode(screenHeight)));
		requestUrl.append(String.format(Locale.US, "&sc=%s", Uri.encode(scale)));
		requestUrl.append(String.format(Locale.US, "&o=%s", Uri.encode(orientation)));
		requestUrl.append(String.format(Locale.US, "&bundle=%s", Uri.encode(bundleIdentifier)));
		requestUrl.append(String.format(Locale.US, "&z=%s", Uri.encode(timeZoneId)));

        requestUrl.append(String.format(Locale.US, "&acv=%s", Uri.encode(MWXSettings.AC2Version)));

        // The mraid parameter is added only when the active MRAID version is exactly "3.0".
        if(MWXSettings.activeMRAID.equals("3.0"))
            requestUrl.append(String.format(Locale.US, "&mraid=%s", Uri.encode(MWXSettings.activeMRAID)));

        // Prefer a real MWX id; otherwise fall back to the app set id when no advertising id is available.
        String mwid = MWXSettings.mwid;
        // At most one of mwxid and asid is sent. The mwid is rejected when empty or equal to
        // either constant id. In that case asid is sent only if the advertising id is null or
        // equals the zeros constant, and the app set id is non-empty.
        if(mwid != null && mwid.length() > 0 && !mwid.equals(MW_MWX_ID_ZEROS) && (!mwid.equals(MW_MWX_ID_ONES)))
        {
            requestUrl.append(String.format(Locale.US, "&mwxid=%s", Uri.encode(mwid)));
        }
        else if((googleAdvertisingId == null || googleAdvertisingId.equals(MW_MWX_ID_ZEROS)) &&
            (MWXSettings.appSetID != null && MWXSettings.appSetID.length() > 0))
        {
            requestUrl.append(String.format(Locale.US, "&asid=%s", Uri.encode(MWXSettings.appSetID)));
        }

        if (MWXSettings.userSessionID != null) {
            requestUrl.append(String.format(Locale.US, "&user_session_id=%s", Uri.encode(MWXSettings.userSessionID)));
        }

        // Keywords are sent only when non-null; an empty string still yields an empty q parameter.
        if (keywords != null) {
            String queryValue = keywords == null ? "" : keywords;
            requestUrl.append(String.format(Locale.US, "&q=%s", Uri.encode(queryValue)));
        }

        // Extra parameters come last, in the map's iteration order. Keys and values are both
        // encoded, and a null value is sent as an empty string. A key matching a built-in name is
        // appended as a second occurrence.
        if (this.extraParams != null && !this.extraParams.isEmpty()) {
            for (Iterator<String> it = this.extraParams.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                String value = this.extraParams.get(key);

                requestUrl.append(String.format(Locale.US, "&%s=%s", Uri.encode(key), Uri.encode(value == null ? "" : value)));
            }
        }

		return requestUrl.toString();
	}

    /**
     * Stores the given map itself rather than a copy, so later changes to it show up in the next
     * URL built.
     */
    protected void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
