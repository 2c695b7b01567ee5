/*
 * Holds process-wide static SDK configuration and session state, read and written by other SDK
 * classes. startSession is the one-time entry point: it records the application context and host,
 * sets the user agent, then looks up the App Set ID through Google Play services. Once that lookup
 * ends, whether it succeeds or fails, it sends a start-session POST on a background thread. The
 * setters change static fields without synchronization, so a value applies only to requests built
 * after it is set. For example, setInstallDate must run before the start-session task builds its
 * URL for installdate to be sent.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MWXSettings {

    public static Context context;

    public static final String API_VERSION = "6";
    public static final String SDK_VERSION = "7.0.2.48";

    /**
     * Location use is off until setLocationSetting changes it.
     */
    private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;

    public static LocationSetting getLocationSetting() {
        return LOCATION_SETTING;
    }

    public static void setLocationSetting(final LocationSetting locationSetting) {
        LOCATION_SETTING = locationSetting;
    }

    private static final int DEFAULT_LOCATION_PRECISION = 6;
    private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;

    public static int getLocationPrecision() {
        return LOCATION_PRECISION;
    }

    public static void setLocationPrecision(final int locationPrecision) {
        LOCATION_PRECISION = locationPrecision;
    }

    private static boolean PREFETCH = false;

    public static boolean getPrefetch() {
        return PREFETCH;
    }

    public static void setPrefetch(final boolean prefetch) {
        PREFETCH = prefetch;
    }

    private static String primaryHost;
    private static int mwxDelay = 0;

    /**
     * Set before the request is sent, so a second call returns at once even if the first request
     * later fails.
     */
    public static boolean startSessionSent = false;

    public static String tcfString = null;
    public static String addConsentString = null;
    public static String mwid = null;
    public static String uid2Token = null;
    public static String countryISOCode = null;
    public static String AC2Version = "";

    public static String userSessionID = null;

    public static int excessiveURLCount = 500;

    private MWXSettings() {
        // don't instantiate
    };

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void startSession(final Context appContext, final String primaryHost) {
        try {
            // A repeat call is ignored entirely, even with a different context or host.
            if (startSessionSent) {
                return;
            }

            MWXSettings.context = appContext;
            MWXSettings.primaryHost = primaryHost;

            MWXSettings.startSessionSent = true;

            RequestData.setUserAgent(appContext);

            // Sends the start session request
            final AsyncTask<String, Void, String> startSessionTask = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    // Runs on a pool thread. Any failure in building or sending is printed and
                    // dropped, and onPostExecute does nothing with the result.
                    try {
                        final String url = "https://" + MWXSettings.primaryHost + "/ads/adserver/startsession";

                        final AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, url, null, null);
                        String ret = builder.getAdRequestUrl();
                        // Send install date if it is set
                        if (installDateString != null) {
                            ret += "&installdate=" + installDateString;
                        }

                        // use uasource as part of the startsession request
                        try {
                            // Reads MWAC2UASource from the MWAds preferences and URL-encodes it
                            // with Uri.encode before appending. A failure here skips only this
                            // parameter.
                            SharedPreferences preferences = appContext.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                            String uaSourcePath = preferences.getString("MWAC2UASource", null);
                            if (uaSourcePath != null) {
                                ret += "&uasource=" + Uri.encode(uaSourcePath);
                            }
                        } catch (Throwable thr) {
                            thr.printStackTrace();
                        }

                        DefaultRequestHandler requestHandler = new DefaultRequestHandler(null, null, MWXContextualParamsUtil.AdType.NONE);
                        requestHandler.httpPost(RequestData.getInstance(MWXSettings.context), ret);
                    } catch (final Throwable tr) {
                        tr.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String nothing) {

                }
            };

            try {
                AppSetIdClient client = AppSet.getClient(MWXSettings.context);
                Task<AppSetIdInfo> appSetIdInfoTask = client.getAppSetIdInfo();
                appSetIdInfoTask.addOnSuccessListener((OnSuccessListener<AppSetIdInfo>)(AppSetIdInfo appSetIdInfo) -> {
                    String myID = appSetIdInfo.getId();
                    // The ID is stored in appSetID before the task starts, so it is in place when
                    // the request is built. On failure the task runs without it.
                    appSetID = myID;
                    startSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
                });
                appSetIdInfoTask.addOnFailureListener((Exception e)->{
                    startSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
                });
            } catch(Throwable thr){
                // If the Play services client cannot be obtained at all, the task runs at once.
                startSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
            }

        } catch (final Throwable tr) {
            tr.printStackTrace();
        }
    }

    public static void setMWXDelay(final int value) {
        // Caps the value at 7, so setMWXDelay(10) stores 7 and setMWXDelay(3) stores 3; negative
        // values are stored unchanged.
        mwxDelay = (value > 7) ? 7 : value;
    }

    public static int getMWXDelay() {
        return mwxDelay;
    }

    public static String appSetID = null;

    public static String installDateString = null;
    public static void setInstallDate(final long tm) {
        // tm is epoch milliseconds. It is formatted as a two-digit month, two-digit day and
        // four-digit year with no separators, in the device's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("MMddyyyy", Locale.US);
        installDateString = f.format(new Date(tm));
    }
    public static boolean useLocalVASTPlayer = false;
    public static String activeMRAID="3.0";
}
