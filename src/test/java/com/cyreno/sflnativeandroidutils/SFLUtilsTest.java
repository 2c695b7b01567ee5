/*
 * Exercises SFLUtils's static helpers under Robolectric, from country lookup and Base64 string
 * bridging to preferences, settings intents, permission and device checks, and the asynchronous
 * advertising ID request. Setup starts SFLLaunchActivity because the helpers work through
 * UnityPlayer.currentActivity. One test nulls that activity to show the helpers then return null
 * or false. Recorded Unity messages are cleared so the advertising ID test can wait for the first
 * one.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SFLUtilsTest {
    private Application app;

    @Before
    public void startGame() {
        Robolectric.buildActivity(SFLLaunchActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void countryCodeComesFromSimThenNetworkThenLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is set for the test and restored in finally, so other tests keep the
        // JVM's own default.
        Locale.setDefault(Locale.CANADA);
        try {
            ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
            telephony.setSimCountryIso("fr");
            telephony.setNetworkCountryIso("de");
            // The SIM country wins over the network country and is uppercased. Passing true skips
            // both and uses the locale.
            assertEquals("FR", SFLUtils.GetUserCountryCode());
            assertEquals("CA", SFLUtils.GetUserCountryCode(true));

            telephony.setSimCountryIso("");
            // An empty SIM value falls through to the network country.
            assertEquals("DE", SFLUtils.GetUserCountryCode());
            telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            // With a CDMA phone type, the network country is not used and the locale's country is
            // returned.
            assertEquals("CA", SFLUtils.GetUserCountryCode());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void stringsCrossTheBridgeAsBase64OfUtf8() {
        // The encoded form ends with a newline, and decoding accepts the text without it.
        assertEquals("UHlyYW1pZGUgw6AgMTUg4oKs\n", SFLUtils.EncodeStringForUnity("Pyramide à 15 €"));
        assertEquals("Pyramide à 15 €", SFLUtils.DecodeStringFromUnity("UHlyYW1pZGUgw6AgMTUg4oKs"));
        // Input that is not Base64 decodes to the empty string, and null encodes to the empty
        // string.
        assertEquals("", SFLUtils.DecodeStringFromUnity("not base64!"));
        assertEquals("", SFLUtils.EncodeStringForUnity(null));
    }

    @Test
    public void textureSizesRoundUpToPowersOfTwoAndHalve() {
        // 100 rounds up to 128, while an exact power such as 128 stays as it is.
        assertEquals(128, SFLUtils.RoundUpToNextPowerOf2(100));
        assertEquals(128, SFLUtils.RoundUpToNextPowerOf2(128));
        // 1000 against a 300 limit gives 4, as halving would: 1000 / 2 is 500, still above 300,
        // while 1000 / 4 is 250. Equal sizes give 1.
        assertEquals(4, SFLUtils.GetResampleFactor(1000, 300));
        assertEquals(1, SFLUtils.GetResampleFactor(300, 300));
    }

    @Test
    public void preferencesAreWrittenReadEncodedAndCleared() {
        // The default preferences file is named after the package with "_preferences", so the
        // sanitized getter can read it by that name.
        String defaultName = app.getPackageName() + "_preferences";
        SFLUtils.SetDefaultSharedPreferencesString("player", "Zoé");
        assertEquals("Zoé", PreferenceManager.getDefaultSharedPreferences(app).getString("player", null));
        // The sanitized getter returns the stored value Base64-encoded. It returns null for a
        // missing key and after clearing.
        assertEquals(SFLUtils.EncodeStringForUnity("Zoé"), SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player"));
        assertNull(SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "missing"));
        SFLUtils.ClearDefaultSharedPreferences();
        assertNull(SFLUtils.GetSharedPreferencesStringSanitized(defaultName, "player"));

        // commit writes synchronously, so the clear below acts on a file that already holds the
        // key.
        SFLUtils.GetSharedPreferences("game").edit().putString("level", "3").commit();
        SFLUtils.ClearSharedPreferences("game");
        assertTrue(app.getSharedPreferences("game", 0).getAll().isEmpty());

        // With no current activity, the getters return null and the permission check returns
        // false.
        UnityPlayer.currentActivity = null;
        assertNull(SFLUtils.GetSharedPreferences("game"));
        assertNull(SFLUtils.GetSharedPreferencesStringSanitized("game", "level"));
        assertFalse(SFLUtils.HasPermission("android.permission.POST_NOTIFICATIONS"));
    }

    @Test
    public void settingsPagesOpenForThisApp() {
        SFLUtils.OpenAppSettingsPage();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Settings intents name this app's package: the details page through a package: URI, the
        // notifications page through an extra.
        assertEquals("package:com.cyreno.PyramidFree", details.getDataString());

        SFLUtils.OpenAppNotificationsPage();
        Intent notifications = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals("com.cyreno.PyramidFree", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));

        SFLUtils.OpenDeveloperOptionsScreen();
        Intent developer = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, developer.getAction());
        // The developer options intent carries FLAG_ACTIVITY_NO_HISTORY.
        assertTrue((developer.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void permissionAndSdkChecks() {
        String permission = "android.permission.POST_NOTIFICATIONS";
        assertFalse(SFLUtils.HasPermission(permission));
        // While the permission is not granted, both checks are false. Once it is granted and the
        // rationale flag is set, both are true.
        assertFalse(SFLUtils.ShouldAskForPermission(permission));
        shadowOf(app).grantPermissions(permission);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertTrue(SFLUtils.HasPermission(permission));
        assertTrue(SFLUtils.ShouldAskForPermission(permission));
        assertEquals(34, SFLUtils.GetTargetSDKVersion());
    }

    @Test
    public void deviceChecksReadFeaturesAndSettings() {
        // Before any feature or setting is set, every device check is false and no advertising ID
        // is stored.
        assertFalse(SFLUtils.IsRunningOnChromeOS());
        assertFalse(SFLUtils.isDeviceGo());
        assertFalse(SFLUtils.IsDontKeepActivitiesOn());
        assertNull(SFLUtils.GetAmazonAdvertisingID());
        assertFalse(SFLUtils.GetAmazonLimitAdTrackingPreference());

        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.pc", true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_RAM_LOW, true);
        // A device reads this moved key from Global through System; Robolectric keeps System on its own.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amzn-ad-id");
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        assertTrue(SFLUtils.IsRunningOnChromeOS());
        assertTrue(SFLUtils.isDeviceGo());
        assertTrue(SFLUtils.IsDontKeepActivitiesOn());
        assertEquals("amzn-ad-id", SFLUtils.GetAmazonAdvertisingID());
        assertTrue(SFLUtils.GetAmazonLimitAdTrackingPreference());
    }

    @Test
    public void advertisingIdIsSentToAnalyticsManagerWhenReady() throws InterruptedException {
        // A static flag, reset in finally so that later tests see tracking allowed.
        AdvertisingIdClient.limitAdTracking = true;
        try {
            SFLUtils.RequestDeviceAdvertisingId();
            // The request completes on another thread, so this polls up to 100 times at 20 ms,
            // about two seconds, for the first message.
            for (int i = 0; i < 100 && UnityPlayer.sentMessages.isEmpty(); i++) {
                Thread.sleep(20);
            }
            String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            // The first message goes to AnalyticsManager's OnDeviceAdvertisingId with the ID.
            // Afterwards GetDeviceAdvertisingId returns that same ID.
            assertEquals(List.of("AnalyticsManager", "OnDeviceAdvertisingId", id), List.of(UnityPlayer.sentMessages.get(0)));
            assertEquals(id, SFLUtils.GetDeviceAdvertisingId());
            assertTrue(SFLUtils.IsLimitAdTrackingEnabled());
        } finally {
            AdvertisingIdClient.limitAdTracking = false;
        }
    }
}
