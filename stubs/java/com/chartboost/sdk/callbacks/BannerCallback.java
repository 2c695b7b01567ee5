// Stand-in for Chartboost's banner callback (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.callbacks;

public interface BannerCallback extends AdCallback {
}
