// Stand-in for AppLovin MAX's request listener (com.applovin:applovin-sdk, not served here).
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
