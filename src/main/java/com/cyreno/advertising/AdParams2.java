/*
 * Loads a remote ad configuration JSON, caches it in app-private storage and answers typed lookups
 * whose keys can be overridden per country, country group and app version. On construction, init
 * reads any cached copy and gathers device details. The thread's run loop then calls onResume,
 * which tries the web first (with a query string of device details), then the cache, then a local
 * file, rebuilds groupKey and notifies listeners. Parsing replaces json and refills paramsSection
 * from its Params object under paramsLock, and the getters read paramsSection. Beside this path
 * run a one-time listener timeout and a scheduled retry that re-sends the request once
 * MWESController.getMWID returns a value.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as its own thread so that run can block in wait between refreshes; a caller wakes it by
 * calling notify on this object.
 */
public class AdParams2 extends Thread {
    private static final String WEB_ADDR = "https://params.adhost.example/adparams/";
    private static final String ASSETS = "assets://";
    protected static final boolean debugging = false;
    public static final String FILE_NAME = "adParamsDL.json";
    private static final String NORMAL_SECTION = "Params";
    /**
     * Set after the first onResume finishes, whichever source supplied the params.
     */
    public boolean ready;
    public boolean cacheReady;
    public boolean parseError;
    /**
     * Holds one of "New", "Cache", "Web", "Local" or "Exception" and records which source was read
     * last.
     */
    public String status;
    private String UASource;
    /**
     * Once true, later notifyListeners calls reach only the first listener, and TimeoutTask does
     * nothing.
     */
    private boolean listenersNotified;
    public static String userAgent;
    /**
     * Used only as a monitor object so that clearing and refilling paramsSection does not
     * interleave with getString, getBool and getInt.
     */
    private Boolean paramsLock = new Boolean(true);
    /**
     * Flat map of the Params section's entries, keyed by names such as "key", "key-US" or
     * "key-G2-1.4", and filled by processParams.
     */
    private HashMap<String, Object> paramsSection;
    public String experimentID;
    public String variantID;
    private long lastOnResumeTime;
    /**
     * True when the primary download failed and the request went to WEB_ADDR instead, which also
     * suppresses the delayed gid resend.
     */
    public boolean fallback;
    /**
     * Static, so all instances share one scheduler; disposeScheduler shuts it down and clears it.
     */
    private static ScheduledExecutorService scheduler;

    private JSONObject json;

    protected long availableDiskSpaceMB;
    protected long totalDiskSpaceMB;
    protected Context con;
    protected Handler handler;

    protected int listenerTimeoutValue;
    protected double totalDeviceMemory;

    private String country;
    private String groupKey;

    private List<Object> listeners = new ArrayList<Object>();
    private String appName;

    public String getCountry() {
        return country;
    }

    public void setCountry(String c) {
        country = c;
        MWXSettings.countryISOCode = c;
    }

    protected List<Object> getListeners() {
        return listeners;
    }

    protected void setListeners(List<Object> l) {
        listeners = l;
    }

    /**
     * Starts the refresh thread right away, so the first web fetch begins as soon as construction
     * ends.
     */
    public AdParams2(Context context, String name) {
        init(context, name);
        start();
    }

    /**
     * With testing true the thread is never started, leaving only the cached data loaded by init;
     * onResume must then be called by hand.
     */
    public AdParams2(Context context, String name, boolean testing) {
        init(context, name);

        if (testing)
            return;

        start();
    }

    /**
     * Runs on the constructing thread, and the Handler created here binds to that thread's Looper,
     * so the constructor must run on a thread that has one. A readable cache makes the getters
     * usable before any download.
     */
    private void init(Context context, String name) {
        status = "New";

        con = context;
        paramsSection = new HashMap<String, Object>();
        appName = name;

        // The stored source value is later sent as the source query parameter; a failure only
        // leaves it null.
        try {
            UASource = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE).getString("MWAC2UASource", null);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        country = getUserCountry(context);
        if (country != null)
            Log.i("AdParams", "country=" + country);

        appVersion = getAppVersion(context);

        handler = new Handler();

        getDeviceMemory();
        getDiskInfo();

        try {
            // getGroupKey is rerun here because groupKey depends on the G1 to G5 arrays that were
            // just parsed.
            if (readFromCachedFile()) {
                status = "Cache";
                getGroupKey();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Listener order matters: the first listener added is treated differently by notifyListeners
     * and TimeoutTask.
     */
    public synchronized void addListener(ParamListener listener) {
        if (listeners == null)
            listeners = new ArrayList<Object>();

        listeners.add(listener);
    }

    public synchronized void removeListener(ParamListener listener) {
        listeners.remove(listener);
    }

    /**
     * On the first call every listener is notified and the flag is then set. On later calls the
     * loop notifies index 0 and returns at index 1, so only the first listener hears about
     * refreshes. A listener that throws ends the loop, but the flag is still set.
     */
    private synchronized void notifyListeners() {
        try {
            if (listeners == null) {
                return;
            }
            int index = 0;
            for (Iterator<Object> iter = listeners.iterator(); iter.hasNext(); ) {
                if (index > 0 && listenersNotified) {
                    return;
                }
                ParamListener listener = (ParamListener) iter.next();
                listener.paramsChanged();

                index++;
            }
        } catch (Throwable t) {

        }
        listenersNotified = true;
    }

    /**
     * Posts TimeoutTask after seconds*1000 ms, for example 5 seconds gives a 5000 ms delay, on the
     * Handler made in init.
     */
    public void setListenerTimeout(int seconds) {
        listenerTimeoutValue = seconds;
        handler.postDelayed(TimeoutTask, seconds * 1000);
    }

    /**
     * If params have not arrived before the timeout, this notifies every listener except the first
     * and sets listenersNotified. That way those listeners are told once, and the later load then
     * reaches only the first listener.
     */
    private Runnable TimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(TimeoutTask);
            } catch (Throwable t) {

            }
            // A load that already notified listeners makes the timeout a no-op.
            if (listenersNotified) {
                return;
            }
            listenersNotified = true;
            try {
                if (listeners == null) {
                    return;
                }
                // the first listener is skipped
                int index = 0;
                for (Iterator<Object> iter = listeners.iterator(); iter.hasNext(); ) {
                    ParamListener listener = (ParamListener) iter.next();
                    if (index == 0) {
                        index++;
                        continue;
                    }
                    listener.paramsChanged();
                }
            } catch (Throwable t) {
            }
        }
    };

    /**
     * Calls within 5000 ms of the previous accepted call are ignored. For example, a call 3000 ms
     * after the last one returns at once, while one 6000 ms later refreshes.
     */
    public void onResume() {
        if (lastOnResumeTime != 0) {
            if (System.currentTimeMillis() - lastOnResumeTime < 5000)
                return;
        }
        lastOnResumeTime = System.currentTimeMillis();

        // Source order: web, then the cached download, then the file adparams.json in app-private
        // storage. Status stays "Web" or "Local" when those succeed.
        if (!readFromWeb()) {
            if (!readFromCachedFile()) {
                readFromLocalFile("adparams.json");
            } else {
                status = "Cache";
            }
        }

        // groupKey must be recomputed after every parse, before listeners read values through it.
        getGroupKey();
        ready = true;
        notifyListeners();
    }

    /**
     * Returns true only if a cached file parses afterwards. Because any exception still falls
     * through to readFromCachedFile, an older cached download can make this return true even when
     * nothing was fetched.
     */
    private boolean readFromWeb() {
        try {
            boolean dmyId = false;
            String url;

            fallback = false;

            if (getAppName().startsWith(ASSETS)) {
                return readFromAssets(getAppName().substring(ASSETS.length()));
            }

            // A full http or https address in the app name is used verbatim, with no device query
            // parameters.
            if (getAppName().startsWith("http://") || getAppName().startsWith("https://")) {
                url = getAppName();
            } else {
                // app specific configurations
                String[] appNames = new String[]{
                    "com.cyreno.YukonRussian",
                    "com.cyreno.TriPeaksFree",
                    "com.cyreno.AddictionSolitaire",
                    "com.cyreno.CrownSolitaire",
                    "com.cyreno.Hearts",
                    "com.cyreno.BubbleShooter",
                    "com.cyreno.freecell"
                };
                // these domains must match the index of the above appNames
                String[] domains = new String[]{"yukonrussian-ac2.adhost.example/adparams",
                    "tripeaks-ac2.adhost.example/adparams",
                    "addiction-ac2.adhost.example/adparams",
                    "crownsolitaire-ac2.adhost.example/adparams",
                    "hearts-ac2.adhost.example/adparams",
                    "bubbleshooter-ac2.adhost.example/adparams",
                    "freecell-ac2.adhost.example/adparams",
                    "ac2.adhost.example/adparams"
                };

                String pkg = con.getPackageName();
                // Unknown package names take the last domain entry, which has no app-specific
                // counterpart in appNames.
                int idx = Arrays.asList(appNames).indexOf(pkg);
                if (idx == -1) {
                    idx = domains.length - 1;
                }
                String protocol = "https://";
                String domain = domains[idx];

                String gid = MWESController.getMWID();

                String ov = Build.VERSION.RELEASE;

                int aud = getVolume();
                String conn = getConn();

                String model = Build.MODEL;

                // Query parameters are added in a fixed order, each followed by "&" up to
                // availstore. The later optional parameters therefore begin with "&", so the
                // string never ends with a separator.
                url =
                        protocol +
                                domain +
                                "/" +
                                getAppName() +
                                ".json" +
                                "?ac2id=" +
                                MWAdNetController.getISAQID((Activity) con) +
                                "&";

                if (gid != null) {
                    url = url + "gid=" + URLEncoder.encode(gid, "UTF-8") + "&";
                }
                if (ov != null) {
                    url = url + "ov=" + URLEncoder.encode(ov, "UTF-8") + "&";
                }
                if (conn != null) {
                    url = url + "conn=" + URLEncoder.encode(conn, "UTF-8") + "&";
                }

                url = url + "model=" + URLEncoder.encode(model, "UTF-8") + "&";
                url = url + "aud=" + aud + "&";

                url = url + "mem=" + URLEncoder.encode(String.valueOf(totalDeviceMemory), "UTF-8") + "&";
                url = url + "availstore=" + URLEncoder.encode(String.valueOf(availableDiskSpaceMB), "UTF-8");

                if (country != null)
                    url = url + "&country=" + URLEncoder.encode(country, "UTF-8");

                if (UASource != null) {
                    url = url + "&source=" + URLEncoder.encode(UASource, "UTF-8");
                }

                if (installDateString != null) {
                    url = url + "&idate=" + URLEncoder.encode(installDateString, "UTF-8");
                }

                // Remembers that the request went out without gid, so it can be repeated once an
                // id exists.
                dmyId = gid == null;
            }

            // A failed primary request is retried once at WEB_ADDR plus the app name and ".json",
            // without query parameters.
            if (!downloadFromURL(url, FILE_NAME)) {
                fallback = true;
                url = WEB_ADDR + getAppName() + ".json";
                if (!downloadFromURL(url, FILE_NAME))
                    return false;
            }

            status = "Web";

            if (dmyId && !fallback) {
                waitForMWIDAndSendToAdParams(url, 3, 3000);
            }
        } catch (Throwable t) {
            // nothing to do
        }

        // The downloaded file is parsed from disk rather than from memory, so the web and cache
        // paths share one parser.
        return readFromCachedFile();
    }

    private void disposeScheduler() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Each attempt schedules the next one on the shared single-thread executor. With retryCount 3
     * and 3000 ms, getMWID is checked about 3, 6 and 9 seconds later, and the call with count 0
     * shuts the scheduler down. The first non-null id resends url with gid appended and stops the
     * chain.
     */
    private void waitForMWIDAndSendToAdParams(final String url, final int retryCount, final long delayMillis) {
        if (retryCount <= 0) {
            disposeScheduler();
            return;
        }

        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        // Exceptions inside the task are swallowed, so a failed resend ends the chain without
        // disposing the scheduler.
        scheduler.schedule(() -> {
            try {
                String gid = MWESController.getMWID();
                if (gid == null) {
                    waitForMWIDAndSendToAdParams(url, retryCount - 1, delayMillis);
                } else {
                    invokeUrl(url + "&gid=" + URLEncoder.encode(gid, "UTF-8"));
                    disposeScheduler();
                }
            } catch (Throwable t) {

            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stores 0 if the memory query fails; the value is sent as the mem parameter.
     */
    private void getDeviceMemory() {
        try {
            ActivityManager activityManager = (ActivityManager) con.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo result = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(result);
            totalDeviceMemory = result.totalMem / (1024d * 1000d * 1000d);
        } catch (Throwable t) {
            t.printStackTrace();
            totalDeviceMemory = 0;
        }
    }

    /**
     * Integer division by 1048576 (1024 squared), so anything under 1 MiB reports 0. For example,
     * 5,000,000 bytes gives 4.
     */
    private long convertToMB(long bytes) {
        if (bytes >= 1048576L) {
            return bytes / 1048576L;
        }
        return 0;
    }

    /**
     * Adds free and total space of the system root to those of external storage when it is
     * mounted. Any failure leaves both fields at their previous values, which are 0 on first use.
     */
    private void getDiskInfo() {
        long freeSpace = 0, totalSpace = 0;
        try {
            boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
            totalSpace = (long) stat.getBlockCount() * stat.getBlockSize();

            if (externalStorageAvailable) {
                stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                sdAvailSize += (long) stat.getAvailableBlocks() * stat.getBlockSize();
                totalSpace += (long) stat.getBlockCount() * stat.getBlockSize();
            }

            totalDiskSpaceMB = convertToMB(totalSpace);
            freeSpace = (long) sdAvailSize;
            availableDiskSpaceMB = convertToMB(freeSpace);

        } catch (Throwable t) {
        }
    }

    /**
     * Returns the music stream volume as a percentage of its maximum, truncated. For example,
     * current 6 of max 15 gives 100/15*6 = 40. Any failure returns 0.
     */
    private int getVolume() {
        int result = 0;
        try {
            AudioManager audio = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            result = (int) (100 / (float) maxVolume * (float) currentVolume);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Returns "WiFi", a cellular generation label, or null. A null active network raises an
     * exception inside the try, so no connection gives null, and the conn parameter is then
     * omitted.
     */
    private String getConn() {
        String approxNetworkType = null;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                approxNetworkType = "WiFi";
            } else {
                approxNetworkType = getCellularNetworkType(activeNetwork);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            approxNetworkType = null;
        }

        return approxNetworkType;
    }

    /**
     * Maps the mobile subtype to "2G", "3G", "4G" or "5G". Subtypes not listed in the switch leave
     * the result null.
     */
    private static String getCellularNetworkType(NetworkInfo network) {
        String approxNetworkType = null;
        int dataType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        try {
            dataType = network.getSubtype();

            switch (dataType) {
                case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                    approxNetworkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                    approxNetworkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                    approxNetworkType = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    approxNetworkType = "5G";
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            approxNetworkType = null;
        }


        return approxNetworkType;
    }

    /**
     * Deletes the cached download from app-private storage so the next read falls back to other
     * sources.
     */
    public static void clearCache(Context con) {
        try {
            if (!con.deleteFile(FILE_NAME))
                Log.i("AdParams2", "unable to clear cache");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns true whenever the file opens, even when parsing failed. In that case parseError is
     * set, paramsSection is left empty and the cache is deleted so that a bad download is not
     * reused.
     */
    private boolean readFromCachedFile() {
        try {
            InputStream is = con.openFileInput(FILE_NAME);

            synchronized (paramsLock) {
                paramsSection.clear();
                parseResult(is);
                if (parseError)
                    clearCache(con);
            }

            cacheReady = true;
            is.close();
        } catch (Throwable t) {
            cacheReady = false;
            // A missing cache file is normal on first run, so only other errors change status to
            // "Exception".
            if (!(t instanceof FileNotFoundException)) {
                status = "Exception";
            }
            return false;
        }
        return true;
    }

    /**
     * Replaces paramsSection with the asset's Params and sets status "Local". It returns true even
     * if the JSON fails to parse.
     */
    private boolean readFromAssets(String file) {
        try {
            InputStream is = con.getAssets().open(file);

            synchronized (paramsLock) {
                paramsSection.clear();
                parseResult(is);
            }
            status = "Local";
            is.close();
            return true;
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Like readFromAssets but reads from app-private files, and its result is not used by
     * onResume.
     */
    private boolean readFromLocalFile(String file) {
        try {
            InputStream is = con.openFileInput(file);

            synchronized (paramsLock) {
                paramsSection.clear();
                parseResult(is);
            }
            status = "Local";
            is.close();
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Sends one request and reads only the response code, with 3000 ms connect and read timeouts.
     * The connection is disconnected on both the success and failure paths.
     */
    private void invokeUrl(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setUseCaches(false);
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            if (userAgent != null) {
                con.setRequestProperty("X-AdControl", userAgent);
            }

            con.getResponseCode();
        } catch (Throwable t) {
            if (con != null)
                con.disconnect();
            return;
        }

        if (con != null)
            con.disconnect();
    }

    /**
     * Reads the whole response into memory before opening the output file, so a failed read leaves
     * the previous cache untouched. Once the bytes are written it returns true even if closing
     * fails.
     */
    private boolean downloadFromURL(String url, String fileName) {
        try {

            URL urlT = new URL(url);

            System.currentTimeMillis();

            URLConnection connection = urlT.openConnection();
            connection.setUseCaches(false);

            if (userAgent != null) {
                connection.setRequestProperty("X-AdControl", userAgent);
            }

            InputStream is = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            MWByteArrayBuffer buffer = new MWByteArrayBuffer(4096);
            int current = 0;
            while ((current = bis.read()) != -1) {
                buffer.append((byte) current);
            }

            FileOutputStream fos = con.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(buffer.toByteArray());

            try {
                // Experiment and variant ids come from response headers and are null when the
                // server does not send them.
                experimentID = connection.getHeaderField("x-experiment-id");
                variantID = connection.getHeaderField("x-variant-id");
                bis.close();
                is.close();
                fos.close();
            } catch (Throwable t) {

            }
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    private String getAppName() {
        return appName;
    }

    /**
     * Reads the whole stream into a 3072-byte block that grows by 1024 bytes each time it fills.
     * For example, 4000 bytes grow it to 4096 and then 5120, since the buffer must never be full
     * when read is called. Fewer than 3 bytes read, or any error, returns null, which then makes
     * the JSONObject constructor fail and sets parseError. Bytes are decoded with the platform
     * default charset.
     */
    public static String getJSONString(java.io.InputStream is) {
        try {
            int blockSize = 3 * 1024;
            byte[] byteBlock = new byte[blockSize];
            int available = 0;
            int totalread = 0;

            while (available != -1) {
                available = is.read(byteBlock, totalread, byteBlock.length - totalread);

                if (available != -1) {
                    totalread += available;

                    if (totalread >= byteBlock.length) {
                        byte[] temp = byteBlock;
                        byteBlock = new byte[byteBlock.length + 1024];
                        System.arraycopy(temp, 0, byteBlock, 0, temp.length);
                    }
                }
            }

            if (totalread < 3)
                return null;

            return new String(byteBlock, 0, totalread);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads from the full parsed json, not paramsSection, so any top-level section is reachable;
     * it returns null before the first parse or when the section is absent.
     */
    public JSONObject getSectionObject(String section) {
        if (json == null)
            return null;

        try {
            return json.optJSONObject(section);
        } catch (Throwable t) {

        }

        return null;
    }

    /**
     * Returns the top-level "Build" string, or null if json is unparsed, the key is missing or the
     * value can't be read as a string.
     */
    public String getBuild() {
        if (json == null)
            return null;

        try {
            return json.getString("Build");
        } catch (Throwable t) {

        }

        return null;
    }

    public JSONArray getSectionArray(String section) {
        if (json == null)
            return null;

        try {
            return json.optJSONArray(section);
        } catch (Throwable t) {

        }

        return null;
    }

    /**
     * Tries the keys in this order: key-country-version, key-country, key-group-version,
     * key-group, key-version, then key. With key "banner", country "US", group "G2" and version
     * "1.4", it tries "banner-US-1.4", "banner-US", "banner-G2-1.4", "banner-G2", "banner-1.4",
     * then "banner". The first non-null value wins.
     */
    public String getString(Object key, String defaultValue) {
        Object val = null;
        try {
            synchronized (paramsLock) {
                if (paramsSection == null)
                    return defaultValue;

                // Country and group variants are tried only for String keys; other key types go
                // straight to the version and plain lookups.
                if (country != null && key.getClass().equals(String.class)) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + country + "-" + appVersion);
                    if (val != null)
                        return val.toString();
                    val = paramsSection.get(key + "-" + country);
                    if (val != null)
                        return val.toString();
                }

                if (groupKey != null && key.getClass().equals(String.class)) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    if (val != null)
                        return val.toString();
                    val = paramsSection.get(key + "-" + groupKey);
                    if (val != null)
                        return val.toString();
                }

                if (appVersion != null)
                    val = paramsSection.get(key + "-" + appVersion);

                if (val != null)
                    return val.toString();

                // The plain key is cast to String, so a plain value of another JSON type throws
                // inside the try, and the catch then returns defaultValue.
                String s = (String) paramsSection.get(key);
                if (s == null)
                    return defaultValue;

                return s.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Uses the same override order as getString, but without taking paramsLock. Each element is
     * converted with getString. A missing key gives an empty list, and an element that can't be
     * read stops the copy at that point.
     */
    public ArrayList<String> getArray(Object key) {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            JSONArray arr = null;

            if (country != null) {
                if (appVersion != null)
                    arr = (JSONArray) paramsSection.get(key + "-" + country + "-" + appVersion);
                if (arr == null)
                    arr = (JSONArray) paramsSection.get(key + "-" + country);
            }

            if (arr == null && groupKey != null) {
                if (appVersion != null)
                    arr = (JSONArray) paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                if (arr == null)
                    arr = (JSONArray) paramsSection.get(key + "-" + groupKey);
            }

            if (arr == null)
                arr = (JSONArray) paramsSection.get(key + "-" + appVersion);
            if (arr == null)
                arr = (JSONArray) paramsSection.get(key);
            if (arr == null)
                return ret;
            try {
                for (int i = 0; i < arr.length(); i++) {
                    ret.add(arr.getString(i).toString());
                }
            } catch (Throwable t) {

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return ret;
    }

    /**
     * Finds a value with the same override order as getString, then accepts only "true" or
     * "false", ignoring case; any other text returns defaultValue.
     */
    public boolean getBool(Object key, boolean defaultValue) {
        Object val = null;
        try {
            synchronized (paramsLock) {
                if (paramsSection == null)
                    return defaultValue;

                if (country != null) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + country + "-" + appVersion);
                    if (val == null)
                        val = paramsSection.get(key + "-" + country);
                }

                if (val == null && groupKey != null) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    if (val == null)
                        val = paramsSection.get(key + "-" + groupKey);
                }

                if (val == null) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + appVersion);
                    if (val == null)
                        val = paramsSection.get(key);
                }
            }

            if (val == null)
                return defaultValue;

            if (val.toString().equalsIgnoreCase("true"))
                return true;

            if (val.toString().equalsIgnoreCase("false"))
                return false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Uses the same override order as getString. The value's text must parse as a decimal int, so
     * values like "3.5" or out-of-range numbers return defaultValue.
     */
    public int getInt(Object key, int defaultValue) {
        Object val = null;
        try {
            synchronized (paramsLock) {
                if (paramsSection == null)
                    return defaultValue;

                if (country != null) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + country + "-" + appVersion);
                    if (val == null)
                        val = paramsSection.get(key + "-" + country);
                }

                if (val == null && groupKey != null) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    if (val == null)
                        val = paramsSection.get(key + "-" + groupKey);
                }

                if (val == null) {
                    if (appVersion != null)
                        val = paramsSection.get(key + "-" + appVersion);
                    if (val == null)
                        val = paramsSection.get(key);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return defaultValue;
        }

        if (val == null)
            return defaultValue;

        try {
            int ret = Integer.parseInt(val.toString());
            return ret;
        } catch (Throwable t) {

        }

        return defaultValue;
    }

    /**
     * Checks arrays G1 to G5 in order, and the first one that lists the country, ignoring case,
     * becomes groupKey. Clearing groupKey first keeps getArray from applying a stale group suffix
     * to these lookups. With a null country no value matches and groupKey stays null.
     */
    public String getGroupKey() {
        groupKey = null;

        for (int i = 1; i < 6; i++) {
            ArrayList<String> values = getArray("G" + i);
            if (values == null || values.size() == 0)
                continue;

            for (String value : values) {
                if (value.equalsIgnoreCase(country)) {
                    groupKey = "G" + i;
                    return groupKey;
                }
            }
        }

        return groupKey;
    }

    private String getUserCountry(Context context) {
        String country = MWESController.getCountryISOCode(context);

		return country;
    }

    /**
     * Copies each entry of the Params object into paramsSection. The loop runs the key iterator
     * exactly length() times. Existing entries are replaced, and callers clear the map first.
     */
    private void processParams() {
        try {
            JSONObject paramsJson = getSectionObject(NORMAL_SECTION);

            if (paramsJson != null) {
                Iterator it = paramsJson.keys();

                if (it != null) {
                    for (int i = 0; i < paramsJson.length(); i++) {
                        String key = (String) it.next();
                        Object value = paramsJson.get(key);

                        paramsSection.put(key, value);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Replaces json with the new document before its Params are copied, so getSectionObject and
     * the typed getters read the same parse. A null stream leaves everything unchanged, including
     * parseError.
     */
    private void parseResult(java.io.InputStream is) {
        if (is != null) {
            try {
                parseError = false;

                String contents = getJSONString(is);
                json = new JSONObject(contents);

                processParams();
            } catch (Throwable t) {
                parseError = true;
            }
        }
    }

    /**
     * Loops forever: one refresh, then wait until notify is called on this object. A wake-up
     * within 5000 ms of the last refresh is dropped by onResume's throttle.
     */
    @Override
    public void run() {
        while (true) {
            onResume();

            try {
                synchronized (this) {
                    this.wait();
                }
            } catch (Throwable t) {

            }
        }
    }

    public static final String DEFAULT_FILE_NAME = "adparams.json";
    private static String installDateString;

    /**
     * Formats the timestamp as two-digit month, two-digit day and four-digit year with no
     * separators, in the device's default time zone. Being static, it affects the idate parameter
     * of every later request.
     */
    public static void setInstallDate(long date) {
        Date dt = new Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy", Locale.US);
        installDateString = sdf.format(dt);
    }

    private String appVersion;

    /**
     * Returns the package's versionName, which the getters use as a key suffix, or "0" when the
     * package lookup fails.
     */
    private String getAppVersion(Context context) {
        String version;
        try {
            Context con = context.getApplicationContext();
            String packageName = con.getPackageName();

            PackageInfo pInfo = con.getPackageManager().getPackageInfo(packageName, 0);
            version = pInfo.versionName;

        } catch (Exception e) {
            version = "0";
        }

        return version;
    }
}
