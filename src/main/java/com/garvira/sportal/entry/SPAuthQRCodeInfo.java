package com.garvira.sportal.entry;

import org.json.JSONObject;

/**
 * A login QR code and its scan state (status 200 scanned and confirmed, 405 still waiting).
 */
public class SPAuthQRCodeInfo {
    public int status;
    public String token = "";
    public String sid = "";
    public String qrcode_data = "";
    public String qrcode_url = "";
    public String uid = "";
    public String message = "";

    public void parse(JSONObject json) {
        // Each field is overwritten, and fields missing from json are reset to 0 or "" instead of
        // keeping old values.
        status = json.optInt("status");
        token = json.optString("token");
        sid = json.optString("sid");
        qrcode_data = json.optString("qrcode_data");
        qrcode_url = json.optString("qrcode_url");
        uid = json.optString("uid");
        message = json.optString("message");
    }
}
