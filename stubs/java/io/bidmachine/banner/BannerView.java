// Stand-in for BidMachine's banner view (io.bidmachine:ads, not served here): a real View. load() runs the
// request's auction and answers once on the main looper: loaded, or "no fill" while BidMachine.noFill is set.
package io.bidmachine.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import io.bidmachine.BidMachine;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private BannerListener listener;
    private BannerRequest request;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView setListener(BannerListener listener) {
        this.listener = listener;
        return this;
    }

    public BannerView load(BannerRequest bannerRequest) {
        request = bannerRequest;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (BidMachine.noFill) {
                listener.onAdLoadFailed(this, new BMError("No fill"));
                return;
            }
            bannerRequest.auctionResult = new AuctionResult(bannerRequest.priceFloorParams, bannerRequest.placementId);
            listener.onAdLoaded(this);
        });
        return this;
    }

    public AuctionResult getAuctionResult() {
        return request == null ? null : request.auctionResult;
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
