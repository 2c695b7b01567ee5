// Stand-in for BidMachine's banner listener (io.bidmachine:ads, not served here).
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

public interface BannerListener {
    void onAdLoaded(BannerView view);

    void onAdLoadFailed(BannerView view, BMError error);

    void onAdClicked(BannerView view);
}
