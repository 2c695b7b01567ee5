// Stand-in for a BidMachine rewarded request (io.bidmachine:ads, not served here). request() runs the auction and
// answers once on the main looper: success with an AuctionResult, or "no fill" while BidMachine.noFill is set.
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.BidMachine;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

/**
 * onRequestExpired is never called in this stub, while BidMachine's request can expire a result
 * left unused; the context given to request() is ignored here.
 */
public class RewardedRequest {
    public interface AdRequestListener {
        void onRequestSuccess(RewardedRequest request, AuctionResult auctionResult);

        void onRequestFailed(RewardedRequest request, BMError error);

        void onRequestExpired(RewardedRequest request);
    }

    private final PriceFloorParams priceFloorParams;
    private final String placementId;
    private final AdRequestListener listener;
    private volatile AuctionResult auctionResult;

    RewardedRequest(PriceFloorParams priceFloorParams, String placementId, AdRequestListener listener) {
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

        public RewardedRequest build() {
            return new RewardedRequest(priceFloorParams, placementId, listener);
        }
    }
}
