// Stand-in for BidMachine's targeting parameters (io.bidmachine:ads, not served here): keeps what it is given.
package io.bidmachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TargetingParams {
    public Boolean paid;
    public String storeUrl;
    public String storeCategory;
    public final List<String> blockedAdvertiserIABCategories = new ArrayList<>();

    public TargetingParams setPaid(Boolean value) {
        paid = value;
        return this;
    }

    public TargetingParams setStoreUrl(String value) {
        storeUrl = value;
        return this;
    }

    public TargetingParams setStoreCategory(String value) {
        storeCategory = value;
        return this;
    }

    public TargetingParams addBlockedAdvertiserIABCategory(String... categories) {
        blockedAdvertiserIABCategories.addAll(Arrays.asList(categories));
        return this;
    }
}
