package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An authentication server of the portal, or the next step the gateway asks for (sub_id 0 means
 * no further step). sub_type tells the method: 5 certificate, 9 SMS code, 14 mail code, ...
 */
public class SPAuthServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name = "";
    public int sub_id;
    public String sub_name = "";
    public int sub_type;
    public String sub_uname = "";
    public int sub_qrcode;
    public int sub_token;
    public String sub_key_container = "";
    public String sub_key_app = "";
    public String sub_cert_type = "";
    /** 1: the gateway supplies the user name for this step, 2: user name and password. */
    public int carry;
    public String carry_uname = "";
    public String carry_passw = "";
    /** Where a verification code goes (phone or mail); empty when the user must give it. */
    public String vcode_target = "";

    /**
     * A null object gives an empty server (id and sub_id 0).
     */
    public static SPAuthServerInfo fromBrokerJSON(JSONObject json) {
        SPAuthServerInfo info = new SPAuthServerInfo();
        if (json != null) {
            info.id = json.optInt("id");
            info.name = json.optString("name");
            info.sub_id = json.optInt("sub_id");
            info.sub_name = json.optString("sub_name");
            info.sub_type = json.optInt("sub_type");
            info.sub_uname = json.optString("sub_uname");
            info.sub_qrcode = json.optInt("sub_qrcode");
            info.sub_token = json.optInt("sub_token");
            info.sub_key_container = json.optString("sub_key_container");
            info.sub_key_app = json.optString("sub_key_app");
            info.sub_cert_type = json.optString("sub_cert_type");
            // A missing key gives 0, so nothing is carried.
            info.carry = json.optInt("carry");
            info.carry_uname = json.optString("carry_uname");
            info.carry_passw = json.optString("carry_passw");
            info.vcode_target = json.optString("vcode_target");
        }
        return info;
    }
}
