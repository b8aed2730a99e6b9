/*
 * Holds the per-user session data returned by the broker: identity, gateway options, user policy,
 * the internal host-to-IP table and the services the user can reach. fromBrokerJSON fills the
 * scalar fields and delegates the policy to SPUserPolicy. It builds iphosts through addIPHost and
 * sorts each parsed SPServiceInfo into ncSvcList or proxySvcList by its access mode.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUserDataInfo implements Serializable
{
	private static final long serialVersionUID = 5947365848437806608L;

	public String vpn_ip = "";
	public String gateway_version = "";
	public String userpass = "";
	public int needsBind = 0;
	public String machineid = "";
	public int compress = 0;
	public long deviceTime = 0;

	public int eid = 0;
	public int uid = 0;
	public String username = "";
	public String userDomain = "";
	public int userExpires = 0;
	public int rdpOptimize = 0;					// 是否使用RDP本地登录方式，只在移动版中使用
	public boolean noBlockHeaderEnabled = true;			// 是否开启无阻塞报头
	public String smxAlgCipher = "";
	
	public SPUserPolicy policy = new SPUserPolicy();
	
	public SPAppInfo pkg_appinfo = null;		// 应用包信息

	public List<IPHost> iphosts = new ArrayList<IPHost>();					// 内部主机地址
	public List<SPLoadItem> loads = new ArrayList<SPLoadItem>();

	public List<SPServiceInfo> proxySvcList = new ArrayList<SPServiceInfo>();
	public List<SPServiceInfo> ncSvcList = new ArrayList<SPServiceInfo>();
	
	public SPUserDataInfo()
	{
	}
	
	public void addIPHost(String host, String ip)
	{
		if ( ! TextUtils.isEmpty(host) 
				&& ! TextUtils.isEmpty(ip)
				&& ! ip.equals("0.0.0.0") ) {
			for (IPHost item: this.iphosts) {
				if ( item.host.equalsIgnoreCase(host) ) {
					return;
				}
			}
			// IPHost takes the ip first and the host second.
			this.iphosts.add(new IPHost(ip, host));
		}
	}

	public static SPUserDataInfo fromBrokerJSON(JSONObject jData)
	{
		SPUserDataInfo userData = new SPUserDataInfo();
		userData.needsBind = jData.optInt("hostbind_needs");
		userData.eid = jData.optInt("eid");
		userData.uid = jData.optInt("uid");
		userData.userDomain = jData.optString("domain");
		userData.username = jData.optString("username");

		userData.gateway_version = jData.optString("gateway_version");

		userData.compress = jData.optInt("compress");

		userData.rdpOptimize = jData.optInt("rdp_optimize");
		// Only the value 1 turns the non-blocking header off; a missing key reads as 0 and keeps
		// it on.
		if ( 1 != jData.optInt("tunnel_block_tlv") ) {
			userData.noBlockHeaderEnabled = true;
		} else {
			userData.noBlockHeaderEnabled = false;
		}

		userData.smxAlgCipher = jData.optString("sslsmx_alg_cipher");

		userData.policy = SPUserPolicy.fromBrokerJSON(jData);

		// 主机IP地址映射表
		JSONArray js_ref = jData.optJSONArray("iphosts");
		for (int idx = 0; (js_ref != null) && (idx < js_ref.length()) ;idx++){
			try {
				String ipstr = js_ref.optString(idx);			// IP 别名列 IP地址+别名+FQDN 或者IP 别名
				String[] iphost = ipstr.split(" ");
				userData.addIPHost(iphost[1], iphost[0]);
			} catch (Exception e) {
				// ignore
			}
		}
		
		JSONArray services = jData.optJSONArray("services");
		for (int idx = 0; (services != null) && (idx < services.length()); idx++) {
			JSONObject js_service = services.optJSONObject(idx);

			SPServiceInfo serviceInfo = SPServiceInfo.fromBrokerJSON(js_service);
			
			// Only network-tunnel services go to ncSvcList; proxy, RDP and any other access mode
			// go to proxySvcList.
			if ( serviceInfo.access == SPServiceInfo.ACCESS_NC ) {
				userData.ncSvcList.add(serviceInfo);
			} else {
				userData.proxySvcList.add(serviceInfo);
			}
		}
		
		return userData;
	}

}
