// Stand-in for Unity Ads' ad format (com.unity3d.ads:unity-ads, not served here).
package com.unity3d.ads;

public enum AdFormat { INTERSTITIAL, REWARDED, BANNER }
