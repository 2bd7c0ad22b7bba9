package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** A server's refusal: the message to show. */
public class Response {

    @SerializedName("errorMessage")
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
