/*
 * Checks GeoController's country lookup against the local server's geo endpoint. A fetched code is
 * cached in default SharedPreferences with its fetch time and reused while it is under seven days
 * old. When the fetch fails, the SIM country is used, and after it the default locale. Turkish is
 * the default locale in each test, so any case conversion that follows the locale would show up in
 * the codes.
 */
package com.cyreno.mwes.geo;

import static com.cyreno.mwes.MwesTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.MwesTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import standin.LocalServer;
import standin.MwesEndpoints;

@RunWith(RobolectricTestRunner.class)
public class GeoControllerTest {
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final Locale locale = Locale.getDefault();

    @Before
    public void freshProcess() throws Exception {
        MwesTestSupport.freshProcess();
        Locale.setDefault(new Locale("tr", "TR"));
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        // The cache test maps the loopback address to DE, so the server's answer is set back to US
        // for later tests.
        MwesEndpoints.COUNTRIES.put("127.0.0.1", "US");
    }

    /**
     * Wraps reflection errors as AssertionError so the lookup can be used inside await's
     * BooleanSupplier, which cannot throw checked exceptions.
     */
    private static Object field(String name) {
        try {
            return MwesTestSupport.get(GeoController.class, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a lookup and waits until its thread has set the code. */
    private void request() throws Exception {
        GeoController.requestGeoLocation(app);
        // countryISOCode is set by the lookup's own thread, so the test waits for the field rather
        // than for the request call.
        await(() -> field("countryISOCode") != null);
    }

    @Test
    public void countryIsFetchedAndCached() throws Exception {
        request();
        assertEquals(1, MwesEndpoints.geoRequests.get());
        assertEquals("US", MWESController.getCountryISOCode(app));
        assertEquals("US", prefs.getString("cachedCountryISOCode", null));
    }

    @Test
    public void cacheIsUsedForSevenDaysThenFetchedAgain() throws Exception {
        request();
        long fetched = prefs.getLong("cachedCountryISOCodeDate", 0);
        MwesEndpoints.COUNTRIES.put("127.0.0.1", "DE");

        // At six days old, the cached US is still used and no second request goes out. The sleep
        // gives any stray request time to show in geoRequests.
        prefs.edit().putLong("cachedCountryISOCodeDate", fetched - 6 * DAY).commit();
        GeoController.requestGeoLocation(app);
        Thread.sleep(300);
        assertEquals(1, MwesEndpoints.geoRequests.get());
        assertEquals("US", GeoController.getCountryISOCode(app));

        // At seven days old the cache is past its limit, so a new fetch returns DE and rewrites
        // the cache.
        prefs.edit().putLong("cachedCountryISOCodeDate", fetched - 7 * DAY).commit();
        GeoController.requestGeoLocation(app);
        await(() -> "DE".equals(prefs.getString("cachedCountryISOCode", null)));
        assertEquals(2, MwesEndpoints.geoRequests.get());
        assertEquals("DE", GeoController.getCountryISOCode(app));
    }

    @Test
    public void failedFetchFallsBackToTheSimThenTheLocale() throws Exception {
        GeoController.GEO_URL = LocalServer.url("/missing");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("it");
        request();
        // The fetch to /missing fails, and the SIM country "it" is upper-cased to IT.
        assertEquals(true, field("requestFailed"));
        assertEquals("IT", GeoController.getCountryISOCode(app)); // not the Turkish upper case "İT"

        shadowOf(telephony).setSimCountryIso("");
        request();
        assertEquals("TR", GeoController.getCountryISOCode(app));
        // A failed fetch writes no cache, so a fallback code is never kept for seven days.
        assertFalse(prefs.contains("cachedCountryISOCode"));

        // Pointing back at the real endpoint shows that an earlier failure does not block a later
        // successful lookup, which caches US.
        GeoController.GEO_URL = LocalServer.url("/ads/adserver/geo");
        GeoController.requestGeoLocation(app);
        await(() -> prefs.contains("cachedCountryISOCode"));
        assertEquals("US", GeoController.getCountryISOCode(app));
    }
}
