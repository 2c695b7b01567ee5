// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk 6.20.0, an AAR not served here):
// initialization, which succeeds, answered on the main looper. Set noFill to make every load answer no-fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {
    /** Stand-in switch: while true, every load is answered with AdError.NO_FILL. */
    public static volatile boolean noFill;

    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener l = listener;
            post(() -> {
                initialized = true;
                if (l != null) {
                    l.onInitialized(new InitResult(true, "Initialized"));
                }
            });
        }
    }
}
