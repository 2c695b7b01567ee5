package com.cyreno.mwx2.internal;

/**
 * Receives the result of one ad request on the main thread: processResponse when the response has
 * no error code, processError otherwise.
 */
public interface AdResponseHandler {

    void processResponse(AdResponse adResponse);

    void processError(AdResponse adResponse);
}
