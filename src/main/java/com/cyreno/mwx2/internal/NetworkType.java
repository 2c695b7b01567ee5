package com.cyreno.mwx2.internal;

import android.net.ConnectivityManager;

/**
 * The kind of the active network, from a ConnectivityManager type (-1 when there is none).
 */
public enum NetworkType {
    UNKNOWN,
    WIFI,
    OTHER;

    public static NetworkType toNetworkType(int type) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        }
        return type == -1 ? UNKNOWN : OTHER;
    }
}
