/*
 * Holds the tunnel interface settings: a local address, DNS and WINS servers, raw route strings,
 * parsed CIDR routes and route options.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.net.SPIPCIDR;

import java.util.ArrayList;
import java.util.List;

public class SPNCIFConfigInfo
{
	public static final int MTU = 1400;
	public static final int ADDR_PREFIX_LEN = 32;
	 
	public String ipaddr;				
	public String dns_suffix;			
	public String[] dns;				
	public String[] wins;				
	public String[][] routes;			

	public List<SPIPCIDR> routeList = new ArrayList<SPIPCIDR>();
	
	public int routeOpt;
	public boolean routeAuto;
	
}
