package com.cyreno.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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

    /** Prints the UnitySendMessage calls that arrived since the last print. */
    private void printMessages() {
        for (; printed < UnityPlayer.sentMessages.size(); printed++) {
            String[] m = UnityPlayer.sentMessages.get(printed);
            System.out.println("UnitySendMessage " + m[0] + "." + m[1] + " " + m[2]);
        }
    }
}
