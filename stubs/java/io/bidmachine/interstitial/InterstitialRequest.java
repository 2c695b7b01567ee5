// Stand-in for a BidMachine interstitial request (io.bidmachine:ads, not served here). request() runs the auction and
// answers once on the main looper: success with an AuctionResult, or "no fill" while BidMachine.noFill is set.
package io.bidmachine.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.BidMachine;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

/**
 * notifyMediationWin and notifyMediationLoss do nothing in this stub, and onRequestExpired is
 * never called, whereas BidMachine's request reports the mediation outcome and can expire a result
 * left unused.
 */
public class InterstitialRequest {
    public interface AdRequestListener {
        void onRequestSuccess(InterstitialRequest request, AuctionResult auctionResult);

        void onRequestFailed(InterstitialRequest request, BMError error);

        void onRequestExpired(InterstitialRequest request);
    }

    private final PriceFloorParams priceFloorParams;
    private final String placementId;
    private final AdRequestListener listener;
    private volatile AuctionResult auctionResult;

    InterstitialRequest(PriceFloorParams priceFloorParams, String placementId, AdRequestListener listener) {
        this.priceFloorParams = priceFloorParams;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void request(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (BidMachine.noFill) {
                listener.onRequestFailed(this, new BMError("No fill"));
                return;
            }
            auctionResult = new AuctionResult(priceFloorParams, placementId);
            listener.onRequestSuccess(this, auctionResult);
        });
    }

    public void notifyMediationWin() {
    }

    public void notifyMediationLoss(String winnerNetwork, Double winnerPrice) {
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private String placementId;
        private AdRequestListener listener;

        public Builder setPriceFloorParams(PriceFloorParams params) {
            priceFloorParams = params;
            return this;
        }

        public Builder setPlacementId(String id) {
            placementId = id;
            return this;
        }

        public Builder setListener(AdRequestListener requestListener) {
            listener = requestListener;
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(priceFloorParams, placementId, listener);
        }
    }
}
