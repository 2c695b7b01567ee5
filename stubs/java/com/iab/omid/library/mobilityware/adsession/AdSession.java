// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// a measurement session.
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

public final class AdSession {
    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
    }

    public void start() {
    }

    public void finish() {
    }
}
