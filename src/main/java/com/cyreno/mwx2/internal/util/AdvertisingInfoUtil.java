package com.cyreno.mwx2.internal.util;

import android.content.Context;

import com.cyreno.mwx2.internal.AdvertiserInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id. getAdvertiserInfo blocks, so it runs off the main thread; the
 * id it read is kept for getGoogleAdvertisingID.
 */
public final class AdvertisingInfoUtil {
    private static volatile String googleAdvertisingId;

    private AdvertisingInfoUtil() {
    }

    /**
     * Returns null when Play services cannot give the id.
     */
    public static AdvertiserInfo getAdvertiserInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            googleAdvertisingId = info.getId();
            return new AdvertiserInfo(AdvertiserInfo.DeviceInfoType.GOOGLE_ADVERTISING_ID, info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Null until getAdvertiserInfo has read the id.
     */
    public static String getGoogleAdvertisingID() {
        return googleAdvertisingId;
    }
}
