// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// the integration partner.
package com.iab.omid.library.mobilityware.adsession;

public final class Partner {
    private Partner(String name, String version) {
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
