/*
 * Sends the broker's named messages through GatewayBroker.request, each identified by a msgid
 * string with numeric id 0. It covers QR code fetch and polling, web SSO URL lookup and parsing of
 * the NC authorization reply. The QR methods copy the errcode into an SPMsgRsp wrapper and attach
 * parsed data only on success. getWebSSOURL delivers its result only through a callback.
 * parseNCBrokerRsp fills SPNCIFConfigInfo from JSON with the same fields that
 * GatewayAgentAuth.ncAuthorize reads from TLV.
 */
package com.garvira.sportal.gateway;

import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayBrokerSAC {
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeGet(String gateway, int action, int auth_sub_id, String username) {
        SPMsgRsp<SPAuthQRCodeInfo> rsp = new SPMsgRsp<SPAuthQRCodeInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = "sac_qrcode_get";

        // The sub id is sent as a string, and the username is passed through SPStringUtil.opt.
        req.data.put("auth_sub_id", String.valueOf(auth_sub_id));
        req.data.put("username", SPStringUtil.opt(username));

        GatewayRsp tmp = GatewayBroker.request(req, gateway, action);
        // Only errcode is copied into the wrapper; errmsg is not carried over.
        rsp.errcode = tmp.errcode;
        if (tmp.errcode == 0 && tmp.json != null) {
            SPAuthQRCodeInfo info = new SPAuthQRCodeInfo();
            info.parse(tmp.json);
            rsp.setData(info);
        }
        return rsp;
    }

    /**
     * info must be non-null and hold the token from an earlier qrcodeGet.
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeCheck(String gateway, int action, int auth_sub_id, SPAuthQRCodeInfo info) {
        SPMsgRsp<SPAuthQRCodeInfo> rsp = new SPMsgRsp<SPAuthQRCodeInfo>();

        GatewayReq req = new GatewayReq(0);
        req.msgid = "sac_qrcode_check";

        req.data.put("auth_sub_id", String.valueOf(auth_sub_id));
        req.data.put("token", info.token);

        GatewayRsp tmp = GatewayBroker.request(req, gateway, action);
        rsp.errcode = tmp.errcode;
        if (tmp.errcode == 0 && tmp.json != null) {
            // The check reply is parsed fresh, then sid, QR data, QR URL and token are carried
            // over from the earlier info, so the caller keeps the same code and token for the next
            // poll.
            SPAuthQRCodeInfo newinfo = new SPAuthQRCodeInfo();
            newinfo.parse(tmp.json);
            newinfo.sid = info.sid;
            newinfo.qrcode_data = info.qrcode_data;
            newinfo.qrcode_url = info.qrcode_url;
            newinfo.token = info.token;
            rsp.setData(newinfo);
        }
        return rsp;
    }

    public static void getWebSSOURL(String gateway, int action,
                                    String ticket_str, String username, String password, int service_id,
                                    final SPMessageCallback callback) {
        final GatewayReq req = new GatewayReq(0);
        req.msgid = "sac_websso_url";

        req.ticket_str = ticket_str;
        req.data.put("service_id", service_id);
        req.data.put("username", username);
        req.data.put("password", password);

        // On success the callback gets 0 and the web_sso_url value, or an empty string if it is
        // absent. Otherwise it gets the reply's errcode and errmsg.
        GatewayBroker.BrokerCallback brokerCallback = new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp rsp) {
                //正常请求
                if (rsp.errcode == 0) {
                    String url = rsp.json.optString("web_sso_url");
                    callback.onMessageCallback(0, url);
                } else {
                    callback.onMessageCallback(rsp.errcode, rsp.errmsg);
                }
            }
        };

        // The outcome reaches the caller only through the callback, and this method returns
        // nothing.
        GatewayBroker.request(req, gateway, action, gateway, brokerCallback);
    }

    public static GatewayRsp parseNCBrokerRsp(byte[] bytes, int off, int len) {
        GatewayRsp rsp = new GatewayRsp("prd_auth_nc", 0L);

        // The bytes are decoded with the platform default charset.
        JSONObject rspbody = SPJSONUtil.parseObject(new String(bytes, off, len));
        // A missing errcode counts as failure, because the default is Integer.MAX_VALUE.
        rsp.errcode = rspbody.optInt("errcode", Integer.MAX_VALUE);
        rsp.errmsg = rspbody.optString("errmsg");
        if (rsp.errcode == 0) {
            rsp.json = rspbody.optJSONObject("data");
            // A success reply without a "data" object is turned into an Integer.MAX_VALUE error,
            // and no info is attached.
            if (rsp.json == null) { rsp.errcode = Integer.MAX_VALUE; return rsp; }
            SPNCIFConfigInfo info = new SPNCIFConfigInfo();
            info.ipaddr = rsp.json.optString("ip");
            JSONArray jarr = rsp.json.optJSONArray("dns");
            // Missing arrays are treated as empty, which gives zero-length dns, wins and routes.
            if (jarr == null) jarr = new JSONArray();
            info.dns = new String[jarr.length()];
            for (int i = 0; i < info.dns.length; i++) {
                info.dns[i] = jarr.optString(i);
            }

            jarr = rsp.json.optJSONArray("wins");
            if (jarr == null) jarr = new JSONArray();
            info.wins = new String[jarr.length()];
            for (int i = 0; i < info.wins.length; i++) {
                info.wins[i] = jarr.optString(i);
            }

            jarr = rsp.json.optJSONArray("route");
            if (jarr == null) jarr = new JSONArray();
            // Routes arrive as one flat list of alternating pair members, and an odd trailing
            // entry is dropped. For example, 5 entries give 2 routes built from indices 0 to 3.
            info.routes = new String[jarr.length() / 2][];
            for (int i = 0; i < info.routes.length; i++) {
                info.routes[i] = new String[2];
                info.routes[i][0] = jarr.optString(i * 2 + 0);
                info.routes[i][1] = jarr.optString(i * 2 + 1);
            }

            info.routeOpt = rsp.json.optInt("route_opt");
            info.routeAuto = rsp.json.optInt("route_auto") != 0;

            jarr = rsp.json.optJSONArray("dns_suffix");
            if (jarr == null) jarr = new JSONArray();
            // Only the first DNS suffix is kept, and it is "" when the list is empty or missing.
            info.dns_suffix = jarr.length() > 0 ? jarr.optString(0) : "";
            rsp.setData(info);
        }
        return rsp;
    }
}
