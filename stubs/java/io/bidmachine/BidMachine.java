// Stand-in for the BidMachine SDK's entry point (io.bidmachine:ads, not served here): initialization is
// immediate. A run or test sets noFill to have every auction and banner load answer "no fill".
package io.bidmachine;

import android.content.Context;

public class BidMachine {
    public static volatile boolean noFill = false;
    public static volatile String sellerId;

    public static void initialize(Context context, String id) {
        sellerId = id;
    }

    public static boolean isInitialized() {
        return sellerId != null;
    }

    public static void setSubjectToGDPR(Boolean value) {
    }

    public static void setConsentConfig(boolean consent, String consentStringValue) {
    }

    public static void setUSPrivacyString(String value) {
    }

    public static void setTargetingParams(TargetingParams params) {
    }
}
