// Stand-in for ironSource LevelPlay's entry point (com.unity3d.ads-mediation:mediation-sdk, not served here).
// Initialization always succeeds (answered on the main looper); consent and metadata are kept as given.
package com.unity3d.ironsourceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IronSourceAds {
    public enum AdFormat { INTERSTITIAL, REWARDED, BANNER }

    public static volatile Boolean consent;
    public static final Map<String, String> metaData = new ConcurrentHashMap<>();

    public static String getSdkVersion() {
        return "8.4.0";
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void init(Context context, InitRequest request, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
