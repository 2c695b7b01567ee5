// Stand-in for Chartboost's mediation descriptor (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk;

public class Mediation {
    public final String mediationType;
    public final String libraryVersion;
    public final String adapterVersion;

    public Mediation(String mediationType, String libraryVersion, String adapterVersion) {
        this.mediationType = mediationType;
        this.libraryVersion = libraryVersion;
        this.adapterVersion = adapterVersion;
    }
}
