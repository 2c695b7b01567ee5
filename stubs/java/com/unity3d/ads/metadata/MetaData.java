// Stand-in for Unity Ads' metadata (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
