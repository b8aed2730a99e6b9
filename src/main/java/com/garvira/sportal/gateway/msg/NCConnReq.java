package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

/**
 * Opens the network-layer tunnel on an agent link: the session ticket, the tunnel id
 * (password) and the address the tunnel had before (utun_ip, empty the first time). The reply
 * is TLV; after it the link carries IP packets.
 */
public class NCConnReq extends GatewayReq {
    public static final int CMD = 0x02000301;

    public String password = "";
    public String utun_ip = "";

    public NCConnReq(byte[] ticket_bin, String ticket_str) {
        super(CMD);
        msgid = "nc_connect";
        this.ticket_bin = ticket_bin;
        this.ticket_str = ticket_str;
    }

    @Override
    protected void buildJSON(JSONObject json) {
        SPJSONUtil.put(json, "password", password);
        SPJSONUtil.put(json, "utun_ip", utun_ip);
    }
}
