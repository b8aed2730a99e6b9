package com.garvira.sportal.gateway;

import android.net.Uri;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import org.json.JSONObject;

/**
 * Sends broker messages (msgid "sac_*") to the gateway through the native loopback proxy
 * (GatewayBrokerConn, "PMSG" frames). The head names the message and the gateway, as a query
 * string: msgid, host, port, sni and the tunnel flags; an empty host with port 0 means the
 * session's gateway. The body is the request JSON.
 */
public class GatewayBroker implements Runnable {

    public interface BrokerCallback {
        void onGatewayBrokerRsp(GatewayRsp rsp);
    }

    private final GatewayReq mReq;
    private final String mHost;
    private final int mPort;
    private final String mSni;
    private final BrokerCallback mCallback;
    private volatile boolean mAborted = false;

    private GatewayBroker(GatewayReq req, String host, int port, String sni, BrokerCallback cb) {
        mReq = req;
        mHost = host;
        mPort = port;
        mSni = sni;
        mCallback = cb;
    }

    /**
     * Sends and waits for the reply; not on the main thread.
     */
    public static GatewayRsp request(GatewayReq req, String host, int port) {
        return send(req, host, port, host);
    }

    /**
     * Sends on a new thread. The reply goes to cb on the main thread unless abort() came first.
     */
    public static GatewayBroker request(GatewayReq req, String host, int port, String sni, BrokerCallback cb) {
        GatewayBroker broker = new GatewayBroker(req, host, port, sni, cb);
        new Thread(broker, "broker-" + req.msgid).start();
        return broker;
    }

    public void abort() {
        mAborted = true;
    }

    @Override
    public void run() {
        final GatewayRsp rsp = send(mReq, mHost, mPort, mSni);
        if (mCallback != null && !mAborted) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!mAborted) {
                        mCallback.onGatewayBrokerRsp(rsp);
                    }
                }
            }, 0);
        }
    }

    private static GatewayRsp send(GatewayReq req, String host, int port, String sni) {
        GatewayRsp rsp = new GatewayRsp(req.msgid, System.currentTimeMillis());
        rsp.callbackData = req.callbackData;

        String head = new Uri.Builder()
                .appendQueryParameter("msgid", req.msgid)
                .appendQueryParameter("host", SPStringUtil.opt(host))
                .appendQueryParameter("port", String.valueOf(port))
                .appendQueryParameter("sni", SPStringUtil.opt(sni))
                .appendQueryParameter("flags", String.valueOf(req.sslFlags()))
                .build().getEncodedQuery();
        String body = req.toJSON().toString();
        PLog.v("GatewayBroker %s:%d %s %s", host, port, req.msgid, req.secret ? "(body hidden)" : body);

        JSONObject reply = SPJSONUtil.parseObject(GatewayBrokerConn.pingPongMsg(head, body));
        rsp.errcode = reply.optInt("errcode", 268435455);
        rsp.errmsg = reply.optString("errmsg");
        rsp.json = reply.optJSONObject("data");
        if (rsp.json == null) {
            rsp.json = new JSONObject();
        }
        PLog.v("GatewayBroker %s errcode=%d, errmsg=%s", req.msgid, rsp.errcode, rsp.errmsg);
        return rsp;
    }
}
