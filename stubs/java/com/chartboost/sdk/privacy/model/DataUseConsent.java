// Stand-in for Chartboost's privacy consent base (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
    protected DataUseConsent(String privacyStandard, Object consent) {
    }
}
