package com.garvira.sportal.sdk.deprecated;

import android.content.Context;

import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.service.PortalSession;

/**
 * Ends the session of the older clients: it is cleared here at once, and the gateway is told
 * (agent logout with the session's ticket) on a worker thread.
 */
public class SPLogoutTaskV1 {

    public static void logout(Context context) {
        PortalSession session = PortalSession.instance(context);
        if (!session.isLogin()) {
            return;
        }
        SPUserInfo me = session.me();
        final byte[] ticket = me.ticket.clone();
        final String ticketstr = me.ticketstr;
        session.setLogin(null, null);
        new Thread() {
            @Override
            public void run() {
                GatewayAgentAuth.logout(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), ticket, ticketstr);
            }
        }.start();
    }
}
