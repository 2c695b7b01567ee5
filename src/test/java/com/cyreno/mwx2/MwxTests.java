package com.cyreno.mwx2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LocalServer;

/**
 * What the MWX2 tests share: the local server as primaryhost, waiting for work on other threads,
 * the creative's part, and a listener that records its callbacks.
 */
final class MwxTests {
    private MwxTests() {
    }

    /** Starts the session against the local server (once per process) and returns the ad URL. */
    static String adUrl() {
        MWXSettings.startSession(RuntimeEnvironment.getApplication(), LocalServer.host());
        return LocalServer.url("/ads/adserver/m/ad");
    }

    /** Runs the main looper until the condition holds; requests and trackers run on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The creative's part: a navigation its script makes, as the WebView hands it to the SDK. */
    static boolean creative(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static String open(String url) {
        return "mraid://open?url=" + Uri.encode(url);
    }

    /**
     * A listener of the given kind that adds each callback's name to events (a reward as
     * name:type); shouldCacheAd answers true.
     */
    static <T> T recorder(Class<T> kind, List<String> events) {
        return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            String event = method.getName();
            if (args != null && args.length > 1 && args[1] instanceof MWXReward) {
                event += ":" + ((MWXReward) args[1]).getType();
            }
            events.add(event);
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }
}
