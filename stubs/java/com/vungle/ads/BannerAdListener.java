// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// the callbacks of this kind of ad (those of every ad).
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
