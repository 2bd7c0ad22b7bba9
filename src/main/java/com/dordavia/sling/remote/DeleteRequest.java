/*
 * Builds the HTTP DELETE that ResponseParser asks for through its createRequest hook, logging the
 * request code and URL first.
 */
package com.dordavia.sling.remote;

import android.util.Log;

import java.io.Serializable;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

import com.shared.core.logging.Logger;

public class DeleteRequest extends ResponseParser implements Serializable {

    public DeleteRequest(String url, Map<String, String> headers) {
        super(url, headers);
    }

    @Override
    protected HttpUriRequest createRequest(int requestCode) {
        Logger.log(Log.INFO, "DeleteRequest", "REQ DELETE(" + requestCode + "): " + this.url);

        HttpDelete delete = new HttpDelete(this.url);

        addDefaultHeaders();

        // A null header map adds nothing; addHeader appends, so an entry does not replace a header
        // of the same name.
        if (headers != null) {
            for (String key : headers.keySet()) {
                delete.addHeader(key, headers.get(key));
            }
        }

        return delete;
    }

}
