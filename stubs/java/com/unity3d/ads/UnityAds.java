// Stand-in for the Unity Ads SDK's entry point (com.unity3d.ads:unity-ads, an AAR not served here).
// Initialization always succeeds. Every load is answered once on the main looper: loaded, or NO_FILL while
// noFill is set, or loadError while that is set (a run or test sets them). Show plays a loaded ad: show start, then completion (COMPLETED);
// an ad that was not loaded fails with NOT_READY. Tokens are made from the ad format asked for.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UnityAds {
    public enum UnityAdsInitializationError { }

    public enum UnityAdsLoadError { NO_FILL, INTERNAL_ERROR }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    public static volatile boolean noFill = false;
    public static volatile UnityAdsLoadError loadError;
    private static volatile String gameId;
    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static String getVersion() {
        return "4.12.2";
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isInitialized() {
        return gameId != null;
    }

    public static void initialize(Context context, String id, boolean testMode, IUnityAdsInitializationListener listener) {
        post(() -> {
            gameId = id;
            listener.onInitializationComplete();
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        load(placementId, new UnityAdsLoadOptions(), listener);
    }

    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        post(() -> {
            if (noFill) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for placement " + placementId);
                return;
            }
            if (loadError != null) {
                listener.onUnityAdsFailedToLoad(placementId, loadError, "Load failed for placement " + placementId);
                return;
            }
            loaded.add(placementId + "/" + options.objectId);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        show(activity, placementId, new UnityAdsShowOptions(), listener);
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        post(() -> {
            if (!loaded.remove(placementId + "/" + options.objectId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }

    public static void getToken(TokenConfiguration configuration, IUnityAdsTokenListener listener) {
        post(() -> listener.onUnityAdsTokenReady("unity:" + gameId + ":" + configuration.adFormat));
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
