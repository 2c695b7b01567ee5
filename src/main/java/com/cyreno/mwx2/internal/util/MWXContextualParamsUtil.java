/*
 * Gathers device and session signals as small ints, strings and JSON arrays, and keeps
 * per-ad-format counters in static maps keyed by AdType. Callers write state through the setters
 * and incClick and read it back through the getters. When nothing was stored, the getters return
 * 0, or -1 for the VAST values, or null for the domain. The Context-taking methods query system
 * services on each call and keep nothing, while the storage and battery helpers reduce raw values
 * to coarse buckets. All stored state is static, so every caller and instance sees the same
 * values.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class MWXContextualParamsUtil {
    /**
     * Epoch milliseconds set by setStartTime; it is zero until then, which makes
     * getSessionDuration count from the epoch.
     */
    private static long startTime;
    private static boolean isUnity;
    private static AdType adType;

    /**
     * Per-format maps; a key that is absent reads as 0 through the matching getter.
     */
    private static HashMap<AdType, Integer> impDepth = new HashMap<>(4);
    private static HashMap<AdType, Integer> clicks = new HashMap<>(4);
    private static HashMap<AdType, Integer> lastClick = new HashMap<>(4);

    private static HashMap<AdType, String> lastDomain = new HashMap<>(4);
    /**
     * Both stay -1 until their setters store a value, and their getters return the stored value
     * unchanged.
     */
    private static int lastVastSkip = -1;
    private static int lastVastClickType = -1;

    public static void setImpDepth(AdType adType, int depth) {
        impDepth.put(adType, depth);
    }

    public static int getImpDepth(AdType adType) {
        Integer depth = impDepth.get(adType);

        return depth == null ? 0 : depth;
    }

    /**
     * Stores the given int as is; getLastClicked returns it unchanged, or 0 if none was set for
     * that format.
     */
    public static void setLastClick(AdType adType, int date) {
        lastClick.put(adType, date);
    }

    public static int getLastClicked(AdType adType) {
        Integer secsAgo = lastClick.get(adType);

        return secsAgo == null ? 0 : secsAgo;
    }

    public static void incClick(AdType adType) {
        Integer clicks = MWXContextualParamsUtil.clicks.get(adType);

        // A format's first click stores 1, and each later click adds one to the stored count.
        MWXContextualParamsUtil.clicks.put(adType, clicks == null ? 1 : clicks + 1);
    }

    public static int getClickCount(AdType adType) {
        Integer clicks = MWXContextualParamsUtil.clicks.get(adType);

        return clicks == null ? 0 : clicks;
    }

    /**
     * The field behind these instance methods is static, so setAdType on any instance changes what
     * getAdType returns on every instance.
     */
    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType adType) {
        MWXContextualParamsUtil.adType = adType;
    }

    public static void setIsUnity(boolean isUnity) {
        MWXContextualParamsUtil.isUnity = isUnity;
    }

    public static boolean isUnity() {
        return MWXContextualParamsUtil.isUnity;
    }

    public static void setStartTime(long startTime) {
        MWXContextualParamsUtil.startTime = startTime;
    }

    /**
     * Gives whole seconds since startTime, truncated by integer division: a start of 1000 ms and a
     * current time of 6500 ms gives "5".
     */
    public static String getSessionDuration() {
        return String.valueOf((System.currentTimeMillis() - MWXContextualParamsUtil.startTime) / 1000);
    }

    public static int isDeviceNightModeEnabled(Context context) {
        // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES gives 1, while NO and
        // UNDEFINED both give 0.
        switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return 1;

                case Configuration.UI_MODE_NIGHT_NO:
            default:
                return 0;
        }
    }

    public static int isHeadsetPluggedIn(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.isWiredHeadsetOn() ? 1 : 0;
    }

    public static int isDeviceInPowerSaveMode(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode() ? 1 : 0;
    }

    public static int isDeviceCharging(Context context) {
        // Registering a null receiver only returns the last sticky battery broadcast without
        // subscribing, so there is nothing to unregister. A missing broadcast or status reads as
        // 0.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if(intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A full battery counts as charging here.
            if(status == BatteryManager.BATTERY_STATUS_CHARGING ||
               status == BatteryManager.BATTERY_STATUS_FULL)
            {
                return 1;
            }
            else {
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    public static int isInAirplaneMode(Context context) {
        // An absent setting defaults to 0, and any nonzero stored value maps to 1.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ? 1 : 0;
    }

    public static int isInDoNotDisturbNode(Context context) {
        try {
            // Returns the raw zen_mode setting rather than a 0/1 flag, so values above 1 pass
            // through; a missing setting gives 0.
            return Settings.Global.getInt(context.getContentResolver(), "zen_mode");
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();

            return 0;
        }
    }

    public static int getRingMuteStatus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(audioManager != null) {
            // Gives 1 when the ringer is normal or vibrate, and 0 when it is silent or no
            // AudioManager is available.
            return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) ||
                   (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) ? 1 : 0;
        }

        return 0;
    }

    public static int getBatteryPercentage(Context context) {
        int level = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Buckets the capacity percentage into 1 to 8, with bands 15 points wide above 10. For
        // example, 72 gives 7, 85 or more gives 8, and 4 gives 1.
        if(level >= 85) {
            return 8;
        }
        else if(level >= 70) {
            return 7;
        }
        else if(level >= 55) {
            return 6;
        }
        else if(level >= 40) {
            return 5;
        }
        else if(level >= 25) {
            return 4;
        }
        else if(level >= 10) {
            return 3;
        }
        else if(level >= 5) {
            return 2;
        }
        else {
            return 1;
        }
    }

    public static String getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Both operands are longs, so the byte count of a large volume does not overflow int.
        long size = availableBlocks * blockSize;

        return formatSize(size);
    }

    public static String getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        long size = totalBlocks * blockSize;

        return formatSize(size);
    }

    /**
     * Divides by 1024 at most twice and does not record which unit remains. For example,
     * 5,000,000,000 bytes becomes 4,882,812 and then 4768, 500 stays 500, and 2048 becomes 2.
     */
    private static String formatSize(long size) {
        if(size >= 1024)
            size /= 1024;

        if(size >= 1024)
            size /= 1024;

        return String.valueOf(size);
    }

    /**
     * Returns the distinct input device kinds as names. The HashSet collapses duplicates, such as
     * two built-in mics, into one entry and gives no fixed order, and types missing from
     * processDeviceInfo are left out. Returns null when there is no AudioManager.
     */
    public static JSONArray getAudioInputTypes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(audioManager != null) {
            HashSet<String> inputs = new HashSet<>();

            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for(AudioDeviceInfo deviceInfo: devices) {
                processDeviceInfo(deviceInfo, inputs);
            }

            return new JSONArray(inputs);
        }

        return null;
    }

    public static JSONArray getAudioOutputs(Context context) {
        // Gives exactly the result of getAudioOutputTypes.
        return getAudioOutputTypes(context);
    }

    /**
     * Output counterpart of getAudioInputTypes, with the same naming, deduplication and null case.
     */
    public static JSONArray getAudioOutputTypes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(audioManager != null) {
            HashSet<String> outputs = new HashSet<>();

            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for(AudioDeviceInfo deviceInfo: devices) {
                processDeviceInfo(deviceInfo, outputs);
            }

            return new JSONArray(outputs);
        }

        return null;
    }

    public static int lastVastClickType() {
        return lastVastClickType;
    }

    public static void setLastVastClickType(int type) {
        lastVastClickType = type;
    }

    public static int lastSkip() {
        return lastVastSkip;
    }

    public static void setLastVastSkip(int secs) {
        lastVastSkip = secs;
    }

    public static String lastDomain(AdType adType) {
        // Null when no domain was stored for the format, or when the stored string had no
        // ad_domain key.
        return lastDomain.get(adType);
    }

    public static void setLastDomain(AdType adType, String domain) {
        // Stores only the ad_domain value parsed out of the query-like string. domain must not be
        // null, because getValue calls indexOf on it.
        lastDomain.put(adType, getValue(domain));
    }

    /**
     * Null when there is no active network. WiFi is reported as "WiFi"; any other network goes
     * through the cellular subtype table and may also yield null.
     */
    public static String networkType(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conman.getActiveNetworkInfo();

        if(ni == null) {
            return null;
        }

        return ni.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : getCellularNetworkType(ni);
    }

    /**
     * Same lookup as networkType, but it returns null on WiFi, so only a cellular label or null
     * comes back.
     */
    public static String radio(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conman.getActiveNetworkInfo();

        return ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI ? getCellularNetworkType(ni) : null;
    }

    /**
     * Only the listed subtypes get a label; every other subtype returns null, and so does any
     * Throwable raised during the lookup.
     */
    private static String getCellularNetworkType(NetworkInfo ni) {
        try {
            switch(ni.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";

                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";

                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Adds one snake_case name for each recognised device type and nothing for any other type; the
     * set it fills receives inputs as well as outputs.
     */
    private static void processDeviceInfo(AudioDeviceInfo deviceInfo, Set<String> outputs) {
        switch(deviceInfo.getType()) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: outputs.add("bluetooth_a2dp"); break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: outputs.add("bluetooth_sco"); break;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: outputs.add("builtin_earpiece"); break;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: outputs.add("builtin_mic"); break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE: outputs.add("builtin_speaker_safe"); break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: outputs.add("builtin_speaker"); break;
            case AudioDeviceInfo.TYPE_BUS: outputs.add("bus"); break;
            case AudioDeviceInfo.TYPE_DOCK: outputs.add("dock"); break;
            case AudioDeviceInfo.TYPE_FM_TUNER: outputs.add("fm_tuner"); break;
            case AudioDeviceInfo.TYPE_FM: outputs.add("fm"); break;
            case AudioDeviceInfo.TYPE_HDMI_ARC: outputs.add("hdmi_arc"); break;
            case AudioDeviceInfo.TYPE_HDMI: outputs.add("hdmi"); break;
            case AudioDeviceInfo.TYPE_HEARING_AID: outputs.add("hearing_aid"); break;
            case AudioDeviceInfo.TYPE_LINE_ANALOG: outputs.add("line_analog"); break;
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: outputs.add("line_digital"); break;
            case AudioDeviceInfo.TYPE_TELEPHONY: outputs.add("telephony"); break;
            case AudioDeviceInfo.TYPE_TV_TUNER: outputs.add("tv_tuner"); break;
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: outputs.add("usb_accessory"); break;
            case AudioDeviceInfo.TYPE_USB_DEVICE: outputs.add("usb_device"); break;
            case AudioDeviceInfo.TYPE_USB_HEADSET: outputs.add("usb_headset"); break;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: outputs.add("wired_headphones"); break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: outputs.add("wired_headset"); break;
            case AudioDeviceInfo.TYPE_AUX_LINE: outputs.add("aux_line"); break;
            case AudioDeviceInfo.TYPE_IP: outputs.add("ip"); break;
        }
    }

    /**
     * Finds "ad_domain=" and returns the text after it, up to the next ampersand or the end of the
     * string. For example, in "x=1&ad_domain=foo.com&y=2" the key starts at 4, the value starts at
     * 4+10=14 and the ampersand sits at 21, giving "foo.com".
     */
    private static String getValue(String domain) {
        String key = "ad_domain";

        int len = key.length() + 1;

        int start = domain.indexOf(key + "=");

        if(start < 0) {
            return null;
        }
        else {
            int end = domain.indexOf("&", start);

            if(end < 0) {
                return domain.substring(start + len);
            }
            else {
                return domain.substring(start + len, end);
            }
        }
    }

    /**
     * Keys for every per-format map; NONE is an ordinary member and gets its own entries like the
     * others.
     */
    public enum AdType {
        MWX_BANNER,
        MWX_INTERSTITIAL,
        MWX_NATIVE,
        MWX_REWARDED,
        NONE,
    }
}
