package com.garvira.sportal.secid;

import org.json.JSONObject;

/**
 * What the server says after an app was authorised (or refused): the app's name.
 */
public class SPSecIDAuthResult {
    public String appname = "";

    /**
     * Fills this object in place. A missing appname becomes "".
     */
    public void parse(JSONObject json) {
        appname = json.optString("appname");
    }
}
