/*
 * Runs one ResponseParser request off the main thread and hands an ApiResponse to a callback.
 * performRequest checks connectivity, executes the request with its request code, reads the body
 * as UTF-8 and logs it, turning every failure into an error ApiResponse instead of an exception.
 * Completion and cancellation both end in the listener's onResponse, so the caller gets one
 * response per run.
 */
package com.dordavia.sling.remote;

import android.os.AsyncTask;
import android.util.Log;

import com.shared.core.logging.Logger;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpResponseTask extends AsyncTask<Void, Integer, ApiResponse> {

    private final ResponseParser request;
    private ResponseCallback listener;
    private int requestCode;
    private boolean verbose;

    public HttpResponseTask(ResponseParser request, ResponseCallback listener, int requestCode, boolean verbose) {
        this.request = request;
        this.listener = listener;
        this.requestCode = requestCode;
        // The first operand is always false, so verbose equals the argument; it decides whether
        // the response body goes into the log.
        this.verbose = !"production".equals("production") || verbose;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public ApiResponse doInBackground(Void... params) {
        return performRequest(params);
    }

    /**
     * The status code is not checked here: a 404 with a readable body still yields the 0 form
     * carrying 404, so callers must inspect the status.
     */
    public ApiResponse performRequest(Void... params) {
        ApiResponse mApiResponse;

        if (NetworkUtils.isConnected()) {
            final HttpResponse response = request.execute(requestCode);

            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();

                HttpEntity httpEntity = response.getEntity();

                try {
                    String responseString = EntityUtils.toString(httpEntity, "UTF-8");

                    Logger.log(Log.DEBUG, "HttpResponseAsyncTask", StringUtils.describeRequest(request, requestCode) + statusCode + (verbose ? " : " + responseString : " "));

                    mApiResponse = new ApiResponse(0, statusCode, responseString, requestCode);
                } catch (IOException | IllegalArgumentException e) {
                    Logger.log(Log.ERROR, "HttpResponseAsyncTask", "IOException in parsing response string :" + e.getMessage());
                    // The error form, also used below when the network is down or execute returns
                    // null, carries only the request code, with no status or body.
                    mApiResponse = new ApiResponse(1, null, requestCode);
                }
            } else {
                mApiResponse = new ApiResponse(1, null, requestCode);
            }
        } else {
            mApiResponse = new ApiResponse(1, null, requestCode);
        }

        return mApiResponse;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    public void updateProgress(Integer... progress) {
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, passing what doInBackground
     * returned, and the same listener receives it.
     */
    @Override
    protected void onCancelled(ApiResponse apiResponse) {
        deliverError(apiResponse);
    }

    @Override
    public void onPostExecute(ApiResponse result) {
        deliverResult(result);
    }

    public void deliverResult(ApiResponse result) {
        this.listener.onResponse(result);
    }

    protected void deliverError(ApiResponse result) {
        this.listener.onResponse(result);
    }

    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }
}
