// Stand-in for ironSource LevelPlay's banner bid request (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads.banner;

import android.content.Context;

import com.unity3d.ironsourceads.AdSize;

public class BannerAdRequest {
    final Context context;

    BannerAdRequest(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        /**
         * Keeps only the context; the real request keeps every argument.
         */
        public Builder(Context context, String instanceId, String adm, AdSize size) {
            this.context = context;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(context);
        }
    }
}
