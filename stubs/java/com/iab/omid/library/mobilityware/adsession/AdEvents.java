// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// ad events, kept in the session they belong to.
package com.iab.omid.library.mobilityware.adsession;

import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void loaded() {
        session.events.add("loaded");
    }

    public void loaded(VastProperties properties) {
        session.events.add("loaded " + properties);
    }

    public void impressionOccurred() {
        session.events.add("impressionOccurred");
    }
}
