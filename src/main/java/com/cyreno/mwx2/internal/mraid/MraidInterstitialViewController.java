/*
 * Runs a full-screen MRAID interstitial. The constructor builds an MraidView sized to the real
 * display. loadHtml starts the fail and TTL timers and loads the creative. show either launches
 * MraidInterstitialActivity, handing this controller over through MraidData, or only notifies the
 * listener when a ViewGroup was supplied. The activity then calls onCreate,
 * onConfigurationChanged, onWindowFocusChanged, onBackPressed and onDestroy, while the view
 * reports MRAID events through onOpen, onClose and onReorient. The activity field is set only in
 * onCreate, so orientation updates, URL launches and finishing the activity do nothing before that
 * call; onDestroy clears both activity and mraidView.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

import static android.content.Intent.ACTION_VIEW;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class MraidInterstitialViewController extends MraidViewController<MraidInterstitialListener> {

    /**
     * Host activity, set in onCreate even when that call returns false, and cleared in onDestroy;
     * while null, onOpen and updateOrientation skip their work.
     */
    private Activity activity;
    private MraidInterstitialListener listener;
    private ViewGroup viewGroup;
    public boolean rewarded;

    /**
     * Lifetime in milliseconds passed to startTTLTimer on each loadHtml; zero or negative starts
     * no expiry timer.
     */
    public long TTL;
    /**
     * Wall-clock time in milliseconds before which onBackPressed ignores the back key; computed in
     * show.
     */
    private long backTime;
    /**
     * Null until setMwxNativeBrowserClick is called; the exact value "1" sends ordinary link
     * clicks to an external ACTION_VIEW handler instead of MWXBrowser.
     */
    private String mwxNativeBrowserClick;
    /**
     * Holds the handler created for the most recent deeplink+ URL in onOpen.
     */
    MWX2DeepLink deeplink;

    public MraidInterstitialViewController(ViewGroup viewGroup, MraidInterstitialListener listener, MWX2OMManager OMManager, long TTL) {
        // Builds with the application context of the ViewGroup, then stores the ViewGroup; a
        // non-null viewGroup makes show skip launching the activity.
        this(viewGroup.getContext().getApplicationContext(), listener, OMManager, TTL);

        this.viewGroup = viewGroup;
    }

    public MraidInterstitialViewController(final Context context,
                                           final MraidInterstitialListener listener, MWX2OMManager OMManager, long TTL) {
        super(context, listener);

        this.listener = listener;
        this.TTL = TTL;

        // Real metrics include the system bar areas, so a 1080 by 2400 panel gives an initial
        // frame of Rect(0, 0, 1080, 2400).
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        mraidView = new MraidView(context, new Rect(0, 0, displayMetrics.widthPixels,
                displayMetrics.heightPixels), MraidPlacementType.INTERSTITIAL, OMManager);

        // Routes MraidView events to the MraidViewListener callbacks below and in the base class.
        mraidView.setListener(this);
    }

    /**
     * Reports only when the view has sent more URLs than MWXSettings.excessiveURLCount: with a
     * limit of 10, a count of 11 reports and 10 does not. sendExcessiveURL then sends at most once
     * per controller.
     */
    public void cleanup(AdResponse response) {
        if (mraidView != null && mraidView.sentURLCount > MWXSettings.excessiveURLCount && response != null) {
            sendExcessiveURL(mraidView.sentURLCount, response.getExcessiveUrl());
        }
    }

    public void setListener(MraidInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * failUrl must be stored before the fail timer starts, because the timer's finish handler
     * reads it. The TTL timer counts from load, not from show. Errors are only printed, so a
     * failed load still ends in onFailed through the running fail timer.
     */
    public void loadHtml(String html, String baseUrl, String failurl, long timeout, boolean preCacheRequired, boolean OMEnabled) {
        try {
            failUrl = failurl;
            startFailTimer(timeout);

            startTTLTimer(TTL);

            // Changes show's back-key lockout to a fixed 5000 ms.
            mraidView.preCacheRequired = preCacheRequired;
            try {
                if (OMEnabled) mraidView.webView.OMEnabled = true;
                else mraidView.webView.OMEnabled = false;

                // Loads the markup as UTF-8 text/html so that relative URLs in the creative
                // resolve against baseUrl.
                mraidView.webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Back-key lockout is 5000 ms when pre-caching is required, otherwise mraidView.mwxDelay
     * seconds in ms (mwxDelay 3 gives 3000), and 0 once the view is gone. onShow fires before any
     * activity launch.
     */
    public void show() {
        long mwxDelay = 0;

        if (null != mraidView) {
            if (mraidView.preCacheRequired == true) {
                mwxDelay = 5000;
            } else {
                mwxDelay = mraidView.mwxDelay * 1000L;
            }
        }
        backTime = System.currentTimeMillis() + mwxDelay;
        if (listener != null) {
            listener.onShow(this);
        }

        if (viewGroup == null) {
            Intent intent = new Intent(context, MraidInterstitialActivity.class);
            // NEW_TASK lets startActivity run when context is not an activity, such as an
            // application context.
            intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            // The extra carries the value MraidData returns for this controller, so the activity
            // can look it up; onDestroy removes the entry.
            intent.putExtra("interstitial", MraidData.getInstance().set(this));
            context.startActivity(intent);
        }
    }

    /**
     * Unlocked, with changes allowed or an orientation forced: forced portrait or landscape gets
     * that orientation's sensor variant, no forcing gets full sensor. Otherwise the current
     * orientation is pinned to its sensor variant: reverse landscape stays landscape, and
     * everything else, including reverse portrait, becomes sensor portrait.
     */
    public void updateOrientation() {
        try {
            if (activity != null) {
                final boolean isOrientationLocked = MraidInterstitialActivity.getOrientationLocked(activity);
                boolean allowOrientationChange = mraidView.allowOrientationChange;

                MraidOrientation forceOrientation = mraidView.forceOrientation;
                if (!isOrientationLocked && (allowOrientationChange || (forceOrientation != MraidOrientation.NONE))) {
                    if (forceOrientation == MraidOrientation.PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (forceOrientation == MraidOrientation.LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                } else {
                    final int screenOrientation = ActivityUtil.getScreenOrientation(activity);

                    switch (screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;
                        default:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /*
     * MraidViewListener implementation
     */

    @Override
    public void onExpand(final MraidView mraidView, final Uri url) {
        // ignore
    }

    /**
     * Re-applies the orientation rules when the creative changes its orientation properties.
     */
    @Override
    public void onReorient(final MraidView mraidView) {
        updateOrientation();
    }

    @Override
    public void onResize(final MraidView mraidView) {
        // ignore
    }

    /**
     * Fires onDismiss, then finishes the host only when it is MraidInterstitialActivity; in the
     * ViewGroup path nothing is finished.
     */
    @Override
    public void onClose(final MraidView mraidView) {
        if (listener != null) {
            listener.onDismiss(this);
        }
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            activity.finish();
        }
    }

    /**
     * A click is reported even from a hidden ad, which is only logged, and the view is marked
     * hidden before anything is launched.
     */
    @Override
    public void onOpen(final MraidView mraidView, final Uri url) {
        if (!mraidView.isVisible) {
            Log.e("MWX2", "attempt URL open from non visible ad");
        }

        if (listener != null) {
            listener.onClick(this);
        }

        try {
            if (activity != null) {
                if (this.mraidView != null) {
                    this.mraidView.setIsVisible(false);
                }

                // Branch order decides the target. Store URLs, deeplink+ URLs, the native-browser
                // scheme (whose decoded url parameter is opened), the "1" setting, and schemes not
                // starting with http or intent such as tel: each get their own handling. Only
                // http, https and intent URLs reach MWXBrowser.
                if (IntentUtil.isGooglePlayUrl(url.toString())) {
                    activity.startActivity(new Intent(ACTION_VIEW, url));
                } else if (url.getScheme() != null && url.getScheme().equalsIgnoreCase("deeplink+")) {
                    try {
                        deeplink = new MWX2DeepLink(activity, url);
                        deeplink.open();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (url.getScheme() != null && url.getScheme().equals("mopubnativebrowser")) {
                    String urlString = Uri.decode(url.getQueryParameter("url"));

                    activity.startActivity(new Intent(ACTION_VIEW, Uri.parse(urlString)));
                } else if (mwxNativeBrowserClick != null && mwxNativeBrowserClick.equals("1")) {
                    activity.startActivity(new Intent(ACTION_VIEW, url));
                } else if (!url.getScheme().toLowerCase(Locale.US).startsWith("http") && !url.getScheme().toLowerCase(Locale.US).startsWith("intent")) {
                    activity.startActivity(new Intent(ACTION_VIEW, url));
                } else {
                    MWXBrowser.open(activity, url.toString());
                    // Zero animation resources make the in-app browser appear without a
                    // transition.
                    activity.overridePendingTransition(0, 0);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onAdExpired(final MraidView mraidView) {
        if (listener != null) {
            listener.onExpired(this);
        }
    }

    /**
     * A null value is stored as "0", so onOpen never compares against null after this call.
     */
    public void setMwxNativeBrowserClick(String nativeBrowserClick) {
        mwxNativeBrowserClick = nativeBrowserClick;

        if (mwxNativeBrowserClick == null) {
            mwxNativeBrowserClick = "0";
        }
    }

    /**
     * Returns true only when the host is MraidInterstitialActivity and a view exists; it returns
     * false otherwise or on any exception. The no-title feature is requested before
     * setContentView, which the window requires. The sequence is: apply orientation, reset the
     * frame to real display size, send the rotation to the creative, mark visible, then fire
     * onShown.
     */
    public boolean onCreate(Activity activity) {
        this.activity = activity;
        try {
            if (activity != null && activity instanceof MraidInterstitialActivity) {
                if (mraidView != null) {
                    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // On P and later the content extends into display cutouts on the short edges.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                    activity.setContentView(mraidView);

                    updateOrientation();

                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getRealMetrics(displayMetrics);

                    mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
                    final int screenOrientation = ActivityUtil.getScreenOrientation(activity);

                    // Rotation sent to the creative in degrees: landscape 90, reverse portrait
                    // 180, reverse landscape -90, anything else 0.
                    switch (screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                            break;
                        default:
                            mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                            break;
                    }
                    mraidView.setIsVisible(true);
                    if (listener != null) {
                        listener.onShown(this);
                    }
                    return true;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the MraidData entry made in show, fires onDismiss then onDismissed, and releases the
     * references to activity and view.
     */
    public void onDestroy(Activity activity) {
        MraidData.getInstance().remove(this);
        if (listener != null) {
            listener.onDismiss(this);
            listener.onDismissed(this);
        }
        this.activity = null;
        this.mraidView = null;
    }

    /**
     * Does nothing after onDestroy has cleared the view. Sends the new rotation, using the same
     * degree mapping as onCreate, and then resizes the frame to the real metrics, whose width and
     * height swap on rotation.
     */
    public void onConfigurationChanged(Activity activity, Configuration configuration) {
        try {
            if (mraidView == null) {
                return;
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            final int screenOrientation = ActivityUtil.getScreenOrientation(activity);

            switch (screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                    break;
                default:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;
            }
            mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Back is ignored until backTime. For example, show at time t with mwxDelay 3 blocks back
     * until t plus 3000 ms; after that only MraidInterstitialActivity is finished.
     */
    void onBackPressed(Activity activity) {
        if (mraidView == null) {
            return;
        }
        if (System.currentTimeMillis() < backTime) {
            return;
        } else {
            if (activity != null && activity instanceof MraidInterstitialActivity) {
                activity.finish();
            }
        }
    }

    /**
     * Keeps the interstitial activity full screen with immersive system UI.
     */
    void onWindowFocusChanged() {
        // Each call sets the flags again, so repeated focus changes keep the bars hidden;
        // IMMERSIVE_STICKY lets a swipe reveal them only temporarily.
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }
}
