/*
 * Builds a GET for the shared sender. The parameters go into the URL's query, then the default
 * headers and the caller's headers are added.
 */
package com.dordavia.sling.remote;

import android.util.Log;

import com.shared.core.logging.Logger;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;

/** A GET with its parameters in the query. */
public class GetRequest extends ResponseParser {

    private final Map<String, String> params;

    public GetRequest(String url, Map<String, String> params, Map<String, String> headers) {
        super(url, headers);
        this.params = params;
    }

    @Override
    protected HttpUriRequest createRequest(int requestCode) {
        Logger.log(Log.INFO, "GetRequest", "REQ GET(" + requestCode + "): " + this.url + " " + params);

        HttpGet get;
        try {
            URIBuilder builder = new URIBuilder(this.url);
            // Null parameters give a bare URL. Each value passes through String.valueOf, so a null
            // value is sent as the text "null".
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addParameter(key, String.valueOf(params.get(key)));
                }
            }
            get = new HttpGet(builder.build());
        } catch (URISyntaxException e) {
            // A malformed URL becomes an unchecked exception. It reaches the caller of execute,
            // which catches only IOException, rather than taking the null no-answer path.
            throw new IllegalArgumentException(e);
        }

        addDefaultHeaders();
        for (String key : headers.keySet()) {
            get.addHeader(key, headers.get(key));
        }
        return get;
    }
}
