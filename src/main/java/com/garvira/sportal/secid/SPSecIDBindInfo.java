/*
 * Converts the bound SecID accounts to and from the JSON array kept as a backup; parseBackup reads
 * the text that buildBackup writes.
 */
package com.garvira.sportal.secid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One SecID account bound on this device, as kept in a backup: user and server.
 */
public class SPSecIDBindInfo {
    public String username = "";
    public String host = "";
    public int port = 443;

    /** The backup text is a JSON array of {username, host, port}. */
    public static List<SPSecIDBindInfo> parseBackup(String text) {
        List<SPSecIDBindInfo> list = new ArrayList<SPSecIDBindInfo>();
        try {
            // Text that cannot be parsed gives an empty list. An element that is not a JSON object
            // ends the loop, and the entries before it are kept.
            JSONArray arr = new JSONArray(text);
            for (int i = 0; i < arr.length(); i++) {
                SPSecIDBindInfo info = new SPSecIDBindInfo();
                info.username = arr.getJSONObject(i).optString("username");
                info.host = arr.getJSONObject(i).optString("host");
                // A missing or non-numeric port reads as 443, the same as the field default.
                info.port = arr.getJSONObject(i).optInt("port", 443);
                list.add(info);
            }
        } catch (Exception e) {
        }
        return list;
    }

    public static String buildBackup(List<SPSecIDBindInfo> list) {
        JSONArray arr = new JSONArray();
        for (SPSecIDBindInfo info : list) {
            JSONObject json = new JSONObject();
            try {
                arr.put(json.put("username", info.username).put("host", info.host).put("port", info.port));
            } catch (Exception e) {
            }
        }
        // An empty list gives "[]".
        return arr.toString();
    }
}
