// Stand-in for Chartboost's ad interface (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.ads;

public interface Ad {
    boolean isCached();

    void show();
}
