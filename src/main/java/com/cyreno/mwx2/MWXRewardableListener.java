package com.cyreno.mwx2;

/**
 * Callbacks for one rewarded ad's lifecycle. Each receives the rewarded ad the event concerns;
 * onRewardableRewardUser also carries the reward.
 */
public interface MWXRewardableListener {

    public void onRewardableLoaded(MWXRewardable rewardable);
    public void onRewardableFailed(MWXRewardable rewardable);
    public void onRewardableShow(MWXRewardable rewardable);
    public void onRewardableShown(MWXRewardable rewardable);
    public void onRewardableClicked(MWXRewardable rewardable);
    public void onRewardableDismissed(MWXRewardable rewardable);
    public void onRewardableExpired(MWXRewardable rewardable);

    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward);
}
