// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// what every ad is.
package com.facebook.ads;

public interface Ad {
}
