package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvira.comm.utils.SPTripleDes;

/**
 * The last successful login (gateway, auth server, user and the second step), remembered in
 * the preferences "sportal_auth"; the password is stored encrypted.
 */
public class SPAuthRecord {
    private static final String PREFS = "sportal_auth";

    public String vpn_host = "";
    public int vpn_port = 443;
    public String auth_server = "";
    public String username = "";
    public String password = "";
    public boolean auto_login;
    public int qrcode_flag;
    public String second_authname = "";
    public String second_uname = "";

    public void load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        vpn_host = sp.getString("vpn_host", "");
        vpn_port = sp.getInt("vpn_port", 443);
        auth_server = sp.getString("auth_server", "");
        username = sp.getString("username", "");
        password = SPTripleDes.decrypt(sp.getString("password", ""));
        auto_login = sp.getBoolean("auto_login", false);
        qrcode_flag = sp.getInt("qrcode_flag", 0);
        second_authname = sp.getString("second_authname", "");
        second_uname = sp.getString("second_uname", "");
    }

    public void store(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("vpn_host", vpn_host)
                .putInt("vpn_port", vpn_port)
                .putString("auth_server", auth_server)
                .putString("username", username)
                .putString("password", SPTripleDes.encrypt(password))
                .putBoolean("auto_login", auto_login)
                .putInt("qrcode_flag", qrcode_flag)
                .putString("second_authname", second_authname)
                .putString("second_uname", second_uname)
                .apply();
    }
}
