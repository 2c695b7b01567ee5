// Stand-in for ironSource LevelPlay's banner size (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads;

public class AdSize {
    public static AdSize banner() {
        return new AdSize();
    }

    public static AdSize leaderboard() {
        return new AdSize();
    }
}
