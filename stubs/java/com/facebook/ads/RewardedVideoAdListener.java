// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// the rewarded video's show callbacks.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
