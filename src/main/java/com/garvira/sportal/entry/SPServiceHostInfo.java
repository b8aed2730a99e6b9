/*
 * Holds a service's host name and IP range, as built by GatewayMsgParser.parseServiceIP.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

public class SPServiceHostInfo implements Serializable
{
	private static final long serialVersionUID = 3139268873416745096L;

	public String hostname;
	public String ip_start;
	public String ip_end;
	
	public SPServiceHostInfo()
	{
	}
	
}
