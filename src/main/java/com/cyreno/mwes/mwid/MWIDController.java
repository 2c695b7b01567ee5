/*
 * Resolves and caches a per-install MWID. It first gathers an advertising ID: Google Play services
 * when available, otherwise system secure settings on devices whose manufacturer matches, and the
 * App Set ID when the Google ID comes back zeroed. It then posts these IDs as JSON to MWID_URL and
 * stores the returned cyrenoId. Context, the cached id, the offline flag and the preferences are
 * all static, so every instance shares them, and the constructor must run before anything reads
 * context. The three-argument requestMWID chooses between reusing the cached id, posting a
 * request, or falling back to a random offline UUID. The paths that settle on an id report it
 * through makeMWIDReceivedCallback.
 */
package com.cyreno.mwes.mwid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MWCallback so it can pass itself to the event uploader; each callback method forwards
 * to the wrapped callback.
 */
public class MWIDController implements MWCallback {
    private static final String TAG = "MWIDController";
    public static String MWID_URL = "https://mwid.example/api/mw-id";
    /**
     * Set by the constructor; until then getCachedMWID returns null and the other lookups fail
     * inside their try blocks.
     */
    private static Context context;
    /**
     * Used only as the key under which the MWID is stored in the "MWIDs" preferences file.
     */
    private static final String hostname = "api.prod.mwx.ext.cyreno.com";
    /**
     * In-memory copy of the stored MWID, loaded lazily by getCachedMWID and always lowercased on
     * read.
     */
    private static String mwid;
    /**
     * Static, so the advertising-ID lookup runs at most once per process across all instances,
     * whatever its outcome.
     */
    private static boolean hasMWIDBeenRequested;
    /**
     * Mirrors the persisted "isOffline" preference and is true while the current MWID is a locally
     * generated UUID.
     */
    private static boolean isOffline;
    private static SharedPreferences prefs;
    private final MWCallback callback;

    public MWIDController(Context context, MWCallback callback) {
        // Keeps the application context rather than the passed one, because the static field
        // outlives any single component.
        MWIDController.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void requestMWID() {
        // A second call returns at once, even if the first lookup failed or is still running on
        // its thread.
        if (MWIDController.hasMWIDBeenRequested) {
            return;
        }

        if (isGoogleServicesAvail()) {
            handleGoogleAdvertisingID();
        } else {
            // For other manufacturers this does nothing, so no MWID request and no callback
            // follow.
            handleAmazonAdvertisingID();
        }

        // Set right after the Google lookup thread starts, not when it finishes.
        MWIDController.hasMWIDBeenRequested = true;
    }

    public boolean isGoogleServicesAvail() {
        try {
            // Any result code other than SUCCESS, such as a required update, counts as
            // unavailable.
            int googleAvail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            return googleAvail == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            MWESController.log("Google Play Services Unavailable.");
        }
        return false;
    }

    public void handleGoogleAdvertisingID() {
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so the lookup and
        // the request that follows run on a new thread.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MWIDController.context);
                MWESController.deviceAdvertisingId = adInfo.getId();
                MWESController.isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                MWESController.log("*deviceAdvertisingID=" + MWESController.deviceAdvertisingId);
                requestMWID(MWESController.deviceAdvertisingId, null, null);
            } catch (Throwable t) {
                // If the ID can't be read, tracking is treated as limited and no MWID request is
                // made.
                MWESController.isLimitAdTracking = true;
                t.printStackTrace();
            }
        }).start();
    }

    public void handleAmazonAdvertisingID() {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                ContentResolver cr = MWIDController.context.getContentResolver();

                MWESController.deviceAdvertisingId = Settings.Secure.getString(cr, "advertising_id");
                // getInt throws when the setting is absent; the catch below then marks tracking as
                // limited.
                MWESController.isLimitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") == 1;
                MWESController.log("*deviceAdvertisingID=" + MWESController.deviceAdvertisingId);
                // The ID from secure settings goes in the third (aaid) slot, not the gaid slot.
                requestMWID(null, null, MWESController.deviceAdvertisingId);
            }
        } catch (Throwable t) {
            MWESController.isLimitAdTracking = true;
            t.printStackTrace();
        }
    }

    /**
     * Runs synchronously on the caller's thread. A non-200 status, unparsable JSON, a missing
     * cyrenoId or the all-zero or all-one UUID each end in generateOfflineMWID, which acts only
     * when no id is cached yet.
     */
    public void postMWID(URL url, JSONObject json) {
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            // The body is the request JSON serialised as UTF-8, with no explicit flush or close
            // before the response code is read.
            byte[] input = json.toString().getBytes("utf-8");
            os.write(input, 0, input.length);

            int rsp = con.getResponseCode();
            if (rsp != HttpURLConnection.HTTP_OK) {
                MWESController.logError("postMWID error " + rsp);
                generateOfflineMWID();
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Each chunk read from the response is decoded separately and appended until read
            // returns -1.
            byte[] buffer = new byte[8092];
            BufferedInputStream reader = new BufferedInputStream(con.getInputStream());
            int count;

            while ((count = reader.read(buffer)) != -1) {
                if (count > 0)
                    stringBuilder.append(new String(buffer, 0, count, "utf-8"));
            }
            JSONObject jsonResponse = new JSONObject(stringBuilder.toString().trim());
            // getString throws when cyrenoId is absent, which sends control to the catch below.
            String mwidResponse = jsonResponse.getString("cyrenoId");
            if (mwidResponse.equals("00000000-0000-0000-0000-000000000000") || mwidResponse.equals("11111111-1111-1111-1111-111111111111")) {
                generateOfflineMWID();
                return;
            }
            // An empty cyrenoId caches nothing and sends no callback.
            if (mwidResponse.length() > 0) {
                // cacheMWID keeps an already cached well-formed id, so the callback below reports
                // whatever getCachedMWID then holds.
                cacheMWID(mwidResponse);

                // get any offline events in the queue to upload
                if (MWEventService.sharedInstance != null)
                    MWEventService.sharedInstance().uploadEventsWithCallback(this);

                // A server-issued id ends offline mode, so the persisted flag and the static flag
                // are both cleared.
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.remove("isOffline");
                editor.apply();
                isOffline = false;

                makeMWIDReceivedCallback();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        }
    }

    /**
     * Lazily opens the default preferences, which hold the cached IDs and isOffline; the MWID
     * itself lives in the separate "MWIDs" file.
     */
    public static SharedPreferences getPreferences() {
        if (MWIDController.prefs == null) {
            MWIDController.prefs = PreferenceManager.getDefaultSharedPreferences(MWIDController.context);
        }
        return MWIDController.prefs;
    }

    /**
     * A null argument passed to putString removes that key, so a missing ID clears its cached
     * value.
     */
    public void cacheIDValues(String gaid, String asid, String aaid) {
        SharedPreferences.Editor editor = MWIDController.getPreferences().edit();
        editor.putString("cachedGAID", gaid);
        editor.putString("cachedASID", asid);
        editor.putString("cachedAAID", aaid);
        editor.apply();
    }

    /**
     * Decides whether to post a request. The request is skipped when no ID is given, when the
     * network is down, or when a valid cached MWID exists, the device is not offline and the IDs
     * match the cached ones.
     */
    public void requestMWID(String gaid, String asid, String aaid) {
        SharedPreferences settings = getPreferences();
        try {
            String mwid = MWIDController.getCachedMWID();
            // With no IDs at all, an existing cached MWID is kept and no callback is made.
            if (gaid == null && asid == null && aaid == null) {
                MWESController.log("GAID, ASID, AAID are null");
                // no advertising ID
                if (mwid == null) {
                    generateOfflineMWID();
                }
                return;
            }

            boolean idChanged = false;

            // The offline flag is re-read from preferences so that it reflects state saved by an
            // earlier run.
            MWIDController.isOffline = settings.getBoolean("isOffline", false);
            String cachedGAID = settings.getString("cachedGAID", null);
            String cachedASID = settings.getString("cachedASID", null);
            String cachedAAID = settings.getString("cachedAAID", null);

            // With no network and no usable id, a local UUID is generated instead of posting.
            if (!isNetAvail() && (mwid == null || mwid.equals("00000000-0000-0000-0000-000000000000"))) {
                generateOfflineMWID();
                return;
            }

            if (!isNetAvail() && mwid != null) {
                // With no network and a cached id, that id is delivered without comparing IDs.
                makeMWIDReceivedCallback();
                return;     // no changes since no net
            }

            // compare advertising IDs to previously cached
            if ((gaid != null && cachedGAID == null) || (cachedGAID != null && !cachedGAID.equals(gaid))) {
                idChanged = true;
            }

            // A zeroed gaid with no ASID starts the asynchronous App Set lookup. That lookup calls
            // back with the zero gaid plus the ASID, so the second pass skips this branch because
            // asid is no longer null.
            if (asid == null && gaid != null && (gaid.equals("00000000-0000-0000-0000-000000000000") || gaid.equals("0000-0000"))) {
                handleDeviceASID();
                return;                 // Call this method again once we get the ASID
            }

            // compare ASIDs to previously cached
            if ((asid != null && cachedASID == null) || (cachedASID != null && !cachedASID.equals(asid))) {
                idChanged = true;
            }

            // compare AAIDs to previously cached
            if ((aaid != null && cachedAAID == null) || (cachedAAID != null && !cachedAAID.equals(aaid))) {
                idChanged = true;
            }

            if (isNetAvail()) {
                // The new IDs are stored before the request, so a later call compares against
                // these values.
                cacheIDValues(gaid, asid, aaid);
            }

            // Do we already have a cached MWID
            if (!MWIDController.isOffline && mwid != null && mwid.length() > 1 && !idChanged && !mwid.equals("00000000-0000-0000-0000-000000000000") && !mwid.equals("11111111-1111-1111-1111-111111111111")) {
                // Reuses the cached MWID only when it is longer than one character, is neither
                // placeholder UUID, the device is online-issued and no ID changed.
                makeMWIDReceivedCallback();
                return;
            }

            // build web request
            JSONObject jsonRequest = new JSONObject();
            JSONArray identifiers = new JSONArray();
            JSONObject gid = new JSONObject();

            // A zeroed gaid is left out. On the App Set path the identifiers array therefore
            // carries only the APPSETID entry.
            if (gaid != null && !gaid.equals("00000000-0000-0000-0000-000000000000")) {
                gid.put("identifierValue", gaid);
                gid.put("identifierType", "GAID");
                identifiers.put(gid);
            }
            if (asid != null) {
                gid.put("identifierValue", asid);
                gid.put("identifierType", "APPSETID");
                identifiers.put(gid);
            }
            if (aaid != null) {
                gid.put("identifierValue", aaid);
                gid.put("identifierType", "AAID");
                identifiers.put(gid);
            }
            jsonRequest.put("identifiers", identifiers);

            // send the previous mwid if the device was offline
            // or the advertising ids have changed
            if ((MWIDController.isOffline || idChanged) && mwid != null && !mwid.equals("00000000-0000-0000-0000-000000000000") && mwid.length() > 1) {
                // The previous id is sent so the server can link it to the new IDs. For example,
                // an offline UUID is sent together with isoffline true.
                jsonRequest.put("cyrenoId", mwid);
            }
            if (MWIDController.isOffline) {
                jsonRequest.put("isoffline", true);
            }

            // MWID_URL is public and non-final, so it can be pointed elsewhere before this runs.
            URL url = new URL(MWID_URL);
            postMWID(url, jsonRequest);
        } catch (Throwable t) {
            // Failures here are only logged; the caller gets no callback.
            MWESController.logCriticalError("requestMWID exception", t);
        }
    }

    public void makeMWIDReceivedCallback() {
        if (this.callback != null) {
            // The id is read when the callback is scheduled, not when it runs.
            final String mwid = MWIDController.getCachedMWID();
            Handler h = new Handler(Looper.getMainLooper());
            // Delivered on the main looper after a 300 ms delay, whatever thread called this
            // method.
            h.postDelayed(() -> MWIDController.this.callback.onMWIDReceived(mwid), 300);
        }
    }

    public void generateOfflineMWID() {
        String mwid = MWIDController.getCachedMWID();
        if (mwid == null) {    // we don't yet have an mwid
            // Generates only when no id is cached and the device is not already offline, so
            // repeated failures produce at most one UUID.
            if (!getPreferences().getBoolean("isOffline", false)) {
                SharedPreferences.Editor editor = getPreferences().edit();
                // Clearing the cached IDs makes the next online request see every supplied ID as
                // changed.
                editor.remove("cachedGAID");
                editor.remove("cachedASID");
                editor.remove("cachedAAID");
                editor.putBoolean("isOffline", true);
                editor.apply();
                MWIDController.isOffline = true;

                mwid = UUID.randomUUID().toString();
                cacheMWID(mwid.toLowerCase());
                makeMWIDReceivedCallback();
            }
        }
    }

    public void cacheMWID(String mwid) {
        String previousMwid = getCachedMWID();
        if (mwid != null) {
            mwid = mwid.toLowerCase();
        }

        // Writes only when the lowercased id differs from the cached one. For example, a cached
        // "ABC…" and a new "abc…" count as equal.
        if (previousMwid == null || !previousMwid.equals(mwid)) {
            try {
                // Once we have a valid mwid cached; don't replace it.
                if (previousMwid != null && previousMwid.length() == "00000000-0000-0000-0000-000000000000".length()
                        && !previousMwid.equals("00000000-0000-0000-0000-000000000000") && !previousMwid.equals("11111111-1111-1111-1111-111111111111")) {
                    // A cached id that is 36 characters long and is neither placeholder UUID is
                    // kept. A random offline UUID also passes this test.
                    Log.i(TAG, "already have a valid MWID, ignore new one");
                    return;
                }

                // Persisted under the hostname key in the private "MWIDs" file; the static copy is
                // updated after the write is queued.
                SharedPreferences prefs = context.getSharedPreferences("MWIDs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(MWIDController.hostname, mwid);
                editor.apply();
                MWIDController.mwid = mwid;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Loads from "MWIDs" only while the static copy is null. Exceptions are swallowed, so the
     * method can return null.
     */
    public static String getCachedMWID() {
        if (MWIDController.mwid == null) {
            try {
                if (MWIDController.context == null) {
                    return null;
                }

                SharedPreferences prefs = MWIDController.context.getSharedPreferences("MWIDs", Context.MODE_PRIVATE);
                MWIDController.mwid = prefs.getString(MWIDController.hostname, null);
                if (!MWIDController.isOffline) {
                    // This load can switch the static offline flag from false to true but never
                    // back.
                    MWIDController.isOffline = MWIDController.getPreferences().getBoolean("isOffline", false);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (MWIDController.mwid != null) {
            MWIDController.mwid = MWIDController.mwid.toLowerCase();
        }

        return MWIDController.mwid;
    }

    /**
     * A network that exists but is not connected counts as unavailable.
     */
    public boolean isNetAvail() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) MWIDController.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Throwable t) {
            // assume the network is available when it can't be checked
            return true;
        }
    }

//***********************************************************************************************
// App Set Id - used when the GAID is zeroed

    public void handleDeviceASID() {
        // The App Set client returns a Task. Its success listener runs on the main thread, so the
        // network request is moved onto a new thread.
        try {
            AppSetIdClient client = AppSet.getClient(MWIDController.context);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(appSetIdInfo -> {
                try {
                    String appSetId = appSetIdInfo.getId();
                    MWESController.log("*deviceASID=" + appSetId);

                    new Thread(() -> {
                        try {
                            // The zero gaid marks this as the App Set pass, so requestMWID won't
                            // start another lookup.
                            requestMWID("00000000-0000-0000-0000-000000000000", appSetId, null);
                        } catch (Throwable ex) {
                            MWESController.logError("Call to requestMWID() failed");
                            generateOfflineMWID();
                        }
                    }).start();
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure while handling the App Set result falls back to a local UUID.
                    generateOfflineMWID();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        }
    }

    public static boolean getOffline() {
        // Reflects the static flag, which is kept current by getCachedMWID, requestMWID, postMWID
        // and generateOfflineMWID.
        return MWIDController.isOffline;
    }

//** Forwards the received MWID to the callback
    @Override
    public void onMWIDReceived(String mwid) {
        this.callback.onMWIDReceived(mwid);
    }

//** Called when a request is successful
    @Override
    public void onSuccess() {
        // Invoked when the event upload started from postMWID reports success; it forwards to the
        // wrapped callback.
        this.callback.onSuccess();
    }

//** Called when a request has failed
    @Override
    public void onError() {
        // Invoked when that upload reports an error; it forwards to the wrapped callback.
        this.callback.onError();
    }
}
