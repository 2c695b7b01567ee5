// Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager (an AAR on Google's repository,
// not served here): the one member the code calls, one instance per process.
package androidx.localbroadcastmanager.content;

import android.content.Context;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private LocalBroadcastManager() {
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager();
        }
        return instance;
    }
}
