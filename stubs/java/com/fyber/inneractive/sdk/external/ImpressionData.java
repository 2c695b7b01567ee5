// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// what is known of a shown ad: its creative id (the rest is not given here).
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    private final String creativeId;

    ImpressionData(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDemandSource() {
        return null;
    }

    public String getAdvertiserDomain() {
        return null;
    }

    public Pricing getPricing() {
        return null;
    }

    public static class Pricing {
        private final double value;

        Pricing(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
