package com.dordavia.sling.remote;

/**
 * The outcome of a server request, posted on bus channel 3 under its request code. Status 0: the
 * server answered, with an HTTP code and a body; status 1: no answer (no network, no connection,
 * unreadable reply).
 */
public class ApiResponse {

    private final int status;
    private final int responseCode;
    private final Object body;

    /** requestCode: the request's code, which the bus carries as the event. */
    public ApiResponse(int status, int responseCode, Object body, int requestCode) {
        this.status = status;
        this.responseCode = responseCode;
        this.body = body;
    }

    public ApiResponse(int status, Object body, int requestCode) {
        this(status, 0, body, requestCode);
    }

    public int getStatus() {
        return status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Object getBody() {
        return body;
    }
}
