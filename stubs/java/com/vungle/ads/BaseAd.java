// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// an ad of a placement. load() (with a bid's ad markup, or null) is answered once on the main looper: loaded,
// or no-fill while VungleAds.noFill; callbacks go to the listener set at that time.
package com.vungle.ads;

import android.content.Context;

public abstract class BaseAd {
    public final String placementId;
    protected volatile BaseAdListener adListener;
    private String creativeId;
    private int loads;

    BaseAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(BaseAdListener listener) {
        adListener = listener;
    }

    public void load(String adMarkup) {
        creativeId = null;
        String id = placementId + "-" + ++loads;
        VungleAds.post(() -> {
            BaseAdListener l = adListener;
            if (l == null) {
                return;
            }
            if (VungleAds.noFill) {
                l.onAdFailedToLoad(this, new VungleError("No fill"));
            } else {
                creativeId = id;
                l.onAdLoaded(this);
            }
        });
    }

    public Boolean canPlayAd() {
        return creativeId != null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    void played() {
        creativeId = null;
    }
}
