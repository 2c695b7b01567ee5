// Stand-in for a BidMachine auction result (io.bidmachine:ads, not served here), made from the request: the
// price is the highest floor asked for (1.00 when none is positive).
package io.bidmachine.models;

import io.bidmachine.PriceFloorParams;

public class AuctionResult {
    private final double price;
    private final String creativeId;

    public AuctionResult(PriceFloorParams floors, String placementId) {
        double floor = floors == null ? 0 : floors.getHighestPriceFloor();
        price = floor > 0 ? floor : 1.0;
        creativeId = "bidmachine-" + placementId;
    }

    public double getPrice() {
        return price;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDemandSource() {
        return "BidMachine";
    }

    public String[] getAdDomains() {
        return new String[] {"bidmachine.io"};
    }
}
