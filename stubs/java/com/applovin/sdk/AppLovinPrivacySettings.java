// Stand-in for the AppLovin SDK's privacy settings (com.applovin:applovin-sdk, not served here): keeps what it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static volatile Boolean hasUserConsent;
    public static volatile Boolean doNotSell;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}
