package com.dordavia.sling.remote;

import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.util.JsonMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends server requests. Each runs in an {@link HttpResponseTask}; its {@link ApiResponse} is
 * posted on bus channel 3 with the request code as the event.
 */
public final class ApiClient {

    private ApiClient() {
    }

    /** The headers of a request with a JSON body. */
    public static HashMap<String, String> jsonHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /** POSTs a JSON body. */
    public static void request(String url, String json, Map<String, String> headers, int requestCode,
                               boolean verbose) {
        send(new PostRequest(url, json, headers), requestCode, verbose);
    }

    /** GETs with the parameters (may be null) in the query. */
    public static void request(String url, Map<String, String> params, Map<String, String> headers,
                               int requestCode, boolean verbose) {
        request(url, params, headers, requestCode, verbose, true);
    }

    /** GETs with the parameters in the query, or POSTs them as a JSON body. */
    public static void request(String url, Map<String, String> params, Map<String, String> headers,
                               int requestCode, boolean verbose, boolean isGet) {
        send(isGet ? new GetRequest(url, params, headers)
                : new PostRequest(url, JsonMapper.toJson(params), headers), requestCode, verbose);
    }

    private static void send(ResponseParser request, final int requestCode, boolean verbose) {
        new HttpResponseTask(request, new HttpResponseTask.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                NotificationHelper.post(3, requestCode, response);
            }
        }, requestCode, verbose).execute();
    }
}
