// Stand-in for the AppLovin SDK's settings (com.applovin:applovin-sdk, not served here): keeps what it is given.
package com.applovin.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdkSettings {
    public volatile boolean muted;
    public volatile boolean verboseLogging;
    public final Map<String, String> extraParameters = new ConcurrentHashMap<>();

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
