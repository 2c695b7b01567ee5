// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// a full-screen ad's options.
package com.vungle.ads;

public class AdConfig {
    public void setBackButtonImmediatelyEnabled(boolean enabled) {
    }
}
