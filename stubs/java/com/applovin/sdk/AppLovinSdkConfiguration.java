// Stand-in for the configuration the AppLovin SDK reports after initialization (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
