package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFLLaunchActivityTest {
    private ActivityController<SFLLaunchActivity> controller;

    @Before
    public void launchFromManifest() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SFLLaunchActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(SFLLaunchActivity.class, launch).setup();
        UnityPlayer.sentMessages.clear();
    }

    private List<String> launchUrls() {
        List<String> urls = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            if (m[0].equals("GameManager") && m[1].equals("LaunchURL")) {
                urls.add(m[2]);
            }
        }
        return urls;
    }

    @Test
    public void deepLinkIsForwardedToUnityAndIntentWithoutDataIsNot() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pyramidfree://open?x=1")));
        assertEquals(List.of("pyramidfree://open?x=1"), launchUrls());
        assertEquals("pyramidfree://open?x=1", SFLLaunchActivity.GetLaunchURL());

        UnityPlayer.sentMessages.clear();
        controller.newIntent(new Intent().putExtra("data", "from a notification"));
        assertTrue(launchUrls().isEmpty());
    }
}
