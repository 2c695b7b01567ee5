/*
 * Sends one GET to a tracker URL off the main thread and passes the response body to an optional
 * handler. Successful bodies reach processTrackerResponse on the main thread through
 * onPostExecute. Failures reach processTrackerError from the background thread, and nothing else
 * is delivered.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;
import android.util.Log;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class TrackerRequestHandler {

    private TrackerRequestHandler() {

    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so several trackers can run in parallel instead of waiting on
     * the serial default executor.
     */
    public static void track(String url, final String userAgent, final TrackerResponseHandler responseHandler) {
        AsyncTask<String, Void, String> trackerRequest = new AsyncTask<String, Void, String>() {

            protected void onPostExecute(String response) {
                // A null response means the error path already ran, so the success callback is
                // skipped.
                if (null == response || null == responseHandler) {
                    return;
                }
                responseHandler.processTrackerResponse(response);
            }

            protected String doInBackground(String... strings) {

                String urlMtw = strings[0];
                String response;
                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                try {

                    httpUrlConnection = HttpUtil.getHttpUrlConnection(urlMtw, userAgent);

                    inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                    StringBuilder sb = new StringBuilder(8192);

                    byte[] buffer = new byte[8192];
                    for (int n; (n = inputStream.read(buffer)) != -1;) {
                        sb.append(new String(buffer, 0, n, "UTF-8"));
                    }

                    // A non-200 status that still delivers a body is only logged, and that body is
                    // passed on as a success.
                    if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.i("MWX2", "*** httpUrlConnection.getResponseCode()=" + httpUrlConnection.getResponseCode());
                    }
                    response = sb.toString();
                } catch (Exception e) {
                    if (null != responseHandler) {
                        responseHandler.processTrackerError(e);
                    }
                    return null;
                } finally {
                    // Closing the stream and disconnecting run on both paths, and a failure to
                    // close is ignored.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                    }
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }

                return response;
            }
        };

        // Failures to start the task, such as a rejected execution, are only printed.
        try {
            trackerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
