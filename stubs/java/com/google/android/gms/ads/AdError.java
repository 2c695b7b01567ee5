// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// an error.
package com.google.android.gms.ads;

public class AdError {
    public final int code;
    private final String message;
    public final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }
}
