package com.cyreno.advertising;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.MwesTestSupport;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidViewController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ParamsEndpoints;

/** The game's part for the ad network tests: UnityAdControl over a params file, its listener's callbacks, the ad screens. */
final class AdGame {
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    final Activity activity;

    AdGame() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MwesTestSupport.freshProcess();
        MWESController.initMWES(activity, "database", "ac2", "pyramid_free", new MwesTestSupport.Heard());
    }

    /** A new UnityAdControl over stubs/params/&lt;params&gt;.json, once its params are ready. */
    UnityAdControl start(String params) throws Exception {
        return start(params, false);
    }

    /** The same, in test mode or not. */
    UnityAdControl start(String params, boolean testing) throws Exception {
        UnityAdControlListener game = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityAdControlListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : ":" + args[args.length - 1]));
                    return null;
                });
        heard.clear();
        UnityAdControl ads = new UnityAdControl(activity, game, ParamsEndpoints.url(params), testing, true, false, "2022.3");
        await(() -> heard.contains("adParamsReady") && MWAdNetController._instance.ready);
        return ads;
    }

    /** Runs the main looper (50 ms a step) while the server and the background threads answer. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out; heard " + heard, done.getAsBoolean());
    }

    static Object field(Object owner, Class<?> declaring, String name) throws ReflectiveOperationException {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static final Set<WebView> loaded = new HashSet<>();

    /** The creative's part (no JavaScript runs): the MRAID ad that owner holds in its field tells it has loaded, once. */
    static void creativeLoaded(Object owner, Class<?> declaring, String name) {
        creative(owner, declaring, name, "mraid://load");
    }

    /** The creative's part: a navigation in the WebView of the MRAID ad that owner holds in its field (a load only once). */
    static boolean creative(Object owner, Class<?> declaring, String name, String url) {
        try {
            Object ad = field(owner, declaring, name);
            Object view = ad instanceof Interstitial ? ((Interstitial) ad).getMraidViewController()
                    : ad instanceof Rewardable ? ((Rewardable) ad).getMraidViewController()
                    : ad instanceof Banner && ((Banner) ad).getAdResponse() != null ? field(ad, Banner.class, "mraidBannerViewController") : null;
            WebView web = view == null ? null : ((MraidViewController<?>) view).getWebView();
            return web != null && (!url.equals("mraid://load") || loaded.add(web)) && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MWX2 ad screen that was started: its creative closes it. */
    static void closeScreen() throws Exception {
        closeScreen(false);
    }

    /** The same, the creative granting the reward first when rewarded. */
    static void closeScreen(boolean rewarded) throws Exception {
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup();
        for (View view : views(screen.get())) {
            if (view instanceof WebView) {
                WebView web = (WebView) view;
                if (rewarded) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://MNReward?type=Coins&amount=10");
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://close");
            }
        }
        screen.pause().stop().destroy();
    }

    /** Every view of a screen. */
    static List<View> views(Activity screen) {
        List<View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
        return views;
    }
}
