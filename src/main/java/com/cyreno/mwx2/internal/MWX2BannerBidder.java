package com.cyreno.mwx2.internal;

/**
 * Base class for banner bid adapters. A subclass loads the bid payload with its network's SDK,
 * adds the network's view to the banner and reports through banner.bidderLoaded, bidderError and
 * bidderClicked.
 */
public abstract class MWX2BannerBidder {
    protected Banner banner;
    protected String payload;
    protected String placement;
    /**
     * The banner's width in dp; 728 asks for a leaderboard.
     */
    protected int width;

    public void init(Banner banner, String payload, String placement) {
        this.banner = banner;
        this.payload = payload;
        this.placement = placement;
        this.width = banner.width;
    }

    public abstract boolean processPayload();

    public abstract void clearBanner();
}
