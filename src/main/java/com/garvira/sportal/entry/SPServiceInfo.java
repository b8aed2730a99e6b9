/*
 * Describes one published service from the broker: its ids, groups, access mode, host, path, IP
 * range and port ranges. fromBrokerJSON reads a JSON object, splitting the group list itself. It
 * hands the host/IP and port text to GatewayMsgParser. toJSON writes a subset of the fields back
 * out as string values, and getIP and getPort give the start address and the first port.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.net.SPPortRange;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayMsgParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPServiceInfo implements Serializable
{
	private static final long serialVersionUID = 283393694616026951L;
	
	public static final int ACCESS_PROXY = 0;		// 代理访问
	public static final int ACCESS_NC = 1;			// 网络穿透
	public static final int ACCESS_RDP = 4;			// 本地RDP

	public static final int TYPE_HTTP = 1;
	public static final int TYPE_HTTPS = 2;
	public static final int TYPE_FTP = 3;
	
	public int id = 0;
	public int groupid = 0;
	/**
	 * Parsed from the comma-separated "groupids" text; when it is non-empty, groupid is
	 * overwritten with its first entry.
	 */
	public List<Integer> groupids = new ArrayList<Integer>();
	public String name = "";	
	public int type = TYPE_HTTP;
	public int access = ACCESS_PROXY;	
	public int access_agent = 0;
	public int flag = 0;
	public boolean hidden = false;
	public String hostname = "";
	public String path = "";	
	public String ip_start = "";
	public String ip_end = "";
	public List<SPPortRange> ports = new ArrayList<SPPortRange>();
	
	public SPServiceInfo()
	{
	}
	
	public String getIP()
	{
		return this.ip_start;
	}
	
	/**
	 * Returns the lower bound of the first port range, or 0 when there are no ranges.
	 */
	public int getPort()
	{
		if ( ports.size() > 0 ) {
			return ports.get(0).from;
		} else {
			return 0;
		}
	}
	
	public String toString()
	{
		return new StringBuilder()
				.append("ServiceInfo[")
				.append("id=").append(id)
				.append(",name=").append(name)
				.append(",type=").append(type)
				.append(",access=").append(access)
				.append(",access_agent=").append(access_agent)
				.append(",hostname='").append(hostname).append("'")
				.append(",path='").append(path).append("'")				
				.append(",ip=").append(ip_start).append("-").append(ip_end)
				.append(",port=").append(ports)
				.append("]")
				.toString();
	}
	
	/**
	 * Every number is written as a string, flag is always "0", and ip is "start-end". name, path,
	 * groups and hidden are not written.
	 */
	public JSONObject toJSON()
	{
		JSONObject jsObj = new JSONObject();
		SPJSONUtil.put(jsObj, "id", String.valueOf(this.id));
		SPJSONUtil.put(jsObj, "type", String.valueOf(this.type));
		SPJSONUtil.put(jsObj, "access", String.valueOf(this.access));
		SPJSONUtil.put(jsObj, "access_agent", String.valueOf(this.access_agent));
		SPJSONUtil.put(jsObj, "flag", String.valueOf(0));
		SPJSONUtil.put(jsObj, "hostname", this.hostname);
		SPJSONUtil.put(jsObj, "ip", this.ip_start+"-"+this.ip_end);
		SPJSONUtil.put(jsObj, "port", GatewayMsgParser.portListToString(this.ports));
		return jsObj;
	}


	public static SPServiceInfo fromBrokerJSON(JSONObject js_service)
	{
		SPServiceInfo serviceInfo = new SPServiceInfo();

		serviceInfo.id = js_service.optInt("id");
		serviceInfo.groupid = js_service.optInt("groupid");
		String sgids = js_service.optString("groupids");
		if ( sgids!=null && sgids.length()>0 ) {
			// Entries that parse to 0 or less are skipped. For example, "5,0,9" gives groupids [5,
			// 9] and groupid 5.
			for (String id: sgids.split(",")) {
				int gid = SPStringUtil.parseInt(id);
				if ( gid>0 ) {
					serviceInfo.groupids.add(gid);
				}
			}
			if ( serviceInfo.groupids.size() > 0 ) {
				serviceInfo.groupid = serviceInfo.groupids.get(0);
			}
		}

		serviceInfo.name = js_service.optString("name");
		serviceInfo.access = js_service.optInt("access");

		// flag is forced to 0 whatever the JSON holds.
		serviceInfo.flag = 0;

		serviceInfo.hostname = js_service.optString("hostname");
		serviceInfo.path = js_service.optString("path");
		serviceInfo.access_agent = js_service.optInt("access_agent");
		serviceInfo.hidden = js_service.optInt("hidden") > 0;

		// The hostname set just above is replaced by the value parseServiceIP derives from the
		// access mode, host and ip text.
		SPServiceHostInfo shostInfo = GatewayMsgParser.parseServiceIP(serviceInfo.access, js_service.optString("hostname"), js_service.optString("ip"));
		serviceInfo.hostname = shostInfo.hostname;
		serviceInfo.ip_start = shostInfo.ip_start;
		serviceInfo.ip_end = shostInfo.ip_end;

		serviceInfo.ports = GatewayMsgParser.parseServicePort(js_service.optString("port"));
		return serviceInfo;
	}
	
}
