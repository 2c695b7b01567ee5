// Stand-in for Unity Ads' load options (com.unity3d.ads:unity-ads, not served here). The object id ties a load to its show.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    String objectId;

    public void setAdMarkup(String adMarkup) {
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
