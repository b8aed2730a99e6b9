package com.valvirex.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON through Gson. Empty text reads as null; malformed text throws Gson's unchecked
 * JsonSyntaxException.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T toObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * A Type, such as one from Gson's TypeToken, keeps generic element types that a Class would
     * erase.
     */
    public static <T> T toObject(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
