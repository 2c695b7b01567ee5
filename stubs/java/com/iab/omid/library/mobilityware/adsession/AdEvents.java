// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// ad events.
package com.iab.omid.library.mobilityware.adsession;

import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

public final class AdEvents {
    private AdEvents(AdSession session) {
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void loaded() {
    }

    public void loaded(VastProperties properties) {
    }

    public void impressionOccurred() {
    }
}
