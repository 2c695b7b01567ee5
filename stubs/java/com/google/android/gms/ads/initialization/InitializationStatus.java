// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// the state after initialization.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
