package com.garvira.sportal.secid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A SecID user as the server describes it after a login step or a user-data request: the step
 * still asked for (req_code 0 done, 2 virus scan, 3 SMS code, 4 mail code, 5 new password), the
 * tokens, the TOTP parameters, the apps it may open and the other devices bound to it.
 */
public class SPSecIDUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String host = "";
    public int port = 443;
    public String username = "";
    /**
     * parse never sets this.
     */
    public String password = "";
    public int req_code;
    public String access_token = "";
    public String refresh_token = "";
    public String otp_key = "";
    public String otp_mask = "";
    public String otp_algo = "SHA1";
    public int otp_digits = 6;
    public long otp_offset;
    public long otp_step = 30;
    public boolean otp_offline;
    public boolean gather_dev_feature;
    public String sid_pubkey = "";
    /** JSON array of the user's other devices ({dev_id, ...}); this device is left out. */
    public String bind_dev_list = "[]";
    public List<SPSecIDExtAppInfo> apps = new ArrayList<SPSecIDExtAppInfo>();

    /**
     * host, port, username and password do not come from the JSON; the caller fills them. Missing
     * OTP fields default to SHA1, 6 digits and a 30 s step.
     */
    public static SPSecIDUserInfo parse(JSONObject json, String devid) {
        SPSecIDUserInfo info = new SPSecIDUserInfo();
        info.req_code = json.optInt("req_code");
        info.access_token = json.optString("access_token");
        info.refresh_token = json.optString("refresh_token");
        info.otp_key = json.optString("otp_key");
        info.otp_mask = json.optString("otp_mask");
        info.otp_algo = json.optString("otp_algo", "SHA1");
        info.otp_digits = json.optInt("otp_digits", 6);
        info.otp_offset = json.optLong("otp_offset");
        info.otp_step = json.optLong("otp_step", 30);
        // The server sends these flags as ints, and any non-zero value is true.
        info.otp_offline = json.optInt("otp_offline") != 0;
        info.gather_dev_feature = json.optInt("gather_dev_feature") != 0;
        info.sid_pubkey = json.optString("sid_pubkey");

        JSONArray apps = json.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            SPSecIDExtAppInfo app = new SPSecIDExtAppInfo();
            app.pkgname = apps.optJSONObject(i).optString("pkgname");
            app.appid = apps.optJSONObject(i).optString("appid");
            info.apps.add(app);
        }

        JSONArray devs = json.optJSONArray("bind_dev_list");
        JSONArray others = new JSONArray();
        for (int i = 0; devs != null && i < devs.length(); i++) {
            JSONObject dev = devs.optJSONObject(i);
            // Drops this device and any entry that is not an object. With devid "d1",
            // [{dev_id:d1},{dev_id:d2}] keeps only d2.
            if (dev != null && !dev.optString("dev_id").equals(devid)) {
                others.put(dev);
            }
        }
        info.bind_dev_list = others.toString();
        return info;
    }
}
