// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// a load error.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
