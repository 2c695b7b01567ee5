package com.cyreno.mwx2.internal;

// Listener interface used to communicate between bidder implementation classes and the overall fullscreen control class.

public interface MWFullScreenBidderListener {
    /**
     * Load and display failures are separate callbacks, each carrying the bidder's error message.
     */
    void fullScreenLoadSuccess();

    void fullScreenLoadError(String errorMessage);

    void fullScreenDisplayError(String errorMessage);

    void fullScreenExpire();

    void fullScreenClick();

    void fullScreenDismiss();

    void fullScreenReward();
}
