// Stand-in for ironSource's demand-only API (com.ironsource.sdk:mediationsdk, an AAR not served here).
// Callbacks go to the one interstitial and one rewarded listener set process-wide, and to each banner
// layout's own listener, with the instance id that was loaded. Every load is answered once on the main
// looper: ready, or failed with code 509 ("no ads to show") while noFill is set (a run or test sets it;
// it also answers the LevelPlay loaders in com.unity3d.ironsourceads). Show plays a ready ad: opened,
// (rewarded) rewarded, closed; an instance that is not ready fails to show with code 509.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    private static final int ERROR_NO_ADS_TO_SHOW = 509;
    /**
     * A switch only this stub has; the real SDK's loads depend on what the network returns, not on
     * a flag.
     */
    public static volatile boolean noFill = false;
    private static volatile String mediationType;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> readyRewardedVideos = ConcurrentHashMap.newKeySet();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new ConcurrentHashMap<>();

    public static void setMediationType(String type) {
        mediationType = type;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static String getISDemandOnlyBiddingData(Context context) {
        // The real SDK returns a bidding token it generates, while this stub only joins the
        // mediation type and package name.
        return "ironsource:" + mediationType + ":" + context.getPackageName();
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            if (noFill) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noAds());
                return;
            }
            readyInterstitials.add(instanceId);
            interstitialListener.onInterstitialAdReady(instanceId);
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        post(() -> {
            if (!readyInterstitials.remove(instanceId)) {
                interstitialListener.onInterstitialAdShowFailed(instanceId, noAds());
                return;
            }
            // Opened and closed fire together here; the real SDK sends closed only when the user
            // dismisses the ad.
            interstitialListener.onInterstitialAdOpened(instanceId);
            interstitialListener.onInterstitialAdClosed(instanceId);
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            if (noFill) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noAds());
                return;
            }
            readyRewardedVideos.add(instanceId);
            rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        post(() -> {
            if (!readyRewardedVideos.remove(instanceId)) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, noAds());
                return;
            }
            // As with interstitials, all three callbacks fire at once instead of following the
            // user's viewing.
            rewardedVideoListener.onRewardedVideoAdOpened(instanceId);
            rewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
            rewardedVideoListener.onRewardedVideoAdClosed(instanceId);
        });
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity, size);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        banners.put(instanceId, layout);
        post(() -> {
            if (banners.get(instanceId) != layout || layout.getBannerDemandOnlyListener() == null) {
                return;
            }
            if (noFill) {
                layout.getBannerDemandOnlyListener().onBannerAdLoadFailed(instanceId, noAds());
            } else {
                layout.getBannerDemandOnlyListener().onBannerAdLoaded(instanceId);
            }
        });
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        banners.remove(instanceId);
    }

    private static IronSourceError noAds() {
        return new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show");
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
