/*
 * Builds the JSON body of the "sac_auth" gateway login request. Callers either fill the public
 * fields and let the GatewayReq send path call buildJSON, or use makeLoginJSon, which fills a
 * request from plain arguments and serialises it directly. buildJSON writes the credentials, the
 * auth-server ids and fixed client flags, then embeds a device-info object from devInfo. devInfo
 * merges the platform device map with optional BYOD values carried in the request's data bundle.
 */
package com.garvira.sportal.gateway.msg;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginReq extends GatewayReq
{
    /**
     * Sent unchanged as client_version in every login body built here.
     */
    public static final String        CLIENT_VERSION      = "sky.20170501";
                                                          
    /**
     * Keys devInfo reads from the extra bundle: a non-empty device key replaces devid, and a
     * non-empty URL is sent as compliance_url.
     */
    public static final String        BYOD_DEVICE_KEY     = "extra_byod_devicekey";
    public static final String        BYOD_VERIFY_URL     = "extra_byod_complianceurl";
                                                          
    /**
     * When left null, buildJSON sends AuthID 1, SubAuthID 1 and SubAuthType 0 in place of server
     * values.
     */
    public SPAuthServerInfo           authsvr             = null;
    public String                     vpn_host;
    public String                     emark               = "";
                                                          
    public String                     username            = "";
    public String                     password            = "";
    public String                     cert                = "";
    public int                        qrcode              = 0;
    /**
     * Sent as Renew; makeLoginJSon stores 1 for true and 0 for false.
     */
    public int                        renew               = 0;
                                                          
    public LoginReq()
    {
        super(33554947);
        this.msgid = "sac_auth";
    }
    
    @Override
    protected void buildJSON(JSONObject jsonobj)
    {
        SPJSONUtil.put(jsonobj, "client_version", CLIENT_VERSION);
        if (null != authsvr)
        {
            SPJSONUtil.put(jsonobj, "AuthID", authsvr.id);
            SPJSONUtil.put(jsonobj, "SubAuthID", authsvr.sub_id);
            SPJSONUtil.put(jsonobj, "SubAuthType", authsvr.sub_type);
        }
        else
        {
            SPJSONUtil.put(jsonobj, "AuthID", 1);
            SPJSONUtil.put(jsonobj, "SubAuthID", 1);
            SPJSONUtil.put(jsonobj, "SubAuthType", 0);
        }
        SPJSONUtil.put(jsonobj, "emark", emark);
        SPJSONUtil.put(jsonobj, "UserType", 2);
        SPJSONUtil.put(jsonobj, "UserName", username);
        SPJSONUtil.put(jsonobj, "Password", password);
        SPJSONUtil.put(jsonobj, "CertPath", cert);
        SPJSONUtil.put(jsonobj, "ClientIP", "");
        SPJSONUtil.put(jsonobj, "ClientInf", "");
        SPJSONUtil.put(jsonobj, "NeedQr", qrcode);
        SPJSONUtil.put(jsonobj, "AccessMethod", 20);
        SPJSONUtil.put(jsonobj, "AccessType", 2);
        
        SPJSONUtil.put(jsonobj, "ClientDesc", "Android");   // 客户端设备类型描述
        
        SPJSONUtil.put(jsonobj, "HostName", vpn_host);      // 登录的 VPN Host
        
        SPJSONUtil.put(jsonobj, "Renew", renew);
        
        // Passes a null context, so the admins lookup in devInfo, when enabled, falls back to the
        // application context; this.data supplies the BYOD extras.
        SPJSONUtil.put(jsonobj, "DeviceInfo", devInfo(null, this.data));
    }
    
    public static JSONObject devInfo(Context context, SPLiteBundle extra)
    {
        Map info = SPDeviceUtil.getDeviceInfo(context);
        
        if (null != extra)
        {
            // Example: a device devid "A" with BYOD key "B" yields devid "B" and sslvpn_devid "A";
            // if the key is empty or equals "A", the map is left as it was.
            if (!TextUtils.isEmpty(extra.getStr(BYOD_DEVICE_KEY)) && !extra.getStr(BYOD_DEVICE_KEY).equals(info.get("devid")))
            {
                info.put("sslvpn_devid", info.get("devid"));
                info.put("devid", extra.getStr(BYOD_DEVICE_KEY));
            }
            
            if (!TextUtils.isEmpty(extra.getStr(BYOD_VERIFY_URL)))
            {
                info.put("compliance_url", extra.getStr(BYOD_VERIFY_URL));
            }
        }
        
        JSONObject devinfo = SPJSONUtil.mapToObject(info);
        // Active device administrators are listed only for this OEM build; otherwise an empty
        // array is written, so the admins key is present in both cases.
        if (SPOEM.isOEM_MPolicyZJ())
        {
            SPJSONUtil.put(devinfo, "admins", SPSystemUtil.getActiveAdmins(context == null ? SPApplication.appContext() : context));
        }
        else
        {
            SPJSONUtil.put(devinfo, "admins", new JSONArray());
        }
        
        return devinfo;
    }
    
    /**
     * Builds and serialises a complete login body outside the gateway send path. The BYOD bundle
     * is attached before buildJSON runs, so devInfo sees it through req.data.
     */
    public static String makeLoginJSon(int auth_id, int sub_auth_id, int PN_AUTH_TYPE, String username, String password, String vpnHost, boolean renew, String sid, SPLiteBundle byodInfo)
    {
        LoginReq req = new LoginReq();
        req.putExtra(byodInfo);
        req.authsvr = new SPAuthServerInfo();
        req.authsvr.id = auth_id;
        req.authsvr.sub_id = sub_auth_id;
        req.authsvr.sub_type = PN_AUTH_TYPE;
        // Sub-auth type 5 sends an empty username and password, whatever the caller passed.
        if (PN_AUTH_TYPE == 5)
        {
            req.username = "";
            req.password = "";
        }
        else
        {
            req.username = username;
            req.password = password;
        }
        req.vpn_host = vpnHost;
        req.renew = renew ? 1 : 0;
        
        JSONObject jobj = new JSONObject();
        // The data bundle is written first, then the buildJSON fields, then the ticket keys, all
        // into the same object.
        req.data.toJSON(jobj);
        req.buildJSON(jobj);
        // The ticket is added under both key spellings, and only when the normalised sid is
        // non-empty.
        sid = SPStringUtil.opt(sid);
        if (sid.length() > 0)
        {
            SPJSONUtil.put(jobj, "ticket", sid);
            SPJSONUtil.put(jobj, "Ticket", sid);
        }
        return jobj.toString();
    }
}
