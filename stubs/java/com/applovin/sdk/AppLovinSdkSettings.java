// Stand-in for the AppLovin SDK's settings (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setMuted(boolean muted) {
    }

    public void setVerboseLogging(boolean verboseLogging) {
    }

    public void setExtraParameter(String key, String value) {
    }
}
