// Stand-in for ironSource LevelPlay's entry point (com.unity3d.ads-mediation:mediation-sdk, not served here).
// Initialization always succeeds (answered on the main looper).
package com.unity3d.ironsourceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IronSourceAds {
    public enum AdFormat { INTERSTITIAL, REWARDED, BANNER }

    public static String getSdkVersion() {
        return "8.4.0";
    }

    public static void setConsent(boolean value) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void init(Context context, InitRequest request, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
