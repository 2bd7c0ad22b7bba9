package com.dordavia.sling.util;

import com.dordavia.sling.remote.ResponseParser;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isDigitsOnly(String value) {
        return isNotEmpty(value) && value.chars().allMatch(Character::isDigit);
    }

    /** A realtime-database key: the characters a key may not hold ('.', '#', '$', '[', ']', '/') become '_'. */
    public static String toSafeKey(String value) {
        return value == null ? null : value.replaceAll("[.#$\\[\\]/]", "_");
    }

    /** A mobile number in groups for reading: "9876543210" gives "98765 43210". */
    public static String formatMobileNumber(String number) {
        if (isEmpty(number) || number.length() <= 5) return number;
        int split = number.length() - 5;
        return number.substring(0, split) + " " + number.substring(split);
    }

    /** How a server response is logged: "RES(9149) http://host/device/getcatalogues : " and then its code. */
    public static String describeRequest(ResponseParser request, int requestCode) {
        return "RES(" + requestCode + ") " + request.getUrl() + " : ";
    }

    /** An amount as shown and sent: whole amounts without decimals ("199"), others with two ("199.50"). */
    public static String formatAmount(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.format(java.util.Locale.US, "%.2f", amount);
    }

    public static String formatAmount(String amount) {
        return formatAmount(Double.parseDouble(amount));
    }

    /** The name with its extension replaced: ("basics.zip", ".json") and ("basics", ".json") give "basics.json". */
    public static String withExtension(String name, String extension) {
        int dot = name.lastIndexOf('.');
        return (dot > name.lastIndexOf('/') ? name.substring(0, dot) : name) + extension;
    }
}
