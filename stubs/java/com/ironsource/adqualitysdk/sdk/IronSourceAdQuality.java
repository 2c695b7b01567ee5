// Stand-in for ironSource Ad Quality (com.ironsource:adqualitysdk, not served here).
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    /**
     * Empty; the real call starts the SDK.
     */
    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
    }

    public void setUserConsent(boolean consent) {
    }
}
