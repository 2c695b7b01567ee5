/*
 * Drives SFLLaunchActivity under Robolectric and checks what it reports to the Unity side, as
 * recorded in UnityPlayer.sentMessages. Each entry there holds a game object, a method and an
 * argument. The @Before method starts the activity from the package's launch intent and clears the
 * recorded messages, so each test sees only what its own steps cause. Tests then feed new intents,
 * preference writes or window insets through the controller and compare the filtered messages with
 * the static getters.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFLLaunchActivityTest {
    private ActivityController<SFLLaunchActivity> controller;

    @Before
    public void launchFromManifest() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry is not SFLLaunchActivity, since every test
        // below relies on that activity being the one built.
        assertEquals(SFLLaunchActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(SFLLaunchActivity.class, launch).setup();
        // Cleared after setup so that messages sent while the activity was created count in no
        // test.
        UnityPlayer.sentMessages.clear();
    }

    private List<String> launchUrls() {
        return messages("GameManager", "LaunchURL");
    }

    /**
     * Keeps the argument of each recorded message whose game object and method both match, in send
     * order. Duplicates stay, so the list size shows how often a message was sent.
     */
    private List<String> messages(String gameObject, String method) {
        List<String> sent = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            if (m[0].equals(gameObject) && m[1].equals(method)) {
                sent.add(m[2]);
            }
        }
        return sent;
    }

    @Test
    public void deepLinkIsForwardedToUnityAndIntentWithoutDataIsNot() {
        // A VIEW intent with data must be forwarded as LaunchURL exactly once and also become the
        // stored launch URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pyramidfree://open?x=1")));
        assertEquals(List.of("pyramidfree://open?x=1"), launchUrls());
        assertEquals("pyramidfree://open?x=1", SFLLaunchActivity.GetLaunchURL());

        UnityPlayer.sentMessages.clear();
        // An intent with only an extra and no data must send no LaunchURL message. The list is
        // cleared first so that the earlier deep link is not counted.
        controller.newIntent(new Intent().putExtra("data", "from a notification"));
        assertTrue(launchUrls().isEmpty());
    }

    @Test
    public void launchUrlIsTheDataOfTheIntentThatStartedTheGame() {
        // The launch intent used in setup carries no data, so the stored URL is the empty string.
        assertEquals("", SFLLaunchActivity.GetLaunchURL());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pyramidfree://open/daily?day=3"));
        // Resolving the VIEW intent first proves that the manifest's intent filter routes this
        // scheme to SFLLaunchActivity, not just that the activity accepts it when built directly.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SFLLaunchActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(SFLLaunchActivity.class, link).setup();
        assertEquals("pyramidfree://open/daily?day=3", SFLLaunchActivity.GetLaunchURL());
    }

    @Test
    public void deferredDeepLinkIsSentOnlyWhileStarted() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);
        // The activity started in setup is watching this preferences file. The unrelated "other"
        // key adds no message, so exactly one is expected.
        prefs.edit().putString("deeplink", "pyramidfree://promo/1").putString("other", "x").commit();
        // Idling the main looper delivers the committed change before the assertion.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("pyramidfree://promo/1"), messages("LinkManager", "OnDeferredDeepLinkReceived"));

        prefs.edit().remove("deeplink").commit();
        ShadowLooper.idleMainLooper();
        // Removing the key still sends a message, with null as its argument, so the list grows to
        // two.
        assertEquals(Arrays.asList("pyramidfree://promo/1", null), messages("LinkManager", "OnDeferredDeepLinkReceived"));

        // After pause and stop, a new value must not be forwarded, so the count stays at two.
        controller.pause().stop();
        prefs.edit().putString("deeplink", "pyramidfree://promo/2").commit();
        ShadowLooper.idleMainLooper();
        assertEquals(2, messages("LinkManager", "OnDeferredDeepLinkReceived").size());
    }

    @Test
    public void newWindowInsetsAreSentAndKeptForGetWindowInsets() {
        // Builds insets whose display cutout has a top inset of 80 and a bounding rect from x 480
        // to 600. The sent string is searched for that rect in Rect's toString form.
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(480, 0, 600, 80), null, null))
                .build();
        controller.get().getWindow().getDecorView().dispatchApplyWindowInsets(insets);

        List<String> sent = messages("GameManager", "AndroidWindowInsetsChanged");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("Rect(480, 0 - 600, 80)"));
        // The exact string that was sent is also what GetWindowInsets returns afterwards.
        assertEquals(sent.get(0), SFLUtils.GetWindowInsets());
    }
}
