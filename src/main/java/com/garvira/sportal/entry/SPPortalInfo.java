/*
 * Describes a portal gateway as sent by the broker: its authentication servers, registration and
 * password options, password policy, and SM algorithm settings. It also holds VPN port and address
 * options. fromBrokerJSON builds an instance from one JSON object, delegating the password policy
 * and each server entry to their own parsers. getAuthServerByID and getAuthServerByName then
 * search the parsed server list.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPPortalInfo implements Serializable
{
	private static final long serialVersionUID = 9063181632020214895L;
	
	public List<SPAuthServerInfo> authList = new ArrayList<SPAuthServerInfo>();									// 认证服务器列表
	public boolean canUserRegist = false;									// 是否可以注册
	public boolean retrievePassw = false;									// 是否可找回密码
	public int carrierTypes = 0;											// 运营商分类显示，0-表示不显示
		
	public SPPasswordPolicy passwPolicy = new SPPasswordPolicy();			// 密码策略
	public int showAuthen = 0;
	public int certPolicy;

	public boolean antivirus = false;
	public int smxAlgID = 0;
	public String smxAlgCipher = "";
	public String smxContainer = "";
	public String smxApp = "";
	public boolean smxCertEnable = false;								// 是否开启了国密证书
	
	public boolean vpnIPFixed = false;
	public int vpnPortEx = 0;											// 外网VPN端口，如果配置了端口映射
	
	public SPPortalInfo()
	{
	
	}
	
	public static SPPortalInfo fromBrokerJSON(JSONObject jdata)
	{
		SPPortalInfo gwInfo = new SPPortalInfo();
		// optInt yields 0 for a missing key, so each flag read with "> 0" is false when absent.
		gwInfo.antivirus = jdata.optInt("antivirus") > 0;
		gwInfo.showAuthen = jdata.optInt("show_authen");
		gwInfo.certPolicy = jdata.optInt("cert_policy");
		
		gwInfo.carrierTypes = jdata.optInt("carrier_option");
		gwInfo.canUserRegist = jdata.optInt("registable")>0;
		gwInfo.retrievePassw = jdata.optInt("retrievable")>0;
		gwInfo.passwPolicy = SPPasswordPolicy.fromBrokerRsp(jdata.optJSONObject("password_policy"));
		
		// 国密
		gwInfo.smxAlgID = jdata.optInt("sslsmx_alg_id");
		gwInfo.smxAlgCipher = jdata.optString("sslsmx_alg_cipher");
		gwInfo.smxContainer = jdata.optString("sslsmx_container");
		gwInfo.smxApp = jdata.optString("sslsmx_app");
		gwInfo.smxCertEnable = jdata.optInt("sslsmx_cert_enable") > 0;
		gwInfo.vpnPortEx = jdata.optInt("vpn_port_ext", 0);
		// Unlike the other flags, only exactly 1 counts here; for example, 2 gives false.
		gwInfo.vpnIPFixed = jdata.optInt("vpn_ip_fixed", 0) == 1;
		
		// Without an "authsvrs" array, authList stays empty and both lookups return null.
		JSONArray js_authList = jdata.optJSONArray("authsvrs");
		if ( js_authList != null ) {
			for (int idx = 0; idx < js_authList.length(); idx++) {
				SPAuthServerInfo authInfo = SPAuthServerInfo.fromBrokerJSON(js_authList.optJSONObject(idx));
				gwInfo.authList.add(authInfo);
			}
		}
		
		return gwInfo;
	}
	
	/**
	 * Returns the first server whose id matches, or null.
	 */
	public SPAuthServerInfo getAuthServerByID(int authsvr_id)
	{
		for (SPAuthServerInfo authsvr: authList) {
			if ( authsvr.id == authsvr_id ) {
				return authsvr; 
			}
		}
		return null;
	}

	/**
	 * An empty name, once passed through SPStringUtil.opt, returns null without searching;
	 * otherwise the first exact, case-sensitive name match wins.
	 */
	public SPAuthServerInfo getAuthServerByName(String authsvr_name)
	{
		String s = SPStringUtil.opt(authsvr_name);
		if ( s.length()>0 ) {
			for (SPAuthServerInfo authsvr: authList) {
				if ( s.equals(authsvr.name) ) {
					return authsvr; 
				}
			}
		}

		return null;
	}

	/**
	 * 将数字掩码转换终端标识
	 */
	public static int terminalMask(int b)
	{
		if ( b == 0 ) return 0xffff;

		int options = 0;
		if ( (b&0x01)==1 ) options |= 0x0001;
		if ( ((b>>1)&0x01)==1 ) options |= 0x0008;
		if ( ((b>>2)&0x01)==1 ) options |= 0x0004;
		if ( ((b>>3)&0x01)==1 ) options |= 0x0002;

		if ( (b&0xf0)>0 ) options |= 0x0100;

		return options;
	}
}
