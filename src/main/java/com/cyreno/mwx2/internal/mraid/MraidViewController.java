/*
 * Base for MRAID ad controllers. It owns the MraidView, forwards view events to a typed listener
 * and runs two CountDownTimers. The fail timer, started by a subclass before loading, ends in
 * onFailTimerFinished, which stops the load, reports onFailed and calls the fail URL with a
 * reason; onFailLoad takes the same path at once. The TTL timer unloads the view when it runs out.
 * destroy sets the destroyed flag checked by the close-button and bridge methods, cancels both
 * timers and destroys the view.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.WebView;

import java.util.Locale;
import java.util.Map;

public abstract class MraidViewController<T extends MraidListener> implements MraidViewListener {

    protected final Context context;
    protected final T listener;

    protected MraidView mraidView;
    protected ViewGroup viewGroup;
    /**
     * Set only by destroy; after it, close-button changes and bridge forwarding are skipped.
     */
    protected boolean destroyed;
    /**
     * Set before the URL is checked, so only the first sendExcessiveURL call can report, even if
     * that call had no URL.
     */
    private boolean excessiveSent;

    private CountDownTimer ttlTimer;
    private CountDownTimer failTimer;
    /**
     * Fail tracker URL; onFailTimerFinished appends a failreason parameter to it in place.
     */
    String failUrl;

    public MraidViewController(final Context context, final T listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Exceptions, such as a null view after teardown, are swallowed so callers need no checks.
     */
    public void showCloseButton() {
        try {
            if (destroyed) {
                return;
            }
            mraidView.closeButton.setVisibility(View.VISIBLE);
        } catch (Throwable throwable) {
            // ignored
        }
    }

    public void hideCloseButton() {
        try {
            if (destroyed) {
                return;
            }
            mraidView.closeButton.setVisibility(View.GONE);
        } catch (Throwable throwable) {
            // ignored
        }
    }

    @Override
    public void onLoaded(final MraidView mraidView) {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    /**
     * Cancels the pending timer first so the failure is reported now and not a second time when
     * the timer fires.
     */
    @Override
    public void onFailLoad() {
        Log.e("MWX2", "onFailLoad");

        stopFailTimer();
        onFailTimerFinished();
    }

    @Override
    public void onFailed(final MraidView mraidView) {
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    /**
     * An excessive URL X with a count of 12 is tracked as X&url_count=12, so X is expected to
     * already carry a query string.
     */
    protected void sendExcessiveURL(int urlCount, String excessiveURL) {
        try {
            if (excessiveSent) {
                return;
            }

            excessiveSent = true;

            if (excessiveURL != null && !excessiveURL.isEmpty()) {
                TrackerRequestHandler.track(excessiveURL + "&url_count=" + urlCount, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                        Log.d("MWX2", String.format(Locale.US, "X-Excessiveurl called %s successfully", excessiveURL));
                    }

                    @Override
                    public void processTrackerError(Throwable error) {
                        Log.d("MWX2", String.format(Locale.US, "X-Excessiveurl call to %s failed", excessiveURL));
                    }
                });
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onBridge(final MraidView mraidView, String bridge, Map<String, String> queryData) {
        if (destroyed) {
            return;
        }

        if (listener != null) {
            listener.onBridge(this, bridge, queryData);
        }
    }

    public final void destroy() {
        destroyed = true;
        stopTTLTimer();
        stopFailTimer();
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    /**
     * Zero or negative TTL means no expiry. Otherwise the view is unloaded after TTL ms; the
     * one-second ticks are unused, and the null check covers a view already destroyed.
     */
    void startTTLTimer(long TTL) {
        if (TTL <= 0) {
            ttlTimer = null;
            return;
        }

        ttlTimer = new CountDownTimer(TTL, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (mraidView != null) {
                    mraidView.unload();
                }
            }
        }.start();
    }

    public void stopTTLTimer() {
        try {
            if (ttlTimer != null) ttlTimer.cancel();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        ttlTimer = null;
    }

    /**
     * If countDown ms pass before stopFailTimer, runs the failure path and then clears the
     * reference.
     */
    void startFailTimer(long countDown) {
        failTimer = new CountDownTimer(countDown, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                onFailTimerFinished();
                failTimer = null;
            }
        }.start();
    }

    public void stopFailTimer() {
        try {
            if (failTimer != null) failTimer.cancel();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        failTimer = null;
    }

    /**
     * The web view load is stopped first, with errors ignored if the view is gone. The reason is
     * the view's failReason when set, else "Timeout"; a reason of "no fill" appends
     * &failreason=no%20fill.
     */
    private void onFailTimerFinished() {
        try {
            mraidView.webView.stopLoading();
        } catch (Throwable throwable) {
            // the view may already be gone
        }
        String failReason = "Timeout";

        if (mraidView != null && mraidView.failReason != null) {
            failReason = mraidView.failReason;
        }

        // Listener is told of the failure, with a possibly null view, before the tracker call is
        // made.
        onFailed(mraidView);

        if (failUrl != null && !failUrl.isEmpty()) {
            if (failReason != null) {
                failUrl = failUrl + "&failreason=" + Uri.encode(failReason);
            }

            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl called %s successfully", failUrl));
                }

                @Override
                public void processTrackerError(final Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl call to %s failed", failUrl));
                }
            });
        }
    }

    /**
     * Both getters need a live view and throw once destroy or onDestroy has cleared mraidView.
     */
    public WebView getWebView() {
        return mraidView.webView;
    }

    public ImageButton getCloseButton() {
        return mraidView.closeButton;
    }
}
