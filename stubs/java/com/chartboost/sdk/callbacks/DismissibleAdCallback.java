// Stand-in for Chartboost's callback of full-screen ads (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

public interface DismissibleAdCallback extends AdCallback {
    void onAdDismiss(DismissEvent event);
}
