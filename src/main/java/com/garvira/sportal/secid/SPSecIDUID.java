/*
 * Identifies a secure-ID account by username, server host and port, and supports ordering and JSON
 * round-tripping. Only host, port and username take part in key, clone, compareTo and the JSON
 * methods. The password, OTP, gesture and time-offset fields keep their defaults in clones and
 * parsed objects.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SPSecIDUID implements Comparable<SPSecIDUID>, Serializable {
	private static final long	serialVersionUID	= -3921280537275948407L;
	public String				svr_host			= "";
	public int					svr_port			= 443;
	public String				username			= "";
	public String				upass				= ""; // 没有加密，请勿存储到文件系统
	public boolean				otp_offline			= false;
	public boolean				gesture_enable		= false;
	public long					offset_time			= 0;

	public SPSecIDUID(String u, String h, int p) {
		username	= u;
		svr_host	= h;
		svr_port	= p;
	}

	public SPSecIDUID() {
		this("", "", 443);
	}

	/**
	 * Produces "user@host:port", e.g. "bob@host:443". It returns an empty string if username or
	 * host is empty or the port is below 1.
	 */
	public String key() {
		return (TextUtils.isEmpty(username) || TextUtils.isEmpty(svr_host)
				|| svr_port < 1) ? "" : (username+"@"+svr_host+":"+svr_port);
	}

	public SPSecIDUID clone() {
		return new SPSecIDUID(username, svr_host, svr_port);
	};

	@Override
	public int compareTo(SPSecIDUID another) {
		// If either side has a null host or username, the result is -1 regardless of argument
		// order.
		if (svr_host == null || username == null || another.svr_host == null || another.username == null) {
			return -1;
		} else {
			// Comparison order is host, then username, then port; for example, ports 443 and 8443
			// on an equal host and user give -1.
			int ret	= svr_host.compareTo(another.svr_host);
			if (ret == 0) {
				ret = username.compareTo(another.username);
				if (ret == 0) {
					ret = svr_port >= another.svr_port ? (svr_port == another.svr_port ? 0 : 1) : -1;
				}
			}
			
			return ret;
		}
	}

	public JSONObject toJSON() {
		JSONObject jsonUid = new JSONObject();
		
		SPJSONUtil.put(jsonUid, "svr_host", svr_host);
		// When read back, fromJSON passes a default of 443 and bounds of 1 and 65535 to
		// SPJSONUtil.optInt.
		SPJSONUtil.putStr(jsonUid, "svr_port", svr_port);
		SPJSONUtil.put(jsonUid, "username", username);
		
		return jsonUid;
	}
	
	public static SPSecIDUID fromJSON(JSONObject jsonUid) {
		SPSecIDUID uid = null;
		
		// A null input returns null. Missing host or username keys become empty strings through
		// optString.
		if (jsonUid!=null) {
			uid = new SPSecIDUID();
			uid.svr_host = jsonUid.optString("svr_host");
			uid.svr_port = SPJSONUtil.optInt(jsonUid, "svr_port", 443, 1, 65535);
			uid.username = jsonUid.optString("username");
		}
		
		return uid;
	}
}
