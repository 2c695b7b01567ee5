// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// video events, kept in the session they belong to.
package com.iab.omid.library.mobilityware.adsession.media;

import com.iab.omid.library.mobilityware.adsession.AdSession;

public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        return new MediaEvents(session);
    }

    public void start(float duration, float mediaPlayerVolume) {
        session.events.add("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        session.events.add("firstQuartile");
    }

    public void midpoint() {
        session.events.add("midpoint");
    }

    public void thirdQuartile() {
        session.events.add("thirdQuartile");
    }

    public void complete() {
        session.events.add("complete");
    }

    public void pause() {
        session.events.add("pause");
    }

    public void resume() {
        session.events.add("resume");
    }

    public void skipped() {
        session.events.add("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        session.events.add("volumeChange " + mediaPlayerVolume);
    }

    public void adUserInteraction(InteractionType interactionType) {
        session.events.add("adUserInteraction " + interactionType);
    }
}
