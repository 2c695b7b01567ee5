// Stand-in for the AppLovin SDK's load listener (com.applovin:applovin-sdk, not served here).
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
