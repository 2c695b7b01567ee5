// Stand-in for ironSource LevelPlay's interstitial bid request (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.interstitial;

public class InterstitialAdRequest {
    public static class Builder {
        public Builder(String instanceId, String adm) {
        }

        public InterstitialAdRequest build() {
            return new InterstitialAdRequest();
        }
    }
}
