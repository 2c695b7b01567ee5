// Stand-in for BidMachine's targeting parameters (io.bidmachine:ads, not served here).
package io.bidmachine;

/**
 * Setters ignore their values in this stub, unlike BidMachine's.
 */
public class TargetingParams {
    public TargetingParams setPaid(Boolean value) {
        return this;
    }

    public TargetingParams setStoreUrl(String value) {
        return this;
    }

    public TargetingParams setStoreCategory(String value) {
        return this;
    }

    public TargetingParams addBlockedAdvertiserIABCategory(String... categories) {
        return this;
    }
}
