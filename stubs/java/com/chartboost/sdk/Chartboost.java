// Stand-in for the Chartboost SDK's entry point (com.chartboost:chartboost-sdk, an AAR not served here).
// Start always succeeds (answered on the main looper); the bidder token is
// made from the app id started with. A run or test sets noFill to have every cache answer "no ad found".
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.privacy.model.DataUseConsent;

public class Chartboost {
    public static volatile boolean noFill = false;
    private static volatile String appId;

    public static String getSDKVersion() {
        return "9.8.3";
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
    }

    public static void startWithAppId(Context context, String id, String signature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            appId = id;
            callback.onStartCompleted(null);
        });
    }

    /** Null until the SDK has started. */
    public static String getBidderToken() {
        return appId == null ? null : "chartboost:" + appId;
    }
}
