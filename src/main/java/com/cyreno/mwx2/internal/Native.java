/*
 * Requests one native ad, keeps its text, tracker and click URLs, and acts on them. loadAd() sends
 * the keywords and asset list through DefaultRequestHandler. The JSON reply fills the fields that
 * the getters, impression(), click() and privacyClick() read, so those calls do nothing useful
 * until a response has been parsed. After parsing, DownloadImageTask fetches the icon, and when it
 * finishes the listener gets nativeAdLoaded, whether or not the download worked. A parse failure
 * or request error calls nativeAdError instead. Tracker URLs are hit with plain GETs on an
 * AsyncTask, and their responses are ignored.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests a native ad and exposes its assets, click and impression tracking.
 */
public class Native {
    /**
     * Set only by click() when the URL scheme is deeplink+, and it keeps the handler made for the
     * most recent such click.
     */
    MWX2DeepLink deeplink;
    private Context context;
    private String unitId;
    /**
     * Comma-separated asset names, sent as the "assets" request value and replaced by setAssets().
     */
    private String assets;
    /**
     * Taken from the ad response; the value "1" makes click() send http(s) URLs to the system
     * viewer instead of MWXBrowser.
     */
    private String mwxNativeBrowserClick;
    private String title;
    private String mainText;
    private String ctaText;
    /**
     * PNG bytes re-encoded from the downloaded icon; null until DownloadImageTask completes
     * successfully.
     */
    private byte[] iconImage;
    private byte[] mainImage;
    private String clickTracker;
    private String click;
    private byte[] privacyImage;
    private String privacyClickUrl;

    // Only the first impression tracker URL is kept
    private String impTrackerUrls;
    private String iconImageUrl;
    private String keywords;
    private String primaryHost;

    /**
     * nativeAdLoaded is called from onPostExecute on the main thread, and nativeAdError from the
     * response handler callbacks.
     */
    public interface NativeAdListener {
        public void nativeAdLoaded();

        public void nativeAdError();
    }

    private NativeAdListener nativeAdListener;

    /**
     * Also writes the context into the static MWXSettings.context, so the most recently built
     * Native replaces it for all other code.
     */
    public Native(Context context, String unitId, NativeAdListener nativeAdListener) {
        MWXSettings.context = context;
        this.context = context;
        this.unitId = unitId;
        this.assets = "ctatext,title,iconimage,text";
        this.nativeAdListener = nativeAdListener;
    }

    public void setHostname(String hostname) {
        if (hostname != null && hostname.length() > 0) {
            primaryHost = hostname;
            if (!primaryHost.startsWith("http")) {
                primaryHost = "https://" + primaryHost;
            }
            if (!primaryHost.endsWith("/m/ad")) {
                primaryHost = primaryHost + "/m/ad";
            }
        }
    }

    public void setAssets(String assets) {
        this.assets = assets;
    }

    public void setKeywords(String q) {
        this.keywords = q;
    }

    public void loadAd() {
        Map<String, String> requestData = new HashMap<String, String>();
        requestData.put("q", keywords);
        requestData.put("assets", assets);

        // The map goes to the builder as HashMap.toString() text, such as "{q=null, assets=...}",
        // so a missing keyword appears as "null" and the key order is not fixed.
        AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, primaryHost, unitId,
                requestData.toString());
        // Every getString call except privacyclkurl needs its key, so a missing key throws
        // JSONException and ends in nativeAdError.
        DefaultRequestHandler requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {
            public void processResponse(AdResponse response) {
                try {
                    mwxNativeBrowserClick = response.getMWXNativeBrowserClick();
                    JSONObject jsonResponse = new JSONObject(response.getResponse());
                    clickTracker = jsonResponse.getString("clktracker");
                    click = jsonResponse.getString("clk");
                    ctaText = jsonResponse.getString("ctatext");
                    mainText = jsonResponse.getString("text");

                    // privacyclkurl is optional, and a missing or failing key is turned into null
                    // here so the default below can apply.
                    try {
                        privacyClickUrl = jsonResponse.getString("privacyclkurl");
                    } catch (Throwable t) {
                        //Will swallow errors on case cannot obtain privacyclkurl result
                        privacyClickUrl = null;
                    }

                    //Fall back to the default privacy page
                    if (privacyClickUrl == null || privacyClickUrl.length() == 0) {
                        privacyClickUrl = "https://www.privacy-policy.example/privacy";
                    }

                    title = jsonResponse.getString("title");
                    // Only index 0 is stored. An empty array leaves impTrackerUrls as it was, so
                    // impression() then fires a tracker from an earlier load, or nothing.
                    JSONArray jsonArray = jsonResponse.getJSONArray("imptracker");
                    if (jsonArray.length() > 0) {
                        impTrackerUrls = jsonArray.getString(0);
                    }
                    iconImageUrl = jsonResponse.getString("iconimage");

                    // Success is reported to the listener later, from the icon task's
                    // onPostExecute, and not here.
                    new DownloadImageTask().execute(iconImageUrl);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (nativeAdListener != null) {
                        nativeAdListener.nativeAdError();
                    }
                }
            }

            public void processError(AdResponse response) {
                Log.i("MWX2", "processError: " + response.getErrorCode().getDescription() + "\n" + response.getUrl());
                if (nativeAdListener != null) {
                    nativeAdListener.nativeAdError();
                }
            }
        }, MWXContextualParamsUtil.AdType.MWX_NATIVE);
        // Device and app details come from the process-wide RequestData singleton.
        requestHandler.execute(RequestData.getInstance(context));
    }

    /**
     * Does nothing before a response has been parsed, or when no impression tracker was returned.
     */
    public void impression() {
        try {
            if (impTrackerUrls == null) {
                return;
            }

            new OpenUrlTask().execute(impTrackerUrls);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static, so it holds no reference to the Native; the response is discarded and failures are
     * only printed.
     */
    private static class OpenUrlTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... urls) {
            try {
                // Open URL using apache stuff here
                String url = urls[0];
                final DefaultHttpClient client = new DefaultHttpClient();
                final HttpGet get = new HttpGet(url);

                client.execute(get);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Handles schemes in this order: deeplink+ (case-insensitive), the native-browser scheme
     * (exact match), then the system viewer when the flag is "1" or the scheme is not http(s), and
     * otherwise the in-app browser. The click tracker fires after any branch, even when navigation
     * threw or context is null, but not when click is null.
     */
    public void click() {

        if (click == null)
            return;

        try {
            //Parse URL and look for scheme params so we know how to handle
            Uri uri = Uri.parse(click);

            if (context != null) {

                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("deeplink+")) {
                    try {
                        deeplink = new MWX2DeepLink(this.context, uri);
                        deeplink.open();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                } else if (uri.getScheme() != null && uri.getScheme().equals("mopubnativebrowser")) {

                    String url = Uri.decode(uri.getQueryParameter("url"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } else if (mwxNativeBrowserClick.equals("1") || !uri.getScheme().toLowerCase(Locale.US).startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    //Load URL directly in our Browser
                    String url = uri.toString();
                    // The transition override needs an Activity context; any other context throws
                    // ClassCastException, which is caught below.
                    MWXBrowser.open(this.context, url);
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        //Fire the click tracker
        this.clickTracker();
    }

    /**
     * Called only from click(), after navigation has been attempted.
     */
    private void clickTracker() {
        try {
            if (clickTracker == null) {
                return;
            }

            new OpenUrlTask().execute(clickTracker);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After a parsed response the URL is never empty, because of the default fallback; it is null
     * only before any load.
     */
    public void privacyClick() {
        //Open Privacy URL
        //If Privacy URL is null bail
        if (privacyClickUrl == null) {
            return;
        }

        String url = Uri.decode(privacyClickUrl);
        MWXBrowser.open(this.context, url);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * An inner class because it writes iconImage on the background thread, which onPostExecute
     * then reads on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String url = params[0];
            boolean ok = false;

            try {
                URL icon_url = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) icon_url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // decodeStream returns null for data it can't decode, and the next line's
                // NullPointerException is caught, leaving ok false.
                Bitmap bmp = BitmapFactory.decodeStream(input);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                iconImage = stream.toByteArray();
                bmp.recycle();
                ok = true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return ok;
        }

        /**
         * ok is not checked, so the listener hears nativeAdLoaded even when the icon failed. The
         * log line then throws on a null iconImage, which the catch absorbs after the callback has
         * run.
         */
        protected void onPostExecute(Boolean ok) {
            try {
                // Runs on the main thread; the listener is notified here
                if (nativeAdListener != null) {
                    nativeAdListener.nativeAdLoaded();
                }
                Log.i("MWX2", "DownloadImageTask: " + iconImage.length);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public byte[] getIconImage() {
        return iconImage;
    }

    public byte[] getMainImage() {
        return mainImage;
    }

    public String getMainText() {
        return mainText;
    }

    public String getTitleText() {
        return title;
    }

    public String getCallToActionText() {
        return ctaText;
    }

    public byte[] getPrivacyImage() {
        // Re-encodes the bundled drawable as PNG on every call, and needs the resource to be a
        // BitmapDrawable for the cast to work.
        Drawable privacy_drawable = context.getResources().getDrawable(R.drawable.mpdaa_icon);
        BitmapDrawable privacy_bd = (BitmapDrawable) privacy_drawable;
        Bitmap privacy_bmp = privacy_bd.getBitmap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        privacy_bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        privacyImage = stream.toByteArray();
        return privacyImage;
    }

    public void displayFinished() {
    }
}
