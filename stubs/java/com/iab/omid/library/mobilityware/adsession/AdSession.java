// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// a measurement session. It keeps its configuration and context, the ad view and the friendly obstructions it
// is given, whether it was started and finished, and the events reported through AdEvents and MediaEvents.
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    public final Map<View, FriendlyObstructionPurpose> friendlyObstructions = new ConcurrentHashMap<>();
    /** Each event as its name, then its arguments, e.g. "loaded", "start 1.0 1.0", oldest first. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile View adView;
    public volatile boolean started;
    public volatile boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
        this.adView = adView;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        friendlyObstructions.put(view, purpose);
    }

    public void start() {
        started = true;
    }

    public void finish() {
        finished = true;
    }
}
