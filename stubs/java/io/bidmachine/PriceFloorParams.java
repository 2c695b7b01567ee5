// Stand-in for BidMachine's price floors (io.bidmachine:ads, not served here).
package io.bidmachine;

public class PriceFloorParams {
    private double highest;

    public PriceFloorParams addPriceFloor(double price) {
        highest = Math.max(highest, price);
        return this;
    }

    /** The highest floor added (the stand-in's auction clears at it). */
    public double getHighestPriceFloor() {
        return highest;
    }
}
