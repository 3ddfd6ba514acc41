/*
 * Turns any object into JSON text through one Gson instance created once and shared by every call.
 */
package com.zalretor.edge.core.common.util.convert;

import com.google.gson.Gson;

/**
 * Converts objects to their JSON text.
 */
public class JsonConvertUtils {
    private static final Gson GSON = new Gson();

    private JsonConvertUtils() {
    }

    public static String convertToString(Object object) {
        return GSON.toJson(object);
    }
}
