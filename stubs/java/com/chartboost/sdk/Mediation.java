// Stand-in for Chartboost's mediation descriptor (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk;

public class Mediation {
    public Mediation(String mediationType, String libraryVersion, String adapterVersion) {
    }
}
