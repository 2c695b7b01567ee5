// Stand-in for ironSource LevelPlay's banner view (com.unity3d.ads-mediation:mediation-sdk, not served here): a real View.
package com.unity3d.ironsourceads.banner;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {
    BannerAdView(Context context) {
        super(context);
    }

    public void setListener(BannerAdViewListener listener) {
    }

    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
