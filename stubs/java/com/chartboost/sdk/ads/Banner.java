// Stand-in for Chartboost's banner (com.chartboost:chartboost-sdk, not served here): a real View.
// A cache is answered once on the main looper: cached, or "no ad found" while Chartboost.noFill is set.
// Show reports shown and the impression; detach takes the view out of its parent.
package com.chartboost.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Banner extends FrameLayout implements Ad {
    public enum BannerSize { STANDARD, LEADERBOARD }

    private final BannerCallback callback;
    private boolean cached;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        this.callback = callback;
    }

    public void cache() {
        cache(null);
    }

    public void cache(String bidResponse) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Chartboost.noFill) {
                callback.onAdLoaded(new CacheEvent(this), new CacheError(CacheError.Code.NO_AD_FOUND));
                return;
            }
            cached = true;
            callback.onAdLoaded(new CacheEvent(this), null);
        });
    }

    @Override
    public boolean isCached() {
        return cached;
    }

    @Override
    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cached) {
                callback.onAdShown(new ShowEvent(), new ShowError());
                return;
            }
            callback.onAdShown(new ShowEvent(), null);
            callback.onImpressionRecorded(new ImpressionEvent());
        });
    }

    public void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
