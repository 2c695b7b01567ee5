package com.cyreno.mwx2;

/**
 * Callbacks for one banner's lifecycle. Each receives the banner the event concerns.
 */
public interface MWXBannerListener {

    public void onBannerLoaded(MWXBanner banner);
    public void onBannerFailed(MWXBanner banner);
    public void onBannerClicked(MWXBanner banner);
    public void onBannerExpanded(MWXBanner banner);
    public void onBannerCollapsed(MWXBanner banner);

    public void onPrecacheLoaded(MWXBanner banner);
    public void onPrecacheFailed(MWXBanner banner);
}
