// Stand-in for ironSource's utilities (com.ironsource.sdk:mediationsdk, not served here).
package com.ironsource.mediationsdk.utils;

import com.unity3d.ironsourceads.IronSourceAds;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return IronSourceAds.getSdkVersion();
    }
}
