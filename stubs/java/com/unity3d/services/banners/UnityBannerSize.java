// Stand-in for Unity Ads' banner size (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.services.banners;

import android.content.Context;

public class UnityBannerSize {
    public static UnityBannerSize getDynamicSize(Context context) {
        return new UnityBannerSize();
    }
}
