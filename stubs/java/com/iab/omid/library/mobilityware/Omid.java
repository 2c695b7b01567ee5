// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// activation of the SDK.
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {
    }

    public static String getVersion() {
        return "1.5.2-standin";
    }

    public static void activate(Context context) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
