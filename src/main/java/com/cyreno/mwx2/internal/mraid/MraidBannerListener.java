package com.cyreno.mwx2.internal.mraid;

/**
 * Events of an inline (banner) MRAID ad.
 */
public interface MraidBannerListener extends MraidListener<MraidBannerViewController> {

    void onClicked(MraidBannerViewController controller);

    void onExpanded(MraidBannerViewController controller);

    void onCollapsed(MraidBannerViewController controller);
}
