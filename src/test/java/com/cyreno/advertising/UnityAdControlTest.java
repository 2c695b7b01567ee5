/*
 * Exercises each job of UnityAdControl the way the game calls it, over the example params and the
 * local ad server. setUp starts an AdGame, and tests then watch the callback names collected in
 * heard, private fields read through AdGame.field, and requests recorded by AdServerEndpoints and
 * MwesEndpoints. MWX2 creatives are signalled by feeding a navigation URL to a source's WebView,
 * and activities the control starts (house ad, internal video, demographic question) are built
 * from the next started intent and driven by clicks.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.cyreno.mwes.MWESController;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.AdServerEndpoints;
import standin.MwesEndpoints;

/** One test a job, through UnityAdControl as the game drives it, over stubs/params/example.json and the local server. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest {
    private AdGame game;
    private List<String> heard;
    private Application app;
    private UnityAdControl ads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        game = new AdGame();
        // Same list as game.heard, so callbacks recorded by the game show up here.
        heard = game.heard;
        ads = game.start("example");
    }

    /** The creative's part (no JavaScript runs): a navigation in the WebView of an MWX2 source's ad. */
    private static boolean creative(String source, String ad, String url) {
        // Looks up the MWX2 source by name and hands the URL to the WebView in its named field,
        // such as interstitial or bannerView.
        return AdGame.creative(MWAdNetController._instance.getSourcesByName().get(source), MWMWX2Adapter.class, ad, url);
    }

    private static String lastAdRequest() throws Exception {
        // Decodes the most recent recorded request so assertions can match text like
        // us_privacy:1YYN literally; the list must not be empty.
        return URLDecoder.decode(AdServerEndpoints.adRequests.get(AdServerEndpoints.adRequests.size() - 1), "UTF-8");
    }

    @Test
    public void paramsReadyComesOnceAndTheGetterslookUpTheParams() throws Exception {
        // Running ten seconds of the looper first lets any repeated adParamsReady arrive before it
        // is counted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, Collections.frequency(heard, "adParamsReady"));
        assertEquals("hello US", ads.getAdparamString("greeting", "d"));
        assertEquals(2, ads.getAdparamInt("interval", 0));
        assertTrue(ads.getAdparamBool("showads", false));
        // Arrays come back as a JSON object holding the values under arraydata.
        assertEquals("{\"arraydata\":[\"easy\",\"hard\"]}", ads.getAdparamArray("levels", "d"));
        assertEquals("a missing array gives the default", "d", ads.getAdparamArray("missing", "d"));
        assertEquals("{\"arraydata\":[\"Rewarded\",\"Rewarded Bonus\"]}", ads.getRewardedTierNames());
    }

    @Test
    public void interstitialShowsAtItsPlacementClosesAndWaitsTheTimeBetweenAds() throws Exception {
        game.await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return ads.isInterstitialReady(); });
        assertTrue(ads.displayAd("level_end"));
        // The screen is closed by hand only when MWX2 showed the ad.
        if (ads.getLastDisplayAdNetworkName().equals("MWX2")) AdGame.closeScreen();
        game.await(() -> heard.contains("adDismissed"));
        assertFalse(ads.isTimeForAd());
        assertTrue(ads.getTimeTillNextAd() > 0);
        assertTrue(ads.getLastAdNets().startsWith("D:"));
        assertEquals(1, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.INTERSTITIAL));
    }

    @Test
    public void rewardedAdRewardsAfterItCloses() throws Exception {
        ads.activateRewardedAd();
        ads.activateRewardedAd("Rewarded Bonus");
        // Both tiers are activated, but only the Rewarded tier's creative is loaded and shown.
        game.await(() -> { creative("MWX2 RWD", "rewardedAd", "mraid://load"); return ads.isRewardedAdAvailable("Rewarded"); });
        assertTrue(ads.displayRewardedAd("bonus_coins"));
        AdGame.closeScreen(true);
        game.await(() -> heard.contains("adRewarded:0"));
        // Code 0 marks the reward; code 1, the failure, must not also be heard.
        assertFalse(heard.contains("adRewarded:1"));
    }

    @Test
    public void aRewardThatDoesNotComeWithinTheTimeoutFails() throws Exception {
        ads.activateRewardedAd();
        game.await(() -> { creative("MWX2 RWD", "rewardedAd", "mraid://load"); return ads.isRewardedAdAvailable("Rewarded"); });
        MWAdNetAdapter source = MWAdNetController._instance.getSourcesByName().get("MWX2 RWD");
        assertTrue(ads.displayRewardedAd());
        // Dismissing without a reward starts the wait for one; two seconds in, the failure has not
        // yet fired, but it must come later and never be followed by code 0.
        source.adDismissed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(heard.contains("adRewarded:1"));
        game.await(() -> heard.contains("adRewarded:1"));
        assertFalse(heard.contains("adRewarded:0"));
    }

    @Test
    public void bannerIsReadyOncePerShow() throws Exception {
        ads.showBanner(5, "menu");
        game.await(() -> { creative("MWX2 Banner", "bannerView", "mraid://load"); return heard.contains("adBannerReady"); });
        ads.clearBanner();
        ads.setBannerExactPosition(true);
        ads.showBanner(10, 20);
        // A second adBannerReady after clearBanner and a new show, and the count of exactly 2,
        // shows one ready callback per show.
        game.await(() -> { creative("MWX2 Banner", "bannerView", "mraid://load"); return Collections.frequency(heard, "adBannerReady") == 2; });
    }

    @Test
    public void anExactPositionBannerShownAgainAtAnotherPositionMovesToItsEdge() throws Exception {
        ads.setBannerExactPosition(true);
        ads.showBanner(1, "menu");
        game.await(() -> { creative("MWX2 Banner", "bannerView", "mraid://load"); return heard.contains("adBannerReady"); });
        ads.showBanner(5, "menu");
        // Idling lets the repositioning posted by the second showBanner take effect.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = (PopupWindow) AdGame.field(ads, UnityAdControl.class, "bannerPopup");
        assertTrue(popup.isShowing());
        // The gravity sits on the popup's root window, not its content view, hence getRootView.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
    }

    @Test
    public void nativeAdGivesItsTextAndImagesAndIsTappedAndFinished() throws Exception {
        ads.requestNativeAd("feed");
        game.await(() -> ads.isNativeAdReady());
        assertEquals("Pyramid Builder", ads.getNativeAdAttribute("Title"));
        assertTrue(ads.getNativeAdIconImage().length > 0 && ads.getNativeAdPrivacyImage().length > 0);
        ads.readyToDisplayNativeAd();
        ads.clickOnNativeAd();
        ShadowLooper.idleMainLooper();
        // Clicking the native ad starts an activity, seen through the application shadow.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        ads.nativeDisplayAdFinished();
        assertFalse(ads.isNativeAdReady());
    }

    @Test
    public void aNativeImageThatFailsToLoadEndsTheRequestWithAnError() throws Exception {
        // A UnityAdControl never started through AdGame requests a native ad and loads its images;
        // the request must end with isNativeAdError true.
        UnityAdControl bare = new UnityAdControl();
        bare.requestNativeAd();
        bare.loadNativeImages();
        game.await(bare::isNativeAdError);
    }

    @Test
    public void ccpaOptOutAndOptInAndTheUid2TokenReachTheAdRequests() throws Exception {
        ads.setUserEmail("player@example.com");
        ads.optOutCCPA();
        // Opting out removes Unity Interstitial from the sources the control lists.
        assertFalse(ads.getSourceNames().contains("Unity Interstitial"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Counted after one second of idling, so only requests made for the banner below are
        // searched for uid2token.
        int sent = AdServerEndpoints.adRequests.size();
        ads.showBanner(1, "menu");
        game.await(() -> AdServerEndpoints.adRequests.stream().skip(sent).anyMatch(request -> request.contains("uid2token")));
        ads.requestNativeAd();
        game.await(() -> ads.isNativeAdReady());
        // After opting out the native request carries 1YYN; after optInCCPA the next one carries
        // 1YNN.
        assertTrue(lastAdRequest().contains("us_privacy:1YYN"));
        ads.nativeDisplayAdFinished();
        ads.optInCCPA();
        ads.requestNativeAd();
        game.await(() -> ads.isNativeAdReady());
        assertTrue(lastAdRequest().contains("us_privacy:1YNN"));
    }

    @Test
    public void houseAdAndInternalRewardedVideoReportTheirClose() throws Exception {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // With no active network, displayAd starts MWInternalAdActivity, the house ad.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(ads.displayAd());
        ActivityController<MWInternalAdActivity> houseAd = Robolectric.buildActivity(MWInternalAdActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        houseAd.get().onBackPressed();
        // Running the activity through to destroy is what brings adDismissed.
        houseAd.pause().stop().destroy();
        game.await(() -> heard.contains("adDismissed"));

        assertTrue(ads.displayInternalRewardedAd());
        ActivityController<MWInternalVideoActivity> video = Robolectric.buildActivity(MWInternalVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The content view holds a screen whose first child is the VideoView and whose second is
        // the control clicked after playback.
        ViewGroup screen = (ViewGroup) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((VideoView) screen.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        screen.getChildAt(1).performClick();
        game.await(() -> heard.contains("adRewarded:0"));
        // One dismissal each for the house ad and the video, two in all.
        assertEquals(2, Collections.frequency(heard, "adDismissed"));
    }

    @Test
    public void theDemoAdAsksGenderThenAgeRangeAndKeepsTheAnswers() throws Exception {
        // With Unity filling nothing, each displayAd falls to the demographic question.
        UnityAds.noFill = true;
        try {
            UnityAdControl demo = game.start("demo");
            demo.allowDemographicAds();
            for (String answer : new String[] {"Female", "35-44"}) {
                // Ten seconds between shows lets the time between ads pass before each displayAd.
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                assertTrue(demo.displayAd("level_end"));
                ActivityController<MWInternalAdActivity> ask = Robolectric.buildActivity(MWInternalAdActivity.class,
                        shadowOf(app).getNextStartedActivity()).setup();
                for (View view : AdGame.views(ask.get()))
                    if (view instanceof Button && answer.contentEquals(((Button) view).getText())) view.performClick();
                ask.pause().stop().destroy();
                // Counted before awaiting, so the wait needs exactly one more dismissal than
                // before this answer.
                int dismissals = Collections.frequency(heard, "adDismissed") + 1;
                game.await(() -> Collections.frequency(heard, "adDismissed") == dismissals);
            }
            // The gender answer Female is kept as F, the age range as given.
            assertEquals("F", demo.getGender());
            assertEquals("35-44", demo.getAgeRange());
        } finally {
            UnityAds.noFill = false;
        }
    }

    @Test
    public void adEventsReachTheEventServer() throws Exception {
        game.await(() -> { creative("MWX2 Interstitial", "interstitial", "mraid://load"); return ads.isInterstitialReady(); });
        MWESController.uploadEvents();
        game.await(() -> {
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
        // Started with the test flag, the control asks a single named source and reports
        // requestSuccess; an unknown name returns false.
        UnityAdControl test = game.start("example", true);
        assertTrue(test.requestAdFromSource("InternalAd"));
        assertTrue(heard.contains("requestSuccess"));
        assertFalse(test.requestAdFromSource("No Such Source"));
    }
}
