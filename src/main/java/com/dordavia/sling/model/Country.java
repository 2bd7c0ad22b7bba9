package com.dordavia.sling.model;

import com.dordavia.sling.UtterApp;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/** A country the app signs users in from, as kept in the country table. */
public class Country {

    @SerializedName("isoCode")
    private String isoCode;
    @SerializedName("name")
    private String name;
    /** Shown as is, e.g. "+91". */
    @SerializedName("callingCode")
    private String callingCode;
    /** A pattern a mobile number of the country matches; empty when any number is taken. */
    @SerializedName("mobileNumberFormat")
    private String mobileNumberFormat;
    @SerializedName("currencySymbol")
    private String currencySymbol;

    public String getISOCode() {
        return isoCode;
    }

    public String getCallingCode() {
        return callingCode;
    }

    public String getMobileNumberFormat() {
        return mobileNumberFormat;
    }

    /** The country's flag: the drawable flag_<iso code>, e.g. flag_in; 0 when there is none. */
    public int getFlagResId() {
        return UtterApp.appContext.getResources().getIdentifier("flag_" + isoCode.toLowerCase(Locale.ROOT),
                "drawable", UtterApp.appContext.getPackageName());
    }
}
