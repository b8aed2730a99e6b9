package com.garvira.sportal.secid;

import org.json.JSONObject;

/**
 * The app a scanned QR code asks to authorise: the request (sid) and the app's id.
 */
public class SPSecIDAppInfo {
    public String sid = "";
    public String appid = "";

    /**
     * Missing keys give "", not null.
     */
    public static SPSecIDAppInfo parse(JSONObject json) {
        SPSecIDAppInfo info = new SPSecIDAppInfo();
        info.sid = json.optString("sid");
        info.appid = json.optString("appid");
        return info;
    }
}
