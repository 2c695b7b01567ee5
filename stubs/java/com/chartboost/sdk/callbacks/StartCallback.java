// Stand-in for Chartboost's start callback (com.chartboost:chartboost-sdk, not served here). A null error means started.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    void onStartCompleted(StartError error);
}
