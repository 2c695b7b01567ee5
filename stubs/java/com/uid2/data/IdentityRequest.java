// Stand-in for the UID2 Android SDK (com.uid2:uid2-android-sdk, an AAR not served here):
// what an identity is generated from.
package com.uid2.data;

public abstract class IdentityRequest {
    private IdentityRequest() {
    }

    public static final class Email extends IdentityRequest {
        public final String email;

        public Email(String email) {
            this.email = email;
        }
    }
}
