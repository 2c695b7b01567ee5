// Stand-in for a BidMachine banner request (io.bidmachine:ads, not served here); BannerView.load runs its auction.
package io.bidmachine.banner;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.models.AuctionResult;

/**
 * setSize ignores the size in this stub, while BidMachine's banner request keeps it for the ad it
 * asks for.
 */
public class BannerRequest {
    final PriceFloorParams priceFloorParams;
    final String placementId;
    volatile AuctionResult auctionResult;

    BannerRequest(PriceFloorParams priceFloorParams, String placementId) {
        this.priceFloorParams = priceFloorParams;
        this.placementId = placementId;
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private String placementId;

        public Builder setPriceFloorParams(PriceFloorParams params) {
            priceFloorParams = params;
            return this;
        }

        public Builder setPlacementId(String id) {
            placementId = id;
            return this;
        }

        public Builder setSize(BannerSize bannerSize) {
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(priceFloorParams, placementId);
        }
    }
}
