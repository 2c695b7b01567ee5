// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// the constants the code uses.
package com.iab.omid.library.mobilityware.adsession;

public enum Owner {
    NATIVE, NONE
}
