package com.cyreno.mwx2.internal;

import android.content.Context;
import android.location.Location;

import com.cyreno.mwx2.LocationSetting;

/**
 * The device location for ad requests, as far as the location setting allows.
 */
public final class LocationService {

    private LocationService() {
    }

    /**
     * DISABLED, the only setting, allows no location, so the answer is null.
     */
    public static Location getLastKnownLocation(Context context, LocationSetting setting, int precision) {
        return null;
    }
}
