// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// a full-screen unit. show() reports the impression (with its data where the listener takes it), the
// video's completion, the reward (to a rewarded listener), then dismissed, on the main looper.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenVideoContentController content;
    private InneractiveFullscreenAdEventsListener events;
    private InneractiveFullScreenAdRewardedListener rewarded;

    public void addContentController(InneractiveFullscreenVideoContentController content) {
        this.content = content;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        events = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewarded = listener;
    }

    public void show(Activity activity) {
        InneractiveAdSpot s = spot;
        InneractiveFullscreenAdEventsListener e = events;
        if (s == null || !s.isReady()) {
            InneractiveAdManager.post(() -> e.onAdEnteredErrorState(s, new AdDisplayError("Ad not ready")));
            return;
        }
        ImpressionData data = impressionData;
        if (e instanceof InneractiveFullscreenAdEventsListenerWithImpressionData) {
            InneractiveAdManager.post(() ->
                    ((InneractiveFullscreenAdEventsListenerWithImpressionData) e).onAdImpression(s, data));
        } else {
            InneractiveAdManager.post(() -> e.onAdImpression(s));
        }
        if (content != null && content.listener != null) {
            VideoContentListener v = content.listener;
            InneractiveAdManager.post(v::onCompleted);
        }
        if (rewarded != null) {
            InneractiveFullScreenAdRewardedListener r = rewarded;
            InneractiveAdManager.post(() -> r.onAdRewarded(s));
        }
        InneractiveAdManager.post(() -> e.onAdDismissed(s));
    }
}
