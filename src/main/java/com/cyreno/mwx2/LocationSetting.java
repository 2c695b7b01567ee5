package com.cyreno.mwx2;

/**
 * Whether ad requests may use the device location. Location stays off.
 */
public enum LocationSetting {
    DISABLED
}
