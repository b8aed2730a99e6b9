/*
 * Maps one app-store JSON entry onto a serializable record; the opt getters turn missing keys into
 * 0 or an empty string instead of throwing.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An app published on the gateway's app store (sac_app_list entry).
 */
public class SPAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int appid;
    public String pkgname = "";
    public long mtime;
    public String iconfile = "";
    public String appfile = "";

    public static SPAppInfo fromBrokerJSON(JSONObject json) {
        SPAppInfo info = new SPAppInfo();
        info.appid = json.optInt("appid");
        // The JSON key is package_name, not pkgname.
        info.pkgname = json.optString("package_name");
        info.mtime = json.optLong("mtime");
        info.iconfile = json.optString("iconfile");
        info.appfile = json.optString("appfile");
        return info;
    }
}
