// Stand-in for ironSource LevelPlay's rewarded bid request (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.rewarded;

public class RewardedAdRequest {
    public static class Builder {
        public Builder(String instanceId, String adm) {
        }

        public RewardedAdRequest build() {
            return new RewardedAdRequest();
        }
    }
}
