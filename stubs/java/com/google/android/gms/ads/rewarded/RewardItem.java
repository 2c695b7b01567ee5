// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
