// Stand-in for the UID2 Android SDK (com.uid2:uid2-android-sdk, an AAR not served here):
// the state of the current identity.
package com.uid2.data;

public enum IdentityStatus {
    NO_IDENTITY,
    ESTABLISHED,
    OPT_OUT
}
