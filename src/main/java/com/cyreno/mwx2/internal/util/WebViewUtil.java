package com.cyreno.mwx2.internal.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a WebView with its activity.
 */
public final class WebViewUtil {

    private WebViewUtil() {
    }

    /**
     * A finishing activity also stops the page, so nothing keeps playing or loading after it.
     */
    public static void onPause(WebView webView, boolean isFinishing) {
        if (isFinishing) {
            webView.stopLoading();
        }
        webView.onPause();
    }

    public static void onResume(WebView webView) {
        webView.onResume();
    }
}
