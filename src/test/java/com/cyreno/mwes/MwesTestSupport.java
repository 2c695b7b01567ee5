package com.cyreno.mwes;

import static org.junit.Assert.assertTrue;

import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwes.mwid.MWIDController;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.LocalServer;
import standin.MwesEndpoints;

/** A fresh process for the MWES classes, pointed at the local server, and waiting for their threads. */
public final class MwesTestSupport {

    /** Callback that records what it hears, e.g. "mwid:&lt;id&gt;", "success", "error". */
    public static final class Heard extends ArrayList<String> implements MWCallback {
        public void onMWIDReceived(String mwid) {
            add("mwid:" + mwid);
        }

        public void onSuccess() {
            add("success");
        }

        public void onError() {
            add("error");
        }
    }

    /** Static state back to a new process's (the sandbox keeps it between tests); the server emptied. */
    public static void freshProcess() throws Exception {
        LocalServer.start();
        MwesEndpoints.reset();
        reset(MWIDController.class, "context", "mwid", "hasMWIDBeenRequested", "isOffline", "prefs");
        reset(GeoController.class, "countryISOCode", "cachedCountryISOCodeDate", "requestFailed");
        reset(MWEventService.class, "sharedInstance");
        reset(MWESController.class, "criticalError", "deviceAdvertisingId", "isLimitAdTracking");
        MWIDController.MWID_URL = LocalServer.url("/api/mw-id");
        GeoController.GEO_URL = LocalServer.url("/ads/adserver/geo");
        MWESController.setEndpoint(LocalServer.url("/mwes/events"));
        AdvertisingIdClient.limitAdTracking = false;
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
    }

    private static void reset(Class<?> c, String... names) throws Exception {
        for (String name : names) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : f.getType() == long.class ? 0L : null);
        }
    }

    /** Reads a private static field. */
    public static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs the main looper and its clock until done holds (10 s at most), then 400 ms more. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", done.getAsBoolean());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** The events of one table that reached the server, as "property=value" lists without the time. */
    public static List<String> serverEvents(String table) {
        List<String> events = new ArrayList<>();
        for (Map<String, Object> e : MwesEndpoints.events(table)) {
            Map<String, Object> shown = new TreeMap<>(e);
            shown.remove("event_time");
            shown.remove("session_id");
            events.add(shown.toString());
        }
        return events;
    }
}
