// Stand-in for ironSource LevelPlay's init listener (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InitListener {
    void onInitSuccess();

    void onInitFailed(IronSourceError error);
}
