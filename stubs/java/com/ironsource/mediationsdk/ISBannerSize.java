// Stand-in for ironSource's banner size (com.ironsource.sdk:mediationsdk, not served here).
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();
    public static final ISBannerSize SMART = new ISBannerSize();
}
