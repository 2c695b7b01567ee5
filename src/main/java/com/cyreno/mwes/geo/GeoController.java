/*
 * Resolves a country ISO code, preferring one fetched from a geo HTTP endpoint and cached in the
 * default SharedPreferences, falling back to the SIM country and then the default locale.
 * requestGeoLocation loads the cached code, its date and the failure flag into static fields, then
 * refetches on a background thread when needed. getCountryISOCode only reads those static fields,
 * so its result depends on whether the load or fetch has already run.
 */
package com.cyreno.mwes.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cyreno.mwes.MWESController;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class GeoController {

    public static String GEO_URL = "https://api.example-company.example/ads/adserver/geo";
    public static int CACHE_LIFETIME = 7;

    private static String countryISOCode;
    private static long cachedCountryISOCodeDate;
    private static boolean requestFailed;

    public static void requestGeoLocation(final Context context) {

        try {
            getCachedCountryData(context);
            // cache age in days
            int cacheAge = (int) ((System.currentTimeMillis() - cachedCountryISOCodeDate) / 86400000);
            // With no stored date the date is 0, so the age is days since the epoch and a fetch
            // always runs; the division truncates, so 6.9 days counts as 6.
            if (requestFailed || cacheAge >= CACHE_LIFETIME) {
                Thread thread = new Thread(() -> getGeoLocationFromServer(context));
                thread.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void getGeoLocationFromServer(final Context context) {
        try {
            URL requestURL = new URL(GEO_URL);
            HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");

            // A non-200 reply sets requestFailed so the next requestGeoLocation retries, and the
            // fallback changes the code only if none was loaded from the cache.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                requestFailed = true;
                useBackupCountryISOCode(context);
                return;
            }

            StringBuilder readString = new StringBuilder();
            byte[] buffer = new byte[8092];
            BufferedInputStream isStream = new BufferedInputStream(connection.getInputStream());
            int count;

            while ((count = isStream.read(buffer)) != -1) {
                if (count > 0)
                    readString.append(new String(buffer, 0, count, "utf-8"));
            }

            String jsonString = readString.toString().trim();
            JSONObject jsonObject = new JSONObject(jsonString);
            // Expects a body shaped like {"country":{"isoCode":"US"}}; a missing key throws and
            // lands in the catch below, which marks the request as failed.
            countryISOCode = jsonObject.getJSONObject("country").getString("isoCode");
            requestFailed = false;

            // requestFailed is already false here, so the stored failure flag is cleared along
            // with the new code and date.
            cacheCountryISOCode(countryISOCode, context);
            MWESController.log("Country code from endpoint: " + countryISOCode);

        } catch (Throwable e) {
            requestFailed = true;
            useBackupCountryISOCode(context);
        }
    }

    public static String getCountryISOCode(Context context) {
        // Lazily fills the code when neither the cache nor the endpoint has supplied one.
        if (countryISOCode == null || countryISOCode.isEmpty())
            useBackupCountryISOCode(context);

        return countryISOCode;
    }

    // Caches the country iso code in the SharedPreferences
    private static void cacheCountryISOCode(String isoCode, Context context) {
        if (isoCode != null && !isoCode.isEmpty()) {
            cachedCountryISOCodeDate = System.currentTimeMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("cachedCountryISOCode", isoCode);
            editor.putLong("cachedCountryISOCodeDate", cachedCountryISOCodeDate);
            editor.putBoolean("cachedCountryISOCodeCallFailed", requestFailed);
            editor.apply();
        }
    }

    private static void getCachedCountryData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        countryISOCode = prefs.getString("cachedCountryISOCode", null);
        cachedCountryISOCodeDate = prefs.getLong("cachedCountryISOCodeDate", 0);
        // Falls back to the in-memory flag when no stored value exists.
        requestFailed = prefs.getBoolean("cachedCountryISOCodeCallFailed", requestFailed);
    }

    /**
     * An existing code is kept and only upper-cased, for example "us" becomes "US"; any exception
     * leaves the code null.
     */
    private static void useBackupCountryISOCode(Context context) {
        try {
            if (countryISOCode == null || countryISOCode.isEmpty()) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                countryISOCode = manager.getSimCountryIso();
                if (countryISOCode == null || countryISOCode.isEmpty())
                    countryISOCode = Locale.getDefault().getCountry();
            }
            countryISOCode = countryISOCode.toUpperCase(Locale.US);
        } catch (Throwable e) {
            countryISOCode = null;
        }
    }
}
