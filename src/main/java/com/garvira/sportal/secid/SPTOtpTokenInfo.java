package com.garvira.sportal.secid;

import org.json.JSONObject;

/**
 * A TOTP token and the seconds it stays valid, or the error that kept it from being made.
 */
public class SPTOtpTokenInfo {
    public int errcode;
    public String token = "";
    public int left;
    public String otpuri = "";

    /** Takes the token and its lifetime from the reply of token_generate_totp. */
    public void setResponseJSON(JSONObject json) {
        token = json.optString("token_totp");
        // A missing "left" counts as 30 seconds.
        left = json.optInt("left", 30);
    }
}
