/*
 * Collects request fields in insertion order, merges other bundles or Properties into them, reads
 * values back as strings or ints, and writes them into a JSONObject with toJSON in that order.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * An ordered key/value bag of request fields.
 */
public class SPLiteBundle implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public void put(String key, Object value) {
        // A repeated key replaces the value but keeps its first position in the order.
        mValues.put(key, value);
    }

    /**
     * Copies every entry of another bundle over this one; null adds nothing.
     */
    public void put(SPLiteBundle other) {
        if (other != null) {
            mValues.putAll(other.mValues);
        }
    }

    public void putProperties(Properties props) {
        // Only properties whose keys and values are strings are copied, defaults included, since
        // stringPropertyNames lists just those.
        for (String key : props.stringPropertyNames()) {
            mValues.put(key, props.getProperty(key));
        }
    }

    /**
     * "" when absent.
     */
    public String getStr(String key) {
        Object v = mValues.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * Numbers and numeric strings; 0 otherwise.
     */
    public int getInt(String key) {
        Object v = mValues.get(key);
        // A stored Number is truncated by intValue, e.g. 3.9 gives 3.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            // Other values go through their string form, so " 42 " gives 42, while "4.2" or a
            // missing key (read as "") gives 0.
            return Integer.parseInt(getStr(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void toJSON(JSONObject json) {
        for (Map.Entry<String, Object> e : mValues.entrySet()) {
            // Values org.json rejects are skipped by SPJSONUtil.put, so the other entries are
            // still copied.
            SPJSONUtil.put(json, e.getKey(), e.getValue());
        }
    }
}
