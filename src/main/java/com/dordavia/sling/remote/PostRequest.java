/*
 * Builds a POST for the shared sender. The body, if there is one, becomes a UTF-8 string entity,
 * then the default headers and the caller's headers are added.
 */
package com.dordavia.sling.remote;

import android.util.Log;

import com.shared.core.logging.Logger;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/** A POST of a body (JSON as the callers send it), its type given by the Content-Type header. */
public class PostRequest extends ResponseParser {

    private final String body;

    public PostRequest(String url, String body, Map<String, String> headers) {
        super(url, headers);
        this.body = body;
    }

    @Override
    protected HttpUriRequest createRequest(int requestCode) {
        Logger.log(Log.INFO, "PostRequest", "REQ POST(" + requestCode + "): " + this.url + " " + body);

        HttpPost post = new HttpPost(this.url);
        // A null body sends the POST with no entity.
        if (body != null) {
            post.setEntity(new StringEntity(body, "UTF-8"));
        }

        // Must run before the loop: it creates the header map when the caller passed null and adds
        // Accept, so both reach the request.
        addDefaultHeaders();
        for (String key : headers.keySet()) {
            post.addHeader(key, headers.get(key));
        }
        return post;
    }
}
