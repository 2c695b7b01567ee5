// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// a banner; its View is there from the start, for the code to add to its layout once loaded.
package com.vungle.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BannerAd extends BaseAd {
    private final FrameLayout bannerView;

    public BannerAd(Context context, String placementId, BannerAdSize adSize) {
        super(context, placementId);
        bannerView = new FrameLayout(context);
    }

    public View getBannerView() {
        return bannerView;
    }

    /** Ends the banner: its view leaves its parent and no more callbacks come. */
    public void finishAd() {
        adListener = null;
        played();
        ViewGroup parent = (ViewGroup) bannerView.getParent();
        if (parent != null) {
            parent.removeView(bannerView);
        }
    }
}
