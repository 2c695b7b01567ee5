// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// a full-screen ad. play() reports start, the impression, (rewarded) the reward, then the end.
package com.vungle.ads;

import android.content.Context;

public abstract class BaseFullscreenAd extends BaseAd {
    BaseFullscreenAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
    }

    public void play(Context context) {
        BaseAdListener l = adListener;
        if (!canPlayAd()) {
            VungleAds.post(() -> l.onAdFailedToPlay(this, new VungleError("Ad not loaded")));
            return;
        }
        played();
        VungleAds.post(() -> l.onAdStart(this));
        VungleAds.post(() -> l.onAdImpression(this));
        if (l instanceof RewardedAdListener && this instanceof RewardedAd) {
            VungleAds.post(() -> ((RewardedAdListener) l).onAdRewarded(this));
        }
        VungleAds.post(() -> l.onAdEnd(this));
    }
}
