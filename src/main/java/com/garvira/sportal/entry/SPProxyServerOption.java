/*
 * Loads the loopback proxy settings from login Properties, can reset them to defaults, and writes
 * them out as a JSON object whose flags are the strings "1" or "0".
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Options of the local loopback proxy: whether it asks for credentials, and which proxy
 * protocols and bypassing it refuses (login parameters proxy_*).
 */
public class SPProxyServerOption {
    public boolean authenEnable;
    public String authenUser = "";
    public String authenPass = "";
    public boolean noHttp;
    public boolean noSocks4;
    public boolean noSocks5;
    public boolean noBypass;

    /**
     * Returns this, so a new instance can be reset and used in one expression.
     */
    public SPProxyServerOption initialize() {
        authenEnable = noHttp = noSocks4 = noSocks5 = noBypass = false;
        authenUser = authenPass = "";
        return this;
    }

    public void fromProperties(Properties props) {
        // Every field is overwritten here, so initialize need not run first.
        authenEnable = flag(props, "proxy_authen_enable");
        // A missing user name or password becomes "" rather than null.
        authenUser = props.getProperty("proxy_authen_user", "");
        authenPass = props.getProperty("proxy_authen_pass", "");
        noHttp = flag(props, "proxy_no_http");
        noSocks4 = flag(props, "proxy_no_socks4");
        noSocks5 = flag(props, "proxy_no_socks5");
        noBypass = flag(props, "proxy_no_bypass");
    }

    private static boolean flag(Properties props, String key) {
        String v = props.getProperty(key, "").trim();
        // Only 1, true or yes count as set, case ignored and spaces trimmed; anything else, a
        // missing key included, is false.
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The JSON keys drop the proxy_ prefix of the login parameters.
        SPJSONUtil.put(json, "authen_enable", authenEnable ? "1" : "0");
        // The credentials are written even when authenEnable is false.
        SPJSONUtil.put(json, "authen_user", authenUser);
        SPJSONUtil.put(json, "authen_pass", authenPass);
        SPJSONUtil.put(json, "no_http", noHttp ? "1" : "0");
        SPJSONUtil.put(json, "no_socks4", noSocks4 ? "1" : "0");
        SPJSONUtil.put(json, "no_socks5", noSocks5 ? "1" : "0");
        SPJSONUtil.put(json, "no_bypass", noBypass ? "1" : "0");
        return json;
    }
}
