// Stand-in for Vungle / Liftoff Monetize 7.x (com.vungle:vungle-ads, an AAR not served here):
// an SDK error.
package com.vungle.ads;

public class VungleError extends Exception {
    VungleError(String message) {
        super(message);
    }
}
