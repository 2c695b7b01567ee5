/*
 * Shows an MRAID ad creative in a WebView inside a FrameLayout, with a draggable close button
 * drawn above it. The constructor injects an MRAID JavaScript bridge from a raw resource. It then
 * pushes the initial state, placement, sizes and properties into that bridge through setters, each
 * of which injects a mraid._set… call and mirrors the value into a field. The page answers by
 * navigating to mraid:, mwx: or mopub: URLs, which the WebViewClient intercepts and turns into
 * commands (load, expand, resize, close, open), OM video events or MraidViewListener callbacks.
 * The state field decides which transitions are allowed, and after destroy the destroyed flag
 * makes most methods return at once.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.WebView;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MraidView extends FrameLayout {
    /**
     * Static, so it applies to every view built while it is true. It turns on WebView contents
     * debugging, calls mraid._setDebug(1) after the bridge loads, and enables the extra logging of
     * load errors, received and ignored URLs, and refused expands.
     */
    public static boolean MRAIDDEBUG = false;

    /**
     * Cleared by destroy. The render-process-gone handler passes it to listener.onFailed, and it
     * only gets that far while destroyed is still false.
     */
    private MraidView instance = this;

    /**
     * Set only by destroy and never reset in this class. Nearly every method checks it first, so
     * no script is injected and no listener is called once teardown has begun.
     */
    private boolean destroyed;

    private MraidPlacementType placementType;
    private StateListDrawable closeButtonStateListDrawables;
    ImageButton closeButton;
    /**
     * Nulled when its render process dies or in the delayed runnable destroy posts. Both inject
     * and setFrame test for null before using it.
     */
    WebView webView;
    private MraidViewListener listener;
    private MWX2OMManager omManager;

    /**
     * Current MRAID state, pushed to the page by setState. This class moves it from LOADING to
     * DEFAULT on load, to RESIZED on resize, and to HIDDEN or back to DEFAULT on close. Expand,
     * resize, close and unload all branch on it.
     */
    private MraidState state;

    /**
     * Top margin in pixels for the TOP_LEFT and TOP_RIGHT close positions. It is computed lazily
     * as 40 dp the first time the button is laid out, and set to 75 if that conversion returns 0.
     */
    private int closeOffset;

    /**
     * Positions and sizes are kept in density-independent units, because setFrame divides pixels
     * by density before storing them. This one is set only by the first setFrame and then kept.
     */
    private Rect defaultPosition;
    /**
     * The ad's own rectangle in dp. It is replaced by every setFrame and by resize.
     * updateCloseButton and fireSizeChange dereference it, so it must be set before either runs.
     */
    private Rect currentPosition;
    /**
     * setFrame resets this to the whole screen. An expandProperties command may then overwrite it
     * with the page-supplied width and height, without telling the page.
     */
    private Rect expandSize;
    private Rect maxSize;
    private Rect screenSize;
    /**
     * An offset and size relative to currentPosition, not absolute. setFrame resets it to the
     * whole screen, and resizeProperties replaces it only when all four numbers parse.
     */
    private Rect resizePosition;

    /**
     * Chooses the margins updateCloseButton gives the close button. The constructor starts it at
     * TOP_RIGHT, and resizeProperties changes it only when the value is recognised.
     */
    private MraidButtonPosition customClosePosition;
    private boolean allowOffscreen;

    /**
     * Updated by the orientationProperties command, which is followed by listener.onReorient.
     * Unrecognised values leave both fields as they were.
     */
    boolean allowOrientationChange;
    MraidOrientation forceOrientation;

    private boolean supportsInlineVideo;

    /**
     * When true, updateCloseButton hides the built-in button unless the ad is expanded. The
     * delayed reveal also re-checks it and stays hidden.
     */
    private boolean useCustomClose;
    /**
     * Viewability as last reported through setIsVisible. Expand is refused while it is false. It
     * also decides whether unload and a lost render process close the ad or report a failure.
     */
    boolean isVisible;

    /**
     * Makes sure the delayed reveal of the close button is scheduled at most once per view, even
     * if visibility toggles again and again.
     */
    private boolean showDelayed;
    /**
     * Seconds to wait before the close button appears, read once from settings when the view is
     * built. A value of 0 lets updateCloseButton show the button at once.
     */
    protected int mwxDelay;
    /**
     * When true, the mraid "load" command no longer finishes loading; a mwx URL containing
     * "precachecomplete" does instead. It also gates all mwx/mopub URL handling and lets
     * expandProperties set useCustomClose whatever the MRAID version.
     */
    protected boolean preCacheRequired;
    /**
     * Makes sure AD_STARTED goes to the OM manager once. A resume that arrives before any start is
     * reported as the start.
     */
    private boolean omStart;

    /**
     * Incremented for every request shouldInterceptRequest sees, including those answered locally
     * with empty or asset responses.
     */
    public int sentURLCount;

    /**
     * Latest error text. WebView load errors and elog messages overwrite it, while a failload URL
     * fills it only when it is still null.
     */
    protected String failReason;
    /**
     * Latched by the first close of an ad neither expanded nor resized, and never cleared.
     */
    private boolean closed;

    protected boolean companionDisplaying;

//---------------------------------------------------------------------------------------------------------

    MraidView(Context context, 
              Rect frame, 
              MraidPlacementType placementType,
              MWX2OMManager omManager) {
        // The layout setup below must come before setFrame at the end. setFrame casts both
        // getLayoutParams() results to FrameLayout.LayoutParams and edits them in place.
        super(context);

        this.placementType = placementType;

        this.omManager = omManager;

        // Read once at construction, so later changes to the setting do not affect an existing
        // view.
        this.mwxDelay = MWXSettings.getMWXDelay();

        this.setPadding(0, 0, 0, 0);

        // Zero-size placeholders that give setFrame a FrameLayout.LayoutParams to fill with the
        // real margins and size.
        this.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.setBackgroundColor(Color.BLACK);

        // This is the package's own WebView subclass, which supplies the inject method every
        // bridge call goes through.
        webView = new WebView(getContext());

        // setWebContentsDebuggingEnabled is a static WebView switch and affects every WebView in
        // the process, not just this one.
        if (MRAIDDEBUG)
            WebView.setWebContentsDebuggingEnabled(true);

        webView.setScrollContainer(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(buildWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // The bridge, the injected listeners and the ad itself all run as script, so nothing here
        // works without JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        // Lets an https page load http subresources. The catch covers platforms where the call is
        // not available, and the WebView then keeps its default mode.
        try {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } catch (Throwable e) {
            // don't care
        }


        // A transparent WebView lets this layout's black background show through any part of the
        // ad that does not paint.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // Added before the close button, so the button draws on top of the web content.
        this.addView(webView);

        // Unpressed state shows the cancel drawable and pressed state shows cancel_white. The
        // touch listener also sets the state by hand while dragging.
        closeButtonStateListDrawables = new StateListDrawable();

        closeButtonStateListDrawables.addState(new int[]{-android.R.attr.state_pressed},
                getResources().getDrawable(R.drawable.cancel));

        closeButtonStateListDrawables.addState(new int[]{android.R.attr.state_pressed},
                getResources().getDrawable(R.drawable.cancel_white));

        closeButton = new ImageButton(getContext());

        closeButton.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Lets the close button be dragged around; taps still reach the click listener
        closeButton.setOnTouchListener(new OnTouchListener() {
            // lastTouchX/Y hold the finger's position inside the button at press time. downX/downY
            // hold where the button itself was, so ACTION_UP can measure the total drag.
            private static final int INVALID_POINTER_ID = -1;
            private float lastTouchX;
            private float lastTouchY;
            private int activePointerId = INVALID_POINTER_ID;
            private boolean moved = false;
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // The masked action separates a second finger lifting (ACTION_POINTER_UP) from the
                // last finger lifting (ACTION_UP).
                final int action = ev.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {

                        int pointerIndex = ev.getActionIndex();
                        final float x = ev.getX();
                        final float y = ev.getY();

                        lastTouchX = x;
                        lastTouchY = y;

                        // Tracks the first finger; moves follow this pointer id until it lifts.
                        activePointerId = ev.getPointerId(0);

                        // Shows the pressed icon right away, before the ImageButton's own press
                        // handling runs.
                        closeButtonStateListDrawables.setState(
                                new int[]{android.R.attr.state_pressed});

                        moved = false;
                        // Records the view's own position rather than touch coordinates, because
                        // touch coordinates are relative to the button, which moves as it is
                        // dragged.
                        downX = v.getX();
                        downY = v.getY();

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // As an example, with a touch slop of 24 px, a release 30 px from the
                        // start becomes ACTION_CANCEL and no click fires, while one 5 px away
                        // stays ACTION_UP and clicks. The event is rewritten rather than consumed
                        // because returning false below passes this same event on to the button.
                        activePointerId = INVALID_POINTER_ID;

                        // A drag past the touch slop only moves the button; a tap that jitters
                        // still clicks.
                        if (moved && Math.hypot(v.getX() - downX, v.getY() - downY)
                                > ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        int pointerIndex = ev.getActionIndex();
                        final int pointerId = ev.getPointerId(pointerIndex);

                        // When the tracked finger lifts while another remains, tracking moves to
                        // the other of the first two pointers. Its position is taken as the new
                        // reference so the button does not jump.
                        if (pointerId == activePointerId) {
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            lastTouchX = ev.getX(newPointerIndex);
                            lastTouchY = ev.getY(newPointerIndex);

                            activePointerId = ev.getPointerId(newPointerIndex);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        final int pointerIndex = ev.findPointerIndex(activePointerId);

                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);

                        // getX/getY are relative to the button, and the button moves by the same
                        // delta each time. The finger therefore keeps returning to the press point
                        // inside the button, so comparing with the press point gives the
                        // increment. For example, press at 10, finger moves 5 px, getX reads 15,
                        // dx is 5, the button shifts 5, and the next event reads 10 again.
                        float dx = x - lastTouchX;
                        float dy = y - lastTouchY;

                        if (dx != 0 || dy != 0) {
                            moved = true;

                            // Once the button is dragged, the unpressed icon comes back so it does
                            // not look pressed while moving.
                            closeButtonStateListDrawables.setState(
                                    new int[]{-android.R.attr.state_pressed});
                        }

                        v.setX(v.getX() + dx);
                        v.setY(v.getY() + dy);
                        v.invalidate();

                        // Consuming move events keeps the ImageButton from handling them itself.
                        return true;

                    }

                    case MotionEvent.ACTION_CANCEL: {
                        activePointerId = INVALID_POINTER_ID;
                        break;
                    }
                }

                // Returning false for down, up and cancel lets the ImageButton process them, which
                // is how a tap reaches the OnClickListener.
                return false;
            }
        });

        // A tap closes through the same close() path as the page's mraid close command.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    close();
            }
        });

        // Added last so it sits above the WebView.
        this.addView(closeButton);

        String mraidSource = "";

        try {
            // mraidjs is the default bridge; mraidjs30 is used when settings name MRAID "3.0".
            int rawResID = R.raw.mraidjs;

            if (MWXSettings.activeMRAID.equals("3.0"))
                rawResID = R.raw.mraidjs30;

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(getContext().getResources().openRawResource(rawResID)));

            StringBuilder stringBuilder = new StringBuilder();
            String strLine = "";

            // readLine drops line terminators, so "\n" is put back to stop a // comment in the
            // script from running into the next line.
            while ((strLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(strLine + "\n");
            }

            mraidSource = stringBuilder.toString();

            // Must be injected before the calls below, which all invoke functions on the mraid
            // object this script defines. A loading failure is caught (and logged only in debug),
            // and construction carries on.
            inject(mraidSource);

        } catch (Throwable e) {
            if (MRAIDDEBUG)
                Log.e("MWX2", "Exception loading mraidjs: "
                        + e.getLocalizedMessage());
        }

        if (MRAIDDEBUG) {
            setDebug();
        }

        // Each setter injects its value into the page and stores it in a field.
        // setIsVisible(false) also fires viewableChange and an exposure change with a zero
        // rectangle, since currentPosition is still null.
        setState(MraidState.LOADING);
        setIsVisible(false);
        // These must come before setFrame, because setFrame calls updateCloseButton, which reads
        // useCustomClose and switches on customClosePosition.
        setUseCustomClose(false);
        setAllowOrientationChange(true);
        setForceOrientation(MraidOrientation.NONE);
        setCustomClosePosition(MraidButtonPosition.TOP_RIGHT);
        setAllowOffscreen(true);
        setSupportsInlineVideo(true);

        setPlacementType(placementType);

        // Supplies the first currentPosition and defaultPosition, and lays out the close button.
        setFrame(frame);

        // Forwards the page's window load event to the bridge's _call("load"). The mraid "load"
        // command handled in shouldOverrideUrlLoading is what ends LOADING when precache is not
        // required.
        inject("window.addEventListener(\"load\", function () { mraid._call(\"load\"); });");

        // Sends uncaught page errors, with their source file, to mraid.elog. The elog command logs
        // them and stores the message in failReason.
        inject("window.addEventListener(\"error\", function (event) { mraid.elog(\"error=\" + event.message + \" source=\" + event.filename); });");

        // Replaces window.orientation with a getter that returns a value set through
        // mraid.orientation.set. That setter also dispatches an orientationchange event. The value
        // starts at 0.
        inject("(function () { var orientationOverride = 0; mraid.orientation = {}; mraid.orientation.set = function (orientation) { orientationOverride = orientation; window.dispatchEvent(new Event(\"orientationchange\")); }; window.__defineGetter__(\"orientation\", function () { return orientationOverride; }); })();");
    }

    //---------------------------------------------------------------------------------------------------------
    void setListener(MraidViewListener listener) {
        // May be null. Every call to the listener in this class checks for null first.
        this.listener = listener;
    }

    //---------------------------------------------------------------------------------------------------------
    public void inject(String jscode) {
        // Does nothing after destroy or once webView has been nulled. Exceptions are printed and
        // swallowed, so a failed script push never aborts the caller's own updates.
        try {
            if (destroyed)
                return;

            if (webView != null)
                webView.inject(jscode);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void dispatchOrientationChange() {
        if (destroyed)
            return;

        // Builds a DeviceOrientationEvent named "orientationchange" that neither bubbles nor can
        // be cancelled, and dispatches it on window. loadCommand calls this once loading
        // completes.
        String jscode = "var event = document.createEvent('DeviceOrientationEvent');";
        jscode += "event.initEvent('orientationchange', false, false); ";
        jscode += "window.dispatchEvent(event);";
        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    private int convertDipToPx(int dip) {
        // For example, 40 dp at density 2.625 gives 105.0 and returns 105 after truncation. It
        // returns 0 on any exception, which updateCloseButton treats as a cue to use its fallback.
        try {
            float px = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources()
                            .getDisplayMetrics());

            return (int) px;

        } catch (Throwable e) {
            return 0;
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void updateCloseButton() {
        if (destroyed)
            return;

        // The built-in button is managed only for interstitials or an expanded ad; in every other
        // case it is set to GONE at the end.
        if (placementType == MraidPlacementType.INTERSTITIAL
                || state == MraidState.EXPANDED) {

            // getRealMetrics covers the full display including system bars, matching the metrics
            // setFrame used to build currentPosition.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();

            display.getRealMetrics(dm);

            float density = dm.density;

            // currentPosition is in dp, so multiplying by density returns to pixels, rounded up.
            // For example, 412 dp × 2.625 = 1081.5, which becomes 1082 px.
            int widthp = (int)Math.ceil((currentPosition.width()) * density);
            int heightp = (int)Math.ceil((currentPosition.height()) * density);

            LayoutParams layoutParams = (LayoutParams)closeButton.getLayoutParams();

            // The button is 40 dp square. At density 2.625 that is 105 px.
            float buttonSize = density * 40;

            layoutParams.width = (int) Math.ceil(buttonSize);
            layoutParams.height = (int) Math.ceil(buttonSize);

            // Computed only once per view. After that, the stored offset is reused even if density
            // changes.
            if (closeOffset == 0) {
                closeOffset = convertDipToPx(40);

                if (closeOffset == 0)
                    closeOffset = 75;
            }

            // Margins are relative to this FrameLayout. With a 1082 px width and a 105 px button,
            // TOP_RIGHT gets leftMargin 977, and the centre positions get 541 − 53 = 488. Any
            // position not listed keeps the margins it had before.
            switch (customClosePosition) {
                case TOP_LEFT:
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = closeOffset;
                    break;

                // Only the TOP_LEFT and TOP_RIGHT cases use closeOffset; TOP_CENTER sits flush at
                // the top.
                case TOP_RIGHT:
                    layoutParams.leftMargin = widthp - (int) Math.ceil(buttonSize);
                    layoutParams.topMargin = closeOffset;
                    break;

                case TOP_CENTER:
                    layoutParams.leftMargin = (int) Math.ceil(widthp / 2) - (int) Math.ceil(buttonSize / 2);
                    layoutParams.topMargin = 0;
                    break;

                case BOTTOM_LEFT:
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = heightp - (int) Math.ceil(buttonSize);
                    break;

                case BOTTOM_RIGHT:
                    layoutParams.leftMargin = widthp - (int) Math.ceil(buttonSize);
                    layoutParams.topMargin = heightp - (int) Math.ceil(buttonSize);
                    break;

                case BOTTOM_CENTER:
                    layoutParams.leftMargin = (int) Math.ceil(widthp / 2) - (int) Math.ceil(buttonSize / 2);
                    layoutParams.topMargin = heightp - (int) Math.ceil(buttonSize);
                    break;

                default:
                    break;
            }

            // The button shows immediately when expanded, or when custom close is off and there is
            // no delay. With custom close it is hidden. When a delay is set without custom close,
            // it stays hidden until showDelayedCloseButton reveals it.
            if (state == MraidState.EXPANDED
                    || (!useCustomClose && mwxDelay == 0)) {
                closeButton.setImageDrawable(closeButtonStateListDrawables);

                closeButton.setVisibility(VISIBLE);

                return;
            }

            // The button stays hidden with custom close on, or while a delay is pending and the
            // button does not yet hold the state-list drawable. Once the delayed reveal has set
            // that drawable, a later call leaves the button visible. For example, with mwxDelay 5,
            // calls in the first 5 s hide it and calls after the reveal do not.
            if (useCustomClose
                    || (mwxDelay > 0 && closeButton.getDrawable() != closeButtonStateListDrawables)) {
                closeButton.setImageResource(android.R.color.transparent);

                closeButton.setVisibility(GONE);
            }

        } else {
            // Inline ads that are not expanded get no built-in close button.
            closeButton.setVisibility(GONE);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void showDelayedCloseButton() {
        try {
            // Only the first call schedules anything. Later visibility changes do not restart the
            // timer.
            if (showDelayed)
                return;

            showDelayed = true;

            // The delay is converted to milliseconds, so 5 becomes 5000. useCustomClose is checked
            // when the timer fires, so if the page turns custom close on during the wait, the
            // button stays hidden.
            closeButton.postDelayed(
                    () -> {
                        if (!useCustomClose) {
                            closeButton.setImageDrawable(closeButtonStateListDrawables);

                            closeButton.setVisibility(VISIBLE);
                        }
                    }, mwxDelay * 1000L);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------------------------
    void setFrame(Rect positioningRect) {
        // positioningRect is in pixels relative to the parent. Margins and sizes go onto the
        // view's existing layout params, and the WebView fills the view from its top-left corner.
        if (destroyed)
            return;

        if (webView == null) {
            Log.e("MWX2", "webView is null in setFrame");

            return;
        }

        // The same full-display metrics drive both this pixel-to-dp conversion and the pixel sizes
        // later computed in updateCloseButton.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display wmDisplay = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        wmDisplay.getRealMetrics(dm);

        float density = dm.density;

        int leftp = positioningRect.left;
        int topp = positioningRect.top;
        int widthp = positioningRect.width();
        int heightp = positioningRect.height();

        LayoutParams layoutParams = (LayoutParams)getLayoutParams();

        layoutParams.leftMargin = leftp;
        layoutParams.topMargin = topp;
        layoutParams.width = widthp;
        layoutParams.height = heightp;

        LayoutParams webViewLayoutParams = (LayoutParams)webView.getLayoutParams();

        webViewLayoutParams.leftMargin = 0;
        webViewLayoutParams.topMargin = 0;
        webViewLayoutParams.width = widthp;
        webViewLayoutParams.height = heightp;

        // The page receives dp values, rounded up. For example, at density 2.625 a 1080 × 1794 px
        // frame becomes 412 × 684 (411.43 and 683.43 rounded up).
        int newLeft = (int) Math.ceil(leftp / density);
        int newTop = (int) Math.ceil(topp / density);
        int newWidth = (int) Math.ceil(widthp / density);
        int newHeight = (int) Math.ceil(heightp / density);

        Rect newRect = new Rect(newLeft, newTop, newLeft + newWidth, newTop + newHeight);

        // The screen size in dp becomes the expand size, the resize position, the max size and the
        // screen size the page sees.
        int screenWidth = (int) Math.ceil(dm.widthPixels / density);
        int screenHeight = (int) Math.ceil(dm.heightPixels / density);

        Rect defaultPosition = new Rect(0, 0, screenWidth, screenHeight);

        // Every call resets the expand and resize rectangles to the full screen, replacing
        // anything the page set through expandProperties or resizeProperties. currentPosition is
        // stored before fireSizeChange because that event reads its width and height.
        setExpandSize(defaultPosition);
        setResizePosition(defaultPosition);
        setCurrentPosition(newRect);

        fireSizeChange();

        setMaxSize(defaultPosition);

        // Only the first frame becomes the default position; later frames leave it as it was.
        if (this.defaultPosition == null) {
            setDefaultPosition(newRect);
        }

        setScreenSize(defaultPosition);

        // Runs last so the button margins use the currentPosition just stored.
        updateCloseButton();
    }

    //---------------------------------------------------------------------------------------------------------
    void destroy() {
        try {
            // The flag is set first so any callback already queued returns early instead of
            // touching a view that is being torn down.
            destroyed = true;

            instance = null;

            if (webView != null) {
                try {
                    this.removeView(webView);

                    // WebView.destroy runs on the main looper 100 ms after the WebView has been
                    // removed from this layout. The runnable checks webView for null because the
                    // render-process handler may have cleared it already.
                    final Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (webView != null) {
                                    Log.i("MWX2", "webView destroy");

                                    webView.destroy();
                                    webView = null;
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Also removes the close button, so the view is empty as soon as destroy returns.
            this.removeAllViews();

        } catch (Throwable e) {
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void loadCommand() {
        try {
            // Reached from the mraid "load" command, or from a precachecomplete URL when precache
            // is required. If the view is destroyed, this return skips both listener callbacks.
            if (destroyed)
                return;

            setState(MraidState.DEFAULT);
            fireReady();
            updateCloseButton();

            dispatchOrientationChange();

        } catch (Throwable e) {
            e.printStackTrace();

            if (listener != null)
                listener.onFailed(this);

            return;
        }

        // onLoaded is called only when everything above ran without throwing. A throw sends
        // onFailed instead and returns before this point.
        if (listener != null)
            listener.onLoaded(this);
    }

    //---------------------------------------------------------------------------------------------------------
    private void handleMWXURL(String url) {
        if (destroyed)
            return;

        // Without preCacheRequired, every mwx/mopub URL is dropped, including OM events and click
        // types.
        if (!preCacheRequired)
            return;

        if (MRAIDDEBUG)
            Log.d("MWX2", "URL received: " + url);

        int failloadIndex = url.toLowerCase(Locale.US).indexOf("failload");

        if (failloadIndex != -1) {
            Log.e("MWX2", "failload");

            // An earlier, more specific reason, such as a WebView error or an elog message, is
            // kept.
            if (failReason == null)
                failReason = "failLoad received";

            // onFailLoad is posted to the main looper and runs 2000 ms later.
            final Handler failLoadHandler = new Handler(Looper.getMainLooper());

            failLoadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null)
                            listener.onFailLoad();
                        
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);

            return;
        }

        // Each precachecomplete URL runs loadCommand again.
        int precacheIndex = url.toLowerCase(Locale.US).indexOf("precachecomplete");

        if (precacheIndex != -1) {
            loadCommand();

            return;
        }

        switch (url) {
            // Recognised, but nothing is fired here.
            case "mwx://omload":
                break;

            // Only the first start reaches the OM manager.
            case "mwx://omstart":
                if (!omStart) {
                    omStart = true;

                    fireOM_Start();
                }
                break;

            case "mwx://omfirstquartile":
                fireOM_First_Quartile();
                break;

            case "mwx://ommidpoint":
                fireOM_Midpoint();
                break;

            case "mwx://omthirdquartile":
                fireOM_Third_Quartile();
                break;

            // The listener gets the "MWX2Reward" bridge call with null arguments before
            // AD_COMPLETE goes to the OM manager.
            case "mwx://omcomplete":
                if (listener != null)
                    listener.onBridge(MraidView.this, "MWX2Reward", null);

                fireOM_Complete();
                break;

            case "mwx://ompause":
                fireOM_Pause();
                break;

            case "mwx://omresume":
                // A resume that arrives before any start is reported as AD_STARTED and marks the
                // video as started; later resumes go out as AD_RESUMED.
                if (!omStart) {
                    omStart = true;

                    fireOM_Start();

                } else {
                    fireOM_Resume();
                }
                break;

            case "mwx://omskip":
                fireOM_Skip();
                break;

            case "mwx://omclick":
                fireOM_Click();
                break;

            case "mwx://videoclick":
                // Stores click type 1 for a video click and 2 for a companion click.
                MWXContextualParamsUtil.setLastVastClickType(1);
                break;

            case "mwx://companionclick":
                MWXContextualParamsUtil.setLastVastClickType(2);
                break;

            case "mwx://companiondisplay":
                companionDisplaying = true;
                break;

            default:
                if (MRAIDDEBUG)
                    Log.d("MWX2", "URL ignored: " + url);
                break;
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Load() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_LOADED);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Start() {
        // Each fireOM_ method sends one video event to the OM manager. With no manager it does
        // nothing, and unlike close() it does not check isEnabled.
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_STARTED);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_First_Quartile() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_FIRST_QUARTILE);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Midpoint() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_MIDPOINT);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Third_Quartile() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_THIRD_QUARTILE);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Complete() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_COMPLETE);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Pause() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_PAUSED);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Resume() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_RESUMED);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Skip() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_SKIPPED);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_Click() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_CLICKED);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireOM_VolumeChange() {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_VOLUME_CHANGED);
    }

    //---------------------------------------------------------------------------------------------------------
    private WebViewClient buildWebViewClient() {

        return new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                                                              WebResourceRequest request) {

                try {
                    // Counts every request, including ones answered below without touching the
                    // network.
                    sentURLCount++;

                    // A subframe favicon request gets an empty image response (null data stream),
                    // so no network fetch is made.
                    if (!request.isForMainFrame()
                            && request.getUrl().getPath().endsWith("/favicon.ico")) {

                        return new WebResourceResponse("image/png",
                                null,
                                null);
                    }

                    String URLString = request.getUrl().toString();

                    // A subframe request for mraid.js on the SDK's host gets an empty script. The
                    // bridge already injected by the constructor is then the only mraid object,
                    // and main-frame requests are not affected.
                    if (!request.isForMainFrame()
                            && URLString.toLowerCase(Locale.US).indexOf("ads.sdkhost.example/mraid.js") > -1) {
                        Log.d("MWX2", "suppress mraid.js");

                        return new WebResourceResponse("application/javascript",
                                null,
                                null);
                    }

                    // A URL that still contains the literal, unexpanded click-tracking macro text
                    // gets an empty response instead of going out to the network.
                    if (URLString.indexOf("ads.sdkhost.example/$clickTrackingURL$") > -1) {
                        return new WebResourceResponse("image/png",
                                null,
                                null);
                    }

                    // Serve the VAST player files from the app's assets instead of the network
                    if (MWXSettings.useLocalVASTPlayer) {
                        // Matching is a substring test anywhere in the URL, and the minified and
                        // plain names map to the same asset. If the asset cannot be opened, null
                        // is returned and the WebView loads the original URL.
                        if (URLString.indexOf("vast2html5.min.js") > -1
                                || URLString.indexOf("vast2html5.js") > -1) {
                            try {
                                Log.i("MWX2", "loading local vast2htmml5.js");

                                AssetManager manager = MraidView.this.getContext().getAssets();

                                return new WebResourceResponse("application/javascript",
                                        "utf-8",
                                        manager.open("newvast2html5.js"));

                            } catch (Throwable e) {
                                e.printStackTrace();

                                return null;
                            }
                        }

                        if (URLString.indexOf("styles.min.css") > -1
                                || URLString.indexOf("styles.css") > -1) {
                            try {
                                Log.i("MWX2", "loading local styles.css");

                                AssetManager manager = MraidView.this.getContext().getAssets();

                                return new WebResourceResponse("text/css",
                                        "utf-8",
                                        manager.open("newstyles.css"));

                            } catch (Throwable e) {
                                e.printStackTrace();

                                return null;
                            }
                        }

                        if (URLString.indexOf("jquery.min.js") > -1
                                || URLString.indexOf("jquery.js") > -1) {
                            try {
                                Log.i("MWX2", "loading local jquery.js");

                                AssetManager manager = MraidView.this.getContext().getAssets();

                                return new WebResourceResponse("application/javascript",
                                        "utf-8",
                                        manager.open("jquery.js"));

                            } catch (Throwable e) {
                                e.printStackTrace();

                                return null;
                            }
                        }

                        if (URLString.indexOf("lodash.mobile.min.js") > -1
                                || URLString.indexOf("lodash.mobile.js") > -1) {
                            try {
                                Log.i("MWX2", "loading local lodash.mobile.js");

                                AssetManager manager = MraidView.this.getContext().getAssets();

                                return new WebResourceResponse("application/javascript",
                                        "utf-8",
                                        manager.open("lodash.mobile.js"));

                            } catch (Throwable e) {
                                e.printStackTrace();

                                return null;
                            }
                        }
                    }

                        
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Returning null lets the WebView load the request normally.
                return null;
            }

            @Override
            public void onReceivedError(android.webkit.WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                // This legacy callback only logs the error and stores it in failReason,
                // overwriting any earlier reason. The WebView's default handling still runs.
                Log.e("MWX2", "errorCode=" + errorCode
                        + " description=" + description
                        + " failingUrl=" + failingUrl);

                failReason = "errorCode=" + errorCode
                        + " description=" + description
                        + " failingUrl=" + failingUrl;

                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            @Override
            public boolean onRenderProcessGone(android.webkit.WebView view,
                                               RenderProcessGoneDetail detail) {

                // Returning true tells the system the app has dealt with the dead renderer, so the
                // app process is not killed with it.
                Log.e("MWX2", "onRenderProcessGone");

                try {
                    if (destroyed)
                        return true;

                    // Renderers of other WebViews are ignored here.
                    if (view != webView) {
                        return true;
                    }

                    // Clearing the field makes every later inject a no-op, because the dead
                    // WebView cannot run script.
                    webView = null;

                    // An ad that has been shown is closed; one never made visible is reported to
                    // the listener as a failure.
                    if (isVisible)
                        close();
                    else
                        if (listener != null)
                            listener.onFailed(instance);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                try {
                    // Returning false lets the WebView navigate itself. That happens for a
                    // destroyed view, for data: URLs, and for any URL whose parsing throws, which
                    // the final catch handles.
                    if (destroyed)
                        return false;

                    if (url.startsWith("data"))
                        return false;

                    // URI.create throws on a malformed URL, and a URL with no scheme makes
                    // getScheme() null. Both end in the catch below, which returns false.
                    URI uri = URI.create(url);

                    // mwx and mopub are matched ignoring case. They are consumed even when
                    // handleMWXURL ignores them.
                    if (uri.getScheme().equalsIgnoreCase("mwx")
                            || uri.getScheme().equalsIgnoreCase("mopub")) {

                        handleMWXURL(url);

                        return true;
                    }

                    if (uri.getScheme().equals("mraid")) {
                        String command = uri.getHost();

                        Map<String, String> args = new HashMap<String, String>();
                        String rawQuery = uri.getRawQuery();

                        // Pairs are split on "&" and then "=". A key without "=" maps to null,
                        // later duplicates overwrite earlier ones, and text after a second "=" is
                        // dropped: "a=b=c" gives a → b. Encoded values are decoded, so "url=x%3Dy"
                        // gives "x=y".
                        if (rawQuery != null) {
                            String[] tokens = rawQuery.split("&");

                            for (String token : tokens) {
                                String[] kvp = token.split("=");

                                if (kvp.length > 0)
                                    args.put(Uri.decode(kvp[0]),
                                            kvp.length > 1 ? Uri.decode(kvp[1]) : null);
                            }
                        }

                        // Only the first load counts, because loadCommand leaves LOADING. It is
                        // ignored entirely when precache is required.
                        if (command.equals("load")) {
                            if (state == MraidState.LOADING
                                    && !preCacheRequired)
                                loadCommand();

                        } else if (command.equals("expandProperties")) {
                            // Integer.parseInt throws NumberFormatException for a missing or
                            // non-numeric value, so expandSize changes only when both numbers
                            // parse. The new size is not pushed back to the page.
                            try {
                                int width = Integer.parseInt(args.get("width"));
                                int height = Integer.parseInt(args.get("height"));

                                expandSize = new Rect(0, 0, width, height);

                            } catch (NumberFormatException e) {
                            }

                            // The page may set useCustomClose only when precache is required or
                            // MRAID "2.0" is active. Values other than "true" or "false" are
                            // ignored, and the field changes without a call to the page.
                            if (preCacheRequired || MWXSettings.activeMRAID.equals("2.0")) {
                                String useCustomCloseStr = args.get("useCustomClose");

                                if (useCustomCloseStr != null) {
                                    if (useCustomCloseStr.equals("true")) {
                                        useCustomClose = true;

                                    } else if (useCustomCloseStr.equals("false")) {
                                        useCustomClose = false;
                                    }
                                }

                                updateCloseButton();
                            }

                        } else if (command.equals("expand")) {
                            // An ad that is not viewable cannot expand. The URL is still consumed,
                            // so the WebView does not navigate.
                            if (!isVisible) {
                                if (MRAIDDEBUG)
                                    Log.e("MWX2", "non viewable ad trying to expand");

                                return true;
                            }

                            String urlString = args.get("url");

                            // A missing url, or the literal "undefined" the page sends for none,
                            // expands the ad itself. Any other url is opened rather than expanded.
                            if ((urlString == null || urlString.equals("undefined"))) {
                                expand(null);
                            } else {
                                open(Uri.parse(urlString));
                            }

                            updateCloseButton();

                        } else if (command.equals("unload")) {
                            unload();

                        } else if (command.equals("audioVolumeChange")) {
                            fireAudioVolumeChange();

                        } else if (command.equals("exposureChangeNotify")) {
                            // Without a current position, the page gets a zero rectangle.
                            if (currentPosition != null)
                                fireExposureChange(isVisible, currentPosition);
                            else
                                fireExposureChange(isVisible, new Rect(0, 0, 0, 0));

                        } else if (command.equals("orientationProperties")) {
                            String allowOrientationChangeStr = args.get("allowOrientationChange");

                            if (allowOrientationChangeStr != null) {
                                if (allowOrientationChangeStr.equals("true")) {
                                    allowOrientationChange = true;

                                } else if (allowOrientationChangeStr.equals("false")) {
                                    allowOrientationChange = false;
                                }
                            }

                            // forValue returns null for unknown or missing values, and the
                            // existing force orientation is then kept.
                            MraidOrientation newForceOrientation = MraidOrientation
                                    .forValue(args.get("forceOrientation"));

                            if (newForceOrientation != null) {
                                forceOrientation = newForceOrientation;
                            }

                            // Called on every orientationProperties command, even when no value
                            // changed.
                            if (listener != null)
                                listener.onReorient(MraidView.this);

                        } else if (command.equals("resizeProperties")) {
                            try {
                                // All four numbers must parse, or resizePosition stays as it was.
                                // For example, offsetX 10, offsetY 20, width 300, height 250 gives
                                // Rect(10, 20, 310, 270).
                                int offsetX = Integer.parseInt(args.get("offsetX"));
                                int offsetY = Integer.parseInt(args.get("offsetY"));
                                int width = Integer.parseInt(args.get("width"));
                                int height = Integer.parseInt(args.get("height"));

                                resizePosition = new Rect(offsetX, offsetY,
                                        offsetX + width, offsetY + height);

                            } catch (NumberFormatException e) {
                            }

                            // Parsed independently of the numbers above, so a bad width does not
                            // stop the close position or allowOffscreen from updating.
                            MraidButtonPosition newCustomClosePosition = MraidButtonPosition
                                    .forValue(args.get("customClosePosition"));

                            if (newCustomClosePosition != null) {
                                customClosePosition = newCustomClosePosition;
                            }

                            String allowOffscreenStr = args.get("allowOffscreen");

                            if (allowOffscreenStr != null) {
                                if (allowOffscreenStr.equals("true")) {
                                    allowOffscreen = true;

                                } else if (allowOffscreenStr.equals("false")) {
                                    allowOffscreen = false;
                                }
                            }

                            updateCloseButton();

                        } else if (command.equals("resize")) {
                            resize();

                        } else if (command.equals("close")) {
                            close();

                        } else if (command.equals("open")) {
                            open(Uri.parse(args.get("url")));

                        } else if (command.equals("log")) {
                            Log.d("MWX2", "MRAID log:" + args.get("message"));

                        } else if (command.equals("elog")) {
                            Log.e("MWX2", "elog=" + args.get("message"));

                            failReason = args.get("message");

                        } else {
                            // Any mraid command not handled above goes to the listener as a bridge
                            // call, with the parsed arguments.
                            command(command, args);
                        }

                        // Every mraid: URL is consumed, whether or not its command did anything.
                        return true;
                    }

                    // While loading, other navigations run in the WebView itself, such as the ad's
                    // initial page and its redirects.
                    if (state == MraidState.LOADING) {
                        return false;
                    }

                    if (!preCacheRequired) {
                        if (uri.getScheme().equalsIgnoreCase("http")
                                || uri.getScheme().equalsIgnoreCase("https")) {

                            Log.d("MWX2", "URL=" + url);
                        }
                    }

                    // After loading, any other navigation is stopped and passed to open, which
                    // hands it to listener.onOpen.
                    open(Uri.parse(url));

                    return true;

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Reached only after an exception. The WebView then performs the navigation
                // itself.
                return false;
            }
        };
    }

    //---------------------------------------------------------------------------------------------------------
    private void command(String command, Map<String, String> args) {
        if (destroyed)
            return;
        
        // Arguments pass through as parsed, so values can be null.
        if (listener != null)
            listener.onBridge(MraidView.this, command, args);
    }

    //---------------------------------------------------------------------------------------------------------
    private void setDebug() {
        // Injected only when MRAIDDEBUG is set at construction.
        String jscode = String.format(Locale.US, "mraid._setDebug(1)");

        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    protected void setState(MraidState state) {
        if (destroyed)
            return;

        // The page learns the new state before the field changes. The field must then be set
        // before fireStateChange, which reads it to build the stateChange event.
        String jscode = String.format(Locale.US, "mraid._setState(\"%s\");",
                state.getIdentifier());

        inject(jscode);

        this.state = state;

        fireStateChange();
    }

    //---------------------------------------------------------------------------------------------------------
    void setPlacementType(MraidPlacementType placementType) {
        if (destroyed)
            return;

        // The page gets the placement identifier. The field is what updateCloseButton, resize and
        // finishClose check for INTERSTITIAL and INLINE.
        String jscode = String.format(Locale.US, "mraid._setPlacementType(\"%s\");",
                placementType.getIdentifier());

        inject(jscode);

        this.placementType = placementType;
    }

    //---------------------------------------------------------------------------------------------------------
    void setIsVisible(boolean visible) {
        if (destroyed)
            return;

        // Every call fires viewableChange and an exposure change, even if visibility did not
        // change.
        String jscode = String.format(Locale.US, "mraid._setIsViewable(%s);",
                visible ? "true" : "false");

        inject(jscode);

        this.isVisible = visible;

        // The first report of being visible starts the close-button delay. Becoming invisible does
        // not cancel it.
        if (visible && mwxDelay > 0) {
            showDelayedCloseButton();
        }

        fireViewableChange();

        if (currentPosition != null)
            fireExposureChange(isVisible, currentPosition);
        else
            fireExposureChange(isVisible, new Rect(0, 0, 0, 0));
    }

    //---------------------------------------------------------------------------------------------------------
    private void open(Uri uri) {
        if (destroyed)
            return;

        // A mwx or mopub link opened by the page goes through handleMWXURL. Everything else goes
        // to the listener to open.
        if (uri.getScheme().equalsIgnoreCase("mwx")
                || uri.getScheme().equalsIgnoreCase("mopub")) {

            handleMWXURL(uri.toString());

            return;
        }

        if (listener != null)
            listener.onOpen(MraidView.this, uri);
    }

    //---------------------------------------------------------------------------------------------------------
    private void expand(Uri uri) {
        if (destroyed)
            return;

        // Expanding is allowed only from DEFAULT or RESIZED. The listener carries out the
        // expansion; this class does not set EXPANDED here.
        if (state != MraidState.DEFAULT && state != MraidState.RESIZED) {
            return;

        } else {
            if (listener != null)
                listener.onExpand(MraidView.this, uri);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    protected void unload() {
        if (destroyed)
            return;

        // Three outcomes: invisible and not DEFAULT (for example still LOADING) reports a failure;
        // invisible and DEFAULT reports expiry; visible closes the ad.
        if (!isVisible
                && state != MraidState.DEFAULT)
            if (listener != null)
                listener.onFailed(this);

        if (!isVisible
                && state == MraidState.DEFAULT)
            if (listener != null)
                listener.onAdExpired(this);

        if (isVisible)
            close();
    }

    //---------------------------------------------------------------------------------------------------------
    private void setExpandSize(Rect size) {
        if (destroyed)
            return;

        // Each private setter below first pushes its value to the bridge with a formatted
        // mraid._set… call (numbers as %d, booleans as true/false, enum values quoted), then
        // mirrors it into the field.
        String jscode = String.format(Locale.US, "mraid._setExpandSize(%d, %d)",
                size.width(), size.height());

        inject(jscode);

        this.expandSize = size;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setUseCustomClose(boolean useCustomClose) {
        if (destroyed)
            return;

        String jscode = String.format(Locale.US, "mraid._setExpandPropertyUseCustomClose(%s)",
                useCustomClose ? "true" : "false");

        inject(jscode);

        this.useCustomClose = useCustomClose;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setAllowOrientationChange(boolean allowOrientationChange) {
        if (destroyed)
            return;

        String jscode = String.format(Locale.US, "mraid._setOrientationPropertyAllowOrientationChange(%s);",
                allowOrientationChange ? "true" : "false");

        inject(jscode);

        this.allowOrientationChange = allowOrientationChange;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setForceOrientation(MraidOrientation forceOrientation) {
        if (destroyed)
            return;

        String jscode = String.format(Locale.US, "mraid._setOrientationPropertyForceOrientation(\"%s\");",
                forceOrientation.getValue());

        inject(jscode);

        this.forceOrientation = forceOrientation;
    }

    //---------------------------------------------------------------------------------------------------------
    private void resize() {
        if (destroyed)
            return;

        // Resize is allowed for an inline ad in DEFAULT, or for any ad already RESIZED. An
        // interstitial in DEFAULT is left as it is.
        if ((placementType == MraidPlacementType.INLINE && state == MraidState.DEFAULT)
                || state == MraidState.RESIZED) {
            setState(MraidState.RESIZED);

            // Offsets apply to the current position, so repeated resizes add up. Starting at
            // (0,0,320,50) with offset (10,20) and size 300×250, the first resize gives
            // (10,20,310,270) and a second gives (20,40,320,290).
            Rect newRect = new Rect(currentPosition.left + resizePosition.left,
                    currentPosition.top + resizePosition.top,
                    currentPosition.left + resizePosition.left + resizePosition.width(),
                    currentPosition.top + resizePosition.top + resizePosition.height());

            setCurrentPosition(newRect);

            if (listener != null)
                listener.onResize(MraidView.this);

        } else if (state == MraidState.EXPANDED) {
            // An expanded ad cannot resize; the page receives an error event with an empty action
            // and the message "resize".
            fireError("", "resize");
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void setResizePosition(Rect resizePosition) {
        if (destroyed)
            return;

        // Sent as offset and size, the same four numbers resizeProperties delivers.
        String jscode = String.format(Locale.US, "mraid._setResizePosition(%d, %d, %d, %d);",
                resizePosition.left, resizePosition.top, resizePosition.width(), resizePosition.height());

        inject(jscode);

        this.resizePosition = resizePosition;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setCustomClosePosition(MraidButtonPosition customClosePosition) {
        if (destroyed)
            return;

        // Uses the enum's value string, the same form MraidButtonPosition.forValue parses back
        // from resizeProperties.
        String jscode = String.format(Locale.US, "mraid._setResizePropertyCustomClosePosition(\"%s\");",
                customClosePosition.getValue());

        inject(jscode);

        this.customClosePosition = customClosePosition;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setAllowOffscreen(boolean allowOffscreen) {
        if (destroyed)
            return;

        String jscode = String.format(Locale.US, "mraid._setResizePropertyAllowOffscreen(%s);",
                allowOffscreen ? "true" : "false");

        inject(jscode);

        this.allowOffscreen = allowOffscreen;
    }

    //---------------------------------------------------------------------------------------------------------
    private void finishClose() {
        // An interstitial not yet closed goes to HIDDEN. An expanded or resized ad collapses to
        // DEFAULT and fires a sizeChange based on currentPosition. Either way onClose follows, and
        // any other state and placement changes nothing.
        if (placementType == MraidPlacementType.INTERSTITIAL
                && (state == MraidState.DEFAULT || state == MraidState.LOADING)) {

            setState(MraidState.HIDDEN);

            if (listener != null) {
                listener.onClose(MraidView.this);
            }

        } else if (state == MraidState.EXPANDED || state == MraidState.RESIZED) {
            // Going back to DEFAULT rather than HIDDEN lets a collapsed ad be closed again later
            // through the latch branch in close().
            setState(MraidState.DEFAULT);

            DisplayMetrics dm = new DisplayMetrics();

            float density = dm.density;

            int screenWidth = (int) Math.ceil(dm.widthPixels / density);
            int screenHeight = (int) Math.ceil(dm.heightPixels / density);

            Rect expandRect = new Rect(0, 0, screenWidth, screenHeight);

            fireSizeChange();

            if (listener != null) {
                listener.onClose(MraidView.this);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void close() {
        if (destroyed)
            return;

        // Refused while loading, once hidden, or after the latch is set. The refusal is only
        // logged.
        if (state == MraidState.LOADING || state == MraidState.HIDDEN || closed) {
            Log.e("MWX2", "mraid.close ignored");

            return;
        }

        // Only the first close of an ad neither expanded nor resized latches closed and ends the
        // OM sessions. Closing an expanded or resized ad skips the latch, so the ad can collapse
        // back to default and still be closed later.
        if (state != MraidState.EXPANDED && state != MraidState.RESIZED && !closed) {
            closed = true;

            // Both OM sessions end first, and finishClose is delayed so it reads whatever state
            // the ad is in a second later.
            if (omManager != null && omManager.isEnabled()) {
                omManager.endDisplaySession();
                omManager.endVideoSession();

                // Give the OM sessions time to end before closing
                Handler handler = new Handler(Looper.getMainLooper());

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("MWX2", "finishClose");

                            finishClose();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);

            } else {
                // With no OM manager, or with OM disabled, the close finishes at once.
                finishClose();
            }

        } else {
            // The expanded or resized path skips OM teardown and finishes at once.
            finishClose();
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void setCurrentPosition(Rect currentPosition) {
        if (destroyed)
            return;

        // Sent as left, top, width, height in dp. The field must be non-null before
        // updateCloseButton, resize or fireSizeChange run.
        String jscode = String.format(Locale.US, "mraid._setCurrentPosition(%d, %d, %d, %d);",
                currentPosition.left, currentPosition.top, currentPosition.width(), currentPosition.height());

        inject(jscode);

        this.currentPosition = currentPosition;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setMaxSize(Rect maxSize) {
        if (destroyed)
            return;

        // The page gets only the width and height; the origin is not sent.
        String jscode = String.format(Locale.US, "mraid._setMaxSize(%d, %d);",
                maxSize.width(), maxSize.height());

        inject(jscode);

        this.maxSize = maxSize;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setDefaultPosition(Rect defaultPosition) {
        if (destroyed)
            return;

        // Set once from the first frame, so the page always sees the original default rectangle.
        String jscode = String.format(Locale.US, "mraid._setDefaultPosition(%d, %d, %d, %d);",
                defaultPosition.left, defaultPosition.top, defaultPosition.width(), defaultPosition.height());

        inject(jscode);

        this.defaultPosition = defaultPosition;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setScreenSize(Rect rect) {
        if (destroyed)
            return;

        // Only the width and height are sent, like the max size, and setFrame passes the same
        // full-screen rectangle to both.
        String jscode = String.format(Locale.US, "mraid._setScreenSize(%d, %d);",
                rect.width(), rect.height());

        inject(jscode);

        this.screenSize = rect;
    }

    //---------------------------------------------------------------------------------------------------------
    private void setSupportsInlineVideo(boolean supportsInlineVideo) {
        if (destroyed)
            return;

        // Adds or removes "inlineVideo" from the bridge's feature list. The constructor adds it.
        if (supportsInlineVideo) {
            inject("mraid._addFeature(\"inlineVideo\");");
        } else {
            inject("mraid._removeFeature(\"inlineVideo\");");
        }

        this.supportsInlineVideo = supportsInlineVideo;
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireReady() {
        if (destroyed)
            return;

        // Sent from loadCommand right after the state changes to DEFAULT, so the page sees DEFAULT
        // by the time ready fires.
        inject("mraid._fireEvent(\"ready\");");
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireError(String action, String message) {
        if (destroyed)
            return;

        // The action and the message are placed inside double-quoted JavaScript strings.
        String jscode = String.format(Locale.US, "mraid._fireEvent(\"error\", \"%s\", \"%s\");",
                action, message);

        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireStateChange() {
        if (destroyed)
            return;

        // Reads the state field, so it reports whatever setState has just stored.
        String jscode = String.format(Locale.US, "mraid._fireEvent(\"stateChange\", \"%s\");",
                state.getIdentifier());

        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireViewableChange() {
        if (destroyed)
            return;

        // Reads the isVisible field set just before by setIsVisible.
        String jscode = String.format(Locale.US, "mraid._fireEvent(\"viewableChange\", %s);",
                isVisible ? "true" : "false");

        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireSizeChange() {
        if (destroyed)
            return;

        // Reports the current width and height in dp, and throws if currentPosition has not been
        // set.
        String jscode = String.format(Locale.US, "mraid._fireEvent(\"sizeChange\", %d, %d);",
                currentPosition.width(), currentPosition.height());

        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    Double getAudioVolumePercentage() {
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            // Uses the music stream. For example, volume 7 of 15 gives 7 × 100.0 / 15 ≈ 46.67.
            int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            return new Double(currentVolume * 100.0 / maxVolume);

        } catch (Throwable e) {
            // −1 marks a failure, and fireAudioVolumeChange turns it into a JavaScript null.
            return -1D;
        }
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireAudioVolumeChange() {
        if (destroyed)
            return;

        Double percent = getAudioVolumePercentage();

        // Any negative result becomes the literal null in the event; other values are sent as
        // Java's decimal string.
        String percentageStr = percent < 0D ? "null" : String.valueOf(percent);

        String jscode = String.format(Locale.US, "mraid._fireEvent(\"audioVolumeChange\", %s);",
                percentageStr);

        inject(jscode);
    }

    //---------------------------------------------------------------------------------------------------------
    private void fireExposureChange(boolean isVisible, Rect currentPosition) {
        if (destroyed)
            return;

        // Exposure events are sent only when MRAID "3.0" is active; other versions skip them
        // silently.
        if (!MWXSettings.activeMRAID.equals("3.0"))
            return;

        // Visible ads report 100% exposure over the given rectangle. Invisible ones report 0% with
        // the same origin and zero size: (5,10,325,60) is sent as x 5, y 10, width 0, height 0.
        // The last argument is null.
        if (isVisible) {
            String jscode = String.format(Locale.US,
                "mraid._fireEvent(\"exposureChange\", 100.0, { x: %d, y: %d, width: %d, height: %d }, null);",
                currentPosition.left, currentPosition.top, currentPosition.width(), currentPosition.height());

            inject(jscode);

        } else {
            String jscode = String.format(Locale.US,
                    "mraid._fireEvent(\"exposureChange\", 0.0, { x: %d, y: %d, width: %d, height: %d }, null);",
                    currentPosition.left, currentPosition.top, 0, 0);

            inject(jscode);
        }
    }
}
