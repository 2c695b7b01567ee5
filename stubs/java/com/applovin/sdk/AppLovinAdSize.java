// Stand-in for the AppLovin SDK's ad size (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
}
