package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.MwesTestSupport;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AdServerEndpoints;
import standin.MwesEndpoints;
import standin.ParamsEndpoints;

/** One test a job, through UnityAdControl as the game drives it, over stubs/params/example.json and the local server. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest {
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private Activity activity;
    private UnityAdControl ads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MwesTestSupport.freshProcess();
        MWESController.initMWES(activity, "database", "ac2", "pyramid_free", new MwesTestSupport.Heard());
        ads = start(false);
    }

    private UnityAdControl start(boolean testing) throws Exception {
        UnityAdControlListener game = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityAdControlListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : ":" + args[args.length - 1]));
                    return null;
                });
        UnityAdControl control = new UnityAdControl(activity, game, ParamsEndpoints.url("example"), testing, true, false, "2022.3");
        await(() -> heard.contains("adParamsReady") && MWAdNetController._instance.ready);
        return control;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out; heard " + heard, done.getAsBoolean());
    }

    private static final java.util.Set<WebView> loaded = new java.util.HashSet<>();

    /** The creative's part (no JavaScript runs): a navigation in the WebView of an MWX2 source's ad. */
    private static boolean creative(String source, String ad, String url) {
        try {
            Object adapter = MWAdNetController._instance.getSourcesByName().get(source);
            Field field = MWMWX2Adapter.class.getDeclaredField(ad);
            field.setAccessible(true);
            Object held = field.get(adapter);
            Field banner = Banner.class.getDeclaredField("mraidBannerViewController");
            banner.setAccessible(true);
            if (held == null || (held instanceof MWXBanner && ((MWXBanner) held).getAdResponse() == null)) return false;
            Object view = held instanceof Interstitial ? ((Interstitial) held).getMraidViewController()
                    : held instanceof Rewardable ? ((Rewardable) held).getMraidViewController() : banner.get(held);
            if (view == null) return false;
            WebView web = ((MraidViewController<?>) view).getWebView();
            return (!url.equals("mraid://load") || loaded.add(web)) && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the full-screen ad the controller started; its creative grants the reward (rewarded) and closes it. */
    private void closeScreen(boolean rewarded) throws Exception {
        Intent shown = shadowOf(app).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup();
        List<android.view.View> views = new ArrayList<>(List.of(screen.get().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
            if (views.get(i) instanceof WebView) {
                WebView web = (WebView) views.get(i);
                if (rewarded) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://MNReward?type=Coins&amount=10");
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://close");
            }
        }
        screen.pause().stop().destroy();
    }

    private static String lastAdRequest() throws Exception {
        return URLDecoder.decode(AdServerEndpoints.adRequests.get(AdServerEndpoints.adRequests.size() - 1), "UTF-8");
    }

    @Test
    public void paramsReadyComesOnceAndTheGetterslookUpTheParams() throws Exception {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, Collections.frequency(heard, "adParamsReady"));
        assertEquals("hello US", ads.getAdparamString("greeting", "d"));
        assertEquals(2, ads.getAdparamInt("interval", 0));
        assertTrue(ads.getAdparamBool("showads", false));
        assertEquals("{\"arraydata\":[\"easy\",\"hard\"]}", ads.getAdparamArray("levels", "d"));
        assertEquals("a missing array gives the default", "d", ads.getAdparamArray("missing", "d"));
        assertEquals("{\"arraydata\":[\"Rewarded\",\"Rewarded Bonus\"]}", ads.getRewardedTierNames());
    }

    @Test
    public void interstitialShowsAtItsPlacementClosesAndWaitsTheTimeBetweenAds() throws Exception {
        await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return ads.isInterstitialReady(); });
        assertTrue(ads.displayAd("level_end"));
        if (ads.getLastDisplayAdNetworkName().equals("MWX2")) closeScreen(false);
        await(() -> heard.contains("adDismissed"));
        assertFalse(ads.isTimeForAd());
        assertTrue(ads.getTimeTillNextAd() > 0);
        assertTrue(ads.getLastAdNets().startsWith("D:"));
        assertEquals(1, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.INTERSTITIAL));
    }

    @Test
    public void rewardedAdRewardsAfterItCloses() throws Exception {
        ads.activateRewardedAd();
        ads.activateRewardedAd("Rewarded Bonus");
        await(() -> { creative("MWX2 RWD", "rewardedAd", "mraid://load"); return ads.isRewardedAdAvailable("Rewarded"); });
        assertTrue(ads.displayRewardedAd("bonus_coins"));
        closeScreen(true);
        await(() -> heard.contains("adRewarded:0"));
        assertFalse(heard.contains("adRewarded:1"));
    }

    @Test
    public void aRewardThatDoesNotComeWithinTheTimeoutFails() throws Exception {
        ads.activateRewardedAd();
        await(() -> { creative("MWX2 RWD", "rewardedAd", "mraid://load"); return ads.isRewardedAdAvailable("Rewarded"); });
        MWAdNetAdapter source = MWAdNetController._instance.getSourcesByName().get("MWX2 RWD");
        assertTrue(ads.displayRewardedAd());
        source.adDismissed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(heard.contains("adRewarded:1"));
        await(() -> heard.contains("adRewarded:1"));
        assertFalse(heard.contains("adRewarded:0"));
    }

    @Test
    public void bannerIsReadyOncePerShow() throws Exception {
        ads.showBanner(5, "menu");
        await(() -> { creative("MWX2 Banner", "bannerView", "mraid://load"); return heard.contains("adBannerReady"); });
        ads.clearBanner();
        ads.setBannerExactPosition(true);
        ads.showBanner(10, 20);
        await(() -> { creative("MWX2 Banner", "bannerView", "mraid://load"); return Collections.frequency(heard, "adBannerReady") == 2; });
    }

    @Test
    public void nativeAdGivesItsTextAndImagesAndIsTappedAndFinished() throws Exception {
        ads.requestNativeAd("feed");
        await(() -> ads.isNativeAdReady());
        assertEquals("Pyramid Builder", ads.getNativeAdAttribute("Title"));
        assertTrue(ads.getNativeAdIconImage().length > 0 && ads.getNativeAdPrivacyImage().length > 0);
        ads.readyToDisplayNativeAd();
        ads.clickOnNativeAd();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        ads.nativeDisplayAdFinished();
        assertFalse(ads.isNativeAdReady());
    }

    @Test
    public void aNativeImageThatFailsToLoadEndsTheRequestWithAnError() throws Exception {
        UnityAdControl bare = new UnityAdControl();
        bare.requestNativeAd();
        bare.loadNativeImages();
        await(bare::isNativeAdError);
    }

    @Test
    public void ccpaOptOutAndOptInAndTheUid2TokenReachTheAdRequests() throws Exception {
        ads.setUserEmail("player@example.com");
        ads.optOutCCPA();
        assertFalse(ads.getSourceNames().contains("Unity Interstitial"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ads.requestNativeAd();
        await(() -> ads.isNativeAdReady());
        assertTrue(lastAdRequest().contains("us_privacy:1YYN"));
        assertTrue(lastAdRequest().contains("uid2token"));
        ads.nativeDisplayAdFinished();
        ads.optInCCPA();
        ads.requestNativeAd();
        await(() -> ads.isNativeAdReady());
        assertTrue(lastAdRequest().contains("us_privacy:1YNN"));
    }

    @Test
    public void houseAdAndInternalRewardedVideoReportTheirClose() throws Exception {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(ads.displayAd());
        ActivityController<MWInternalAdActivity> houseAd = Robolectric.buildActivity(MWInternalAdActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        houseAd.get().onBackPressed();
        houseAd.pause().stop().destroy();
        await(() -> heard.contains("adDismissed"));

        assertTrue(ads.displayInternalRewardedAd());
        ActivityController<MWInternalVideoActivity> video = Robolectric.buildActivity(MWInternalVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ViewGroup screen = (ViewGroup) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((VideoView) screen.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        screen.getChildAt(1).performClick();
        await(() -> heard.contains("adRewarded:0"));
        assertEquals(2, Collections.frequency(heard, "adDismissed"));
    }

    @Test
    public void adEventsReachTheEventServer() throws Exception {
        await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return ads.isInterstitialReady(); });
        MWESController.uploadEvents();
        await(() -> {
            synchronized (MwesEndpoints.uploads) {
                for (Map<String, Object> upload : MwesEndpoints.uploads)
                    for (Object e : (List<?>) upload.get("events"))
                        if ("101".equals(((Map<?, ?>) e).get("mwes_session_event"))) return true;
            }
            return false;
        });
    }

    @Test
    public void testModeAsksOneSourceAndHearsTheOutcome() throws Exception {
        UnityAdControl test = start(true);
        assertTrue(test.requestAdFromSource("InternalAd"));
        assertTrue(heard.contains("requestSuccess"));
        assertFalse(test.requestAdFromSource("No Such Source"));
    }
}
