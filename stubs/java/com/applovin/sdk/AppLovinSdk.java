// Stand-in for the AppLovin SDK's entry point (com.applovin:applovin-sdk, an AAR not served here), shared by
// the AppLovin and MAX adapters. One instance per process; initialization always succeeds (answered on the
// main looper). A run or test sets noFill to have every AppLovin and MAX load answer "no fill".
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static final String VERSION = "13.0.1";
    public static volatile boolean noFill = false;
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();
    private volatile AppLovinSdkInitializationConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            this.configuration = configuration;
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger: provider=" + (configuration == null ? null : configuration.mediationProvider));
    }
}
