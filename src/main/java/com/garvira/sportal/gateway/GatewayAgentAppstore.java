package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The gateway's app store: the packages published for this app (sac_app_list). The reply's
 * data is the List of SPAppInfo.
 */
public class GatewayAgentAppstore {

    public static GatewayRsp queryAppList(String host, int port, String ticket, String pkgname, String appIdentify) {
        GatewayReq req = new GatewayReq("sac_app_list");
        req.ticket_str = ticket;
        req.data.put("app_identify", TextUtils.isEmpty(appIdentify) ? pkgname : appIdentify);
        req.data.put("package_name", pkgname);
        req.data.put("os", "Android");
        GatewayRsp rsp = GatewayBroker.request(req, host, port);
        List<SPAppInfo> apps = new ArrayList<SPAppInfo>();
        JSONArray list = rsp.json.optJSONArray("applist");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                apps.add(SPAppInfo.fromBrokerJSON(list.optJSONObject(i)));
            }
        }
        rsp.setData(apps);
        return rsp;
    }
}
