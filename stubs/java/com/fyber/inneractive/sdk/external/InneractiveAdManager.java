// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// initialization, which succeeds on the main looper, and the settings. Set noFill to make
// every ad request answer no-fill.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    /** Stand-in switch: while true, every ad request is answered with InneractiveErrorCode.NO_FILL. */
    public static volatile boolean noFill;

    static volatile String appId;

    private InneractiveAdManager() {
    }

    public static void initialize(Context context, String appId,
            OnFyberMarketplaceInitializedListener listener) {
        post(() -> {
            InneractiveAdManager.appId = appId;
            listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
        });
    }

    public static String getVersion() {
        return "8.3.5";
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void setGdprConsentString(String consentString) {
    }

    public static void setUSPrivacyString(String privacyString) {
    }

    public static void useSecureConnections(boolean secure) {
    }

    public static void setMuteVideo(boolean mute) {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
