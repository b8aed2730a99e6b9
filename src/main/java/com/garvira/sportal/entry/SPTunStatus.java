/*
 * Tracks the state of one VPN tunnel: server, assigned address, MTU, status code, connect time,
 * DNS servers, routes and encrypted byte counters. The byte counters are AtomicLongs, so they can
 * be updated without locking. clear resets every field to the same defaults as the field
 * initializers. clone takes a snapshot, isStoped classifies the status, and toJSON renders the
 * state with status words and a formatted time.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.net.SPIPRouteItem;
import com.garvira.comm.utils.SPJSONUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPTunStatus
{
	public String vpn_host = "";		// VPN服务器地址
	public int vpn_port = 443;			// VPN服务器端口
	
	public String ipaddr = "";			// IP地址
	public int mtu = 1400;				// MTU
	
	/**
	 * 0 means disconnected, 1 connecting, 2 connected and 3 error, as mapped in toJSON.
	 */
	public int status = 0;				// VPN状态
	public long ctime = 0;
	
	public List<String> dns = new ArrayList<String>();					// 内部DNS
	public List<SPIPRouteItem> routes = new ArrayList<SPIPRouteItem>();		// 路由
	public boolean routeAuto = true;		// 路由模式
	
	public AtomicLong bytesUp = new AtomicLong(0);			// -- 加密后的上行数据量
	public AtomicLong bytesDown = new AtomicLong(0);		// -- 加密后的下行数据量

	/**
	 * Lists are copied, not shared, so the copy is unaffected by clear().
	 */
	@Override
	public SPTunStatus clone()
	{
		SPTunStatus ss = new SPTunStatus();
		ss.vpn_host = this.vpn_host;
		ss.vpn_port = this.vpn_port;
		ss.ipaddr = this.ipaddr;
		ss.mtu = this.mtu;

		ss.status = this.status;
		ss.ctime = this.ctime;
		
		ss.dns.addAll(dns);
		ss.routes.addAll(routes);
		ss.routeAuto = routeAuto;

		// Each counter is read and set on its own, so the two values may come from slightly
		// different moments.
		ss.bytesUp.set(bytesUp.get());
		ss.bytesDown.set(bytesDown.get());

		return ss;
	}
	
	public SPTunStatus()
	{
	}
	
	public void clear()
	{
		vpn_host = "";
		vpn_port = 443;
		ipaddr = "";
		mtu = 1400;

		status = 0;
		ctime = 0;
		
		dns.clear();
		routes.clear();
		routeAuto = true;
		
		bytesUp.set(0);
		bytesDown.set(0);
	}

	/**
	 * Only statuses 1 and 2 count as running; 0, 3 and any other value count as stopped.
	 */
	public boolean isStoped()
	{
		if ( status != 1 && status != 2 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public JSONObject toJSON()
	{
		JSONObject jdata = new JSONObject();
		SPJSONUtil.put(jdata, "vpn_host", vpn_host);
		SPJSONUtil.putStr(jdata, "vpn_port", vpn_port);
		SPJSONUtil.put(jdata, "utun_ip", ipaddr);
		SPJSONUtil.putStr(jdata, "mtu", mtu);
		
		switch (status) {
		// Any status outside 0 to 3 falls through to "disconnected".
		default:
		case 0:
			SPJSONUtil.put(jdata, "status", "disconnected");
			break;
		case 1:
			SPJSONUtil.put(jdata, "status", "connecting");
			break;
		case 2:
			SPJSONUtil.put(jdata, "status", "connected");
			break;
		case 3:
			SPJSONUtil.put(jdata, "status", "error");
			break;
		}
		
		SPJSONUtil.putStr(jdata, "mtu", this.mtu);
		
		// ctime is read as epoch milliseconds and formatted in the default time zone, so 0 prints
		// the epoch instant in local time.
		String ss_ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(this.ctime));
		SPJSONUtil.put(jdata, "ctime", ss_ctime);
		
		JSONArray jdns = new JSONArray();
		for (String dns_item: this.dns) {
			jdns.put(dns_item);
		}
		SPJSONUtil.put(jdata, "dns", jdns);
		
		JSONArray jroutes = new JSONArray();
		for (SPIPRouteItem r: routes) {
			// Each route is written as "network/mask".
			jroutes.put(r.network+"/"+r.mask);
		}
		SPJSONUtil.put(jdata, "routes", jroutes);
		SPJSONUtil.put(jdata, "route_auto", this.routeAuto?"YES":"NO");
		
		// Counters are written as strings of the full long value.
		SPJSONUtil.put(jdata, "bytes_up", String.valueOf(bytesUp.get()));
		SPJSONUtil.put(jdata, "bytes_down", String.valueOf(bytesDown.get()));
			
		return jdata;
	}
}
