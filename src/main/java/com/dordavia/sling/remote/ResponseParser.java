package com.dordavia.sling.remote;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.shared.core.logging.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The base of the server requests: a URL and headers; a subclass builds the HTTP request, this
 * class sends it. The static {@link #parse} reads a response body into a model.
 */
public abstract class ResponseParser {

    private static final HttpClient CLIENT = HttpClients.custom()
            .setConnectionManager(connectionManager())
            .build();
    private static final Gson GSON = new Gson();

    /**
     * Plain HTTP only: Android's own copies of org.apache.http.conn.ssl come first on its class
     * path and break the client's TLS factory, and the server is reached over http. A kept-alive
     * connection is checked before it is used again: the server may have closed it since (a
     * restart), and a POST sent on it would fail unanswered, not be retried.
     */
    private static PoolingHttpClientConnectionManager connectionManager() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        manager.setValidateAfterInactivity(1);
        return manager;
    }

    protected String url;
    protected Map<String, String> headers;

    protected ResponseParser(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    protected abstract HttpUriRequest createRequest(int requestCode);

    /** Every request asks for JSON unless its caller asked otherwise. */
    protected void addDefaultHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (!headers.containsKey("Accept")) {
            headers.put("Accept", "application/json");
        }
    }

    /** Sends the request; null when no answer came (the body is still to be read). */
    public HttpResponse execute(int requestCode) {
        try {
            return CLIENT.execute(createRequest(requestCode));
        } catch (IOException e) {
            Logger.log(Log.ERROR, "ResponseParser", "REQ(" + requestCode + ") " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    /** The model a JSON body holds, or null when the body is empty or not that JSON. */
    public static <T> T parse(Class<T> type, String json) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.log(Log.ERROR, "ResponseParser", "Unparsable " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
