// Stand-in for AppLovin MAX's banner listener (com.applovin:applovin-sdk, not served here). The banner is never
// expanded or collapsed here, so those callbacks are left out (the code using it doesn't implement them).
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
}
