/*
 * Process-wide singleton that collects device, app and network details for ad requests. The
 * constructor stores values that don't change, such as build info, app version and carrier data,
 * while orientation, screen metrics, location, time zone and network type are read from the system
 * on each call. The user identifier is looked up lazily on first use from the advertising info.
 * Its limited-ad-tracking flag swaps that identifier for a random per-process id. The application
 * context is kept, so the singleton doesn't hold an Activity.
 */
package com.cyreno.mwx2.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * SINGLETON class used to contruct reusable data in the request that does not change.
 */
public final class RequestData {
    /**
     * Written once under the class lock in getInstance.
     */
    private static RequestData REQUEST_DATA;

    private final Context context;

    private String userIdentifier;
    /**
     * Set after the first lookup even when no advertising info was returned, so a null identifier
     * is cached and the lookup is never retried.
     */
    private boolean isUserIdentifierSet;
    /**
     * Static and shared by every caller; setUserAgent fills it at most once.
     */
    static private String userAgent = null;

    private String deviceManufacturer;
    private String deviceModel;
    private String deviceProduct;
    private boolean doNotTrack = false;

    private String networkOperator;
    private String isoCountryCode;
    private String networkOperatorName;
    private String appVersion;

    /**
     * Random id created on first use while tracking is limited, then reused for the life of the
     * process.
     */
    static private String mwxID = null;

    private RequestData(final Context context) {
        // Keeps the application context so the singleton never holds an Activity that could be
        // destroyed.
        this.context = context.getApplicationContext();
        if (userAgent == null) {
            setUserAgent(this.context);
        }

        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        deviceProduct = Build.PRODUCT;

        appVersion = getAppVersion(context);

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            networkOperator = telephonyManager.getNetworkOperator();
            // On CDMA phones with a ready SIM, the SIM operator replaces the network operator
            // value.
            if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ){
                networkOperator = telephonyManager.getSimOperator();
            }
            // Copied from MWXSettings when the singleton is built, so later changes to that
            // setting are not seen.
            isoCountryCode = MWXSettings.countryISOCode;
            try {
                networkOperatorName = telephonyManager.getNetworkOperatorName();
            } catch (SecurityException e) {
                networkOperatorName = null;
            }
        }
    }

    /**
     * Double-checked creation: the context from the first call builds the instance, and contexts
     * from later calls are ignored.
     */
    public static RequestData getInstance(final Context context) {
        RequestData requestData = REQUEST_DATA;
        if (requestData == null) {
            synchronized (RequestData.class) {
                requestData = REQUEST_DATA;
                if (requestData == null)
                    REQUEST_DATA = requestData = new RequestData(context);
            }
        }
        return requestData;
    }

    /**
     * Synchronized so concurrent first calls do only one advertising-info lookup.
     */
    synchronized public String getUserIdentifier() {

        if (!isUserIdentifierSet) {
            AdvertiserInfo advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo(context);
            if (advertiserInfo != null) {
                // The identifier is the device-info type's prefix joined directly to the
                // advertiser id.
                userIdentifier = advertiserInfo.getDeviceInfoType().getIdentifier() + advertiserInfo.getAdvertiserId();
                doNotTrack = advertiserInfo.isLimitAdTrackingEnabled();
            }
            isUserIdentifierSet = true;
        }

        //With limited ad tracking, use a random id instead of the advertiser id
        if (doNotTrack) {
            if (mwxID == null) {
                mwxID = "mopub:" + UUID.randomUUID().toString();
            }
            return mwxID;
        }

        //Otherwise return the advertiser identifier
        return userIdentifier;
    }

    public String getUserAgent() { return(userAgent); }

    /**
     * Returns early once a user agent is known; if the WebView query throws, userAgent stays null
     * so a later call can try again.
     */
    public static void setUserAgent(Context context) {

        try {
            if(userAgent != null)
                return;

            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    /**
     * Maps the configuration to a one-letter code: "p" for portrait, "l" for landscape, "u" for
     * anything else.
     */
    public String getOrientation() {
        final int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "p";
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "l";
        } else {
            return "u";
        }
    }

    /**
     * getRealMetrics reports the full display, including areas taken by system bars.
     */
    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;

    }

    public int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;

    }

    public float getDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.density;

    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Tries to get the last known location.
     *
     * @return The location of the user as <latitude>,<longitude>, or empty if
     * the location information can't be retrieved.
     */
    public String getLocation() {
        Location lastKnownLocation = LocationService.getLastKnownLocation(context,
                MWXSettings.getLocationSetting(), MWXSettings.getLocationPrecision());
        if (lastKnownLocation != null)
            return String.format(Locale.US, "%s,%s", lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        return "";
    }

    public String getTimeZone() {
        // The "Z" pattern gives the current offset in the form "+0100" or "-0500", and it includes
        // daylight saving.
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    /**
     * -1 is used when the network-state permission is missing or no network is active, and
     * NetworkType.toNetworkType maps it.
     */
    public NetworkType getNetworkType() {
        int networkNumber = -1;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkNumber  = networkInfo.getType();
            }
        }
        return NetworkType.toNetworkType(networkNumber);

    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the manifest versionName, or null if the package lookup fails.
     */
    private static String getAppVersion(Context ctx) {
        try {
            String pkg = ctx.getPackageName();
            return ctx.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs the identifier lookup first, so the flag reflects the advertising info rather than its
     * default false.
     */
    public boolean isDoNotTrack() {
        if (!isUserIdentifierSet)
            getUserIdentifier();
        return doNotTrack;
    }

    public Context getContext() {
        return context;
    }
}
