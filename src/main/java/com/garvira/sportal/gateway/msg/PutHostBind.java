package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONObject;

/**
 * Agent request binding this device (its Wi-Fi MAC) to the user.
 */
public class PutHostBind extends GatewayReq {
    public static final int CMD = 0x02000205;

    public PutHostBind() {
        super(CMD);
        msgid = "put_hostbind";
    }

    @Override
    protected void buildJSON(JSONObject json) {
        SPJSONUtil.put(json, "hostbinds", PortalSession.hwaddr);
    }
}
