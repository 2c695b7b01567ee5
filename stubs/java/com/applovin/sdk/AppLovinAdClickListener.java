// Stand-in for the AppLovin SDK's click listener (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
