// Stand-in for the AppLovin SDK's ad service (com.applovin:applovin-sdk, not served here). Every load is answered
// once on the main looper: an ad for the zone, or error 204 (no fill) while AppLovinSdk.noFill is set.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    private static final int NO_FILL = 204;

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.noFill) {
                listener.failedToReceiveAd(NO_FILL);
            } else {
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }
}
