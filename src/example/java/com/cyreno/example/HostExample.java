package com.cyreno.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwid.MWIDController;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.LocalServer;
import standin.MwesEndpoints;

/**
 * The start: does Unity's part and no more. It launches the activity that the manifest names as the
 * launcher, makes the calls the game's scripts make, and prints what comes back to Unity.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private int printed;
    private ActivityController<? extends Activity> controller;

    @Test
    public void run() throws Exception {
        launch();
        deepLink();
        mwes();
    }

    /** Android starts the launcher activity that the manifest names. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        printMessages();
    }

    /** A deep link arrives while the game runs. */
    private void deepLink() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pyramidfree://open/daily?day=15")));
        ShadowLooper.idleMainLooper();
        printMessages();
    }

    /**
     * The game starts the event service (MW user id and country code first), then reports a session
     * with an event. The local server stands in for the maker's; the settings point the code at it.
     */
    private void mwes() throws Exception {
        LocalServer.start();
        MWIDController.MWID_URL = LocalServer.url("/api/mw-id");
        GeoController.GEO_URL = LocalServer.url("/ads/adserver/geo");
        MWESController.setEndpoint(LocalServer.url("/mwes/events"));
        String[] mwid = new String[1];
        MWESController.initMWES(controller.get(), "database", "ac2", "pyramid_free", new MWCallback() {
            public void onMWIDReceived(String id) {
                System.out.println("MWCallback.onMWIDReceived " + (mwid[0] = id));
            }

            public void onSuccess() {
                System.out.println("MWCallback.onSuccess");
            }

            public void onError() {
                System.out.println("MWCallback.onError");
            }
        });
        await(() -> mwid[0] != null && PreferenceManager.getDefaultSharedPreferences(controller.get()).contains("cachedCountryISOCode"));
        System.out.println("MWESController.getMWID " + MWESController.getMWID() + ", getCountryISOCode "
                + MWESController.getCountryISOCode(controller.get()));

        MWESController.startSession("ac2");
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "level_complete");
        event.put("level", 3);
        MWESController.addEvent(event, "ac2");
        MWESController.endSession("ac2");
        MWESController.uploadEvents();
        await(() -> MwesEndpoints.events("ac2").size() == 3);
        for (Map<String, Object> e : MwesEndpoints.events("ac2")) {
            System.out.println("server got ac2 event " + e);
        }
    }

    /** Runs the main looper (and its clock) until done, while the background threads work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Prints the UnitySendMessage calls that arrived since the last print. */
    private void printMessages() {
        for (; printed < UnityPlayer.sentMessages.size(); printed++) {
            String[] m = UnityPlayer.sentMessages.get(printed);
            System.out.println("UnitySendMessage " + m[0] + "." + m[1] + " " + m[2]);
        }
    }
}
