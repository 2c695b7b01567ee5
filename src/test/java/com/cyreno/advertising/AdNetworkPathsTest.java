/*
 * Drives UnityAdControl through network failures, fallbacks and single-source paths, using static
 * switches on the network classes (UnityAds.loadError, Chartboost.noFill) and the requests and
 * uploads recorded by AdServerEndpoints and MwesEndpoints. Each test builds an AdGame, starts it
 * on a params name, then checks the callbacks the game heard, the state of a named source, or what
 * reached the servers. Switches set before start are reset in finally blocks, so later tests in
 * the same run see networks that fill normally. The Google bid test instead drives
 * MWXGoogleFullScreen directly through a proxy listener that records callback names in order.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.events.CacheEvent;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.internal.MWFullScreenBidderListener;
import com.cyreno.mwx2.internal.MWXGoogleFullScreen;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.AdServerEndpoints;
import standin.MwesEndpoints;

/** The no-fill fallback, the fast ad, the below-floor module and the mended bidder paths, through UnityAdControl. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkPathsTest {
    /**
     * Counts recorded ad-server requests whose text contains "id=" plus the unit; the list is
     * shared and static, so callers compare a count taken before an action with one taken after.
     */
    private static long requestsFor(String unit) {
        return AdServerEndpoints.adRequests.stream().filter(r -> r.contains("id=" + unit)).count();
    }

    @Test
    public void aNetworkErrorIsReportedWithItsCode() throws Exception {
        AdGame game = new AdGame();
        // With the load error set before start, Unity loads fail with INTERNAL_ERROR, which is
        // what the event check below looks for.
        UnityAds.loadError = UnityAds.UnityAdsLoadError.INTERNAL_ERROR;
        try {
            game.start("unity");
            game.await(() -> {
                // Uploads pending events on every pass, then scans all uploads; the first event
                // whose pr is ERROR decides the pass, so an ERROR with another code makes that
                // pass false.
                MWESController.uploadEvents();
                // Iterates under the list's own lock so uploads recorded meanwhile do not disturb
                // the scan.
                synchronized (MwesEndpoints.uploads) {
                    for (Map<String, Object> upload : MwesEndpoints.uploads)
                        for (Object e : (List<?>) upload.get("events"))
                            if ("ERROR".equals(((Map<?, ?>) e).get("pr"))) return "INTERNAL_ERROR".equals(((Map<?, ?>) e).get("partner_response_error_code"));
                }
                return false;
            });
        } finally {
            // Cleared in finally so a failed assertion cannot leave Unity failing for the next
            // test.
            UnityAds.loadError = null;
        }
    }

    @Test
    public void aNoFillMovesTheTierToItsBackfill() throws Exception {
        AdGame game = new AdGame();
        // With Chartboost caching nothing, the tier has to fall to its backfill, the source named
        // MWX2 Interstitial.
        Chartboost.noFill = true;
        try {
            UnityAdControl ads = game.start("chartboost");
            MWAdNetAdapter backfill = MWAdNetController._instance.getSourcesByName().get("MWX2 Interstitial");
            game.await(() -> {
                // Signals the backfill's creative as loaded on each pass, since nothing else marks
                // the MWX2 interstitial ready.
                AdGame.creativeLoaded(backfill, MWMWX2Adapter.class, "interstitial");
                return ads.isInterstitialReady();
            });
            assertTrue(ads.displayAd("level_end"));
            // The MWX2 full screen is closed by hand so that adDismissed is heard.
            AdGame.closeScreen();
            game.await(() -> game.heard.contains("adDismissed"));
            // MWX2 as the last network proves the backfill, not Chartboost, showed the ad.
            assertEquals("MWX2", ads.getLastDisplayAdNetworkName());
        } finally {
            Chartboost.noFill = false;
        }
    }

    @Test
    public void aChartboostBidBannerThatCachesNothingMovesTheBannerTierToItsBackfill() throws Exception {
        AdGame game = new AdGame();
        Chartboost.noFill = true;
        try {
            UnityAdControl ads = game.start("bid-chartboost");
            MWAdNetAdapter backfill = MWAdNetController._instance.getSourcesByName().get("MWX2 Banner");
            // Taken before showBanner so the assertion below sees a request that only the backfill
            // banner unit could have made.
            long before = requestsFor("banner00-5b2d-4e8a-9c61-2f4d8b7e1a05");
            ads.showBanner(5, "menu");
            game.await(() -> {
                AdGame.creativeLoaded(backfill, MWMWX2Adapter.class, "bannerView");
                return game.heard.contains("adBannerReady");
            });
            assertTrue("the backfill was asked", requestsFor("banner00-5b2d-4e8a-9c61-2f4d8b7e1a05") > before);
        } finally {
            Chartboost.noFill = false;
        }
    }

    @Test
    public void aChartboostBannerLoadThatCachesNothingDoesNotBlockLaterBanners() throws Exception {
        AdGame game = new AdGame();
        game.start("chartboost");
        MWChartboostAdapter banner = (MWChartboostAdapter) MWAdNetController._instance.getSourcesByName().get("Chartboost Banner");
        assertTrue(banner.getBanner(game.activity));
        // Feeds the load callback a cache event for the adapter's own banner view with a null
        // error, a load that cached nothing; the second getBanner must still return true.
        banner.onAdLoaded(new CacheEvent((Ad) AdGame.field(banner, MWChartboostAdapter.class, "bannerView")), null);
        assertTrue(banner.getBanner(game.activity));
    }

    @Test
    public void anExpiredFanRewardedVideoIsNoLongerReady() throws Exception {
        AdGame game = new AdGame();
        UnityAdControl ads = game.start("fan");
        ads.activateRewardedAd();
        game.await(ads::isRewardedAdAvailable);
        MWAdNetAdapter rewarded = MWAdNetController._instance.getSourcesByName().get("FAN RWD");
        // Advancing the main looper by 50 minutes runs any expiry the adapter scheduled, after
        // which the rewarded ad must report not ready.
        ShadowLooper.idleMainLooper(50, TimeUnit.MINUTES);
        assertFalse(rewarded.isAdReady());
    }

    @Test
    public void aRewardThatTheNetworkReportsOnItsOwnThreadReachesTheGame() throws Exception {
        AdGame game = new AdGame();
        UnityAdControl ads = game.start("unity");
        ads.activateRewardedAd();
        game.await(ads::isRewardedAdAvailable);
        MWUnityAdapter rewarded = (MWUnityAdapter) MWAdNetController._instance.getSourcesByName().get("Unity RWD");
        assertTrue(ads.displayRewardedAd("bonus"));
        // The completion is reported on a fresh thread, and join makes sure it has finished before
        // the wait, so adRewarded:0 can only come if the reward is passed on from that thread.
        Thread network = new Thread(() -> rewarded.onUnityAdsShowComplete("rewarded", UnityAds.UnityAdsShowCompletionState.COMPLETED));
        network.start();
        network.join();
        game.await(() -> game.heard.contains("adRewarded:0"));
    }

    @Test
    public void aGoogleBidThatFailsToShowIsReported() throws Exception {
        AdGame game = new AdGame();
        List<String> events = new ArrayList<>();
        // Each listener call appends its method name; the recorded order is the assertion at the
        // end.
        MWFullScreenBidderListener listener = (MWFullScreenBidderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MWFullScreenBidderListener.class}, (proxy, method, args) -> events.add(method.getName()));
        MWXGoogleFullScreen google = new MWXGoogleFullScreen();
        google.init(listener, game.activity, "bid:google-query", "ca-app-pub-3940256099942544/1033173712", false, 0);
        // Idling after each step runs the callbacks the bidder posts: load success, then dismissal
        // after the first preDisplay, then a display error when preDisplay is called again on the
        // spent ad.
        assertTrue(google.processPayload());
        ShadowLooper.idleMainLooper();
        assertTrue(google.preDisplay());
        ShadowLooper.idleMainLooper();
        google.preDisplay();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("fullScreenLoadSuccess", "fullScreenDismiss", "fullScreenDisplayError"), events);
    }

    @Test
    public void theFastAdSavedFromTheParamsIsShownAtTheNextStart() throws Exception {
        AdGame game = new AdGame();
        // The first start saves MWFastAd.json from the params; the second start reads it back,
        // which is what makes fastAd non-null.
        game.start("fastad");
        assertTrue(game.activity.getFileStreamPath("MWFastAd.json").exists());
        UnityAdControl ads = game.start("fastad");
        MWAdNetAdapter fastAd = MWAdNetController._instance.fastAd;
        assertNotNull(fastAd);
        game.await(() -> {
            AdGame.creativeLoaded(fastAd, MWFastAdAdapter.class, "interstitial");
            // The fast ad must be ready and the time between ads must have passed before displayAd
            // can pick it.
            return fastAd.isAdReady() && ads.isTimeForAd();
        });
        assertTrue(ads.displayAd("level_end"));
        AdGame.closeScreen();
        game.await(() -> game.heard.contains("adDismissed"));
        assertTrue(AdServerEndpoints.adRequests.stream().anyMatch(r -> r.contains("id=0a7c1f3e-5b2d-4e8a-9c61-2f4d8b7e1c01") && r.contains("fca%3A1")));
    }

    @Test
    public void belowFloorAdsGoToTheModuleWhichShowsTheBestWithAWinNoticeAndLosesTheRest() throws Exception {
        AdGame game = new AdGame();
        // Cleared so the loss and win checks only see notices from this test.
        AdServerEndpoints.hits.clear();
        UnityAdControl ads = game.start("belowfloor");
        MWAdNetAdapter source = MWAdNetController._instance.getSourcesByName().get("MWX2 Below Floor");
        MWAdNetBelowFloor module = MWAdNetController._instance.belowFloorModule;
        game.await(() -> {
            AdGame.creativeLoaded(source, MWMWX2Adapter.class, "interstitial");
            // Loss notices go out before any display, so the wait also needs one recorded loss.
            return module.isAdReady() && !AdServerEndpoints.hits("/ads/track/loss").isEmpty() && ads.isTimeForAd();
        });
        // The module offers the highest of the below-floor prices, 1.25 here.
        assertEquals(1.25, module.getAdPrice(), 0);
        assertTrue(AdServerEndpoints.hits("/ads/track/loss").get(0).endsWith("&price=&mtw=0.50&loss=100&mbr=1&cur=USD"));
        assertTrue(ads.displayAd("level_end"));
        AdGame.closeScreen();
        game.await(() -> game.heard.contains("adDismissed") && !AdServerEndpoints.hits("/ads/track/win").isEmpty());
        // The win notice only arrives after the dismissal; it matches the loss notice except for
        // loss=0 instead of loss=100.
        assertTrue(AdServerEndpoints.hits("/ads/track/win").get(0).endsWith("&price=&mtw=0.50&loss=0&mbr=1&cur=USD"));
        assertEquals("MWX2", ads.getLastDisplayAdNetworkName());
    }
}
