// Stand-in for Unity Ads' token listener (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.ads;

public interface IUnityAdsTokenListener {
    void onUnityAdsTokenReady(String token);
}
