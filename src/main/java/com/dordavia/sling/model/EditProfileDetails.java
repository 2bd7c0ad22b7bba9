/*
 * A profile update as a fixed value: the constructor sets all four fields once, and Gson writes
 * them under the JSON names each annotation gives.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** A profile update sent to the server: the user, the country and number, and the full name. */
public class EditProfileDetails {

    @SerializedName("userName")
    private final String userName;
    @SerializedName("countryISOCode")
    private final String countryISOCode;
    @SerializedName("contactNo")
    private final String contactNo;
    @SerializedName("fullName")
    private final String fullName;

    /**
     * Arguments go in the order user name, country ISO code, contact number, full name; all four
     * are strings, so swapping two still compiles.
     */
    public EditProfileDetails(String userName, String countryISOCode, String contactNo, String fullName) {
        this.userName = userName;
        this.countryISOCode = countryISOCode;
        this.contactNo = contactNo;
        this.fullName = fullName;
    }

    public String getCountryISOCode() {
        return countryISOCode;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getFullName() {
        return fullName;
    }
}
