/*
 * Drives an inline MRAID banner. loadHtml builds an MraidView sized from the banner's layout
 * params, makes this controller its listener and loads the markup. The view's callbacks then place
 * it in the banner (onLoaded), move it into a full-screen overlay on the host activity and back
 * (onExpand, onClose), and route clicks to the store, a deep link or a browser (onOpen). A
 * touch-down on the web view sets allowClicks, and each passing expand or open uses it up.
 * forceFullScreen records the activity's window flags, action bars and system UI visibility in
 * screenStates before hiding them, and restoreOriginalScreenState puts them back and clears the
 * record.
 */
package com.cyreno.mwx2.internal.mraid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

public class MraidBannerViewController extends MraidViewController<MraidBannerListener> {

    /**
     * Set true only after every step of onExpand succeeds and reset by onClose. An exception
     * partway through an expand leaves it false, so a later close returns early.
     */
    private boolean expanded;
    /**
     * Armed by an ACTION_DOWN on the web view and cleared by the first onExpand or onOpen that
     * passes the check, so one press allows exactly one expand or click.
     */
    public boolean allowClicks;
    private Banner banner;
    /**
     * Receives the expanded, collapsed and clicked callbacks. setListener changes only this field.
     */
    private MraidBannerListener listener;
    private ViewGroup viewGroup;
    /**
     * The full-screen overlay added to the activity while expanded. onClose removes it from the
     * content frame and sets it back to null.
     */
    private FrameLayout expandedView;
    /**
     * Keyed by ScreenState.getValue(). A value is either the ScreenState constant itself, marking
     * that a state was on before expanding, or an Integer holding a saved visibility.
     */
    private SparseArray<Object> screenStates;
    /**
     * Handed to each MraidView as loadHtml creates it, so it must be set before loadHtml to take
     * effect.
     */
    private MWX2OMManager omManager = null;
    MWX2DeepLink deeplink;

    /**
     * "1" sends http and https clicks to an external ACTION_VIEW intent instead of MWXBrowser. The
     * setter turns null into "0".
     */
    private String mwxNativeBrowserClick;

    /**
     * Constructor
     * @param banner - MWX banner
     * @param applicationContext
     * @param listener - MraidBannerListener
     */
    public MraidBannerViewController(Banner banner, Context applicationContext, MraidBannerListener listener) {
        super(applicationContext, listener);
        // The banner's layout params later give the web view its initial frame size.
        this.banner = banner;
        this.listener = listener;
        screenStates = new SparseArray<>();
    }

    /**
     * Constructor
     * @param banner - MWX banner
     * @param viewGroup - holds banner
     * @param listener - MraidBannerListener
     */
    public MraidBannerViewController(Banner banner, ViewGroup viewGroup, MraidBannerListener listener) {
        // The context comes from the view group, and the Activity casts used for orientation,
        // expand and clicks rely on it.
        this(banner, viewGroup.getContext(), listener);
        this.viewGroup = viewGroup;
    }

    /**
     * Set the listener to output events out of the MRAID controller
     * @param listener - MraidBannerListener
     */
    public void setListener(MraidBannerListener listener) {
        this.listener = listener;
    }

    public void cleanup(AdResponse adResponse) {
        if (mraidView != null) {
            // Reports only when the count is strictly above the limit and a response exists. For
            // example, with a limit of 10, a count of 11 is reported and 10 is not.
            if (mraidView.sentURLCount > MWXSettings.excessiveURLCount && adResponse != null) {
                sendExcessiveURL(mraidView.sentURLCount, adResponse.getExcessiveUrl());
            }
        }
    }

    /**
     * Must be called before loadHtml, because the manager is passed to the MraidView constructor.
     */
    public void setOmManager (MWX2OMManager omManager) {
        this.omManager = omManager;
    }

    /**
     * Load HTML into the MRAID component from the banner response
     * @param html
     * @param baseUrl
     * @param failUrl
     * @param bannerTimeout - time after the banner is loaded to notify MWX of failure
     * @param omEnabled
     */
    @SuppressWarnings("deprecation")
    public void loadHtml(String html, String baseUrl, String failUrl, long bannerTimeout, boolean omEnabled) {
        try {
            if (destroyed)
                return;

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay();

            // If the banner has no layout params, the next line throws. The catch below swallows
            // it, so nothing loads.
            ViewGroup.LayoutParams params = banner.getLayoutParams();

            // The frame starts at the origin and uses the banner's layout width and height as
            // given. The view is created as an inline placement.
            mraidView = new MraidView(context, new Rect(0, 0, params.width, params.height), MraidPlacementType.INLINE, omManager);
            mraidView.setListener(this);
            // Returning false leaves the touch to the web view's normal handling. The listener
            // only arms allowClicks on press.
            mraidView.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        allowClicks = true;
                    }

                    return false;
                }
            });

            this.failUrl = failUrl;
            startFailTimer(bannerTimeout);

            if (omEnabled) {
                mraidView.webView.OMEnabled = true;
            } else {
                mraidView.webView.OMEnabled = false;
            }

            // Relative links in the markup resolve against baseUrl, and no history URL is given.
            mraidView.webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the banner's orientation based on the MRAID webview
     */
    public void updateOrientation() {
        try {
            if (destroyed)
                return;

            // A non-Activity context makes this cast throw, and the catch ends the method without
            // changing orientation.
            Activity activity = (Activity) context;
            if (activity == null || mraidView == null) {
                return;
            }

            boolean orientationLocked = MraidInterstitialActivity.getOrientationLocked(context);
            boolean allowOrientationChange = mraidView.allowOrientationChange;
            MraidOrientation forceOrientation = mraidView.forceOrientation;

            // The current orientation is kept when the user has locked rotation, or when the ad
            // neither allows changes nor forces one. For example, with auto-rotate on,
            // allowOrientationChange false and a forced orientation of NONE, the first branch
            // runs.
            if (orientationLocked || (!allowOrientationChange && forceOrientation == MraidOrientation.NONE)) {
                // Locked: keep the current screen orientation
                int screenOrientation = ActivityUtil.getScreenOrientation(context);
                // Each orientation maps to its sensor variant, so both portrait or both landscape
                // directions stay allowed. Unknown values fall back to sensor portrait.
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                }
            } else {
                // Not locked: follow the forced orientation, or open the sensor
                if (forceOrientation == MraidOrientation.PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (forceOrientation == MraidOrientation.LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    // Reached when changes are allowed and nothing is forced, which lets the
                    // activity rotate to any of the four directions.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaded(MraidView mraidView) {
        try {
            // Adds the controller's own mraidView field rather than the callback argument. The
            // banner is emptied first so it holds only this view.
            if (this.mraidView != null) {
                this.mraidView.setIsVisible(true);
                banner.removeAllViews();
                banner.addView(this.mraidView);
                super.onLoaded(mraidView);
            } else {
                Log.e("MWX2", "mraidView is null");
                super.onFailed(mraidView);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onReorient(MraidView mraidView) {
        if (destroyed)
            return;
        // Re-applies the view's current allowOrientationChange and forceOrientation to the host
        // activity.
        updateOrientation();
    }

    @Override
    public void onExpand(MraidView mraidView, Uri url) {
        try {
            if (destroyed)
                return;

            // An expand with no preceding touch is logged and ignored. Otherwise the flag is
            // consumed.
            if (!allowClicks) {
                Log.e("MWX2", "expand too soon");
                return;
            } else {
                allowClicks = false;
            }

            if (this.mraidView == null)
                return;

            this.mraidView.setState(MraidState.EXPANDED);

            // The view is detached from the banner so it can be added to the overlay, because a
            // view can have only one parent.
            banner.removeAllViews();
            this.mraidView.setIsVisible(true);

            updateOrientation();

            int screenOrientation = ActivityUtil.getScreenOrientation(context);
            // Tells the ad script the current rotation in degrees: portrait 0, landscape 90,
            // reverse landscape -90, reverse portrait 180, anything else 0. For example, landscape
            // injects mraid.orientation.set(90).
            switch (screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                    break;

                default:
                    this.mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;
            }

            // Saves the activity's screen state and then hides its bars, before the display is
            // measured.
            forceFullScreen();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();

            int screenWidth;
            int screenHeight;
            // Real metrics include the system bar areas, so the frame covers the whole physical
            // display. For example, a 1080x2400 display gives Rect(0, 0, 1080, 2400).
            display.getRealMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            this.mraidView.setFrame(new Rect(0, 0, screenWidth, screenHeight));

            expandedView = new ExpandView(context);

            expandedView.addView(this.mraidView);

            ((Activity) context).addContentView(expandedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            expanded = true;

            if (listener != null) {
                listener.onExpanded(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resize requests have no effect in this controller.
     */
    @Override
    public void onResize(MraidView mraidView) {
    }

    /**
     * Custom FrameLayout that resizes the MRAID webview to fill the screen
     * on configuration changes while it is expanded.
     */
    @SuppressLint("ViewConstructor")
    private class ExpandView extends FrameLayout {

        public ExpandView(Context context) {
            super(context);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Uses the controller's mraidView field, not a view passed in.
            if (destroyed) {
                return;
            }

            if (mraidView == null) {
                return;
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();

            int screenWidth;
            int screenHeight;

            // Re-reading the real metrics after a rotation swaps the frame's sides. For example,
            // 1080x2400 becomes 2400x1080.
            display.getRealMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            mraidView.setFrame(new Rect(0, 0, screenWidth, screenHeight));
        }
    }

    @Override
    public void onClose(MraidView mraidView) {
        try {
            if (destroyed)
                return;

            // Only an expanded banner can be closed. On an inline banner this callback does
            // nothing.
            if (!expanded) {
                return;
            }

            // clear out the current view
            if (expandedView != null) {
                expandedView.removeAllViews();

                // Remove front view from activity
                ((FrameLayout)((Activity)context).findViewById(android.R.id.content)).removeView(expandedView);
                expandedView = null;
            }

            restoreOriginalScreenState();

            // The view is re-added only when it has no parent, which avoids adding a view that is
            // still attached elsewhere.
            if (this.mraidView != null && this.mraidView.getParent() == null) {
                banner.addView(this.mraidView);
            }

            expanded = false;

            if (listener != null) {
                listener.onCollapsed(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(MraidView mraidView, Uri uri) {
        if (destroyed)
            return;

        Activity activity = (Activity) context;

        // A click with no preceding touch is logged and dropped. Otherwise one touch allows one
        // click.
        if (!allowClicks) {
            Log.e("MWX2", "banner click too soon");
            return;
        } else {
            allowClicks = false;
        }

        if (listener != null) {
            // The click is reported before the activity check, so it is counted even when nothing
            // is opened.
            listener.onClicked(this);
        }

        if (activity == null) {
            return;
        }

        try {
            // Routing is tried in this order: Play store URLs, the case-insensitive "deeplink+"
            // scheme, the exact "mopubnativebrowser" scheme, then the external-versus-in-app
            // choice for everything else.
            if (IntentUtil.isGooglePlayUrl(uri.toString())) {
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(in);
            } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("deeplink+")) {
                // Deep-link errors are caught here, so they do not fall through to the other
                // routes.
                try {
                    deeplink = new MWX2DeepLink(activity, uri);
                    deeplink.open();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (uri.getScheme() != null && uri.getScheme().equals("mopubnativebrowser")) {
                // mopub native browser click
                String mopubBrowserClickUrl = uri.getQueryParameter("url");
                // The target address is taken from the url query parameter and decoded before it
                // is parsed and opened externally.
                mopubBrowserClickUrl = Uri.decode(mopubBrowserClickUrl);

                Intent mopubBrowserClick = new Intent(Intent.ACTION_VIEW, Uri.parse(mopubBrowserClickUrl));
                activity.startActivity(mopubBrowserClick);
            } else if ( (this.mwxNativeBrowserClick != null && this.mwxNativeBrowserClick.equals("1")) ||
                    ! (uri.getScheme().toLowerCase(Locale.US).startsWith("http"))) {
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(in);
            } else {
                MWXBrowser.open(activity, uri.toString());
                // The in-app browser opens with no transition animation.
                activity.overridePendingTransition(0, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void forceFullScreen() {
        try {
            if (destroyed)
                return;

            Activity activity = ((Activity) context);
            // Cleared when a support action bar exists, so the title bar is hidden only when
            // neither kind of action bar is present.
            boolean setTitleBar = true;

            // only fullscreen
            int flags = activity.getWindow().getAttributes().flags;

            // Only states that were on are recorded, because restore treats a present key as "was
            // on".
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                screenStates.put(ScreenState.FULL_SCREEN_FLAG.getValue(), ScreenState.FULL_SCREEN_FLAG);
            }
            if ((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0) {
                screenStates.put(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue(), ScreenState.FORCE_NOT_FULLSCREEN_FLAG);
            }

            // action bar
            ActionBar actionBar = activity.getActionBar();
            // The bar is hidden in every case, but it is recorded only when it was showing, so
            // restore does not show a bar that was hidden before.
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    screenStates.put(ScreenState.ACTION_BAR_ENABLED.getValue(), ScreenState.ACTION_BAR_ENABLED);
                }

                actionBar.hide();
            }

            // support action bar
            androidx.appcompat.app.ActionBar supportActionBar = null;
            if (activity instanceof  AppCompatActivity) {
                supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            }

            if (supportActionBar != null) {
                if (supportActionBar.isShowing()) {
                    screenStates.put(ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue(), ScreenState.SUPPORT_ACTION_BAR_ENABLED);
                }

                supportActionBar.hide();
                setTitleBar = false;
            }


            // title bar, only when there is no action bar of either kind
            if (actionBar == null && setTitleBar) {

                View decorView = null;
                try {
                    // The title bar is taken as the parent of the android.R.id.title view. When
                    // that view is absent, the lookup throws NullPointerException and nothing is
                    // hidden.
                    decorView = (View) activity.findViewById(android.R.id.title).getParent();
                } catch(NullPointerException e) {
                    // this is OK, we couldn't find it
                }

                if (decorView != null) {
                    screenStates.put(ScreenState.TITLE_BAR_ENABLED.getValue(), decorView.getVisibility());
                    decorView.setVisibility(View.GONE);
                }
            }

            // remember the system ui visibility to restore it later
            int visibility = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
            // The previous system UI flags are saved as an Integer before they are overwritten
            // below.
            screenStates.put(ScreenState.SYSTEM_UI_VISIBILITY.getValue(), visibility);

            // hide the status bar
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // immersive full screen without navigation bar
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void restoreOriginalScreenState() {
        if (destroyed)
            return;

        Activity activity = (Activity) context;

        // screen states
        if (screenStates.indexOfKey(ScreenState.FULL_SCREEN_FLAG.getValue()) < 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (screenStates.indexOfKey(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue()) >= 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // action bar
        if (screenStates.indexOfKey(ScreenState.ACTION_BAR_ENABLED.getValue()) >= 0) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        // support action bar
        if (screenStates.indexOfKey((ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue())) >= 0) {
            // This key is stored only when the activity was an AppCompatActivity, so the cast
            // follows the save path.
            androidx.appcompat.app.ActionBar supportActionBar =
                    ((AppCompatActivity) activity).getSupportActionBar();

            if (supportActionBar != null) {
                supportActionBar.show();
            }

        }

        // system ui visibility
        if (screenStates.indexOfKey(ScreenState.SYSTEM_UI_VISIBILITY.getValue()) >=0) {
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(
                    (Integer) screenStates.get(ScreenState.SYSTEM_UI_VISIBILITY.getValue()));
        }

        // Clearing the record makes the next expand start with an empty record.
        screenStates.clear();
    }

    public void setMwxNativeBrowserClick(String sendClick) {
        this.mwxNativeBrowserClick = sendClick;

        // Any value other than "1", including the "0" substituted here, keeps http clicks in
        // MWXBrowser.
        if (this.mwxNativeBrowserClick == null)
            this.mwxNativeBrowserClick = "0";
    }

    /**
     * Expiry has no effect in this controller.
     */
    @Override
    public void onAdExpired(MraidView mraidView) {

    }
}
