// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// the SDK's build constants; MWFANAdapter reads VERSION_NAME by reflection.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.20.0";

    private BuildConfig() {
    }
}
