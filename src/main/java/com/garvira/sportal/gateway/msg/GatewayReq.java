package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.entry.SPLiteBundle;

import org.json.JSONObject;

/**
 * A request to the gateway. Broker messages are named by msgid ("sac_auth", ...); the older
 * binary agent protocol uses the numeric cmd. The body is data, then what buildJSON adds, then
 * the ticket; callbackData stays on this side and comes back with the reply.
 */
public class GatewayReq {
    public int cmd;
    public String msgid = "";
    /** The body holds credentials, so it is not written to the log. */
    public boolean secret;

    public SPLiteBundle data = new SPLiteBundle();
    public SPLiteBundle callbackData = new SPLiteBundle();
    public String ticket_str = "";
    public byte[] ticket_bin;
    public boolean ssl_twoway;
    public int ssl_smx;

    public GatewayReq(int cmd) {
        this(cmd, false);
    }

    public GatewayReq(String msgid) {
        this(0, false);
        this.msgid = msgid;
    }

    public GatewayReq(int cmd, boolean secret) {
        this.cmd = cmd;
        this.secret = secret;
    }

    /**
     * Adds the fields a request type writes itself; called after data has been written.
     */
    protected void buildJSON(JSONObject json) {
    }

    public void putExtra(SPLiteBundle extra) {
        data.put(extra);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        data.toJSON(json);
        buildJSON(json);
        try {
            json.put("ticket_str", ticket_str == null ? "" : ticket_str);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * The tunnel flags of SPLibBridge.setTunnelOptions: 0x10 two-way SSL, low nibble the SMX level.
     */
    public int sslFlags() {
        return (ssl_twoway ? 0x10 : 0) | (ssl_smx & 0x0F);
    }
}
