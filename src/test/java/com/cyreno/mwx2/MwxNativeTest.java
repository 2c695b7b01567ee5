/*
 * One Robolectric test loads a native ad from the local server through Native and checks its text
 * and icon assets. It also checks that the recording listener saw only nativeAdLoaded. It then
 * reports an impression and a click and waits for one tracker hit of each kind.
 */
package com.cyreno.mwx2;

import static com.cyreno.mwx2.MwxTests.adUrl;
import static com.cyreno.mwx2.MwxTests.recorder;
import static com.cyreno.mwx2.MwxTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyreno.mwx2.internal.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdServerEndpoints;
import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MwxNativeTest {

    @Test
    public void nativeAdBringsItsAssetsAndFiresItsTrackers() throws Exception {
        // Called only to start the SDK session; the hostname set below is the ad server base,
        // without the /m/ad path.
        adUrl();
        AdServerEndpoints.hits.clear();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        Native ad = new Native(host, "native-unit", recorder(Native.NativeAdListener.class, events));
        ad.setHostname(LocalServer.host() + "/ads/adserver");
        ad.setKeywords("gdpr:0");
        ad.loadAd();
        // Waits for the first callback of any kind, and the next line requires it to be the loaded
        // one.
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("nativeAdLoaded"), events);
        assertEquals("Pyramid Builder", ad.getTitleText());
        assertEquals("Stack the blocks, reach the top.", ad.getMainText());
        assertEquals("Install", ad.getCallToActionText());
        // A non-empty byte array shows the icon was fetched.
        assertTrue(ad.getIconImage().length > 0);

        ad.impression();
        ad.click();
        Intent browser = shadowOf(host).getNextStartedActivity();
        // The click starts MWXBrowser with the ad's landing URL in the destination extra.
        assertEquals(LocalServer.url("/ads/landing?from=native"), browser.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        // Exactly two hits under /ads/track/, one impression and one click.
        waitFor(() -> AdServerEndpoints.hits("/ads/track/").size() == 2);
        assertEquals(1, AdServerEndpoints.hits("/ads/track/imp").size());
        assertEquals(1, AdServerEndpoints.hits("/ads/track/click").size());
    }
}
