/*
 * Runs one ad request off the main thread and passes its outcome to a response handler.
 * doInBackground gets the request URL from the URL builder and sends the first RequestData to the
 * subclass's httpPost. onPostExecute then calls processResponse when the error code is null, or
 * processError otherwise. Subclasses supply the HTTP transport.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse> {

    private AdRequestUrlBuilder adRequestUrlBuilder;
    private AdResponseHandler adResponseHandler;

    public boolean FCA = false;
    public long fcaStartTime;

    public AdRequestHandler(AdRequestUrlBuilder urlBuilder, AdResponseHandler responseHandler) {
        adRequestUrlBuilder = urlBuilder;
        adResponseHandler = responseHandler;
    }

    @Override
    protected AdResponse doInBackground(RequestData... params) {
        // If FCA is set before execute, the worker thread runs at maximum priority; a failure to
        // change priority is only logged.
        if(FCA) {
            // Only raise the thread priority for FCA requests.
            try {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Stays null when there is no URL builder, no parameters, or httpPost throws, so the
        // handler gets no callback in those cases.
        AdResponse response = null;
        if (adRequestUrlBuilder != null && params.length > 0) {
            try {
                response = httpPost(params[0], adRequestUrlBuilder.getAdRequestUrl());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(AdResponse response) {
        try {
            if (adResponseHandler != null && response != null) {
                if(response.getErrorCode() == null)
                    adResponseHandler.processResponse(response);
                else
                    adResponseHandler.processError(response);
            }
        } catch (Throwable t) {
            // Keep exceptions from reaching the host app.
            t.printStackTrace();
        }
    }

    public abstract AdResponse httpGet (RequestData params, String urlString);

    public abstract AdResponse httpPost(RequestData params, String urlString);

    protected AdResponseHandler getResponseHandler() {
        return adResponseHandler;
    }
}
