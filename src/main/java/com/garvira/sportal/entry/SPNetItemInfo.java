/*
 * Lists the process's network connections by reading the kernel tables under /proc/self/net and
 * builds one SPNetItemInfo per line. loadNetConnList reads each protocol file, turns each data row
 * into an item with parse, and drops listening sockets and rows whose remote address is 0.0.0.0.
 * It then fills in a package name from the row's uid through PackageManager. It also fills in a
 * pid by matching that name against the running app processes. parseIP and readFile are helpers
 * for parse and loadNetConnList, and compareTo orders items by uid.
 */
package com.garvira.sportal.entry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SPNetItemInfo implements Comparable<SPNetItemInfo>
{
	public static final int STATE_ERROR_STATUS 	= 0;
	public static final int STATE_TCP_ESTABLISHED 	= 0x01;
	public static final int STATE_TCP_SYN_SENT 	    = 0x02;
	public static final int STATE_TCP_SYN_RECV 	    = 0x03;
	public static final int STATE_TCP_FIN_WAIT1 	= 0x04;
	public static final int STATE_TCP_FIN_WAIT2 	= 0x05;
	public static final int STATE_TCP_TIME_WAIT 	= 0x06;
	public static final int STATE_TCP_CLOSE 		= 0x07;
	public static final int STATE_TCP_CLOSE_WAIT 	= 0x08;
	public static final int STATE_TCP_LAST_ACK 		= 0x09;
	public static final int STATE_TCP_LISTEN 		= 0x0A;
	public static final int STATE_TCP_CLOSING 		= 0x0B;

	public static final String[] PROTOCOLS = {"tcp", "tcp6", "udp", "udp6", "raw", "raw6"};
	/**
	 * Indexed by the STATE_ constants, so STATES[state] gives the name for each value from 0 to
	 * 0x0B.
	 */
	public static final String[] STATES = {
		"ERROR_STATUS",
		"TCP_ESTABLISHED",
		"TCP_SYN_SENT",
		"TCP_SYN_RECV",
		"TCP_FIN_WAIT1",
		"TCP_FIN_WAIT2",
		"TCP_TIME_WAIT",
		"TCP_CLOSE",
		"TCP_CLOSE_WAIT",
		"TCP_LAST_ACK",
		"TCP_LISTEN",
		"TCP_CLOSING"
	};

	/**
	 * Indexes into PROTOCOLS, so PROTOCOLS[PROTOCOL_UDP] is "udp".
	 */
	public static int PROTOCOL_TCP 	= 0;
	public static int PROTOCOL_TCP6 = 1;
	public static int PROTOCOL_UDP 	= 2;
	public static int PROTOCOL_UDP6 = 3;
	public static int PROTOCOL_RAW 	= 4;
	public static int PROTOCOL_RAW6 = 5;

	public int protocol = PROTOCOL_TCP;
	public String rem_ip = "";
	public int rem_port = 0;
	/**
	 * -1 marks an item that has not been parsed yet; parse overwrites it with the row's state.
	 */
	public int state = -1;
	public int uid = 0;
	public int pid = 0;
	public String pkgname = "";

 	/**
 	 * Returns TCP rows only, or TCP plus UDP and raw rows when containUDP is true. Items that get
 	 * no package or process keep pkgname from getNameForUid and pid 0.
 	 */
 	public static List<SPNetItemInfo> loadNetConnList(Context ctx, boolean containUDP)
	{
		List<SPNetItemInfo> netDataList = new ArrayList<SPNetItemInfo>();

		String[] protos = null;
		if ( containUDP ) {
			protos = new String[] {"tcp", "tcp6", "udp", "udp6", "raw", "raw6"};
		} else {
			protos = new String[] {"tcp", "tcp6"};
		}

		for (String proto : protos) {
			// If the file cannot be read, readFile returns no bytes; splitting "" gives one empty
			// element, which the header skip then passes over.
			String[] lines = new String(readFile("/proc/self/net/" + proto)).split("\n");

			// first line is headers, skip it
			for (int idx = 1; idx < lines.length; idx++) {
				SPNetItemInfo item = parse(proto, lines[idx]);
				// State 10 is STATE_TCP_LISTEN, so listening sockets and rows with no remote
				// address are left out.
				if ( (item.state != 10) && (!item.rem_ip.equals("0.0.0.0")) ) {
					netDataList.add(item);
				}
			}
		}

		PackageManager pm = ctx.getPackageManager();

		ActivityManager am = (ActivityManager) ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		try {
			// Any failure here, including a null list, leaves procInfos empty, so every pid stays
			// 0.
			procInfos.addAll(am.getRunningAppProcesses());
		} catch (Throwable e) {
		}

		for (SPNetItemInfo item: netDataList) {
			try {
				item.pkgname = pm.getNameForUid(item.uid);
			} catch (Throwable e) {
			}

			for (ActivityManager.RunningAppProcessInfo procInfo: procInfos) {
				// The pid is taken only when a process name equals the package name exactly; a
				// null pkgname never matches.
				if (( procInfo.processName!=null) && procInfo.processName.equals(item.pkgname) ) {
					item.pid = procInfo.pid;
					break;
				}
			}
		}
		return netDataList;
	}

	/**
	 * Takes one whitespace-separated row: the third column is the remote address as hexIP:hexPort,
	 * the fourth is the hex state and the eighth is the decimal uid. An unknown proto leaves
	 * protocol at PROTOCOL_TCP.
	 */
	public static SPNetItemInfo parse(String proto, String line)
	{
		SPNetItemInfo item = new SPNetItemInfo();

		if ( "tcp".equalsIgnoreCase(proto) ) {
			item.protocol = PROTOCOL_TCP;
		} else if ( "tcp6".equalsIgnoreCase(proto) ) {
			item.protocol = PROTOCOL_TCP6;
		} else if ( "udp".equalsIgnoreCase(proto) ) {
			item.protocol = PROTOCOL_UDP;
		} else if ( "udp6".equalsIgnoreCase(proto) ) {
			item.protocol = PROTOCOL_UDP6;
		} else if ( "raw".equalsIgnoreCase(proto) ) {
			item.protocol = PROTOCOL_RAW;
		} else if ( "raw6".equalsIgnoreCase(proto) ) {
			item.protocol = PROTOCOL_RAW6;
		}

		String[] cols = line.trim().split("\\s+");

		String[] rem_addrs = cols[2].split("\\:");
		item.rem_ip = parseIP(rem_addrs[0]);
		// The port is hex, for example "01BB" gives 443.
		item.rem_port = Integer.parseInt(rem_addrs[1], 16) & 0xffff;

		item.state = Integer.parseInt(cols[3], 16);
		item.uid = Integer.parseInt(cols[7]);
		return item;
	}

	public static String parseIP(String hex)
	{
		String sub = hex.substring(hex.length() - 8);
		long ipInt = Long.parseLong(sub, 16);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			long k = (ipInt & 0xff);
			if ( i > 0 ) sb.append(".");
			sb.append(String.valueOf(k));
			ipInt = ipInt >> 8;
		}

		return sb.toString();
	}

	/**
	 * Returns whatever was read before any error, or an empty array when the file cannot be
	 * opened; errors are never thrown to the caller.
	 */
	private static byte[] readFile(String path)
	{
		InputStream is = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
		    is = new FileInputStream(path);

		    byte[] buff = new byte[1024];
		    for (;;) {
		    	int ret = is.read(buff);
		    	if ( ret != -1 ) {
		    		os.write(buff, 0, ret);
		    		continue;
		    	}
		    	break;
		    }

		    // Nulling is after a successful close, so the finally block only closes the stream
		    // when an exception cut the read short.
		    is.close();
		    is = null;
		} catch (Exception e) {
			// to ignore
		} finally {
		    try {
		    	if ( is!=null ) is.close();
		    } catch (Exception e) {
		    	// to ignore
		    }
		}

		return os.toByteArray();
	}
	
	@Override
	public int compareTo(SPNetItemInfo another)
	{
		// to sort by uid
		if ( uid < another.uid ) {
			return -1;
		} else if ( uid == another.uid ) {
			return 0;
		} else {
			return 1;
		}
	}

}
