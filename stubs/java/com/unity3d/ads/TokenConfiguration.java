// Stand-in for Unity Ads' token configuration (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.ads;

public class TokenConfiguration {
    final AdFormat adFormat;

    public TokenConfiguration(AdFormat adFormat) {
        this.adFormat = adFormat;
    }
}
