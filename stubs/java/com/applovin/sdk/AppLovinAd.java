// Stand-in for an ad loaded by the AppLovin SDK (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public class AppLovinAd {
    public AppLovinAd(String zoneId) {
    }
}
