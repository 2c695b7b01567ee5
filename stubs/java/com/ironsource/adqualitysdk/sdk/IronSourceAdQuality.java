// Stand-in for ironSource Ad Quality (com.ironsource:adqualitysdk, not served here): keeps the app key,
// configuration and consent it is given.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();
    public volatile String appKey;
    public volatile ISAdQualityConfig config;
    public volatile Boolean userConsent;

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        this.appKey = appKey;
        this.config = config;
    }

    public void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
