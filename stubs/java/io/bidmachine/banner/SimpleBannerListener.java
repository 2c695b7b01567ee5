// Stand-in for BidMachine's no-op banner listener (io.bidmachine:ads, not served here).
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

public class SimpleBannerListener implements BannerListener {
    @Override
    public void onAdLoaded(BannerView view) {
    }

    @Override
    public void onAdLoadFailed(BannerView view, BMError error) {
    }

    @Override
    public void onAdClicked(BannerView view) {
    }
}
