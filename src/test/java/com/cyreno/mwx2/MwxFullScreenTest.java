package com.cyreno.mwx2;

import static com.cyreno.mwx2.MwxTests.adUrl;
import static com.cyreno.mwx2.MwxTests.creative;
import static com.cyreno.mwx2.MwxTests.open;
import static com.cyreno.mwx2.MwxTests.recorder;
import static com.cyreno.mwx2.MwxTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.vungle.ads.VungleAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.AdServerEndpoints;
import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MwxFullScreenTest {
    /**
     * Callback names in arrival order, fresh for each test instance.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private Activity host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The hit log is static, so it is cleared to let each test count its own tracker hits.
        AdServerEndpoints.hits.clear();
    }

    /**
     * Returns after the first new callback of any kind, so callers check success or failure
     * themselves; the cast exposes the internal Interstitial methods for the WebView, readiness
     * and win/loss notices.
     */
    private Interstitial loadInterstitial(String unit, Map<String, String> keywords) throws InterruptedException {
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(host, unit, keywords);
        interstitial.unityActivity = host;
        interstitial.setHostname(adUrl());
        interstitial.setListener(recorder(MWXInterstitialListener.class, events));
        // Counting from the current size lets one test load several ads into the same events list.
        int before = events.size();
        interstitial.loadAd();
        waitFor(() -> events.size() > before);
        return (Interstitial) interstitial;
    }

    /** An interstitial that carries a Vungle bidder token, not loaded yet. */
    private MWXInterstitial vungleBid() {
        MWXInterstitial bid = MWXInterstitial.getInterstitial(host, "interstitial-unit", Map.of());
        bid.unityActivity = host;
        bid.setHostname(adUrl());
        bid.setListener(recorder(MWXInterstitialListener.class, events));
        // With a bidder token added, the load goes to that network; the response then carries the
        // given placement and "bid:" plus the token, as the bidder test checks.
        bid.addBidderInfo(new MWXBidderInfo("vungle", "vungle-token", "vungle-placement", "vungle-app"));
        return bid;
    }

    @Test
    public void interstitialLoadsShowsCountsClickOpensBrowserAndCloses() throws Exception {
        Interstitial interstitial = loadInterstitial("interstitial-unit", Map.of("gdpr", "0"));
        WebView webView = interstitial.getMraidViewController().getWebView();
        creative(webView, "mraid://load");
        assertTrue(interstitial.isAdReady());

        assertTrue(interstitial.showAd());
        // Robolectric records the Intent that showAd asks for without starting it, so the test
        // builds MraidInterstitialActivity from that Intent to run the showing screen.
        Intent shown = shadowOf(app).getNextStartedActivity();
        ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class, shown).setup();
        waitFor(() -> AdServerEndpoints.hits("/ads/track/imp").size() == 1);
        // A rotation to landscape while the ad is shown goes through configurationChange, and the
        // click and close must still work after it.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);

        String landing = LocalServer.url("/ads/landing?from=interstitial");
        creative(webView, open(landing));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(MWXBrowser.class.getName(), browser.getComponent().getClassName());
        // The browser is built and destroyed at once, and the click hit is awaited afterwards
        // because trackers are sent on other threads.
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        waitFor(() -> AdServerEndpoints.hits("/ads/track/click").size() == 1);

        creative(webView, "mraid://close");
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        waitFor(() -> AdServerEndpoints.hits("/ads/track/dismiss").size() == 1);
        // shouldCacheAd, which the recorder answers true, comes before onInterstitialLoaded.
        assertEquals(List.of("shouldCacheAd", "onInterstitialLoaded", "onInterstitialShow", "onInterstitialShown",
                "onInterstitialClicked", "onInterstitialDismissed"), events);
    }

    @Test
    public void aVideoAdShownBeforeItsMeasurementScriptIsDownloadedLeavesNoVolumeObserverBehind() throws Exception {
        // With the script download on, this ad is shown before its measurement script arrives; the
        // flag is reset in finally.
        MWX2OMManager.downloadOMScript = true;
        try {
            Interstitial interstitial = loadInterstitial("omvideo-unit", Map.of());
            WebView webView = interstitial.getMraidViewController().getWebView();
            creative(webView, "mraid://load");
            assertTrue(interstitial.showAd());
            ActivityController<MraidInterstitialActivity> screen = Robolectric.buildActivity(MraidInterstitialActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            creative(webView, "mraid://close");
            screen.pause().stop().destroy();
            // An empty observer list for Settings.System.CONTENT_URI shows that no settings
            // observer outlived the destroyed screen.
            assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        } finally {
            MWX2OMManager.downloadOMScript = false;
        }
    }

    @Test
    public void rewardedGrantsTheBridgeRewardOnceAndNotAgainOnDismiss() throws Exception {
        MWXRewardable rewardable = MWXRewardable.getRewardable(host, "rewarded-unit", Map.of("gdpr", "0"));
        rewardable.unityActivity = host;
        rewardable.setHostname(adUrl());
        rewardable.setListener(recorder(MWXRewardableListener.class, events));
        rewardable.loadAd();
        waitFor(() -> rewardable.getAdResponse() != null);
        WebView webView = ((Rewardable) rewardable).getMraidViewController().getWebView();
        // The creative's base URL is https plus the local server's host.
        assertEquals("https://" + LocalServer.host(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        creative(webView, "mraid://load");

        assertTrue(rewardable.showAd());
        ActivityController<MraidInterstitialActivity> screen =
                Robolectric.buildActivity(MraidInterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The reward carries a type and an amount, and the recorder logs it as
        // onRewardableRewardUser:Coins.
        creative(webView, "mraid://MNReward?type=Coins&amount=10");
        // Back is ignored on the rewarded screen: the activity is still not finishing afterwards.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        creative(webView, "mraid://close");
        screen.pause().stop().destroy();
        // Exactly one reward callback, even though a dismissal follows the reward.
        assertEquals(List.of("onRewardableLoaded", "onRewardableShow", "onRewardableShown", "onRewardableRewardUser:Coins",
                "onRewardableDismissed"), events);
        waitFor(() -> AdServerEndpoints.hits("/ads/track/imp").size() == 1);
    }

    @Test
    public void winAndLossNoticesFillTheServersTemplatesOncePerAd() throws Exception {
        Interstitial won = loadInterstitial("interstitial-unit", Map.of());
        // The win notice is sent first and then a loss for the same ad; only one notice per ad is
        // expected, so that loss must produce no hit.
        won.sendWin("1.25", "0.40");
        won.sendLoss("2.00");
        loadInterstitial("interstitial-unit", Map.of()).sendLoss("2.00");
        // Two hits in all: the first ad's win and the second ad's loss.
        waitFor(() -> AdServerEndpoints.hits("/ads/track/").size() == 2);
        // Each entry is the notice's query text from the price onward, as the SDK and the server's
        // template filled it.
        assertEquals(List.of("1.25&mtw=0.50&loss=0&mbr=1&cur=USD"), notices("win"));
        assertEquals(List.of("2.00&mtw=2.00&loss=102&mbr=1&cur=USD"), notices("loss"));
    }

    @Test
    public void noFillAndServerErrorFailTheLoad() throws Exception {
        // Both failing units leave getAdResponse null, and each fires one onInterstitialFailed.
        assertEquals(null, loadInterstitial("nofill-unit", Map.of()).getAdResponse());
        assertEquals(null, loadInterstitial("error-unit", Map.of()).getAdResponse());
        assertEquals(List.of("onInterstitialFailed", "onInterstitialFailed"), events);
    }

    @Test
    public void aCreativeThatNeverLoadsFailsAtTheServersTimeoutAndReportsWhy() throws Exception {
        Interstitial interstitial = loadInterstitial("interstitial-unit", Map.of());
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(List.of("shouldCacheAd"), events);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("shouldCacheAd", "onInterstitialFailed"), events);
        assertFalse(interstitial.isAdReady());
        waitFor(() -> AdServerEndpoints.hits("/ads/track/fail").size() == 1);
        // The fail tracker's URL ends with the reason, here Timeout.
        assertTrue(AdServerEndpoints.hits("/ads/track/fail").get(0).endsWith("&failreason=Timeout"));
    }

    @Test
    public void aLoadedAdExpiresAfterItsTtl() throws Exception {
        Interstitial interstitial = loadInterstitial("interstitial-unit", Map.of());
        creative(interstitial.getMraidViewController().getWebView(), "mraid://load");
        // After 3599 seconds the ad is still ready, and the next second expires it, so this unit's
        // ad lives exactly 3600 seconds.
        ShadowLooper.idleMainLooper(3599, TimeUnit.SECONDS);
        assertTrue(interstitial.isAdReady());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(interstitial.isAdReady());
        assertEquals(List.of("shouldCacheAd", "onInterstitialLoaded", "onInterstitialExpired"), events);
    }

    @Test
    public void aBidderTokenGetsThatNetworksBidAndItsLoadErrorSendsTheErrorLoss() throws Exception {
        MWXInterstitial bid = vungleBid();
        bid.loadAd();
        waitFor(() -> events.contains("onInterstitialLoaded"));
        // The bidder's answer stands in the response: the placement comes from the bidder info,
        // and the response is "bid:" plus the token.
        assertEquals("vungle-placement", bid.getAdResponse().getPlacement());
        assertEquals("bid:vungle-token", bid.getAdResponse().getResponse());

        // noFill makes the bidder's load fail; it is reset in finally so later bidder loads
        // succeed.
        VungleAds.noFill = true;
        try {
            bid.loadAd();
            waitFor(() -> events.contains("onInterstitialFailed"));
        } finally {
            VungleAds.noFill = false;
        }
        // Two hits: the error loss notice and the fail tracker, whose reason "No fill" arrives
        // URL-encoded.
        waitFor(() -> AdServerEndpoints.hits("/ads/track/").size() == 2);
        assertEquals(List.of("&mtw=&loss=1&mbr=1&cur=USD"), notices("loss"));
        assertTrue(AdServerEndpoints.hits("/ads/track/fail").get(0).endsWith("&failreason=No%20fill"));
    }

    @Test
    public void aPlainAdLoadedAfterABidderAdShowsOnTheMraidScreen() throws Exception {
        MWXInterstitial ad = vungleBid();
        ad.loadAd();
        waitFor(() -> events.contains("onInterstitialLoaded"));
        ((Interstitial) ad).loadAdPayload("{\"ads\":[{\"headers\":[{\"X-Adtype\":\"html\"}],\"payload\":\"<html><body>Ad</body></html>\"}]}");
        creative(((Interstitial) ad).getMraidViewController().getWebView(), "mraid://load");
        assertTrue(ad.showAd());
        assertEquals(MraidInterstitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBidderAdThatCannotStartFailsTheLoad() throws Exception {
        MWXInterstitial bid = vungleBid();
        bid.unityActivity = null; // no activity to start the bidder on
        bid.loadAd();
        // The failure callback is the whole check, since waitFor fails the test if it never comes.
        waitFor(() -> events.contains("onInterstitialFailed"));
    }

    @Test
    public void aClickHandsTheBrowserTheUrlAsTheCreativeGaveIt() throws Exception {
        Interstitial interstitial = loadInterstitial("interstitial-unit", Map.of());
        WebView webView = interstitial.getMraidViewController().getWebView();
        creative(webView, "mraid://load");
        assertTrue(interstitial.showAd());
        Robolectric.buildActivity(MraidInterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // The landing URL carries an encoded nested URL, and the browser must receive it exactly
        // as the creative sent it, not decoded once more.
        String landing = LocalServer.url("/ads/landing?next=" + Uri.encode("https://shop.example/?a=1&b=2"));
        creative(webView, open(landing));
        Intent browser = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MWXBrowser.class, browser).setup().destroy();
        // The destination reaches MWXBrowser through this Intent extra.
        assertEquals(landing, browser.getStringExtra("MNECTAR_DESTINATION_URL_KEY"));
    }

    @Test
    public void aDragPastTheTouchSlopMovesTheCloseButtonAndATapThatJittersStillCloses() throws Exception {
        Interstitial interstitial = loadInterstitial("interstitial-unit", Map.of());
        creative(interstitial.getMraidViewController().getWebView(), "mraid://load");
        assertTrue(interstitial.showAd());
        ActivityController<MraidInterstitialActivity> screen =
                Robolectric.buildActivity(MraidInterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        View close = interstitial.getMraidViewController().getCloseButton();
        float x = close.getX();

        // A 100 px drag along x, then a release back at the start point: the button follows the
        // move and the screen stays open.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 10, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        // The button's x has shifted by the drag's 100 px.
        assertEquals(x + 100, close.getX(), 0);
        assertFalse(screen.get().isFinishing());

        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 1 px move stays within the touch slop, so this down, move and up still counts as a tap
        // and closes the screen.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 10, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theCloseDelayKeepsTheCloseButtonHiddenUntilItEnds() throws Exception {
        // The close delay is set to 3 seconds and reset to 0 in finally.
        MWXSettings.setMWXDelay(3);
        try {
            Interstitial interstitial = loadInterstitial("interstitial-unit", Map.of());
            creative(interstitial.getMraidViewController().getWebView(), "mraid://load");
            assertTrue(interstitial.showAd());
            Robolectric.buildActivity(MraidInterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            View close = interstitial.getMraidViewController().getCloseButton();
            assertEquals(View.GONE, close.getVisibility());
            // Three seconds of looper time end the delay and reveal the button.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, close.getVisibility());
        } finally {
            MWXSettings.setMWXDelay(0);
        }
    }

    /** What the notices of one kind filled in, from the price on, sorted. */
    private static List<String> notices(String kind) {
        List<String> filled = new ArrayList<>();
        for (String hit : AdServerEndpoints.hits("/ads/track/" + kind)) {
            // The 7 skipped characters are "&price=" itself, so each entry starts at the price
            // value; sorting removes any dependence on the order the tracker threads finish in.
            filled.add(hit.substring(hit.indexOf("&price=") + 7));
        }
        Collections.sort(filled);
        return filled;
    }
}
