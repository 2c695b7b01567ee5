// Stand-in for the BidMachine SDK's entry point (io.bidmachine:ads, not served here): initialization is
// immediate, and privacy and targeting settings are kept as given. A run or test sets noFill to have every
// auction and banner load answer "no fill".
package io.bidmachine;

import android.content.Context;

public class BidMachine {
    public static volatile boolean noFill = false;
    public static volatile String sellerId;
    public static volatile Boolean subjectToGDPR;
    public static volatile boolean hasConsent;
    public static volatile String consentString;
    public static volatile String usPrivacyString;
    public static volatile TargetingParams targetingParams;

    public static void initialize(Context context, String id) {
        sellerId = id;
    }

    public static boolean isInitialized() {
        return sellerId != null;
    }

    public static void setSubjectToGDPR(Boolean value) {
        subjectToGDPR = value;
    }

    public static void setConsentConfig(boolean consent, String consentStringValue) {
        hasConsent = consent;
        consentString = consentStringValue;
    }

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }

    public static void setTargetingParams(TargetingParams params) {
        targetingParams = params;
    }
}
