package com.garvira.sportal.gateway.msg;

/**
 * Agent request keeping the session of a ticket alive.
 */
public class LoginRenewReq extends GatewayReq {
    public static final int CMD = 0x02000206;

    public LoginRenewReq(String ticket) {
        super(CMD);
        msgid = "login_renew";
        ticket_str = ticket;
    }
}
