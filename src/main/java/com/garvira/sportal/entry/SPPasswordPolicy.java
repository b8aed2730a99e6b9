package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The portal's password rules, as the gateway sent them.
 */
public class SPPasswordPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Always JSON object text, and "{}" when empty, so it can be parsed without a check.
     */
    public String rules = "{}";

    /**
     * A missing object gives an empty policy.
     */
    public static SPPasswordPolicy fromBrokerRsp(JSONObject json) {
        SPPasswordPolicy policy = new SPPasswordPolicy();
        if (json != null) {
            policy.rules = json.toString();
        }
        return policy;
    }
}
