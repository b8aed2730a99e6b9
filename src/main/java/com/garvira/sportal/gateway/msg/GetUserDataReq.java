package com.garvira.sportal.gateway.msg;

/**
 * Agent request for the logged-in user's services, hosts and policy.
 */
public class GetUserDataReq extends GatewayReq {
    public static final int CMD = 0x02000204;

    public GetUserDataReq() {
        super(CMD);
        msgid = "get_userdata";
    }
}
