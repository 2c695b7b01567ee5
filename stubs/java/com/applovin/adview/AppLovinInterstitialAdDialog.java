// Stand-in for the AppLovin SDK's interstitial dialog (com.applovin:applovin-sdk, not served here).
// showAndRender plays the ad on the main looper: displayed, video began and ended (fully watched), hidden.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Collections;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener videoPlaybackListener;

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        videoPlaybackListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        play(ad, displayListener, videoPlaybackListener, null);
    }

    /** Plays an ad: displayed, video began and ended, the verified reward (if a reward listener is given), hidden. */
    static void play(AppLovinAd ad, AppLovinAdDisplayListener display, AppLovinAdVideoPlaybackListener video, AppLovinAdRewardListener reward) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (display != null) {
                display.adDisplayed(ad);
            }
            if (video != null) {
                video.videoPlaybackBegan(ad);
                video.videoPlaybackEnded(ad, 100, true);
            }
            if (reward != null) {
                reward.userRewardVerified(ad, Collections.singletonMap("amount", "1"));
            }
            if (display != null) {
                display.adHidden(ad);
            }
        });
    }
}
