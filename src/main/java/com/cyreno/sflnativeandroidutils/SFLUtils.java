/*
 * Static helpers that let Unity code query and drive the Android app, all reaching the app through
 * the Unity player's current activity, which is used as the Context. Most methods check that
 * activity for null and return a neutral value such as false, null or nothing when it is missing.
 * Strings cross the Unity boundary as Base64-encoded UTF-8, decoded on the way in and encoded on
 * the way out. The advertising ID is fetched on a background thread that fills two static fields,
 * sends a Unity message when it finishes, and leaves the getters to read whatever those fields
 * hold at that moment.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class SFLUtils
{
    private static final String TAG = "SFLUtils";

    public static Context GetContext ()
    {
        return UnityPlayer.currentActivity;
    }

    public static Activity GetCurrActivity() {
        return UnityPlayer.currentActivity;
    }

    public static String GetUserCountryCode() {
        return GetUserCountryCode(false);
    }

    /**
     * Tries sources in order: the SIM country, then the network country (skipped on CDMA phones),
     * then the default Locale. A value from the first two is accepted only if it has exactly two
     * characters; for example, a SIM value "us" returns "US". Setting pNoSim skips straight to the
     * Locale.
     */
    public static String GetUserCountryCode(boolean pNoSim)
    {
        String countryCode = null;

        // Any Throwable from the telephony lookups, such as a null context or a missing service,
        // is swallowed so that the Locale fallback still runs.
        try
        {
            if (!pNoSim)
            {
                final TelephonyManager telephonyManager = (TelephonyManager) GetContext().getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = telephonyManager.getSimCountryIso();
                if ((countryCode != null) && (countryCode.length() == 2))
                    return countryCode.toUpperCase(Locale.US);
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                {
                    countryCode = telephonyManager.getNetworkCountryIso();
                    if ((countryCode != null) && (countryCode.length() == 2))
                    return countryCode.toUpperCase(Locale.US);
                }
            }
        } catch (Throwable e) {
        }

        // some devices (like tablets) don't have sim so default to Locale
        countryCode = Locale.getDefault().getCountry();
        if ((countryCode != null))
            return countryCode.toUpperCase(Locale.US);

        return null;
    }

    public static String GetUserAgentString ()
    {
        try
        {
            // Returns null if WebView cannot produce the default user agent.
            return WebSettings.getDefaultUserAgent(GetContext());
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    public static void OpenAppSettingsPage ()
    {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI naming this app makes the settings screen open on this app's own details
        // page.
        appSettingsIntent.setData(Uri.fromParts("package", GetContext().getPackageName(), null));

        // OPEN THE SETTINGS APP!
        GetContext().startActivity(appSettingsIntent);
    }

    public static void OpenAppNotificationsPage()
    {
        final Activity activity = GetCurrActivity();
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        appSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

        // OPEN THE SETTINGS APP!
        activity.startActivity(appSettingsIntent);
    }

    public static boolean HasPermission (final String permission)
    {
        // Without a current activity there is no context to check against, so the permission is
        // reported as not held.
        if (GetContext() == null)
            return false;

        return (ActivityCompat.checkSelfPermission(GetContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean ShouldAskForPermission (final String permission)
    {
        if (GetContext() != null)
            return GetCurrActivity().shouldShowRequestPermissionRationale(permission);

        return false;
    }

    public static int GetTargetSDKVersion()
    {
        int targetSdkVersion = Build.VERSION.SDK_INT;  // starts off as the current version

        try
        {
            // Reads the targetSdkVersion from this app's manifest; if the package lookup fails,
            // the device's own SDK level set above is returned instead.
            targetSdkVersion = GetContext().getPackageManager().getPackageInfo(GetContext().getPackageName(), 0).applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.toString());
        }

        return targetSdkVersion;
    }

    /**
     * Takes ceil(log2(value)) and shifts 1 by it; for example, 5 gives log2 of about 2.32, which
     * rounds up to 3, so the result is 8.
     */
    public static int RoundUpToNextPowerOf2 (int value)
    {
        return 1 << (int)Math.ceil(Math.log(value) / Math.log(2));
    }

    /**
     * Keeps halving sourceSize and doubling the factor while the size is still above targetSize.
     * For example, source 1000 and target 300 go 1000 to 500 to 250, giving 4. The check for zero
     * stops the loop once the length reaches 0, even when targetSize is negative.
     */
    public static int GetResampleFactor(int sourceSize, int targetSize)
    {
        int length = sourceSize;
        int resampleFactor = 1;

        while (length > targetSize && length != 0)
        {
            resampleFactor *= 2;
            length /= 2;
        }

        return resampleFactor;
    }

    public static String DecodeStringFromUnity(String encodedString)
    {
        try {
            // strings from Unity arrive as BASE64-encoded UTF8
            byte[] stringAsBytes = Base64.decode(encodedString, Base64.DEFAULT);
            return new String(stringAsBytes, "UTF8");
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Exception while decoding string from Unity: " + encodedString, ex);
            // Bad input is logged and turned into an empty string, so callers never receive null
            // from here.
            return "";
        }
    }

    public static String EncodeStringForUnity(String inputString)
    {
        try {
            // strings for Unity are sent as BASE64-encoded UTF8
            byte[] stringAsBytes = inputString.getBytes("UTF8");
            // With the DEFAULT flags, Android's Base64 wraps long output across lines.
            return Base64.encodeToString(stringAsBytes, Base64.DEFAULT);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Exception while encoding string for Unity: " + inputString, ex);
            return "";
        }
    }

    public static boolean IsDontKeepActivitiesOn() {
        // Returns true only when the setting is exactly 1; a missing setting reads as 0.
        if (Settings.System.getInt(GetContext().getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            return true;
        }

        return false;
    }

	public static boolean isDeviceGo()
    {
        boolean isDeviceGo = false;
        // The low-RAM feature is only queried on API 27 and above; older devices always report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            isDeviceGo = GetContext().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_RAM_LOW);
        }

        return isDeviceGo;
    }

    public static void OpenDeveloperOptionsScreen()
    {
        final Intent developerOptionsIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NO_HISTORY keeps the developer options screen off the back stack once the user leaves
        // it.
        developerOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        GetContext().startActivity(developerOptionsIntent);
    }

    public static SharedPreferences GetSharedPreferences(String inPreferencesName)
    {
        if (GetContext() == null)
            return null;

        return GetContext().getSharedPreferences(inPreferencesName, Context.MODE_PRIVATE);
    }

    public static void ClearSharedPreferences(String inPreferencesName)
    {
        if (GetContext() == null)
            return;

        SharedPreferences preferences = GetContext().getSharedPreferences(inPreferencesName, Context.MODE_PRIVATE);
        // commit writes synchronously and clears every key in the named file.
        preferences.edit().clear().commit();
    }

    public static void ClearDefaultSharedPreferences()
    {
        if (GetContext() == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GetContext());

        prefs.edit().clear().commit();
    }

    /**
     * Returns the stored value Base64-encoded for Unity, or null when there is no context or the
     * key is absent.
     */
    public static String GetSharedPreferencesStringSanitized(String inPreferencesName, String    inKey)
    {
        // get the named SharedPreferences
        SharedPreferences preferences = GetSharedPreferences(inPreferencesName);

        // read the value
        String value = (preferences != null ? preferences.getString(inKey, null) : null);

        // encode the string
        if (value != null)
            value = EncodeStringForUnity(value);

        return value;
    }

    public static void SetDefaultSharedPreferencesString(String inKey, String inValue)
    {
        if (GetContext() == null)
            return;

        // get a default SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GetContext());
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(inKey, inValue).apply();
    }

    public static boolean IsSoftNavigationBar()
    {
        boolean hasSoftwareKeys = false;
        Point realSize = new Point();
        Point screenSize = new Point();

        // If any lookup throws, both points stay at (0,0) and the method reports no navigation
        // bar.
        try
        {
            WindowManager windowManager = (WindowManager)GetContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getSize(screenSize);
            display.getRealSize(realSize);
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "Exception checking for navigation bar", ex);
        }

        // getSize leaves out system decoration, so a usable area smaller than the real display in
        // either dimension is taken to mean on-screen navigation keys take up space.
        if (screenSize.x < realSize.x || screenSize.y < realSize.y)
            hasSoftwareKeys = true;

        return hasSoftwareKeys;
    }

    public static boolean IsRunningOnChromeOS()
    {
        try
        {
            // ChromeOS supports android applications, this code will detect when running on ChromeOS
            if (GetContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
                return true;

            if ((Build.DEVICE != null) && (Build.DEVICE.matches(".+_cheets|cheets_.+")))
                return true;

            if (GetContext().getPackageManager().hasSystemFeature("android.hardware.type.pc"))
                return true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error checking from Chrome OS", ex);
        }

        return false;
    }

    public static String GetAmazonAdvertisingID() {
        try {
            // Returns null if the content resolver lookup throws.
            return Settings.Secure.getString(GetContext().getApplicationContext().getContentResolver(), "advertising_id");
        }
        catch (Throwable e){ }

        return null;
    }

    public static boolean GetAmazonLimitAdTrackingPreference() {
        boolean isLimitAdTrackingEnabled = false;

        try {
            // getInt without a default throws when the setting is absent, which leaves the result
            // false.
            int isLimitAdTrackingEnabledInt = Settings.Secure.getInt(GetContext().getApplicationContext().getContentResolver(), "limit_ad_tracking");
            isLimitAdTrackingEnabled = (isLimitAdTrackingEnabledInt != 0);
        }
        catch (Settings.SettingNotFoundException e){}

        return isLimitAdTrackingEnabled;
    }

    /**
     * Filled by the background thread in RequestDeviceAdvertisingId and read by the getters and
     * the ready message; both keep their initial values until that thread succeeds.
     */
    private static String deviceAdvertisingID = "";
    private static boolean limitAdTrackingEnabled = false;

    /**
     * The Play services lookup blocks, so it runs on a new thread instead of the caller's.
     */
    public static void RequestDeviceAdvertisingId() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetContext());
                    // Query for info.
                    // Blocks and can throw IOException if other services are not available.

                    deviceAdvertisingID = adInfo.getId();
                    limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

                } catch (Throwable e) {
                    // Advertising Id disabled.
                }
                // Sent even when the lookup fails, in which case Unity receives whatever ID the
                // field already holds.
                SendDeviceAdvertisingIdReadyMessage();
            }
        };
        new Thread(runnable).start();
    }

    public static String GetDeviceAdvertisingId() {
        // Returns null without a current activity, even if an ID was already fetched.
        if (GetContext() == null)
            return null;

        return deviceAdvertisingID;
    }

    public static boolean IsLimitAdTrackingEnabled() {
        if (GetContext() == null)
            return false;

        return limitAdTrackingEnabled;
    }

    public static void SendDeviceAdvertisingIdReadyMessage() {
        UnityPlayer.UnitySendMessage("AnalyticsManager", "OnDeviceAdvertisingId", deviceAdvertisingID);
    }

    public static void DebugCrashApp()
    {
        Log.e(TAG, "DebugCrashApp() called on Android.");

        // Posting to the UI thread makes the exception below escape on the main thread instead of
        // the Unity caller's thread.
        GetCurrActivity().runOnUiThread(new Runnable() {
            public void run() {
                DebugCrashAndroidApp();
            }
        });
    }

    public static void DebugCrashAndroidApp() {
        Log.e(TAG, "DebugCrashAndroidApp() called. Forcing an index out of bounds crash.");

        int anArray[] = new int[1];

        // Index 100 in a one-element array throws ArrayIndexOutOfBoundsException, and nothing here
        // catches it.
        Log.e(TAG, "Index out of bounds crash: " + anArray[100]);
    }

    /**
     * Caches the root window insets between calls; it is public, so code outside this method can
     * also assign it.
     */
    public static WindowInsets currentWindowInsets = null;

    public static String GetWindowInsets() {
        // Returns null below API 28, an empty string when insets still cannot be obtained, and
        // otherwise the insets' toString text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // windowInsets is API 28 only
            return null;
        }

        if (currentWindowInsets == null) {
            // first time one is called by Unity, we don't have the window insets (no callback possible). Try and grab it now.
            currentWindowInsets = GetCurrActivity().getWindow().getDecorView().getRootWindowInsets();
        }

        if (currentWindowInsets == null)
            return "";

        return currentWindowInsets.toString();
    }

}
