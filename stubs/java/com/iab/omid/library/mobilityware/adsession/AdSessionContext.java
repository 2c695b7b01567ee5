// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// what a session measures (an HTML WebView or a native ad with its OM script and verification scripts).
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

public final class AdSessionContext {
    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
            String customReferenceData) {
        return new AdSessionContext(partner, webView, null, Collections.emptyList(), contentUrl, customReferenceData);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        return new AdSessionContext(partner, null, omidJsScriptContent, verificationScriptResources, contentUrl,
                customReferenceData);
    }
}
