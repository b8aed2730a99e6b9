package com.garvira.comm.net;

import java.io.Serializable;

/**
 * A port range of one protocol: 0 any, 1 tcp, 2 udp, 3 icmp. Sorted by start, then end, then
 * protocol.
 */
public class SPPortRange implements Comparable<SPPortRange>, Serializable {
    private static final long serialVersionUID = 1L;

    public int from;
    public int to;
    public int proto;

    public SPPortRange(int from, int to, int proto) {
        this.from = from;
        this.to = to;
        this.proto = proto;
    }

    @Override
    public int compareTo(SPPortRange o) {
        // The fields are compared directly rather than subtracted, so extreme values cannot
        // overflow the result.
        if (from != o.from) return from < o.from ? -1 : 1;
        if (to != o.to) return to < o.to ? -1 : 1;
        // Ties on both ends order by protocol, so tcp and udp ranges with the same ports sort next
        // to each other.
        return Integer.compare(proto, o.proto);
    }

    @Override
    public String toString() {
        // Any protocol number other than 1, 2 or 3 prints as "any".
        String name = proto == 1 ? "tcp" : (proto == 2 ? "udp" : (proto == 3 ? "icmp" : "any"));
        return name + ":" + from + "-" + to;
    }
}
