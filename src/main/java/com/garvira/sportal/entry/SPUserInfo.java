/*
 * Holds a logged-in user: id, name, the ticket as text and as TICKET_LEN bytes, the next
 * authentication server, and related login data. fromBrokerJSON builds one from a broker reply,
 * and copyFrom loads another user's fields into an existing instance.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SPUserInfo implements Serializable
{
	public static final int TICKET_LEN = 32;
	
	private static final long serialVersionUID = -7432749441911851916L;
	
	public SPAuthServerInfo authsvr = new SPAuthServerInfo();
	public byte[] ticket = new byte[TICKET_LEN];
	public String ticketstr = "";
	
	public int uid = 0;
	public String username = "";
	public String password = "";
	public int eid = 0;

	public int authType;
	public boolean passwResetable = true;
	
	public JSONObject extra = null;
	
	public String authJStr = "";
	
	public SPUserInfo()
	{
	}

	public static SPUserInfo fromBrokerJSON(JSONObject jobj)
	{
		SPUserInfo uInfo = new SPUserInfo();
		uInfo.uid = jobj.optInt("uid");
		uInfo.eid = jobj.optInt("eid");
		uInfo.username = jobj.optString("username");
		uInfo.ticketstr = jobj.optString("ticket");
		uInfo.ticket = SPStringUtil.ticketToBytes(uInfo.ticketstr);
		uInfo.extra = jobj.optJSONObject("extra");
		
		uInfo.authsvr = SPAuthServerInfo.fromBrokerJSON(jobj.optJSONObject("next_auth"));
		// The auth type is taken from the next-auth server's sub_type, not read from the reply
		// itself.
		uInfo.authType = uInfo.authsvr.sub_type;

		uInfo.authJStr = jobj.optString("login_json");

		uInfo.passwResetable = jobj.optInt("pass_resetable") > 0;
		
		return uInfo;
	}
	
	/**
	 * The ticket bytes are copied into this instance's own array, so the source ticket must hold
	 * at least TICKET_LEN bytes. authsvr and extra become shared references. password is not
	 * copied.
	 */
	public void copyFrom(SPUserInfo uinfo)
	{
		this.uid = uinfo.uid;
		this.eid = uinfo.eid;
		this.username = uinfo.username;
		this.authsvr = uinfo.authsvr;
		System.arraycopy(uinfo.ticket, 0, this.ticket, 0, this.ticket.length);
		this.ticketstr = uinfo.ticketstr;
		
		this.extra = uinfo.extra;
		this.authsvr = uinfo.authsvr;
		this.authType = uinfo.authType;
		this.passwResetable = uinfo.passwResetable;
		this.authJStr = uinfo.authJStr;
	}

}
