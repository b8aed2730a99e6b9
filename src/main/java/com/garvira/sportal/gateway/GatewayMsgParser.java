/*
 * Turns the gateway's JSON service descriptions into SPServiceInfo records. parseService copies
 * the simple fields, then hands the address text to parseServiceIP, which reduces a name, range,
 * CIDR or mask notation to a start and end address. It hands the port text to parseServicePort,
 * which splits protocol:port tokens, sorts them and merges overlapping or adjacent ranges of the
 * same protocol. portListToString renders such a range list back into text.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.comm.net.SPPortRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPServiceHostInfo;
import com.garvira.sportal.entry.SPServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GatewayMsgParser
{
    public static SPServiceInfo parseService(JSONObject json, boolean srcSNAT)
    {
        SPServiceInfo info = new SPServiceInfo();

        // The opt getters fall back to 0 or an empty string for absent keys, so a sparse object
        // still yields a record.
        info.id = json.optInt("id");
        info.name = json.optString("name");
        info.access = json.optInt("accesstype");
        info.access_agent = json.optInt("agent_type");
        // Flag 2 is set only when source NAT is requested and the access type is 4; every other
        // case gets 0.
        info.flag = srcSNAT && 4==info.access ? 2 : 0;
        info.type = json.optInt("servicetype");
        info.hostname = json.optString("servername");
        info.path = json.optString("path");

        // The hostname returned can differ from servername, since parseServiceIP strips an '@'
        // suffix and may substitute the address text.
        SPServiceHostInfo hostinfo = parseServiceIP(info.access, info.hostname, json.optString("serverip", ""));
        info.hostname = hostinfo.hostname;
        info.ip_start = hostinfo.ip_start;
        info.ip_end = hostinfo.ip_end;
        info.ports = parseServicePort(json.optString("typeport", ""));

        return info;
    }

    public static SPServiceHostInfo parseServiceIP(int access, String serverName, String serverIP)
    {
        long dest_start, dest_end;
        if("any".equals(serverName))
        {
            dest_start = 0;
            dest_end = 0xFFffFFffL;
            serverName = serverIP = "any";
        }
        else
        {
            int pos = serverName.indexOf('/');
            // Only access type 1 reads an address/mask pair from the server name itself. Both
            // halves go through ipToLong, so the mask is expected in dotted form like the address.
            if(pos>0 && access == 1)
            {
                dest_start = SPIPUtil.ipToLong(serverName.substring(0, pos));
                long netmask = SPIPUtil.ipToLong(serverName.substring(pos+1).trim());
                dest_start = dest_start & netmask;
                dest_end = dest_start | (~netmask);
            }
            else
            {
                pos = serverName.indexOf('@');
                // Drops everything from the first '@', so web@x becomes web.
                if(pos>0) serverName = serverName.substring(0, pos);

                // Takes the first non-blank entry of a list separated by ';', ',' or '|'; if every
                // entry is blank, serverIP keeps its original text.
                final String[] serverIPs = serverIP.split("[;,|]");
                for(int i=0; serverIPs!=null && i<serverIPs.length; ++i)
                {
                    if(serverIPs[i]==null || TextUtils.isEmpty(serverIPs[i].trim()))
                        continue;
                    serverIP = serverIPs[i].trim();
                    break;
                }

                pos = serverIP.indexOf('-'); //ip-range: 192.168.1.1-192.168.1.100
                if(pos>0)
                {
                    final String ip1 = serverIP.substring(0, pos).trim();
                    final String ip2 = serverIP.substring(pos+1).trim();
                    dest_start = SPIPUtil.ipToLong(ip1);
                    dest_end = SPIPUtil.ipToLong(ip2);
                }
                else
                {
                    pos = serverIP.indexOf('/'); //ip/mask: 192.168.1.1/24, 192.168.1.1/255.255.255.0
                    if(pos>0)
                    {
                        final String ip = serverIP.substring(0, pos).trim();
                        String mask = serverIP.substring(pos+1).trim();
                        long ip_address = SPIPUtil.ipToLong(ip);

                        // A bare number is a prefix length such as 24, and lenToMask turns it into
                        // dotted form before parsing.
                        if(TextUtils.isDigitsOnly(mask))
                        {
                            int netmask_len = SPStringUtil.parseInt(mask);
                            mask = SPIPUtil.lenToMask(netmask_len);
                        }

                        final long netmask = SPIPUtil.ipToLong(mask);
                        dest_start = SPIPUtil.getStartAddress(ip_address, netmask);
                        dest_end = SPIPUtil.getEndAddress(ip_address, netmask);
                    }
                    else
                        dest_start = dest_end = SPIPUtil.ipToLong(serverIP.trim());
                }
            }
        }

        // A name that is itself a '|'-separated list is replaced by the chosen address text, so
        // the hostname holds a single value.
        if(serverName.indexOf('|') != -1)
            serverName = serverIP;

        SPServiceHostInfo res = new SPServiceHostInfo();
        res.hostname = serverName;
        res.ip_start = SPIPUtil.longToIP(dest_start);
        res.ip_end = SPIPUtil.longToIP(dest_end);

        return res;
    }

    /**
     * Each '|' token is T: for tcp (1), U: for udp (2), I: for icmp over 1-65535 (3), any other
     * letter for protocol 0, or a bare number taken as a single tcp port; NA as the port means
     * 1-65535.
     */
    public static List<SPPortRange> parseServicePort(String ports)
    {
        List<SPPortRange> typeports = new ArrayList<>();

        //I:0-0||T:0-80|T:80-80|T:3389-3389|U:53-53|U:137-137
        ports = ports.toUpperCase(Locale.ENGLISH);

        // proto: 0 any, 1 tcp, 2 udp, 3 icmp
        int pos = ports.indexOf("ANY");
        // ANY or ICMP anywhere in the text overrides every token and yields the single range
        // 1-65535 with protocol 0.
        if(pos>=0||ports.indexOf("ICMP")>=0)
        {
            typeports.add(new SPPortRange(1, 65535, 0));
        }
        else
        {
            // Pattern.quote is needed because a bare | would be regex alternation; empty tokens
            // from || fall into the bare-number branch and are added only if they parse to a
            // positive port.
            String[] typeport = ports.split(Pattern.quote("|"));
            for (int i = 0; i < typeport.length; ++i)
            {
                int proto = 0;
                pos = typeport[i].indexOf(':');
                if (pos > 0)
                {
                    String anytype = typeport[i].substring(0, pos);
                    String anyport = typeport[i].substring(pos + 1);

                    if (anytype.equalsIgnoreCase("I"))
                    {
                        typeports.add(new SPPortRange(1, 65535, 3));
                        continue;
                    }

                    int from =1, to = 65535;
                    if(!anyport.equalsIgnoreCase("na"))
                    {
                        pos = anyport.indexOf('-');
                        if(pos>0)
                        {
                            from = SPStringUtil.parseInt(anyport.substring(0, pos));
                            to = SPStringUtil.parseInt(anyport.substring(pos+1));
                        }
                        else
                            from = to = SPStringUtil.parseInt(anyport);
                    }
                    // Ranges that start at 0 or run backwards are dropped, so T:0-80 in the sample
                    // above contributes nothing, while T:80-80 is kept.
                    if ( from>0 && to >= from)
                    {
                        if (anytype.equalsIgnoreCase("T")) proto = 1;
                        else if (anytype.equalsIgnoreCase("U")) proto = 2;

                        typeports.add(new SPPortRange(from, to, proto));
                    }
                }
                else
                {
                    int port = SPStringUtil.parseInt(typeport[i]);
                    if (port > 0) typeports.add(new SPPortRange(port, port, 1));
                }
            }
        }

        Collections.sort(typeports);

        // A live range absorbs each later range of the same protocol that starts no more than one
        // past its end, and the absorbed entry is marked with from and to set to 0. If T:80-80
        // precedes T:81-90, then 81-1 is 80, which is not below 80, so the two become 80-90.
        for(int i=0; i<typeports.size(); ++i)
        {
            SPPortRange port1 = typeports.get(i);
            // Entries already absorbed have to equal to 0 and are skipped.
            if(port1.to <= 0) continue;

            for(int j=i+1; j<typeports.size(); ++j)
            {
                SPPortRange port2 = typeports.get(j);
                if(port1.proto != port2.proto) continue;
                if(port1.to < (port2.from-1) || port2.to <= 0) continue;

                port1.to = Math.max(port1.to, port2.to);
                port2.from = port2.to = 0;
            }
        }

        // remove invalid records
        Iterator<SPPortRange> list = typeports.iterator();
        // Deletes the zeroed entries left behind by merging.
        while (list.hasNext()) {if(list.next().to==0) list.remove();}
        return typeports;
    }

    public static String portListToString(List<SPPortRange> ports)
    {
        StringBuilder typeport = new StringBuilder();
        for(SPPortRange p : ports)
        {
            // Each range renders as proto:from-to followed by a semicolon, giving for example
            // tcp:80-90;udp:53-53; with a trailing separator. Codes other than 1 to 3 print as
            // any.
            String proto = p.proto==1 ? "tcp" : (p.proto==2 ? "udp" : (p.proto==3?"icmp":"any"));
            typeport.append(proto).append(":").append(p.from).append("-").append(p.to).append(";");
        }
        return typeport.toString();
    }
}
