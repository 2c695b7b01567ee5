// Stand-in for Unity Ads' banner error (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public BannerErrorInfo(String errorMessage) {
    }
}
