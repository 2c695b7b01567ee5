package com.cyreno.mwx2.internal;

/**
 * Receives the result of one tracker request: the body on success, the exception on failure.
 */
public interface TrackerResponseHandler {

    public void processTrackerResponse(String response);

    public void processTrackerError(Throwable error);
}
