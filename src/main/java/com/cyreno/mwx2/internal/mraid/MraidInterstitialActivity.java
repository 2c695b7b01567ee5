/*
 * Hosts a full-screen MRAID interstitial. onCreate looks up its controller by the "interstitial"
 * int extra in the shared MraidData registry, and finishes when the controller is missing, refuses
 * creation or throws. Resume, destroy, configuration change, back and window focus events are
 * passed on to that controller, with exceptions only printed. The activity also provides the
 * rotation-lock check used by the banner controller.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Activity used for the main MRAID interstitial.
 */
public class MraidInterstitialActivity extends Activity {

    private boolean paused;
    private MraidInterstitialViewController interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework restores no view state when
        // the activity is recreated.
        super.onCreate(null);

        // A missing extra falls back to key 0.
        interstitial = (MraidInterstitialViewController) MraidData.getInstance().get(getIntent().getIntExtra("interstitial", 0));

        if (interstitial != null) {
            try {
                if (!interstitial.onCreate(this)) {
                    Log.d("MWX2", "failure to create activity");
                    finish();
                }
            } catch(Throwable e) {
                e.printStackTrace();
                finish();
            }
        } else {
            // abort early
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Visibility is restored only when resuming after a pause, not on the first resume.
        if (paused && interstitial != null && interstitial.mraidView != null) {
            interstitial.mraidView.setIsVisible(true);
        }

        paused = false;
    }

    /**
     * returns true if screen orientation is locked, false otherwise
     *
     * @param context Context
     */
    static boolean getOrientationLocked(Context context) {
        try {
            // Auto-rotate is on only when the setting is 1. Any other value, or the default of 0
            // when it is absent, counts as locked, and an error also returns locked.
            return (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1);
        } catch(Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (interstitial != null) {
            // The controller is notified before the reference is dropped.
            interstitial.onDestroy(this);
        }

        interstitial = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            if (interstitial != null) {
                interstitial.onConfigurationChanged(this, newConfig);
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // back is ignored for rewarded ads
        try {
            // Rewarded interstitials ignore back. Because super is never called, back never
            // finishes the activity by default and any closing is left to the controller.
            if (interstitial != null && !interstitial.rewarded) {
                interstitial.onBackPressed(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (interstitial != null) {
                interstitial.onWindowFocusChanged();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
