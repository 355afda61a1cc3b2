package com.drarovio;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON answers with the same shape as gdf: a field or an array item comes back as text,
 * nested objects and arrays as their JSON, and a missing one as null.
 */
public class json {

    public static String get_field(String string, String key) {
        try {
            Object value = new JSONObject(string).opt(key);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String get_sequence(String string, int seq) {
        try {
            Object value = new JSONArray(string).opt(seq);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
