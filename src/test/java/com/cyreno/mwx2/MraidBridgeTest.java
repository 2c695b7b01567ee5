package com.cyreno.mwx2;

import static com.cyreno.mwx2.MwxTests.creative;
import static com.cyreno.mwx2.MwxTests.recorder;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the SDK's mraid.js under Rhino with what the WebView would run: the script block MraidView puts ahead of
 * the ad and each script it injects later. A small creative drives the ad through the mraid object; its
 * mraid:// navigations go back to the view's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidBridgeTest.ScriptRecordingWebView.class)
public class MraidBridgeTest {
    /**
     * A minimal browser page for mraid.js: events go to handlers by type and setTimeout does
     * nothing. Appending an element to the document counts as a navigation to its src, which is
     * pushed onto commands.
     */
    private static final String PAGE = "var window = this; var commands = [], seen = [], handlers = {};"
            + "window.addEventListener = function (type, f) { (handlers[type] = handlers[type] || []).push(f); };"
            + "window.dispatchEvent = function (e) { var list = handlers[e.type] || []; for (var i = 0; i < list.length; i++) list[i](e); };"
            + "function Event(type) { this.type = type; }"
            + "var document = window.document = { createEvent: function () { return { initEvent: function (type) { this.type = type; } }; },"
            + "  createElement: function () { return { style: {} }; },"
            + "  documentElement: { appendChild: function (frame) { commands.push(frame.src); } } };"
            + "window.setTimeout = function () {};";
    /**
     * The creative logs in seen the state at ready and every state change; the test compares this
     * log at the end.
     */
    private static final String CREATIVE = "mraid.addEventListener('ready', function () { seen.push('ready ' + mraid.getState()); });"
            + "mraid.addEventListener('stateChange', function (state) { seen.push(state); });";

    @Implements(android.webkit.WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Static so it collects scripts across the WebView instances. creativeSees clears it after
         * the initial load, so only later injections remain.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Strips the javascript: scheme so Rhino gets just the script body.
            scripts.add(url.substring("javascript:".length()));
            super.loadUrl(url);
        }
    }

    private final Context js = Context.enter();
    private Scriptable page;
    private WebView webView;

    @After
    public void exit() {
        Context.exit();
    }

    private Object run(String script) {
        return js.evaluateString(page, script, "page", 1, null);
    }

    /** Runs what the view injected since the last call, then hands the creative's navigations to the view. */
    private void pump() {
        // Loops because handling a command can inject scripts, and those can push more commands.
        // It ends only when there are neither.
        while (true) {
            while (!ScriptRecordingWebView.scripts.isEmpty()) {
                run(ScriptRecordingWebView.scripts.remove(0));
            }
            String command = (String) run("commands.length ? commands.shift() : null");
            if (command == null) {
                return;
            }
            creative(webView, command);
        }
    }

    @Test
    public void stateChangesReachTheCreativeThroughMraidJs() {
        // Interpreted mode runs scripts without compiling them into classes.
        js.setInterpretedMode(true);
        try {
            for (String version : new String[] {"3.0", "2.0"}) {
                MWXSettings.activeMRAID = version;
                // A fresh scope per version keeps anything from the 3.0 run out of the 2.0 run;
                // finally restores 3.0.
                page = js.initStandardObjects();
                // Expected trace: on load the state becomes default and the ready listener logs
                // "ready default". Expand, close, resize and close then log expanded, default,
                // resized and default.
                assertEquals("default,ready default,expanded,default,resized,default", creativeSees(version));
            }
        } finally {
            MWXSettings.activeMRAID = "3.0";
        }
    }

    /** Loads an ad with the version's mraid.js and takes it through its states; returns what the creative saw. */
    private Object creativeSees(String version) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Banner banner = Banner.getBanner(host, "banner-unit", 0, null);
        banner.setLayoutParams(new FrameLayout.LayoutParams(640, 100));
        MraidBannerViewController controller = new MraidBannerViewController(banner, host, recorder(MraidBannerListener.class, new ArrayList<>()));
        controller.loadHtml("<html><body>ad</body></html>", "https://127.0.0.1", "", 10000, false);
        webView = controller.getWebView();
        String data = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // Clearing here leaves only the scripts the view injects once the ad starts running.
        ScriptRecordingWebView.scripts.clear();

        run(PAGE);
        // Runs only the first script block of the loaded page; 8 is the length of "<script>".
        run(data.substring(data.indexOf("<script>") + 8, data.indexOf("</script>")));
        run(CREATIVE);
        // Before the load event, the state is still loading.
        assertEquals("loading", run("mraid.getState()"));
        assertEquals(version, run("mraid.getVersion()"));
        assertEquals(true, run("mraid.supports('inlineVideo')"));
        // Calls the first registered load handler, in place of the page's load event.
        run("handlers.load[0]()");
        pump();
        controller.allowClicks = true;
        run("mraid.expand()");
        pump();
        run("mraid.close()");
        pump();
        run("mraid.setResizeProperties({width: 300, height: 250, offsetX: 10, offsetY: 0, allowOffscreen: false}); mraid.resize()");
        pump();
        // The width of 300 is read after pump has run the view's injected reply to the resize.
        assertEquals(300.0, ((Number) run("mraid.getCurrentPosition().width")).doubleValue(), 0);
        run("mraid.close()");
        pump();
        return run("seen.join()");
    }
}
