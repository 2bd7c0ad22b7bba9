package com.dordavia.sling.b;

import java.io.Serializable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

import com.shared.core.logging.Logger;

public class DeleteRequest extends ResponseParser implements Serializable {

    private String url;

    @Override
    protected HttpUriRequest createRequest(int requestCode) {
        Logger.log(4, "DeleteRequest", "REQ DELETE(" + requestCode + "): " + this.url);

        HttpDelete delete = new HttpDelete(this.url);

        addDefaultHeaders();

        if (headers != null) {
            for (String key : headers.keySet()) {
                delete.addHeader(key, headers.get(key));
            }
        }

        return delete;
    }

}
