/*
 * Shared base for the full-screen ad bidders. It stores the settings given to init, forwards ad
 * events to a MWFullScreenBidderListener and runs an optional expiry timer. The expected order is
 * init, then the subclass's processPayload, whose SDK callbacks call loadSuccess or loadError,
 * then preDisplay, which stops the timer and calls the subclass's display. loadSuccess starts a
 * timer of ttl milliseconds when ttl is positive, and when it finishes, expire notifies the
 * listener. cleanup drops the listener, so later callbacks reach no one.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.os.CountDownTimer;

public abstract class MWXFullScreenBidder {
    protected MWFullScreenBidderListener listener;
    protected long ttl;
    protected String appID;
    protected String payload;
    protected String placement;
    protected boolean rewarded;
    protected Activity activity;
    private CountDownTimer expireTimer;


    public void init(MWFullScreenBidderListener pListener, Activity pActivity, String pPayload, String pPlacement, boolean pRewarded, long pTtl) {
        payload = pPayload;
        placement = pPlacement;
        listener = pListener;
        rewarded = pRewarded;
        activity = pActivity;
        ttl = pTtl;
    }


    /**
     * The timer is stopped first so that an ad being shown cannot expire during display.
     */
    public boolean preDisplay() {
        stopExpireTimer();
        return display();
    }


    public abstract boolean processPayload();


    protected abstract boolean display();


    public void cleanup() {
        // Every notify method checks listener for null, so callbacks that arrive after cleanup are
        // silently ignored.
        listener = null;
        stopExpireTimer();
    }


    protected void dismiss() {
        if (listener != null) {
            listener.fullScreenDismiss();
        }
    }


    protected void click() {
        if (listener != null) {
            listener.fullScreenClick();
        }
    }


    protected void loadError(String pMsg) {
        if (listener != null) {
            listener.fullScreenLoadError(pMsg);
        }
    }


    private void startExpireTimer() {
        // The timer ticks every 1000 ms, but onTick is empty and only onFinish matters. For
        // example, a ttl of 3600000 expires the ad one hour after loadSuccess.
        expireTimer = new CountDownTimer(ttl, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                expire();
                expireTimer = null;
            }
        }.start();
    }


    public void stopExpireTimer() {
        // A failing cancel is caught and the field is cleared regardless, so this method can be
        // called any number of times.
        try {
            if (expireTimer != null) {
                expireTimer.cancel();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        expireTimer = null;
    }


    protected void loadSuccess() {
        // A ttl of 0 or less means the ad never expires.
        if (ttl > 0) {
            startExpireTimer();
        }

        if (listener != null) {
            listener.fullScreenLoadSuccess();
        }
    }


    protected void displayError(String pMsg) {
        if (listener != null) {
            listener.fullScreenDisplayError(pMsg);
        }
    }


    protected void grantReward() {
        // A reward reaches the listener only for rewarded loads and only while a listener is set.
        if (listener != null && rewarded) {
            listener.fullScreenReward();
        }
    }


    protected void expire() {
        stopExpireTimer();

        if (listener != null) {
            listener.fullScreenExpire();
        }
    }
}
