/*
 * Sends the gateway's authentication messages and turns successful replies into entry objects that
 * are attached to the reply with setData. Most calls go out by URL through GatewayAgent.request;
 * ncAuthorize instead uses an already open GatewayLink and reads a TLV reply rather than JSON. A
 * reply counts as successful only when errcode is 0, and JSON parsing also needs a non-null json
 * body. Otherwise the raw GatewayRsp is returned without data, so callers can still read errcode.
 * getPortal yields the SPPortalInfo and authList entries that login takes as portal and authsvr.
 * loginRenew depends on a PortalSession whose authsvr is already set.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.GetUserDataReq;
import com.garvira.sportal.gateway.msg.LoginRenewReq;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.gateway.msg.NCConnReq;
import com.garvira.sportal.gateway.msg.PutHostBind;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayAgentAuth {
    //认证需要的结果
    public static GatewayRsp getPortal(String url, int action, String ver) {
        // The request carries the VPN host and port stored in PortalSession, plus a fixed
        // AccessMethod of 20.
        GatewayReq req = new GatewayReq(33554946);
        req.data.put("hostname", PortalSession.vpnHost());
        req.data.put("port", PortalSession.vpnPort());
        req.data.put("AccessMethod", 20);
        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver);

        if (rsp.errcode == 0 && rsp.json != null) {
            SPPortalInfo info = new SPPortalInfo();

            // Parsing stops at the first JSON exception, such as a missing "AuthList". The info is
            // still attached with the fields filled so far, and authList may be only partly
            // filled.
            try {
                info.carrierTypes = rsp.json.optInt("terminal_line_type");
                info.showAuthen = rsp.json.optInt("show_authen");

                info.certPolicy = rsp.json.optInt("cert_flag");
                // A missing key defaults to 0, so antivirus is true only when the gateway sends a
                // positive value.
                info.antivirus = rsp.json.optInt("antivirus", 0) > 0;

                //SSL驱动商密算法数据
                info.smxAlgID = rsp.json.optInt("sm_enc_algo_id", 0);
                // The cipher is passed to the native SSL layer only when the algorithm id is
                // positive. Otherwise every smx field is set to empty or false, so none of them is
                // left null.
                if (info.smxAlgID > 0) {
                    info.smxAlgCipher = rsp.json.optString("sm_enc_algo", "");
                    info.smxContainer = rsp.json.optString("sm2_container", "");
                    info.smxApp = rsp.json.optString("sm2_application", "");
                    info.smxCertEnable = rsp.json.optInt("sm_cert", 0) > 0;

                    SPLibBridge.setSSLSMX(info.smxAlgCipher, "", "", "");
                } else {
                    info.smxAlgCipher = "";
                    info.smxContainer = "";
                    info.smxApp = "";
                    info.smxCertEnable = false;
                }
                PLog.v("portal-sslsmx alg_id=%d, alg_cipher=%s, container=%s, app=%s, cert=%s",
                        info.smxAlgID, info.smxAlgCipher, info.smxContainer, info.smxApp, info.smxCertEnable ? "yes" : "no");

                // Unlike the opt calls above, getJSONArray throws when AuthList is missing or is
                // not an array, which jumps to the catch.
                JSONArray jarr = rsp.json.getJSONArray("AuthList");
                JSONObject jauth;
                SPAuthServerInfo sp;
                int count = jarr.length();
                // Each AuthList entry becomes one SPAuthServerInfo, appended in reply order.
                // SubAuthID defaults to 0.
                for (int i = 0; i < count; i++) {
                    jauth = jarr.getJSONObject(i);
                    sp = new SPAuthServerInfo();
                    sp.id = jauth.optInt("AuthID");
                    sp.name = jauth.optString("AuthName");
                    sp.sub_id = jauth.optInt("SubAuthID",0);
                    sp.sub_name = jauth.optString("SubAuthName");
                    sp.sub_type = jauth.optInt("SubAuthType");
                    sp.sub_qrcode = jauth.optInt("QrFlag");
                    sp.sub_token = jauth.optInt("IamFlag");
                    sp.sub_key_container = jauth.optString("auth_key_container");
                    sp.sub_key_app = jauth.optString("auth_key_app");
                    sp.sub_cert_type = jauth.optString("auth_cert_type");

                    info.authList.add(sp);
                }
            } catch (Exception e) {
            }
            rsp.setData(info);
        }
        return rsp;
    }

    /**
     * authsvr must be non-null because its sub_type is read at once; portal may be null. Which
     * credentials are sent, and where, depends on sub_type.
     */
    public static GatewayRsp login(String url, int action, String ver,
                                   String emark, SPPortalInfo portal, SPAuthServerInfo authsvr,
                                   String username, String password, int renew, SPLiteBundle extra) {
        LoginReq req = new LoginReq();
        req.putExtra(extra);
        req.emark = emark;
        req.authsvr = authsvr;
        req.renew = renew;
        req.ssl_twoway = false;
        // For sub_type 5 the username and password stay in the locals and are passed to the
        // request at the end as separate arguments. ssl_smx is raised to 2 only when a portal is
        // given and its smxCertEnable is set.
        if (authsvr.sub_type == 5) {
            req.ssl_twoway = true;
            if (portal != null) {
                if (portal.smxCertEnable) {
                    req.ssl_smx = 2;
                }
            }
        } else {
            // For sub_type 19 the two inputs travel as the auth_cert_base64 and auth_cert_sign
            // data fields, and the request's own username and password are empty.
            if (authsvr.sub_type == 19) {
                req.data.put("auth_cert_base64", username);
                req.data.put("auth_cert_sign", password);
                req.username = "";
                req.password = "";
            } else if (authsvr.sub_type == 12 || authsvr.sub_type == 20) {
                req.password = password;
            } else {
                req.username = username;
                req.password = password;
            }
            // For every sub_type except 5, the locals are cleared here, so the request below
            // receives null extra credentials.
            username = password = null;
        }
        req.vpn_host = PortalSession.vpnHost();

        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver, username, password);
        // User data is built only for a first login (renew == 0). A renewal reply is returned
        // without data.
        if (renew == 0 && rsp.errcode == 0 && rsp.json != null) {
            SPUserInfo user = new SPUserInfo();
            user.ticketstr = rsp.json.optString("Ticket"); // 新的Ticket
            // Both forms of the new ticket are kept: the string as sent, and its byte form from
            // ticketToBytes.
            user.ticket = SPStringUtil.ticketToBytes(user.ticketstr);
            user.username = rsp.json.optString("ThisUserName");//用户名
            user.uid = rsp.json.optInt("ThisUserID", 0); //用户ID
            user.eid = rsp.json.optInt("eid", 0);
            // The auth server is copied from the request so that loginRenew can later check its
            // sub_type through the session.
            user.authsvr = req.authsvr;
            user.extra = rsp.json.optJSONObject("extra");
            rsp.setData(user);
        }
        return rsp;
    }

    //更新Ticket
    public static boolean loginRenew(String url, int action, String ver, String ticket) {
        LoginRenewReq req = new LoginRenewReq(ticket);
        // Reads the current session. Its authsvr must be set, because sub_type is dereferenced
        // directly.
        PortalSession portal = PortalSession.instance(null);
        //证书认证时附带会话的用户名和口令
        if (portal.authsvr.sub_type == 5) {
            GatewayRsp rsp = GatewayAgent.request(req, url, action, ver, portal.username, portal.password);
            // Returns true exactly when errcode is 0.
            return !(rsp.errcode != 0);
        }
        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver);
        return !(rsp.errcode != 0);
    }

    public static GatewayRsp getUserdata(String url, int action, String ver, SPLiteBundle extra) {
        GetUserDataReq req = new GetUserDataReq();
        req.putExtra(extra);
        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver);
        if (rsp.errcode == 0 && rsp.json != null) {
            SPUserDataInfo info = new SPUserDataInfo();
            try {
                // url is resolved as a host name with InetAddress.getByName, which may perform a
                // DNS lookup.
                info.vpn_ip = InetAddress.getByName(url).getHostAddress();
            } catch (Exception excp) {
                // 不影响流程，忽略
            }
            info.userpass = rsp.json.optString("userpass", "");
            info.needsBind = rsp.json.optInt("need_bind", 0);
            // When need_bind is nonzero, only userpass and needsBind are filled. The info is still
            // attached at the end with its other fields at their defaults.
            if (info.needsBind == 0) {
                info.machineid = rsp.json.optString("machineid");
                info.gateway_version = rsp.json.optString("gateway_version");
                info.compress = rsp.json.optInt("compress", 0);
                // If devtime is absent, the local clock is used, converted from milliseconds to
                // seconds.
                info.deviceTime = rsp.json.optLong("devtime", System.currentTimeMillis() / 1000);
                //设备时间

                info.userDomain = rsp.json.optString("domain");
                //用户所属域名(空则为不属于任何域)
                info.username = rsp.json.optString("username");
                //用户名
                info.userExpires = rsp.json.optInt("expires");
                //用户密码到期时间
                info.rdpOptimize = rsp.json.optInt("rdp_optimize");
                // RDP优化特性是否启用

                info.noBlockHeaderEnabled = rsp.json.optInt("no_block_header_enabled") != 0;

                info.smxAlgCipher = rsp.json.optString("sm_enc_algo");

                // Pairs from iphost_list are added first; pairs taken from service host names are
                // added afterwards in the services loop.
                JSONArray jarr = rsp.json.optJSONArray("iphost_list");
                if (jarr != null) {
                    JSONObject jobj;
                    for (int i = 0; i < jarr.length(); i++) {
                        jobj = jarr.optJSONObject(i);
                        if (jobj != null) {
                            info.addIPHost(jobj.optString("hostname"), jobj.optString("realip"));
                        }
                    }
                }

                jarr = rsp.json.optJSONArray("servicelist");
                if (jarr != null) {
                    JSONObject jobj;
                    for (int i = 0; i < jarr.length(); i++) {
                        jobj = jarr.optJSONObject(i);
                        if (jobj != null) {
                            // The RDP optimize flag is handed to the parser. access 1 goes to
                            // ncSvcList, access 0 or 4 goes to proxySvcList, and any other value
                            // lands in neither list but can still add an IP-host pair.
                            SPServiceInfo svc = GatewayMsgParser.parseService(jobj, (info.rdpOptimize != 0));
                            if (svc.access == 1) {
                                info.ncSvcList.add(svc);
                            } else if (svc.access == 0 || svc.access == 4) {
                                info.proxySvcList.add(svc);
                            }
                            //不含'/'且不为IPv4地址的主机名加入IP-HOST对列表
                            if (!TextUtils.isEmpty(svc.hostname) && -1 == svc.hostname.indexOf('/') &&
                                    !SPIPUtil.isIPv4(svc.hostname) && !TextUtils.isEmpty(svc.ip_start)) {
                                info.addIPHost(svc.hostname, svc.ip_start);
                            }
                        }
                    }
                }
                PLog.v("GetUserData iphosts " + info.iphosts.toString());

                // Each ha_line object becomes an SPLoadItem. Missing ip, port or load fall back to
                // "", 0 and 0.
                jarr = rsp.json.optJSONArray("ha_line");
                if (jarr != null) {
                    JSONObject jobj;
                    SPLoadItem load;
                    for (int i = 0; i < jarr.length(); i++) {
                        jobj = jarr.optJSONObject(i);
                        if (jobj != null) {
                            load = new SPLoadItem();
                            load.host = jobj.optString("ip", "");
                            load.port = jobj.optInt("port", 0);
                            load.load = jobj.optInt("load", 0);
                            info.loads.add(load);
                        }
                    }
                }

                // policy_info
                info.policy.parseFromJSON(rsp.json);
            }
            rsp.setData(info);
        }
        return rsp;
    }

    /**
     * utun_id is sent in the request's password field.
     */
    public static GatewayRsp ncAuthorize(GatewayLink link,
                                         byte[] ticket_bin, String ticket_str, String utun_id, String utun_ip) {
        NCConnReq req = new NCConnReq(ticket_bin, ticket_str);
        req.password = utun_id;
        req.utun_ip = utun_ip;
        GatewayRsp rsp = GatewayAgent.request(link, req);
        if (rsp.errcode == 0) {
            SPNCIFConfigInfo info = new SPNCIFConfigInfo();
            // The TLV fields must be read in exactly this order: address, DNS count and strings,
            // WINS count and strings, route count and pairs, routeOpt, routeAuto, suffix. Reading
            // them in any other order would misalign every later field.
            info.ipaddr = rsp.tlv.getStr();
            info.dns = new String[rsp.tlv.getInt()];
            for (int i = 0; i < info.dns.length; i++) {
                info.dns[i] = rsp.tlv.getStr();
            }
            info.wins = new String[rsp.tlv.getInt()];
            for (int i = 0; i < info.wins.length; i++) {
                info.wins[i] = rsp.tlv.getStr();
            }
            // Each route is two consecutive strings, so a count of 2 consumes four strings.
            info.routes = new String[rsp.tlv.getInt()][];
            for (int i = 0; i < info.routes.length; i++) {
                info.routes[i] = new String[2];
                info.routes[i][0] = rsp.tlv.getStr();
                info.routes[i][1] = rsp.tlv.getStr();
            }
            info.routeOpt = rsp.tlv.getInt();
            info.routeAuto = rsp.tlv.getInt() != 0;
            info.dns_suffix = rsp.tlv.getStr();
            rsp.setData(info);
        }
        return rsp;
    }

    public static void logout(String url, int action, String ver, byte[] ticket_bin, String ticket_str) {
        // Both ticket forms are sent along with hostcheck_result 0. The reply is not examined and
        // nothing is returned.
        GatewayReq req = new GatewayReq(33554951);
        req.ticket_bin = ticket_bin;
        req.ticket_str = ticket_str;
        req.data.put("hostcheck_result", 0);
        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver);
    }

    public static boolean heartbeat(String url, int action, String ver) {
        // Returns true only when the gateway replies with errcode 0.
        GatewayReq req = new GatewayReq(33554954);
        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver);
        return rsp.errcode == 0;
    }

    public static boolean putHostbind(String url, int action, String ver) {
        // Returns true only when errcode is 0.
        PutHostBind req = new PutHostBind();
        GatewayRsp rsp = GatewayAgent.request(req, url, action, ver);
        return rsp.errcode == 0;
    }

}
