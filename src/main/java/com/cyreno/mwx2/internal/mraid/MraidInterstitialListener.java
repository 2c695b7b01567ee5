package com.cyreno.mwx2.internal.mraid;

/**
 * Events of a full-screen MRAID ad: show is asked, shown is on screen, dismiss is the close
 * request, dismissed is the screen gone.
 */
public interface MraidInterstitialListener extends MraidListener<MraidInterstitialViewController> {

    void onShow(MraidInterstitialViewController controller);

    void onShown(MraidInterstitialViewController controller);

    void onClick(MraidInterstitialViewController controller);

    void onDismiss(MraidInterstitialViewController controller);

    void onDismissed(MraidInterstitialViewController controller);

    void onExpired(MraidInterstitialViewController controller);
}
