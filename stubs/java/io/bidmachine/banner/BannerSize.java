// Stand-in for BidMachine's banner size (io.bidmachine:ads, not served here).
package io.bidmachine.banner;

public enum BannerSize { Size_320x50, Size_728x90 }
