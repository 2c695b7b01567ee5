// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// a full-screen ad's options, kept as given.
package com.vungle.ads;

public class AdConfig {
    public boolean backButtonImmediatelyEnabled;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }
}
