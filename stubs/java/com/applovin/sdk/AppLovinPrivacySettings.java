// Stand-in for the AppLovin SDK's privacy settings (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
    }

    public static void setDoNotSell(boolean value, Context context) {
    }
}
