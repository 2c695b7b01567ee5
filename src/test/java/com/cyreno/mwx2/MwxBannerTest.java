package com.cyreno.mwx2;

import static com.cyreno.mwx2.MwxTests.adUrl;
import static com.cyreno.mwx2.MwxTests.creative;
import static com.cyreno.mwx2.MwxTests.recorder;
import static com.cyreno.mwx2.MwxTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.AdServerEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MwxBannerTest {
    /**
     * Callback names in the order they arrive; JUnit makes a new test instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private FrameLayout slot;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        slot = new FrameLayout(host);
        host.setContentView(slot);
        // The hit log is static and shared by all tests, so clearing it here lets counts such as
        // one impression start from zero.
        AdServerEndpoints.hits.clear();
    }

    /**
     * refreshSeconds goes straight to getBanner; the first test passes 30 and later idles the
     * looper 30 seconds to see a refresh, while the others pass 0.
     */
    private MWXBanner banner(int refreshSeconds) {
        MWXBanner banner = MWXBanner.getBanner(host, "banner-unit", refreshSeconds, Map.of("gdpr", "0"));
        // The activity and the 320x50 ad size are set on the package-visible fields directly; the
        // layout params are twice that size in each direction.
        banner.activity = host;
        banner.width = 320;
        banner.height = 50;
        banner.setLayoutParams(new FrameLayout.LayoutParams(640, 100));
        // The full ad URL comes from adUrl, which also starts the SDK session against the local
        // server.
        banner.setHostname(adUrl());
        banner.setListener(recorder(MWXBannerListener.class, events));
        // The banner is attached before any load, since the tests check the ad view's parent chain
        // up to the activity's content view.
        slot.addView(banner);
        return banner;
    }

    /** The WebView the banner's current ad is loading in. */
    private static WebView webView(MWXBanner banner) throws ReflectiveOperationException {
        // Reads the private controller field by reflection; callers fetch the WebView again after
        // a refresh because the refreshed ad may sit in a different controller.
        Field controller = Banner.class.getDeclaredField("mraidBannerViewController");
        controller.setAccessible(true);
        return ((MraidBannerViewController) controller.get(banner)).getWebView();
    }

    private static View adView(WebView webView) {
        // The container's own parent shows where the ad lives: the banner when collapsed, and a
        // view under the content view when expanded.
        return (View) webView.getParent();
    }

    @Test
    public void bannerLoadsIntoTheHostLayoutExpandsCollapsesAndRefreshes() throws Exception {
        MWXBanner banner = banner(30);
        banner.loadAd();
        waitFor(() -> banner.getAdResponse() != null);
        WebView first = webView(banner);
        // The creative reports that it finished loading; only after this are onBannerLoaded and
        // one impression hit expected.
        creative(first, "mraid://load");
        assertSame(banner, adView(first).getParent());
        waitFor(() -> AdServerEndpoints.hits("/ads/track/imp").size() == 1);

        banner.allowClicks();
        creative(first, "mraid://expand");
        // Expanded, the container's parent hangs directly under android.R.id.content, so the ad
        // covers the whole activity.
        assertSame(host.findViewById(android.R.id.content), adView(first).getParent().getParent());
        creative(first, "mraid://close");
        assertSame(banner, adView(first).getParent());
        // The host started without FLAG_FULLSCREEN, and the expand and close cycle must not leave
        // that flag set on its window.
        assertEquals("a host that was not full screen is not left so", 0,
                host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The response is non-null both before and after the refresh, so the refresh is detected
        // by a changed request ID.
        String firstRequest = banner.getMWXRequestID();
        // Advancing 30 seconds matches the interval passed to banner(30), which fires the refresh.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> banner.getAdResponse() != null && !firstRequest.equals(banner.getMWXRequestID()));
        creative(webView(banner), "mraid://load");
        assertSame(banner, adView(webView(banner)).getParent());
        // A single child shows the refreshed ad replaced the old container rather than being added
        // beside it.
        assertEquals(1, banner.getChildCount());
        assertEquals(List.of("onBannerLoaded", "onBannerExpanded", "onBannerCollapsed", "onBannerLoaded"), events);
        banner.clearBanner();
        // Two impression hits in total: one for the first ad and one for the refreshed ad.
        waitFor(() -> AdServerEndpoints.hits("/ads/track/imp").size() == 2);
    }

    @Test
    public void aPayloadAdLoadsIntoItsOwnController() throws Exception {
        MWXBanner banner = banner(0);
        // A payload in the server's JSON shape is loaded with no request, so the WebView is
        // reached without a waitFor.
        banner.loadAdPayload("{\"ads\":[{\"headers\":[{\"X-Adtype\":\"html\"}],\"payload\":\"<html><body>Ad</body></html>\"}]}");
        creative(webView(banner), "mraid://load");
        assertEquals(List.of("onBannerLoaded"), events);
    }

    @Test
    public void clicksCountedForBannersGoIntoTheNextBannerRequest() throws Exception {
        // The expected count is read before incrementing, so clicks left by earlier tests in the
        // process do not matter; for example, 3 stored plus 2 gives clickrate 5.
        int clicks = MWXContextualParamsUtil.getClickCount(MWXContextualParamsUtil.AdType.MWX_BANNER) + 2;
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
        // This is the index of the request this banner will make, since adRequests keeps the
        // requests of earlier tests.
        int requests = AdServerEndpoints.adRequests.size();
        MWXBanner banner = banner(0);
        banner.loadAd();
        waitFor(() -> banner.getAdResponse() != null);
        // The trailing comma keeps an expected 5 from matching a clickrate of 50.
        assertTrue(AdServerEndpoints.adRequests.get(requests).contains("\"clickrate\":" + clicks + ","));
    }

    @Test
    public void aRefreshIntervalSetAfterCreationRefreshesTheBanner() throws Exception {
        MWXBanner banner = banner(0);
        // The banner was created with interval 0; setting 30 afterwards must still arm the refresh
        // timer.
        banner.setAutoRefreshInterval(30);
        banner.loadAd();
        waitFor(() -> banner.getAdResponse() != null);
        String first = banner.getMWXRequestID();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> banner.getAdResponse() != null && !first.equals(banner.getMWXRequestID()));
        banner.clearBanner();
    }

    @Test
    public void closingAResizedAdLeavesItFreeToExpandAndCollapseBack() throws Exception {
        MWXBanner banner = banner(0);
        banner.loadAd();
        waitFor(() -> banner.getAdResponse() != null);
        WebView webView = webView(banner);
        creative(webView, "mraid://load");
        // A close after a resize must only undo the resize, leaving the ad free to expand; no
        // callback is expected for the resize itself.
        creative(webView, "mraid://resize");
        creative(webView, "mraid://close");
        banner.allowClicks();
        creative(webView, "mraid://expand");
        creative(webView, "mraid://close");
        assertSame(banner, adView(webView).getParent());
        assertEquals(List.of("onBannerLoaded", "onBannerExpanded", "onBannerCollapsed"), events);
    }

    @Test
    public void aReplacedAdsFailTimerDoesNotFailTheAdAfterIt() throws Exception {
        MWXBanner banner = banner(0);
        banner.loadAd();
        waitFor(() -> banner.getAdResponse() != null);
        // The second load replaces the first ad before its creative ever reported load.
        banner.loadAd();
        waitFor(() -> banner.getAdResponse() != null);
        creative(webView(banner), "mraid://load");
        // Ten seconds past the load, a fail timer left over from the first ad would have added
        // onBannerFailed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of("onBannerLoaded"), events);
    }
}
