// Stand-in for an ad loaded by AppLovin MAX (com.applovin:applovin-sdk, not served here). Its revenue is per
// impression, as MAX reports it.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final double revenue;

    public MaxAd(String adUnitId, double revenue) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getDspId() {
        return null;
    }

    public String getCreativeId() {
        return "max-" + adUnitId;
    }
}
