package com.garvira.comm.utils;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json helpers that never throw: failed puts are skipped and unparsable text gives an empty
 * object.
 */
public class SPJSONUtil {

    /**
     * A JSONException, for example from a null key or a non-finite number, is dropped and the
     * object is left as it was.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the number as a string, the form the native side and the gateway expect.
     */
    public static void putStr(JSONObject json, String key, int value) {
        put(json, key, String.valueOf(value));
    }

    /**
     * Never null. Reply buffers carry a NUL-padded tail, so the text is cut at the first NUL.
     */
    public static JSONObject parseObject(String text) {
        if (text != null) {
            // Only the part before the first NUL is parsed. For example, "{\"a\":1}\0\0" parses as
            // {"a":1}.
            int nul = text.indexOf('\0');
            if (nul >= 0) {
                text = text.substring(0, nul);
            }
            text = text.trim();
            // Anything but an object, including a JSON array, gives an empty object.
            if (text.startsWith("{")) {
                try {
                    return new JSONObject(text);
                } catch (JSONException e) {
                }
            }
        }
        return new JSONObject();
    }

    /**
     * The value as an int (numbers in strings too); def when it is missing, unparsable or outside
     * min..max.
     */
    public static int optInt(JSONObject json, String key, int def, int min, int max) {
        // org.json's optInt also reads numeric strings. For example, with 1..65535, "443" gives
        // 443 and 70000 gives def.
        int value = json.optInt(key, def);
        return (value < min || value > max) ? def : value;
    }

    public static JSONObject mapToObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Keys go through String.valueOf, so a null key is stored as "null".
            put(json, String.valueOf(e.getKey()), e.getValue());
        }
        return json;
    }

    public static JSONObject propertiesToObject(Properties props) {
        JSONObject json = new JSONObject();
        for (String key : props.stringPropertyNames()) {
            put(json, key, props.getProperty(key));
        }
        return json;
    }

    public static String toString(JSONObject json) {
        // Gives the text "null" for a null object instead of throwing.
        return json == null ? "null" : json.toString();
    }
}
