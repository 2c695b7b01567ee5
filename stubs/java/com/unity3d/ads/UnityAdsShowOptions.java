// Stand-in for Unity Ads' show options (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.ads;

public class UnityAdsShowOptions {
    String objectId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
