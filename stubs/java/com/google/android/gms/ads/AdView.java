// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// a banner: a View that the code adds to its layout. A load is answered once on the main looper (loaded, or
// no-fill while MobileAds.noFill), to the listener set at that time.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            AdListener l = listener;
            if (l == null) {
                return;
            }
            if (MobileAds.noFill) {
                l.onAdFailedToLoad(MobileAds.noFillError());
            } else {
                l.onAdLoaded();
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
