// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// the banner sizes.
package com.vungle.ads;

public enum BannerAdSize {
    BANNER,
    BANNER_LEADERBOARD
}
