// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// an error.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(int code, String message, String domain) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
