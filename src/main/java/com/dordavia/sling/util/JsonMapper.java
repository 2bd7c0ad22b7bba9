package com.dordavia.sling.util;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/** JSON through gson. */
public final class JsonMapper {

    private static final Gson GSON = new Gson();

    private JsonMapper() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** An object of the given keys and values, in order, ready for {@link #toJson}. */
    public static Map<String, String> buildObject(String[] keys, String[] values) {
        Map<String, String> object = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) object.put(keys[i], values[i]);
        return object;
    }
}
