// Stand-in for Play services' availability check (play-services-base, a device service). Play services
// are there unless a run or test sets status (e.g. ConnectionResult.SERVICE_MISSING).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static volatile int status = ConnectionResult.SUCCESS;
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
