package com.cyreno.mwx2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.internal.util.IntentUtil;
import com.cyreno.mwx2.internal.util.WebViewUtil;

public class MWXBrowser extends Activity {

    /**
     * View id given to the footer so that the WebView can be laid out ABOVE it in the
     * RelativeLayout. It must stay unique among the views built in getContentView.
     */
    private static final int INNER_LAYOUT_ID = 1;
    private static final String DESTINATION_URL_KEY = "MNECTAR_DESTINATION_URL_KEY";

    /**
     * Static guard shared by all instances. open() sets it before starting the activity and
     * onDestroy clears it, so while one browser is up, further open() calls return without opening
     * anything.
     */
    private static boolean alreadyPresent = false;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton closeButton;

    private WebView webView;
    private ProgressBar spinner;

    public static void open(final Context context, final String url) {
        String destUrl = url;

        // If this is an intent:// URL, spawn the Intent immediately, and fallback to the browser only if there is no resolution.
        if (destUrl.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(destUrl, Intent.URI_INTENT_SCHEME);

                if (intent != null) {
                    // Adding CATEGORY_BROWSABLE and clearing the component and selector limits the
                    // parsed intent to activities that accept browsable links, rather than a
                    // component the URL names outright.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    PackageManager manager = context.getPackageManager();
                    // MATCH_DEFAULT_ONLY counts only activities launchable by an implicit intent.
                    // A null result means no installed app handles the intent.
                    ResolveInfo info = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    // Try to resolve this URL
                    if (info != null) {
                        context.startActivity(intent);
                        return;
                    }

                    // If we can't resolve into a URL, see if the intent has a fall-back URL:
                    String browserf = intent.getStringExtra("browser_fallback_url");
                    Log.d("MWX2", "browserf=" + browserf);
                    if (browserf != null)
                        destUrl = browserf;

                }
            } catch (Throwable tr) {
                Log.e("MWX2", "exception resolve intent://", tr);
            }
        }

        if (alreadyPresent == false) {
            alreadyPresent = true;
            Intent intent = new Intent(context, MWXBrowser.class);
            intent.putExtra(DESTINATION_URL_KEY, destUrl);
            // NEW_TASK is needed because context need not be an Activity; it may be an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(Activity.RESULT_OK);

        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes before the layout is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // getContentView creates webView, spinner and the four buttons. It must therefore run
        // before init(), which uses all of them.
        final View innerLayout = getContentView();
        setContentView(innerLayout);

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // webView is nulled by onRenderProcessGone and onDestroy, so lifecycle callbacks after
        // either of those skip the WebView work.
        if (webView == null)
            return;

        CookieSyncManager.getInstance().stopSync();

        WebViewUtil.onPause(webView, isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView == null)
            return;

        CookieSyncManager.getInstance().startSync();
        WebViewUtil.onResume(webView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the flag here lets the next open() call launch a new browser.
        alreadyPresent = false;
        if (webView != null)
            webView = null;
    }

    /**
     * Builds a vertical LinearLayout holding a RelativeLayout. Inside it, the dark footer is
     * pinned to the bottom, the WebView fills the space above it, and the progress bar layout is
     * inflated on top.
     */
    private View getContentView() {
        final LinearLayout outer = new LinearLayout(this);
        outer.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        outer.setOrientation(LinearLayout.VERTICAL);

        final RelativeLayout innerLayout = new RelativeLayout(this);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        outer.addView(innerLayout);

        final LinearLayout footer = new LinearLayout(this);
        footer.setId(INNER_LAYOUT_ID);

        final RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerLayoutParams);
        footer.setBackgroundColor(Color.DKGRAY);

        innerLayout.addView(footer);

        // Each pair holds white and black variants of one icon, and getButton turns the pair into
        // a state list.
        final Drawable backButtonDisabled = super.getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        final Drawable backButtonEnabled = super.getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        backButton = getButton(backButtonDisabled, backButtonEnabled);

        final Drawable forwardButtonDisabled = super.getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp);
        final Drawable forwardButtonEnabled = super.getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp);
        forwardButton = getButton(forwardButtonDisabled, forwardButtonEnabled);

        final Drawable refreshButtonDisabled = super.getResources().getDrawable(R.drawable.ic_refresh_white_24dp);
        final Drawable refreshButtonEnabled = super.getResources().getDrawable(R.drawable.ic_refresh_black_24dp);
        refreshButton = getButton(refreshButtonDisabled, refreshButtonEnabled);

        final Drawable closeButtonDisabled = super.getResources().getDrawable(R.drawable.ic_close_white_24dp);
        final Drawable closeButtonEnabled = super.getResources().getDrawable(R.drawable.ic_close_black_24dp);
        closeButton = getButton(closeButtonDisabled, closeButtonEnabled);

        footer.addView(backButton);
        footer.addView(forwardButton);
        footer.addView(refreshButton);
        footer.addView(closeButton);

        webView = new WebView(this);

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // ABOVE INNER_LAYOUT_ID keeps the page from being drawn under the footer. It works only
        // while the footer carries that id.
        webViewParams.addRule(RelativeLayout.ABOVE, INNER_LAYOUT_ID);
        webView.setLayoutParams(webViewParams);
        innerLayout.addView(webView);

        // Add progress bar
        LayoutInflater inflater = getLayoutInflater();
        // Because attachToRoot is true, inflate returns innerLayout itself, so findViewById
        // searches the whole inner layout for the progress bar.
        View inflated = inflater.inflate(R.layout.layout_mnectar_progress_bar, innerLayout, true);
        spinner = inflated.findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        return outer;
    }

    private void init() {
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // setMixedContentMode exists only from API 21, and the catch lets older devices skip it
        // without aborting init.
        try {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } catch (Throwable ignored) { }

        webView.setWebViewClient(new WebViewClient() {

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
                try {
                    Log.e("MWX2", "onRenderProcessGone");

                    if (view == webView) {
                        webView = null;
                        finish();
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // valid url?
                if (url == null)
                    return false;

                Log.d("MWX2", "browser=" + url);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // for apps that handle deepLinks let the app open and close it self
                if (IntentUtil.isDeepLinkUrl(url) && !url.startsWith("intent://")) {
                    try {
                        startActivity(intent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // If no activity takes the deep link, returning false lets the WebView try
                        // to load it.
                        return false;
                    }
                    // it is a deep link url so we should leave the app
                    finish();
                    return true;
                } else {
                    if (!url.startsWith("intent://"))
                        return false;
                }
                try {
                    Context context = view.getContext();
                    Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (parsedIntent != null) {
                        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        parsedIntent.setComponent(null);
                        parsedIntent.setSelector(null);
                        view.stopLoading();

                        final PackageManager packageManager = context.getPackageManager();
                        final ResolveInfo info = packageManager.resolveActivity(parsedIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        if (info != null) {
                            context.startActivity(parsedIntent);
                        } else {
                            // Unlike in open(), the fallback here replaces the page inside this
                            // same WebView.
                            String fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url");
                            Log.d("MWX2", "browserf=" + fallbackUrl);
                            view.loadUrl(fallbackUrl);
                        }

                        return true;
                    }
                } catch (Throwable ex) {
                    Log.e("MWX2", "Can't resolve intent://", ex);
                }
                // Reached when parsing throws or yields null; returning false leaves the URL to
                // the WebView.
                return false;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Forward is disabled at every navigation start and re-evaluated from canGoForward
                // in onPageFinished.
                forwardButton.setEnabled(false);
                forwardButton.setClickable(false);

                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Back and forward state is read from the WebView history once the page is done,
                // and enabled and clickable are set together.
                backButton.setEnabled(view.canGoBack());
                backButton.setClickable(view.canGoBack());

                forwardButton.setEnabled(view.canGoForward());
                forwardButton.setClickable(view.canGoForward());

                spinner.setVisibility(View.GONE);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(final WebView view, final int progress) {
                MWXBrowser.this.setTitle("Loading...");
                // WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
                // 10000, so 37 becomes 3700.
                MWXBrowser.this.setProgress(progress * 100);
                if (progress == 100) {
                    // At 100 the spinner is made INVISIBLE here, and onPageFinished later sets it
                    // to GONE. The title becomes the loaded URL.
                    spinner.setVisibility(View.INVISIBLE);
                    if (view != null) {
                        MWXBrowser.this.setTitle(view.getUrl());
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // webView may have been nulled after a render-process crash, so the back, forward
                // and refresh handlers check it first.
                if (webView == null)
                    return;
                if (webView.canGoBack())
                    webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView == null)
                    return;
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView == null)
                    return;

                webView.reload();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The CookieSyncManager instance is created here, before onResume and onPause call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        // The URL comes from the extra put by open(). It is null if the activity was started some
        // other way.
        if (webView != null)
            webView.loadUrl(getIntent().getStringExtra(DESTINATION_URL_KEY));
    }

    /**
     * Each button gets weight 1, so the four share the footer width equally, with a transparent
     * background. The StateListDrawable takes the first matching state: the first argument shows
     * while enabled, the second while disabled and not pressed.
     */
    private ImageButton getButton(final Drawable enabled, final Drawable disabled) {
        final ImageButton button = new ImageButton(this);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(params);

        final StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_enabled}, enabled);
        states.addState(new int[] {-android.R.attr.state_pressed}, disabled);

        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(states);

        return button;
    }
}
