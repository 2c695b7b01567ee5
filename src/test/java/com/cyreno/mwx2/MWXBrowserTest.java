/*
 * Drives MWXBrowser as an activity under Robolectric. open starts it with an intent, and the test
 * builds the activity from that intent. It then checks the WebView's loaded URL, the four footer
 * buttons, and that only one browser can be open at a time.
 */
package com.cyreno.mwx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MWXBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * MWXBrowser.open only starts an activity. This helper takes the started intent and creates,
     * starts and resumes the activity from it.
     */
    private ActivityController<MWXBrowser> open(String url) {
        MWXBrowser.open(app, url);
        return Robolectric.buildActivity(MWXBrowser.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Searches the view tree depth first and returns the first view of the given class, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> kind) {
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browserOpensTheUrlAndItsFooterGoesBackForwardRefreshesAndCloses() {
        ActivityController<MWXBrowser> browser = open("https://advertiser.example/page");
        Activity activity = browser.get();
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://advertiser.example/page", page.getLastLoadedUrl());
        MWXBrowser.open(app, "https://advertiser.example/other");
        // A second open while the first browser is alive starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The footer is looked up by id 1. Its children 0 to 3 are back, forward, reload and
        // close, in the order the clicks below check.
        ViewGroup footer = activity.findViewById(1);
        // Two history entries give the page something to go back and forward through.
        page.pushEntryToHistory("https://advertiser.example/page");
        page.pushEntryToHistory("https://advertiser.example/next");
        footer.getChildAt(0).performClick();
        assertEquals(1, page.getGoBackInvocations());
        footer.getChildAt(1).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        footer.getChildAt(2).performClick();
        assertEquals(1, page.getReloadInvocations());
        footer.getChildAt(3).performClick();
        assertTrue(activity.isFinishing());
        // The activity is taken through its full teardown so the open below finds no browser.
        browser.pause().stop().destroy();

        // One browser at a time: a second open starts none while one is there, and works again once it is gone.
        MWXBrowser.open(app, "https://advertiser.example/other");
        Intent again = shadowOf(app).getNextStartedActivity();
        assertNotNull(again);
        // The second browser is destroyed straight away so none is left open.
        Robolectric.buildActivity(MWXBrowser.class, again).setup().destroy();
    }
}
