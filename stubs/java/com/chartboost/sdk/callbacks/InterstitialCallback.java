// Stand-in for Chartboost's interstitial callback (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.callbacks;

public interface InterstitialCallback extends DismissibleAdCallback {
}
