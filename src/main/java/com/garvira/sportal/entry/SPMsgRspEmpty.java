package com.garvira.sportal.entry;

import com.garvira.sportal.gateway.msg.GatewayRsp;

import org.json.JSONObject;

/**
 * A reply of the native library: error code, message and the reply JSON. It has the fields of
 * a gateway reply, so it is one.
 */
public class SPMsgRspEmpty extends GatewayRsp {
    public SPMsgRspEmpty() {
        // An empty msgid and time 0, because no request lies behind this reply.
        super("", 0L);
        // An empty object rather than null, so callers can read fields without a null check.
        json = new JSONObject();
    }
}
