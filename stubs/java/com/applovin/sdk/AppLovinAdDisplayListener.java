// Stand-in for the AppLovin SDK's display listener (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
